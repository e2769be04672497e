/*
 * Averages the RGB color of a square patch of a bitmap and builds a 4x5 color matrix that paints a
 * flat color, with mOffset shifting each channel.
 */
package com.peldavio.fattybooth.math;

import android.graphics.Bitmap;

public class ColorAnalyser {
	float mOffset = -150;
	
	float[] mWorkColor = new float[3];
	
	public float[] getColorMatrix(float[] matchTo, float multAlpha)
	{

		// Color rows keep only the constant term, so every pixel takes one color: matchTo[0]=1.0
		// with offset -150 gives 255-150=105, and negatives clamp to 0. Alpha becomes source alpha
		// times multAlpha.
		return new float[] {
			0, 0, 0, 0, Math.max(matchTo[0] * 255 + mOffset, 0),
			0, 0, 0, 0, Math.max(matchTo[1] * 255 + mOffset, 0),
			0, 0, 0, 0, Math.max(matchTo[2] * 255 + mOffset, 0),
			0, 0, 0, multAlpha, 0
		};
	}
	
	public void setOffset(float pOffset)
	{
		mOffset = pOffset;
	}

	public float[] sampleAround(Bitmap bmp, int x, int y, int neighborhood)
	{
		double rSum = 0;
		double gSum = 0;
		double bSum = 0;
		long num = 0;

		// The window is clipped to the bitmap; if nothing is left, num stays 0 and the averages
		// are NaN.
		int startx = Math.max(0, x - neighborhood);
		int endx = Math.min(bmp.getWidth() - 1, x + neighborhood);
		int starty = Math.max(0, y - neighborhood);
		int endy = Math.min(bmp.getHeight() - 1, y + neighborhood);

		for (int iy = starty; iy <= endy; iy++)
		{
			for (int ix = startx; ix <= endx; ix++)
			{
				// Channels come from the packed ARGB int, scaled to 0..1.
				rSum += ((bmp.getPixel(ix, iy) >> 16) & 0x000000FF) / 255.;
				gSum += ((bmp.getPixel(ix, iy) >> 8) & 0x000000FF) / 255.;
				bSum += ((bmp.getPixel(ix, iy)) & 0x000000FF) / 255.;
				num++;
			}
		}
		
		mWorkColor[0] = (float)(rSum / num);
		mWorkColor[1] = (float)(gSum / num);
		mWorkColor[2] = (float)(bSum / num);
		
		// The same array is returned on every call, so the next call overwrites it.
		return mWorkColor;
	}
}
