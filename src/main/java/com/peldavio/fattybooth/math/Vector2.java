/*
 * Mutable float x,y point, used here for face landmarks.
 */
package com.peldavio.fattybooth.math;

/**
 * A 2-D point.
 */
public class Vector2 {
	public float x;
	public float y;

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
