package com.lansatec.lwwp;

/**
 * A rectangle of a collage layout. In a layout x, y, w and h are fractions of the collage area;
 * PhotoUtils.getActualRct turns them into pixels.
 */
public class Rct {
	public float x, y, w, h;

	public Rct(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
