package com.peldavio.fattybooth.math;

import android.graphics.Matrix;

/**
 * Holds the ageing model, a {@link DisplacementMap} over a model face, and warps a mesh over a
 * picture with it. The model face has its left eye, right eye and mouth at fixed model points;
 * its field moves the lower cheeks and the jaw line down and outward, as skin sags with age, and
 * is zero at the map's edges. The picture is carried into model space by the map matrix, built
 * from the picture's own landmarks by {@link #getCorrectiveMatrix(Vector2[])}.
 */
public class MeshDisplacer {
	/**
	 * Model size, in map cells; the map covers model points 0..MODEL_SIZE-1 on both axes.
	 */
	public static final int MODEL_SIZE = 64;
	/**
	 * Left eye, right eye and mouth of the model face, as x,y pairs.
	 */
	public static final float[] MODEL_LANDMARKS = { 22, 18, 42, 18, 32, 36 };
	/**
	 * Pixels of the overlay art (R.drawable.overlay) a model unit.
	 */
	public static final float OVERLAY_SCALE = 2;

	private static DisplacementMap sModel;

	private final DisplacementMap mMap;
	private final Matrix mMapMatrix = new Matrix();
	private int mMeshWidth;
	private int mMeshHeight;
	private int mImageWidth;
	private int mImageHeight;

	public MeshDisplacer(int pImageWidth, int pImageHeight) {
		mMap = getModel();
		setImageSize(pImageWidth, pImageHeight);
	}

	/**
	 * The sag field: two jowls beside the mouth and the chin below it, each a gaussian bump that
	 * pushes down (and the jowls outward), tapered to zero over the 8 cells next to the map's edges.
	 */
	static synchronized DisplacementMap getModel() {
		if (sModel == null) {
			float[] data = new float[MODEL_SIZE * MODEL_SIZE * 2];
			float mouthX = MODEL_LANDMARKS[4];
			float mouthY = MODEL_LANDMARKS[5];
			for (int y = 0; y < MODEL_SIZE; y++) {
				for (int x = 0; x < MODEL_SIZE; x++) {
					float leftJowl = bump(x, y, mouthX - 12, mouthY + 4);
					float rightJowl = bump(x, y, mouthX + 12, mouthY + 4);
					float chin = bump(x, y, mouthX, mouthY + 10);
					float taper = Math.min(1, Math.min(Math.min(x, y), Math.min(MODEL_SIZE - 1 - x, MODEL_SIZE - 1 - y)) / 8f);
					data[(y * MODEL_SIZE + x) * 2] = taper * 1.2f * (rightJowl - leftJowl);
					data[(y * MODEL_SIZE + x) * 2 + 1] = taper * (2.5f * (leftJowl + rightJowl) + 2f * chin);
				}
			}
			sModel = new DisplacementMap(MODEL_SIZE, MODEL_SIZE, data);
		}
		return sModel;
	}

	private static float bump(float x, float y, float cx, float cy) {
		float sigma = 6;
		return (float) Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (2 * sigma * sigma));
	}

	public void setMeshSize(int pMeshWidth, int pMeshHeight) {
		mMeshWidth = pMeshWidth;
		mMeshHeight = pMeshHeight;
	}

	public int getMeshWidth() {
		return mMeshWidth;
	}

	public int getMeshHeight() {
		return mMeshHeight;
	}

	public void setImageSize(int pWidth, int pHeight) {
		mImageWidth = pWidth;
		mImageHeight = pHeight;
	}

	/**
	 * Adds a matrix to the picture-to-model map.
	 */
	public void appendMapMatrix(Matrix pMatrix) {
		mMapMatrix.postConcat(pMatrix);
	}

	/**
	 * @param pLandmarks left eye, right eye and mouth in the picture
	 * @return the affine map that carries the picture's landmarks onto the model's
	 */
	public Matrix getCorrectiveMatrix(Vector2[] pLandmarks) {
		float[] src = new float[6];
		for (int i = 0; i < 3; i++) {
			src[i * 2] = pLandmarks[i].x;
			src[i * 2 + 1] = pLandmarks[i].y;
		}
		Matrix mat = new Matrix();
		mat.setPolyToPoly(src, 0, MODEL_LANDMARKS, 0, 3);
		return mat;
	}

	/**
	 * @return the matrix that draws the overlay art, made for the model face, on the picture's face
	 */
	public Matrix getCorrectiveOverlay(Vector2[] pLandmarks) {
		Matrix toPicture = new Matrix();
		getCorrectiveMatrix(pLandmarks).invert(toPicture);
		toPicture.preScale(1 / OVERLAY_SCALE, 1 / OVERLAY_SCALE);
		return toPicture;
	}

	/**
	 * @return (meshWidth+1)*(meshHeight+1) x,y vertex pairs spanning the picture, row by row; a
	 *         vertex that the model covers is moved by the model's displacement, looked up in model
	 *         space and carried back into the picture, the others stay in place
	 */
	public float[] computeVerts() {
		Matrix toPicture = new Matrix();
		mMapMatrix.invert(toPicture);
		float[] verts = new float[(mMeshWidth + 1) * (mMeshHeight + 1) * 2];
		float[] pt = new float[2];
		int i = 0;
		for (int row = 0; row <= mMeshHeight; row++) {
			for (int col = 0; col <= mMeshWidth; col++) {
				float x = (float) col * mImageWidth / mMeshWidth;
				float y = (float) row * mImageHeight / mMeshHeight;
				pt[0] = x;
				pt[1] = y;
				mMapMatrix.mapPoints(pt);
				if (mMap.isWithin(pt[0], pt[1])) {
					float[] d = mMap.lookUpBilinear(pt[0], pt[1]);
					pt[0] += d[0];
					pt[1] += d[1];
					toPicture.mapPoints(pt);
					x = pt[0];
					y = pt[1];
				}
				verts[i++] = x;
				verts[i++] = y;
			}
		}
		return verts;
	}
}
