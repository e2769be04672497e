/*
 * Converts a RectF to and from a four-float array in left, top, right, bottom order;
 * floatArrToRect reads only the first four entries.
 */
package com.peldavio.fattybooth.core;

import android.graphics.RectF;

public class FattyUtils
{

	public static float[] rectToFloatArr(final RectF pRect)
	{
		return new float[]{pRect.left, pRect.top, pRect.right, pRect.bottom};
	}

	public static RectF floatArrToRect(final float fourFloat[])
	{
		return new RectF(fourFloat[0], fourFloat[1], fourFloat[2],
				fourFloat[3]);
	}

}
