package com.zenvonor.util;

/**
 * A rectangle given by its left, top, right and bottom edges.
 */
public class Rect 
{
	/**
	 * Nothing keeps l at or below r, or t at or below b, so width or height can be negative.
	 */
	public float l, t, r, b;

	public Rect(float l, float t, float r, float b) {
		set(l, t, r, b);
	}

	/**
	 * A rectangle of the given size at the origin.
	 */
	public Rect(float w, float h) {
		this(0f, 0f, w, h);
	}

	public Rect(Rect rect) {
		this(rect.l, rect.t, rect.r, rect.b);
	}

	public void set(float l, float t, float r, float b) {
		this.l = l; this.t = t; this.r = r; this.b = b;
	}

	public float width() {
		return r - l;
	}

	public float height() {
		return b - t;
	}
}
