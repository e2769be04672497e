/*
 * Warps a face photo with a mesh built from landmark points, then draws a colour-tinted overlay on
 * the result. transformFormBitmap makes the source mutable and lets MeshDisplacer build a
 * corrective matrix and vertex grid from pLandmarks. It draws the source through that grid into a
 * new RGB_565 bitmap, then tints the overlay drawable with a colour matrix taken from a patch of
 * the source and draws it at the matrix from getCorrectiveOverlay. The bitmap passed in is
 * recycled on every path, so callers must not use it afterwards.
 */
package com.peldavio.fattybooth.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ps.agingbooth4.R;
import com.peldavio.fattybooth.math.ColorAnalyser;
import com.peldavio.fattybooth.math.MeshDisplacer;
import com.peldavio.fattybooth.math.Vector2;

public class AgingEngine {

	public Bitmap transformFormBitmap(Activity pActivity, Bitmap pSourceImage, Vector2[] pLandmarks) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes the overlay at its stored pixel size instead of scaling it for
        // screen density.
        options.inScaled = false;
        options.inPurgeable = true;
		
        // An immutable source is replaced by a mutable copy and the original is recycled; the copy
        // is recycled further down, like a mutable source.
        if (!pSourceImage.isMutable())
        {
        	final Bitmap originalBmp = pSourceImage;
        	pSourceImage = originalBmp.copy(originalBmp.getConfig(), true);
        	originalBmp.recycle();
        }
        
		MeshDisplacer displacer = new MeshDisplacer(pSourceImage.getWidth(), pSourceImage.getHeight());
		// Passes a fifth of each side; for example a 500x400 image gives 100 and 80.
		displacer.setMeshSize(pSourceImage.getWidth() / 5, pSourceImage.getHeight() / 5);
		
		Matrix mat = displacer.getCorrectiveMatrix(pLandmarks);
		displacer.appendMapMatrix(mat);
		displacer.setImageSize(pSourceImage.getWidth(), pSourceImage.getHeight());
		
		float[] verts = displacer.computeVerts();
		
        Bitmap targetBmp = Bitmap.createBitmap(pSourceImage.getWidth(), pSourceImage.getHeight(), Bitmap.Config.RGB_565);
        Canvas canv = new Canvas(targetBmp);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        
        canv.save();
        canv.drawBitmapMesh(pSourceImage, displacer.getMeshWidth(), displacer.getMeshHeight(), verts, 0, null, 0, paint);
        
        ColorAnalyser colorAnalyser = new ColorAnalyser();
        // Sampling has to happen before the source is recycled below.
        float colorSample[] = colorAnalyser.sampleAround(pSourceImage, 202, 247, 10);
        ColorMatrixColorFilter chinShadowFilter = new ColorMatrixColorFilter(new ColorMatrix(colorAnalyser.getColorMatrix(colorSample, 1.f)));
        
        pSourceImage.recycle();
        
        Bitmap chinShadow = BitmapFactory.decodeResource(pActivity.getResources(), R.drawable.overlay, options);
        
        // Returns the canvas to the state saved before the mesh draw, before the overlay is drawn.
        canv.restore();
        paint.setColorFilter(chinShadowFilter);
        canv.drawBitmap(chinShadow, displacer.getCorrectiveOverlay(pLandmarks), paint);
        
        chinShadow.recycle();
        
        return targetBmp;
	}
	
}
