/*
 * A mutable point whose two float coordinates are public fields.
 */
package com.zenvonor.util;

public class Point 
{
	public float x, y;

	public Point(float x, float y) {
		this.x = x; this.y = y;
	}
}
