package com.peldavio.fattybooth.math;


/**
 * Handles lookup for the displacement map data.
 *
 */
public class DisplacementMap {
	public static final int DIR_X = 0;
	public static final int DIR_Y = 1;
	
	public int mWidth;
	public int mHeight;
	/**
	 * Interleaved [dx,dy] pairs stored row-major, so cell (x,y) starts at index (y*mWidth+x)*2.
	 * The length must be at least width*height*2.
	 */
	public float[] mData;
	private float[] mWorkspacePoint;

	public DisplacementMap(int width, int height, float[] data)
	{
		mWorkspacePoint = new float[] { 0, 0 };
		
		mWidth = width;
		mHeight = height;
		mData = data;
	}
	
	/**
	 * @return an array containing 2-floats [x,y] that are 
	 * the displacements value for x and y respectively.
	 */
	public float[] lookUpBilinear(float x, float y)
	{
		// For x=2.25, x0=2, x1=3 and dx=0.25. For whole-number inputs, ceil equals the cast, so
		// both corners coincide and the cell value is returned exactly.
		int x1 = (int) Math.ceil(x);
		int y1 = (int) Math.ceil(y);
		int x0 = (int) x;
		int y0 = (int) y;
		
		float dx = x - x0;
		float dy = y - y0;

		//from each value, find the bilinear interpolation for x and y
		mWorkspacePoint[0] = getBilinear(DIR_X, dx, dy, x0, y0, x1, y1);
		mWorkspacePoint[1] = getBilinear(DIR_Y, dx, dy, x0, y0, x1, y1);
		
		// This is a shared array that the next lookup overwrites. Copy the values if they must be
		// kept.
		return mWorkspacePoint;
	}

	/**
	 * Interpolates using bilinear interpolation to "blend" the given four
	 * values into the resulting interpolated value.
	 * 
	 */
	public static float linearInterpolate4(float f00, float f10, float f01, float f11,
			float hfraction, float vfraction)
	{
		float a = f00 + (f10 - f00) * hfraction;
		float b = f01 + (f11 - f01) * hfraction;
		return a + (b - a) * vfraction;
	}

	/**
	 * @param dir respective direction
	 * @param dx fraction of x
	 * @param dy fraction of y
	 * @param x0 integer part of x
	 * @param y0 integer part of y
	 * @param x1 ceil of x
	 * @param y1 ceil of y
	 * @return the interpolated displacement in the given direction
	 */
	private float getBilinear(int dir, float dx, float dy, int x0, int y0, int x1, int y1) {
		float f00 = getAt(x0, y0, dir);
		float f10 = getAt(x1, y0, dir);
		float f01 = getAt(x0, y1, dir);
		float f11 = getAt(x1, y1, dir);
		
		return linearInterpolate4(f00, f10, f01, f11, dx, dy);
	}
	
	private float getAt(int x, int y, int dir)
	{
		// out of bounds check
		int widthStride = mWidth * 2; //2 because there are x and y
		// An index outside the array is logged and returns a displacement of 0 instead of
		// throwing.
		float val = 0;
		try {
			val = mData[y * widthStride + (x * 2) + dir];
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		return val;
	}
	
    /**
     * Keeps both the floor and the ceil of x and y inside the grid, from 0 to width-1 and from 0
     * to height-1.
     */
    public boolean isWithin(float x, float y)
    {
    	if (x < 0 || y < 0) return false;
    	if (x > mWidth - 1) return false;
    	if (y > mHeight - 1) return false;
    	
    	return true;
    }
	
	
}
