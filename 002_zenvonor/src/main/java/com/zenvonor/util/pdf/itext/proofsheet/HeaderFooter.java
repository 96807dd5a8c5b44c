package com.zenvonor.util.pdf.itext.proofsheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A header or footer made of up to three blocks in one row, placed left, centred and
 * right-aligned.
 */
class HeaderFooter extends ProofSheetNode {

	/**
	 * Construct a new header/footer.
	 * 
	 * @param parent Parent object
	 * @param isHeader True to create a header, false to create a footer
	 */
	HeaderFooter(ProofSheetNode parent, boolean isHeader) {
		super(parent);
		mIsHeader = isHeader;
		mDelta = 1.0f;
	}

	/**
	 * Read header/footer params and it children from the XML DOM node.
	 * 
	 * @param node XML DOM node
	 * @throws ProofSheetException 
	 */
	void read(Node node) throws ProofSheetException {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			String nodeName = child.getNodeName();
			// Whitespace text between elements is skipped.
			if (nodeName == null || nodeName.equals("#text")) {
				continue;
			}
			
			// PARAMS sits outside the else-if chain, but its name cannot also match LEFT, MIDDLE
			// or RIGHT.
			if (nodeName.equals("PARAMS")) {
				mParams.read(child);
			}
			
			// A repeated LEFT, MIDDLE or RIGHT element replaces the block read earlier.
			if (nodeName.equals("LEFT")) {
				mLeft = new Block(this);
				mLeft.read(child);
			}
			else if (nodeName.equals("MIDDLE")) {
				mMiddle = new Block(this);
				mMiddle.read(child);
			}
			else if (nodeName.equals("RIGHT")) {
				mRight = new Block(this);
				mRight.read(child);
			}
		}
	}

	/**
	 * Bound header/footer children, determine the height of the current object.
	 * 
	 * @param mainCursor Main cursor
	 * @throws ProofSheetException
	 */
	void bound(Cursor mainCursor) throws ProofSheetException {
	
		// Bound all block sub-elements and get the maximum height
		mHeight = 0.0f;
		// The height is the tallest block, measured before any scaling.
		if (mLeft != null) {
			mLeft.bound();
			mHeight = Math.max(mHeight, mLeft.getHeight());
		}
		if (mMiddle != null) {
			mMiddle.bound();
			mHeight = Math.max(mHeight, mMiddle.getHeight());
		}
		if (mRight != null) {
			mRight.bound();
			mHeight = Math.max(mHeight, mRight.getHeight());
		}
		
		// Get the separation distance between the main two or three elements in the footer/header.
		// If the footer/header has the middle element, calculate the left and right blocks scaling
		// factor that will result in (at least) minimal separation distance between all the elements
		float elemSep = Cursor.i2p(mIsHeader ? 
				getParams().getFloat(Params.HEADER_ELEM_SEP) :
				getParams().getFloat(Params.FOOTER_ELEM_SEP));
		// The factor is reset on every bound call so that a value from an earlier page does not
		// carry over.
		mDelta = 1.0f;
		
		if (mMiddle != null) {
			// mw is the free space on each side of the centred middle block. For example, a width
			// of 500 and a middle of 200 give 150.
			float mw = (mainCursor.width() - mMiddle.getWidth()) / 2.0f;
			// Only the wider side block is checked, because it comes closest to the middle one.
			// When the widths are equal, the right block is checked.
			if (mLeft != null && (mRight == null || mLeft.getWidth() > mRight.getWidth())) {
				float d = mw - mLeft.getWidth();
				if (d < elemSep) {
					// The factor shrinks the block by the missing gap. For example, mw 150, left
					// 140 and elemSep 36 give d = 10, so the factor is (140 - 26) / 140, about
					// 0.81.
					mDelta = (mLeft.getWidth() - (elemSep - d)) / mLeft.getWidth();
				}
			}
			else if (mRight != null) {
				float d = mw - mRight.getWidth();
				if (d < elemSep) {
					mDelta = (mRight.getWidth() - (elemSep - d)) / mRight.getWidth();
				}
			}
		}
		else {
			// Without a middle block, the left and right blocks share the full width. The gap is
			// whatever both of them leave free.
			float w = 0.0f;
			if (mLeft != null) {
				w += mLeft.getWidth();
			}
			if (mRight != null) {
				w += mRight.getWidth();
			}
			
			float d = mainCursor.width() - w;
			if (d < elemSep) {
				mDelta = (w - (elemSep - d)) / w;
			}
		}
	}

	/**
	 * Render header/footer.
	 * 
	 * @param mainCursor Main cursor
	 * @throws ProofSheetException
	 */
	void render(Cursor mainCursor) throws ProofSheetException {

		// Create a sizes node for the current object. If the sizes document is valid -
		// create a new sizes node and append it to the parent node. Then - set the new
		// node as the sizes parent element.
		Document sizesDoc = mainCursor.getSizesDoc();
		if (sizesDoc != null) {
			Element elem = sizesDoc.createElement(mIsHeader ? "HEADER" : "FOOTER");
			mainCursor.getSizesElem().appendChild(elem);
			mainCursor.pushSizesElem(elem);
		}

		// Render the left block if any
		if (mLeft != null) {
			
			// If the sizes document is valid - create a new sizes node for the left block and append
			// it to the parent node. Then, set the new node as the sizes parent element and push the
			// current cursor.
			if (sizesDoc != null) {
				Element elem = sizesDoc.createElement("LEFT");
				mainCursor.getSizesElem().appendChild(elem);
				mainCursor.pushSizesElem(elem);
			}
			// Each block is drawn inside a pushed cursor, so the next block starts again from the
			// header or footer origin.
			mainCursor.push();
			mainCursor.set(
					mainCursor.x(), 
					mainCursor.y(), 
					mainCursor.x() + mLeft.getWidth(),
					mainCursor.y() + mLeft.getHeight());
			mLeft.render(mainCursor, mDelta);
			mainCursor.pop();
			if (sizesDoc != null) {
				mainCursor.popSizesElem();
			}
		}
		
		// Render the middle block if any
		if (mMiddle != null) {

			// If the sizes document is valid - create a new sizes node for the middle block and append
			// it to the parent node. Then, set the new node as the sizes parent element and push the
			// current cursor.
			if (sizesDoc != null) {
				Element elem = sizesDoc.createElement("MIDDLE");
				mainCursor.getSizesElem().appendChild(elem);
				mainCursor.pushSizesElem(elem);
			}
			mainCursor.push();
			// The middle block is centred on the cursor's horizontal centre.
			mainCursor.set(
					mainCursor.cx() - mMiddle.getWidth() / 2.0f, 
					mainCursor.y(), 
					mainCursor.cx() + mMiddle.getWidth() / 2.0f,
					mainCursor.y() + mMiddle.getHeight());
			mMiddle.render(mainCursor, mDelta);
			mainCursor.pop();
			if (sizesDoc != null) {
				mainCursor.popSizesElem();
			}
		}
		
		// Render the right block if any
		if (mRight != null) {
			
			// If the sizes document is valid - create a new sizes node for the right block and append
			// it to the parent node. Then, set the new node as the sizes parent element and push the
			// current cursor.
			if (sizesDoc != null) {
				Element elem = sizesDoc.createElement("RIGHT");
				mainCursor.getSizesElem().appendChild(elem);
				mainCursor.pushSizesElem(elem);
			}
			mainCursor.push();
			// The right block is aligned to the cursor's right edge.
			mainCursor.set(
					mainCursor.lx() - mRight.getWidth(),
					mainCursor.y(), 
					mainCursor.lx(),
					mainCursor.y() + mRight.getHeight());
			mRight.render(mainCursor, mDelta);
			mainCursor.pop();
			if (sizesDoc != null) {
				mainCursor.popSizesElem();
			}
		}
		
		if (sizesDoc != null) {
			mainCursor.popSizesElem();	 
		}
	}
	
	/**
	 * Get the header/footer height.
	 * 
	 * @return The height of the header/footer.
	 */
	float getHeight() {
		// The reported height uses the same factor as the blocks, so the page reserves the
		// shrunken size.
		return mHeight * mDelta;
	}

	/**
	 * Set the left element block.
	 * 
	 * @param block
	 */
	void setLeft(Block block) {
		mLeft = block;
	}
	
	/**
	 * Set the middle element block.
	 * 
	 * @param block
	 */
	void setMiddle(Block block) {
		mMiddle = block;
	}
	
	/**
	 * Set the right element block.
	 * 
	 * @param block
	 */
	void setRight(Block block) {
		mRight = block;
	}
	
	private Block mLeft;
	private Block mMiddle;
	private Block mRight;
	
	private boolean mIsHeader;
	private float mHeight;
	private float mDelta;
}
