/*
 * Arranges BLOCK children into a grid of PAGE_ROWS by PAGE_COLUMNS per page, filled row by row,
 * and scales each column so that it fits the page. bound(c) measures the current page's blocks and
 * stores a drawing scale and a height scale per column. render(c) reads those arrays, so it must
 * follow bound(c) for the same page.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class BlockGrid extends ProofSheetNode {
	public BlockGrid(ProofSheetNode parent) {
		super(parent);
	}
	public void read(Node node) throws ProofSheetException {
		for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			if (ch.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = ch.getNodeName();
			if (name.equals("PARAMS"))
				mParams.read(ch);
			else if (name.equals("BLOCK")) {
				Block block = new Block(this);
				block.read(ch);
				mBlocks.add(block);
			}
		}
	}
	void bound(Cursor c) throws ProofSheetException {
		boolean fixed = getParams().getString("PAGE_LAYOUT").toLowerCase().equals("FixedRows");
		int rows = getParams().getInt("PAGE_ROWS");
		int cols = getParams().getInt("PAGE_COLUMNS");
		float headerSep = Cursor.i2p(getParams().getFloat("HEADER_SEP"));
		float footerSep = Cursor.i2p(getParams().getFloat("FOOTER_SEP"));
		float rowSep = Cursor.i2p(getParams().getFloat("ROW_SEP"));
		float colSep = Cursor.i2p(getParams().getFloat("COL_SEP"));

		// Page p starts at (p-1)*rows*cols, for example page 2 of a 3 by 2 grid covers indexes 6
		// to 11, capped at the last block.
		int start = (c.getCurrentPage() - 1) * rows * cols;
		int end = Math.min(start + rows * cols - 1, mBlocks.size() - 1);
		for (int i = start; i <= end; i++) {
			Block block = (Block)mBlocks.get(i);
			block.bound();
		}
		if (!fixed) {
			mDeltas = new float[cols];
			mHeightDeltas = new float[cols];
			float colWidth = c.width() - ((cols - 1) * colSep);
			colWidth = colWidth / cols;
			for (int i = 0; i < cols; i++) {
				// Calculate 'a' , the maximum block width.
				float a = 0f;
				float colHeight = 0f, rowH = 0f;
				for (int j = 0; j < rows; j++) {
					// Column i of row j is at base + j*cols + i; a short last page stops a column
					// at its first missing block.
					int blockIndex = ((c.getCurrentPage() - 1) * rows * cols) + j * cols + i;
					if (blockIndex >= mBlocks.size())
						break;
					if (j > 0)
						rowH += rowSep;
					Block block = (Block)mBlocks.get(blockIndex);
					a = Math.max(a, block.getWidth());
					colHeight += block.getHeight();
				}
				// b scales the summed block heights to the height left after the header, footer
				// and row gaps. For example, 720 minus 36, 36 and two gaps of 18 leaves 612, so
				// blocks totalling 700 give b of about 0.87. b may exceed 1, while the width fit
				// never does.
				float b = (c.height() - headerSep - footerSep) - rowH;
				// Calculate 'b' , the delta that fits the column height to the page
				// regardless of the block width.
				b = b / colHeight;
				// Calculate the delta that shrinks the blocks to fit the column width.
				float widthDelta = Math.min(1f, colWidth / a);
				mDeltas[i] = Math.min(b, widthDelta);
				mHeightDeltas[i] = b;
			}
		}
	}
	void render(Cursor c) throws ProofSheetException {
		boolean fixed = getParams().getString("PAGE_LAYOUT").toLowerCase().equals("FixedRows");
		int rows = getParams().getInt("PAGE_ROWS");
		int cols = getParams().getInt("PAGE_COLUMNS");
		float headerSep = Cursor.i2p(getParams().getFloat("HEADER_SEP"));
		float rowSep = Cursor.i2p(getParams().getFloat("ROW_SEP"));
		float colSep = Cursor.i2p(getParams().getFloat("COL_SEP"));

		Document sizes = c.getSizesDoc();
		if (!fixed) {
			float colWidth = c.width() - ((cols - 1) * colSep);
			colWidth = colWidth / cols;
			for (int i = 0; i < cols; i++) {
				// The window is saved per column and restored after it.
				c.push();
				float x = c.x() + (i * (colWidth + colSep));
				float y = c.y() + headerSep;
				float delta = mDeltas[i];
				float blockHeightDelta = mHeightDeltas[i];
				for (int j = 0; j < rows; j++) {
					int blockIndex = ((c.getCurrentPage() - 1) * rows * cols) + j * cols + i;
					if (blockIndex >= mBlocks.size())
						break;
					// Each block gets its own BLOCK element, current while it renders, so its
					// image lines record their sizes under it.
					if (sizes != null) {
						Element blockElement = sizes.createElement("BLOCK");
						c.getSizesElem().appendChild(blockElement);
						c.pushSizesElem(blockElement);
					}
					Block block = (Block)mBlocks.get(blockIndex);
					// Each slot is the block's height times the height scale, so slots fill the
					// column even when a tighter width fit makes delta smaller.
					c.set(x, y, x + colWidth, y + block.getHeight() * blockHeightDelta);
					block.render(c, delta);
					if (sizes != null)
						c.popSizesElem();
					y = y + (block.getHeight() * blockHeightDelta + rowSep);
				}
				c.pop();
			}
		}
	}
	int size() {
		return mBlocks.size();
	}
	private ArrayList mBlocks = new ArrayList();
	private float [] mDeltas;
	private float [] mHeightDeltas;
}
