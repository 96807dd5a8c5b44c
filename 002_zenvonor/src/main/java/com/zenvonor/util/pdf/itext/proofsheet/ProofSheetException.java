/*
 * Checked error for proof sheet reading and rendering, optionally wrapping a cause.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

public class ProofSheetException extends Exception {

	ProofSheetException(String message) {
		super(message);
	}

	ProofSheetException(String message, Exception e) {
		super(message, e);
	}
}
