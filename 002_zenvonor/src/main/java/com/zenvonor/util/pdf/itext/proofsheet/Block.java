/*
 * Lays out and draws one block of stacked lines on a PDF page. read() builds TextLine and
 * ImageLine objects from the node's children, bound() measures them, and render() draws them top
 * to bottom through a Cursor. Text lines can split at their first tab into two columns. bound()
 * computes the shared first-column width that TextLine.bound and TextLine.render read, so it must
 * run before render(). Image lines also record their drawn size in the cursor's sizes document.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

import com.zenvonor.util.DOMHelper;
import com.zenvonor.util.Rect;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Block extends ProofSheetNode {
	/**
	 * Base for one line of a block: bound() gives its unscaled size, and render() draws at the
	 * cursor's top-left and advances the cursor down.
	 */
	abstract class Line extends ProofSheetNode  {
		Line(ProofSheetNode parent) {
			super(parent);
		}
		abstract Rect bound() throws IOException, DocumentException;
		/**
		 * Draws a debug outline of the cursor window only when DEBUG_FRAME_BLOCKS is set;
		 * subclasses call this before moving the cursor.
		 */
		void render(Cursor c, float sf) throws IOException, DocumentException {
			if (getParams().getBoolean("DEBUG_FRAME_BLOCKS")) {
				PdfContentByte pdf = c.getPdf();
				pdf.moveTo(c.p_x(), c.p_y());
				pdf.lineTo(c.p_x(), c.p_ly());
				pdf.lineTo(c.p_lx(), c.p_ly());
				pdf.lineTo(c.p_lx(), c.p_y());
				pdf.lineTo(c.p_x(), c.p_y());
				pdf.stroke();
			}
		}
		boolean isTextLine() {
			return false;
		}
	}

	class TextLine extends Line {
		TextLine(ProofSheetNode parent) {
			super(parent);
		}
		void read(Node node) {
			for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
				if (ch.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String name = ch.getNodeName();
				if (name.equals("TEXT"))
					mText = DOMHelper.getNodeValue(ch);
				else if (name.equals("PARAMS"))
					mParams.read(ch);
			}
			// Any LINE_JUSTIFY value other than center or right, in any case, becomes left.
			mJustify = getParams().getString("LINE_JUSTIFY").toLowerCase();
			if (!mJustify.equals("center") && !mJustify.equals("right"))
				mJustify = "left";
		}
		/**
		 * Returns the width of the expanded text before the first tab. It is zero for centered or
		 * right-justified lines, for lines with no tab or a tab at position 0, and when the font
		 * lookup throws.
		 */
		float firstColumnWidth() {
			if (!mJustify.equals("left"))
				return 0f;
			String line = expand(mText);
			int tab = line.indexOf('\t');
			if (tab > 0) {
				try {
					String c1 = line.substring(0, tab);
					Font font = FontCache.getInstance().get(getParams());
					return font.getWidth(c1);
				}
				catch (Exception e) {}
			}
			return 0f;
		}
		Rect bound() throws IOException, DocumentException {
			String line = expand(mText);
			Font font = FontCache.getInstance().get(getParams());
			float w = font.getWidth(line);
			// With a block first column, the width is that column plus the text after the tab, for
			// example a column of 60 and a tail 8 wide give 68.
			if (mFirstColumnWidth > 0f && mJustify.equals("left")) {
				int tab = line.indexOf('\t');
				if (tab > 0) {
					String c2 = line.substring(tab + 1);
					w = mFirstColumnWidth + font.getWidth(c2);
				}
			}
			float h = font.getHeight();
			return new Rect(w, h);
		}
		void render(Cursor c, float sf) throws IOException, DocumentException {
			super.render(c, sf);
			Font font = FontCache.getInstance().get(getParams());
			// Moves down by the scaled ascent to the baseline before drawing and by minus the
			// scaled descent after it. Together the two moves equal the font height times sf.
			c.offset(0f, font.getAscent() * sf);
			if (!getParams().getBoolean("DEBUG_NO_DRAWING")) {
				PdfContentByte pdf = c.getPdf();
				if (pdf != null) {
					pdf.beginText();
					String line = expand(mText);
					Font scaledFont = FontCache.getInstance().get(getParams(), sf);
					pdf.setFontAndSize(scaledFont.getBaseFont(), scaledFont.getSize());
					String c2 = null;
					// Only left-justified lines split. The head is drawn at the left edge and the
					// tail at the left edge plus the block's first-column width, so tails line up
					// across the block.
					if (mFirstColumnWidth > 0f && mJustify.equals("left")) {
						int tab = line.indexOf('\t');
						if (tab > 0) {
							c2 = line.substring(tab + 1);
							line = line.substring(0, tab);
						}
					}
					if (mJustify.equals("center"))
						pdf.showTextAligned(PdfContentByte.ALIGN_CENTER, line, c.p_cx(), c.p_y(), 0f);
					else if (mJustify.equals("right"))
						pdf.showTextAligned(PdfContentByte.ALIGN_RIGHT, line, c.p_lx(), c.p_y(), 0f);
					else {
						pdf.showTextAligned(PdfContentByte.ALIGN_LEFT, line, c.p_x(), c.p_y(), 0f);
						if (c2 != null)
							pdf.showTextAligned(PdfContentByte.ALIGN_LEFT, c2, c.p_x() + mFirstColumnWidth, c.p_y(), 0f);
					}
					pdf.endText();
				}
			}
			c.offset(0f, -font.getDescent() * sf);
		}

		/**
		 * Replaces each {NAME} with that parameter, or with nothing if unset, for example "Roll
		 * {ROLL}" with ROLL=7 becomes "Roll 7". The matcher restarts after each replacement, and
		 * quoteReplacement keeps $ and \ literal.
		 */
		private String expand(String s) {
			Matcher matcher = mExpandPattern.matcher(s);
			while (matcher.find()) {
				String name = matcher.group(1);
				s = matcher.replaceFirst(Matcher.quoteReplacement(getParams().getString(name, "")));
				matcher.reset(s);
			}
			return s;
		}

		public boolean isTextLine() {
			return true;
		}

		String mText, mJustify;
	}

	class ImageLine extends Line {
		ImageLine(ProofSheetNode parent) {
			super(parent);
		}
		/**
		 * Loads the image while reading, so a missing FILE element or an unreadable file fails
		 * here rather than during layout.
		 */
		void read(Node node) throws ProofSheetException {
			for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
				if (ch.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String name = ch.getNodeName();
				if (name.equals("FILE"))
					mFile = DOMHelper.getNodeValue(ch);
				else if (name.equals("PARAMS"))
					mParams.read(ch);
			}
			if (mFile == null)
				throw new ProofSheetException("No file was specified for an image line");
			try {
				mImage = Image.getInstance(mFile);
			}
			catch (Exception e) {
				throw new ProofSheetException("Could not load image file", e);
			}
		}
		/**
		 * Converts pixels to points at IMAGE_DPI, for example 600 pixels at 300 dpi give 144
		 * points.
		 */
		Rect bound() throws IOException, DocumentException {
			float dpi = getParams().getFloat("IMAGE_DPI");
			float w = mImage.width() * 72f / dpi;
			float h = mImage.height() * 72f / dpi;
			return new Rect(w, h);
		}
		void render(Cursor c, float sf) throws IOException, DocumentException {
			super.render(c, sf);
			Document sizes = c.getSizesDoc();
			float dpi = getParams().getFloat("IMAGE_DPI");
			// Floored to whole points so the recorded sizes and the drawn image agree. width() and
			// height() keep the image's own size; scaleAbsolute below changes only the drawn size.
			int w = (int)Math.floor(mImage.width() * 72f * sf / dpi);
			int h = (int)Math.floor(mImage.height() * 72f * sf / dpi);
			if (sizes != null) {
				// Note: if there is no SIZES element, then there is no parent
				// element to attach the new element to.
				Element elem = sizes.createElement("IMAGELINE");
				c.getSizesElem().appendChild(elem);
				DOMHelper.addTextNode(sizes, elem, "WIDTH", Integer.toString(w));
				DOMHelper.addTextNode(sizes, elem, "HEIGHT", Integer.toString(h));
				DOMHelper.addTextNode(sizes, elem, "FILE", mFile);
			}
			// The pdf object may be null; the size information above is generated
			// even in NO_DRAWING mode.
			if (!getParams().getBoolean("DEBUG_NO_DRAWING")) {
				PdfContentByte pdf = c.getPdf();
				if (pdf != null) {
					mImage.scaleAbsolute(w, h);
					String justify = getParams().getString("LINE_JUSTIFY").toLowerCase();
					// iText places an image by its lower-left corner, so each branch converts the
					// image bottom, world top plus h, to PDF y; only x depends on justification.
					if (justify.equals("center")) {
						// Convert from world coordinates directly to PDF coordinates.
						mImage.setAbsolutePosition(c.w2px(c.cx() - (w / 2)), c.w2py(c.y() + h));
					}
					else if (justify.equals("right")) {
						mImage.setAbsolutePosition(c.w2px(c.lx() - w), c.w2py(c.y() + h));
					}
					else {
						mImage.setAbsolutePosition(c.p_x(), c.w2py(c.y() + h));
					}
					pdf.addImage(mImage);
				}
			}
			c.offset(0f, h);
		}
		String mFile; Image mImage;
	}

	Block(ProofSheetNode parent) throws ProofSheetException {
		super(parent);
	}
	void read(Node node) throws ProofSheetException {
		for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			if (ch.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = ch.getNodeName();
			if (name.equals("TEXTLINE")) {
				TextLine line = new TextLine(this);
				line.read(ch);
				mLines.add(line);
			}
			else if (name.equals("IMAGELINE")) {
				ImageLine line = new ImageLine(this);
				line.read(ch);
				mLines.add(line);
			}
			else if (name.equals("PARAMS"))
				mParams.read(ch);
		}
	}
	/**
	 * The first pass finds the widest first column and adds LINE_TABSEP to it; it must finish
	 * first because TextLine.bound reads it. The second pass stacks heights with LINE_SPACING
	 * between lines, for example 12, 12 and 40 with spacing 4 give 72.
	 */
	void bound() throws ProofSheetException {
		try {
			mFirstColumnWidth = 0f;
			for (int i = 0; i < mLines.size(); i++) {
				Line line = (Line)mLines.get(i);
				if (line.isTextLine()) {
					TextLine textLine = (TextLine)line;
					mFirstColumnWidth = Math.max(mFirstColumnWidth, textLine.firstColumnWidth());
				}
			}
			if (mFirstColumnWidth > 0f)
				mFirstColumnWidth += getParams().getEmUnits("LINE_TABSEP");
			float sep = getParams().getEmUnits("LINE_SPACING");
			float w = 0f, h = 0f;
			for (int i = 0; i < mLines.size(); i++) {
				if (i > 0)
					h += sep;
				Line line = (Line)mLines.get(i);
				Rect r = line.bound();
				w = Math.max(w, r.r);
				h += r.b;
			}
			mBounds = new Rect(w, h);
		}
		catch (Exception e) {
			throw new ProofSheetException("bound operation failed", e);
		}
	}
	void render(Cursor c, float sf) throws ProofSheetException {
		try {
			// First, determine the scale factors for the text lines (tsf)
			// and for the other lines (nsf).
			float sep = getParams().getEmUnits("LINE_SPACING");
			float tsf = 1f, nsf = 1f;
			// When shrinking, images take the reduction first so text stays at full size; text is
			// scaled too when the block has no images, or images too short to take the overflow.
			if (sf < 1f) {
				float th = 0f, nh = 0f;
				for (int i = 0; i < mLines.size(); i++) {
					if (i > 0)
						th += sep;
					Line line = (Line)mLines.get(i);
					Rect r = line.bound();
					if (line.isTextLine())
						th += r.height();
					else
						nh += r.height();
				}
				// bsc is how far the unscaled block overflows the window. If the images are taller
				// than that, only they shrink: a block 100 high in an 80 window with images 50
				// high gives nsf = min(sf, 30/50) and text stays at 1.
				float bsc = mBounds.height() - c.height();
				if (nh > 0f && nh > bsc) {
					nsf = Math.min(sf, (nh - bsc) / nh);
					tsf = 1f;
				}
				else
					tsf = nsf = sf;
			}
			for (int i = 0; i < mLines.size(); i++) {
				// The gaps scale with the text factor, even between image lines.
				if (i > 0)
					c.offset(0f, sep * tsf);
				Line line = (Line)mLines.get(i);
				line.render(c, line.isTextLine() ? tsf : nsf);
			}
		}
		catch (Exception e) {
			throw new ProofSheetException("bound operation failed", e);
		}
	}
	void render(Cursor c) throws ProofSheetException {
		render(c, 1f);
	}
	float getWidth() throws ProofSheetException {
		if (mBounds == null)
			throw new ProofSheetException("Object hasn't been bound, and therefore has no width");
		return mBounds.width();
	}
	float getHeight() throws ProofSheetException {
		if (mBounds == null)
			throw new ProofSheetException("Object hasn't been bound, and therefore has no width");
		return mBounds.height();
	}
	private ArrayList mLines = new ArrayList();
	/**
	 * Shared with this block's text lines; zero means no line splits at a tab.
	 */
	private float mFirstColumnWidth;
	private Rect mBounds;

	/**
	 * Captures the name inside {NAME}, made of letters and underscores.
	 */
	private static Pattern mExpandPattern = Pattern.compile("\\{([a-zA-Z_]+)\\}");
}
