/*
 * Tracks a layout window in world coordinates, with y growing down from the page top, and converts
 * it to PDF coordinates by subtracting y from the page height. It also carries the PDF content,
 * the sizes document with its current parent element, and the page number. push/pop save and
 * restore the window, and pushSizesElem/popSizesElem nest the sizes parent; each push needs a
 * matching pop.
 */
package com.zenvonor.util.pdf.itext.proofsheet;

import com.zenvonor.util.Point;
import com.zenvonor.util.Rect;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Cursor {
	Cursor(PdfContentByte pdf, Document sizes, Element parent, float w, float h, int currentPage) {
		mPdf = pdf; mSizesDoc = sizes; mSizesElem = parent;
		mPageSize = new Point(w, h);
		mStack = new Stack();
		mSizesElemStack = new Stack();
		mWindow = new Rect(0f, 0f, 0f, 0f);
		mCurrentPage = currentPage;
	}
	float x() {
		return mWindow.l;
	}
	float y() {
		return mWindow.t;
	}
	float lx() {
		return mWindow.r;
	}
	float ly() {
		return mWindow.b;
	}
	float width() {
		return mWindow.width();
	}
	float height() {
		return mWindow.height();
	}
	float cx() {
		return mWindow.l + (mWindow.width() / 2f);
	}
	float cy() {
		return mWindow.t + (mWindow.height() / 2f);
	}
	void set(float l, float t, float r, float b) {
		mWindow.set(l, t, r, b);
	}
	void set(float l, float t) {
		mWindow.l = l; mWindow.t = t;
	}
	void setLimit(float r, float b) {
		mWindow.r = r; mWindow.b = b;
	}
	/**
	 * Moves only the top-left corner, so the window shrinks; lines advance downward this way.
	 */
	void offset(float dx, float dy) {
		mWindow.l += dx; mWindow.t += dy;
	}
	void push() {
		mStack.push(new Rect(mWindow));
	}
	void pop() {
		mWindow = (Rect)mStack.pop();
	}
	void pushSizesElem(Element elem) {
		mSizesElemStack.push(mSizesElem);
		mSizesElem = elem;
	}
	void popSizesElem() {
		mSizesElem = (Element)mSizesElemStack.pop();
	}
	PdfContentByte getPdf() {
		return mPdf;
	}
	Element getSizesElem() {
		return mSizesElem;
	}
	Document getSizesDoc() {
		return mSizesDoc;
	}
	int getCurrentPage() {
		return mCurrentPage;
	}

	// Page conversion functions. Translate from relative coordinates (Rect) to absolute pdf coordinates.
	float p_x() { return w2px(x()); }
	float p_y() { return w2py(y()); }
	float p_lx() { return w2px(lx()); }
	float p_ly() { return w2py(ly()); }
	float p_cx() { return w2px(cx()); }
	float p_cy() { return w2py(cy()); }
	float p_width() { return p_lx() - p_x(); }
	float p_height() { return p_ly() - p_y(); }
	float w2px(float x) { return x; }
	/**
	 * For example, a page height of 792 and a world y of 72 give a PDF y of 720.
	 */
	float w2py(float y) { return mPageSize.y - y; }

	/**
	 * Inches to points at 72 per inch; p2i reverses it.
	 */
	static float i2p(float value) {
		return value * (72.0f / 1f);
	}
	static float p2i(float value) {
		return value / (72.0f / 1f);
	}

	private Rect mWindow;
	private Point mPageSize;
	private Element mSizesElem;
	private Stack mSizesElemStack;
	private Stack mStack;
	private Document mSizesDoc;
	private PdfContentByte mPdf;
	private int mCurrentPage;
}
