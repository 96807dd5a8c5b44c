/*
 * Wraps an iText font of a given family, style and size and fixes its metrics once at
 * construction: the width of "M", ascent, descent and line height as their difference. Text widths
 * are measured at the same size when asked.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;

class Font {
	Font(String family, String style, float size) throws DocumentException, IOException {
		mFont = FontFactory.getFont(family, size, this.styleStrToStyle(style));
		mFamily = family; mStyle = style; mSize = size;
		mEmWidth = mFont.getBaseFont().getWidthPoint("M", mSize);
		mAscent = mFont.getBaseFont().getFontDescriptor(BaseFont.ASCENT, mSize);
		mDescent = mFont.getBaseFont().getFontDescriptor(BaseFont.DESCENT, mSize);
		mHeight = mAscent - mDescent;
	}
	String getFamily() {
		return mFamily;
	}
	float getSize() {
		return mSize;
	}
	/**
	 * Joins family, style and size with no separator, for example "F", "bold" and 12 give
	 * "Fbold12.0".
	 */
	String getKey() {
		StringBuffer b = new StringBuffer();
		b.append(mFamily); b.append(mStyle); b. append(Float.toString(mSize));
		return b.toString();
	}
	BaseFont getBaseFont() {
		return mFont.getBaseFont();
	}
	float getEmWidth() {
		return mEmWidth;
	}
	float getWidth(String s) {
		return mFont.getBaseFont().getWidthPoint(s, mSize);
	}
	float getAscent() {
		return mAscent;
	}
	float getDescent() {
		return mDescent;
	}
	float getHeight() {
		return mHeight;
	}
	/**
	 * Matching ignores case; any other style maps to normal.
	 */
	private int styleStrToStyle(String style) {
		String s = style.toLowerCase();
		if (s.equals("bold")) return com.lowagie.text.Font.BOLD;
		if (s.equals("italic")) return com.lowagie.text.Font.ITALIC;
		if (s.equals("bolditalic")) return com.lowagie.text.Font.BOLDITALIC;
		return com.lowagie.text.Font.NORMAL;
	}
	private com.lowagie.text.Font mFont;
	private String mFamily; private String mStyle; private float mSize; private float mEmWidth;
	private float mAscent; private float mDescent; private float mHeight;
}
