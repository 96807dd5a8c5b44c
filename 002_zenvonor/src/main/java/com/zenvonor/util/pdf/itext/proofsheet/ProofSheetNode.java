/*
 * Gives each tree node a Params whose parent is its parent node's Params.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

class ProofSheetNode {

	ProofSheetNode(ProofSheetNode parent) {
		mParent = parent;
		mParams = new Params(mParent == null ? null : mParent.getParams());
	}	

	Params getParams() {
		return mParams;
	}

	protected ProofSheetNode mParent;
	protected Params mParams;
}
