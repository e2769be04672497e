package com.peldavio.fattybooth.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ps.agingbooth4.R;

/**
* Displays a "selector" over the image that allows the user to
* indicate which part of the image they wish to process.
*/
public class PickFeatureView extends ViewGroup {
 /**
  * Bundle magic key for super-parcel.
  */
 static final String KEY_SUPER_PARCEL = "super_parcel";
 
 /**
  * Bundle magic key for storing the positions of the
  * features, this will contain only numbers.
  */
 static final String KEY_POINTS = "feature_points";

 /**
  * Paints the background image.
  */
 Bitmap mBackgroundImage;
 /**
  * Work matrix for calculating the view transformations.
  */
 Matrix mWorkspaceMat;
 
 /**
  * Display constraints
  */
 int mDisplayWidth;
 
 /**
  * Display constraints
  */
 int mDisplayHeight;
 
 /**
  * Points for the left eye position.
  */
 PointF mPtLEye;

 /**
  * Points for the right eye position.
  */
 PointF mPtREye;
 
 /**
  * Points for the mouth.
  */
 PointF mPtMouth;
 
 /**
  * angle of the mouth.
  */
 float mAngle;
 
 /**
  * Drawable for drawing the eyes.
  */
 Drawable mSelectorEye;

 /**
  * Drawable for drawing the mouth.
  */
 Drawable mSelectorMouth;
 
 /**
  * Array of all the point locations.
  */
 PointF[] mAllPoints;
 
 /**
  * Array of all the selectors.
  */
 Drawable[] mAllSelectors;
 
 /**
  * Saves the last point where the user touched down on the screen.
  */
 PointF mLastTouchDown;
 
 /**
  * Helps with setting the HUD location and showing it.
  */
 HUDView mHudView;
 
 /**
  * User will be informed of the currently active label.
  */
 String mCurrentLabel;
 
 /**
  * Holds the labels for the selectors.
  */
 String[] mAllLabels;

 /**
  * Magnifier that shows the bitmap around mCenterPoint zoomed by mZoom, with the active selector
  * drawn over its center and a label.
  */
 static class HUDView extends View {
  static final String LOG_TAG = HUDView.class.getSimpleName();
  static final int LABEL_TEXT_HEIGHT = 12; //dp
  static final int LABEL_TEXT_PAD = 2; //dp
  static final int HUD_WIDTH = 230; //dp
  static final int HUD_HEIGHT = 100; //dp
  
  /**
   * This is the size spec, however: the fonts drawn
   * will be scaled.
   */
  int mHUDWidth;
  
  /**
   * This is the size spec, however: the fonts drawn
   * will be scaled.
   */
  int mHUDHeight;
  
  /**
   * Measured Width, Cached
   */
  int mCacheWidth;
  /**
   * Measured Height, Cached
   */
  int mCacheHeight;
  
  Paint mLabelPaint;
  Bitmap mBmp = null;
  String mLabel;
  Drawable mSelector = null;
  PointF mCenterPoint = null;
  float mAngle;
  float mZoom = 1.5f;
  
  Paint mBorderPaint = new Paint();
  Rect mWorkDestRect;
  Rect mWorkSrcRect;
  Matrix mMatrix;
  Paint mBmpPaint;
  
  public HUDView(Context context) {
   super(context);
   mBorderPaint.setARGB(255, 200, 200, 200);
   mBorderPaint.setStrokeWidth(3.5f);
   mBorderPaint.setStyle(Paint.Style.STROKE);
   
   mWorkDestRect = new Rect();
   mWorkSrcRect = new Rect();
   
   mMatrix = new Matrix();
   mLabel = "none";
   mLabelPaint = new Paint();
   mLabelPaint.setARGB(255, 225, 225, 225);
   mLabelPaint.setAntiAlias(true);
   
   // The text size is in raw pixels and, unlike the HUD size, is not scaled by density.
   mLabelPaint.setTextSize(LABEL_TEXT_HEIGHT);
   
   mBmpPaint = new Paint(); 
   mBmpPaint.setFilterBitmap(true);
   
   float scale = 1.f;
   if (context instanceof Activity) {
    Activity a = (Activity) context;
    DisplayMetrics dm = new DisplayMetrics();
    a.getWindowManager().getDefaultDisplay().getMetrics(dm);
    scale = dm.density;
   }
   
   //using roundoff rather than truncation
   mHUDWidth = (int) (scale * HUD_WIDTH + 0.5f);
   mHUDHeight = (int) (scale * HUD_HEIGHT + 0.5f);
  }

  public void setLabel(String label) {
   // This is a reference comparison, so an equal string held in a different object still triggers
   // a redraw.
   if (mLabel != label) {
    mLabel = label;
    invalidate();
   }
  }
  
  /**
   * Keeps a reference to the live point, so moving that PointF moves the view on the next draw.
   */
  public void centerOn(Drawable selector, PointF pt, float angle, Bitmap bmp) {
   mSelector = selector;
   mCenterPoint = pt;
   mBmp = bmp;
   mAngle = angle;
   invalidate();
  }
  
  void drawLabel(Canvas canvas) {
   //measure text and center on the center
   int width = mCacheWidth;
   float textWidth = mLabelPaint.measureText(mLabel);
   
   float boxStartX = (width - textWidth) / 2.f;
   // The baseline is fixed at 16 px from the top.
   canvas.drawText(mLabel, boxStartX + LABEL_TEXT_PAD, 16, mLabelPaint);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
   super.onDraw(canvas);
   
   int w = mCacheWidth;
   int h = mCacheHeight; 
   
   canvas.save();

   //the destination rect, we will need this for centering
   mWorkDestRect.set(0, 0, w, h);

   //convert the bitmap to matrix.
   //we use the custom scale, however center zoom to the given point
   if (mBmp != null) {
    // Half of the source area in bitmap pixels. For w=230 and zoom 1.5, this is 230/1.5/2 ≈ 76.7.
    float wd2 = w / mZoom / 2;
    float hd2 = h / mZoom / 2; 
    
    //center it
    mWorkSrcRect.set(
        Math.round(mCenterPoint.x - wd2),
        Math.round(mCenterPoint.y - hd2),
        Math.round(mCenterPoint.x + wd2),
        Math.round(mCenterPoint.y + hd2));

    //set center
    mWorkDestRect.set(0, 0, w, h);
    mMatrix.reset();
    // Translating first and then scaling maps the center point to (w/2, h/2). That is where the
    // selector is drawn below.
    mMatrix.postTranslate(-(mCenterPoint.x - wd2), -(mCenterPoint.y - hd2));
    mMatrix.postScale(mZoom, mZoom);
   
    canvas.drawBitmap(mBmp, mMatrix, mBmpPaint);
   }

   //draw the selector
   if (mSelector != null) {
    //no worries about scaled sizes
    canvas.translate(w / 2, h / 2);
    canvas.rotate(mAngle);
    
    canvas.scale(mZoom, mZoom);
    mSelector.draw(canvas);
   }
   
   // Restoring here keeps the border and label free of the selector's rotation and zoom.
   canvas.restore();

   canvas.save();
   canvas.drawRect(mWorkDestRect, mBorderPaint);
   canvas.restore();
   
   drawLabel(canvas);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
   //update the width
   mCacheWidth = resolveSize(mHUDWidth, widthMeasureSpec);
   mCacheHeight = resolveSize(mHUDHeight, heightMeasureSpec);
   setMeasuredDimension(mCacheWidth, mCacheHeight);
  }
 };
 
 /**
  * Retrieves the position where the left eye is placed.
  * @return point of left eye
  */
 public PointF getPtLEye() {
  return mPtLEye;
 }
 
 /**
  * Retrieves the position where the right eye is placed.
  * @return point of right eye
  */
 public PointF getPtREye() {
  return mPtREye;
 }
 
 /**
  * Retrieves the position where the mouth is placed.
  * @return point of mouth
  */
 public PointF getPtMouth() {
  return mPtMouth;
 }
 
 /**
  * Update the component to positions based on the "face rectangle".
  */
 public void positionFeatureSelectors(Rect detectorRect)
 {
  //use the ratios to get the points
  float leyex = detectorRect.left + (0.25f * detectorRect.width());
  float reyex = detectorRect.left + (0.75f * detectorRect.width());
  
  mPtLEye.set(leyex, detectorRect.centerY());
  mPtREye.set(reyex, detectorRect.centerY());
  
  mPtMouth.set(detectorRect.centerX(), detectorRect.bottom);
 }
 
 public interface OnTouchStateChangeListener {
  /**
   * Constant for when the screen is currently being touched.
   */
  public static final int STATE_TOUCHING = 1;
  /**
   * Constant for when the screen is currently NOT being touched.
   */
  public static final int STATE_NOT_TOUCHING = 2;
  
  public void onTouchStateChange(int pState);
 }
 
 /**
  * Listen to when the state of the touchscreen changes (press, release)
  */
 OnTouchStateChangeListener mTouchStateListener;
 
 /**
  * Sets the listener that will be notified when the state of the screen
  * changes.
  * @param pListener the listener, or <code>null</code> to clear the listener
  */
 public void setOnTouchStateChangeListener(OnTouchStateChangeListener pListener)
 {
  if (mTouchStateListener != pListener)
  {
   mTouchStateListener = pListener;
  }
 }
 
 @Override
 protected void onDraw(Canvas canvas) {
  super.onDraw(canvas);
  

  canvas.save();

  // The HUD samples this bitmap at the point coordinates directly. Those match the screen only
  // while mWorkspaceMat stays the identity matrix init creates.
  if (mBackgroundImage != null)
   canvas.drawBitmap(mBackgroundImage, mWorkspaceMat, null);

  //draw the fatty selectors (not paints)
  //draw the left eye
  canvas.translate(mPtLEye.x, mPtLEye.y);
  mSelectorEye.draw(canvas);

  //draw the right eye
  canvas.restore();
  canvas.save();
  canvas.translate(mPtREye.x, mPtREye.y);
  mSelectorEye.draw(canvas);
  
  //draw the mouth
  canvas.restore();
  canvas.save();
  canvas.translate(mPtMouth.x, mPtMouth.y);
  canvas.rotate(mAngle);
  mSelectorMouth.draw(canvas);
  
  canvas.restore();
 }

 /**
  * The HUD child is measured here so that centerHud can read its measured size.
  */
 @Override
 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  //measure the children (the view)
  measureChildren(widthMeasureSpec, heightMeasureSpec);
  
  //use the bitmap size if it is set, or use display size
  int desiredWidth = mDisplayWidth;
  int desiredHeight = mDisplayHeight;

  if (mBackgroundImage != null)
  {
   desiredWidth = mBackgroundImage.getWidth();
   desiredHeight = mBackgroundImage.getHeight();
  }

  //resolve to what is allowed by environment
  int width = resolveSize(desiredWidth, widthMeasureSpec);
  int height = resolveSize(desiredHeight, heightMeasureSpec);
  
  setMeasuredDimension(width, height);
 }

 /**
  * Nothing to do here because the HUD is positioned by centerHud while touching.
  */
 @Override
 protected void onLayout(boolean changed, int l, int t, int r, int b) {
  //the HUD is laid out in centerHud()
 }

 /**
  * Centers the bounds of each drawable on its origin.
  * @param drawables
  */
 private void setDrawableIntrinsicBounds(Drawable...drawables)
 {
  //keep it centered on the source, if it does not fit, all the
  //better to see where it gets clipped off.
  for (Drawable d : drawables)
  {
   int w = d.getIntrinsicWidth();
   int h = d.getIntrinsicHeight();
   // Odd sizes lose a pixel: a width of 31 gives bounds -15..15, which is 30 wide.
   d.setBounds(new Rect(-w / 2, -h / 2, w / 2, h / 2));
  }
 }
 
 /**
  * @param bmp the mBackgroundImage to set
  */
 public void setBackgroundImage(Bitmap bmp) {
  if (mBackgroundImage != bmp)
  {
   //recycle the old one
   if (mBackgroundImage != null) mBackgroundImage.recycle();
   
   //put the new one
   mBackgroundImage = bmp;
   
   invalidate();
  }
 }
 
 /**
  * Recalculates the angle in the mouth.
  */
 private void computeAngle()
 {
  //find the angle between the two eyes (find the tan and use arctan)
  float dy = (mPtREye.y - mPtLEye.y);
  float dx = (mPtREye.x - mPtLEye.x);
  
  // Degrees in -90..90. For dy=10 and dx=10 it gives 45. When dx=0 it gives ±90, or NaN if dy is
  // also 0. Swapping the eyes gives the same angle.
  mAngle = (float) (Math.atan(dy / dx) / 3.1415926 * 180.);
 }
 
 /**
  * Updates the position of the view.
  */
 @Override
 public boolean onTouchEvent(MotionEvent event)
 {
  //update the selected point
  float x = event.getX();
  float y = event.getY();
  
  boolean eventConsumed = true;
  
  switch (event.getAction())
  {
  case MotionEvent.ACTION_DOWN:
   // Must run before MOVE so that mMovingPoint and the selector and label are set.
   resolveNearestSelector(x, y);
   mLastTouchDown.x = x;
   mLastTouchDown.y = y;
   mHudView.setVisibility(VISIBLE);
   // a HUD that started hidden was never measured
   measureChild(mHudView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
     MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
   centerHud();
   if (mTouchStateListener != null)
   {
    mTouchStateListener.onTouchStateChange(OnTouchStateChangeListener.STATE_TOUCHING);
   }
   break;
  case MotionEvent.ACTION_MOVE:
   //update the point and request view reload
   mMovingPoint.x += (x - mLastTouchDown.x);
   mMovingPoint.y += (y - mLastTouchDown.y);
   invalidate();
   computeAngle();
   //center the hud
   centerHud();
   
   mLastTouchDown.x = x;
   mLastTouchDown.y = y;
   break;
  case MotionEvent.ACTION_UP:
  case MotionEvent.ACTION_CANCEL:
   mHudView.setVisibility(GONE);
   mMovingPoint = null;
   if (mTouchStateListener != null)
   {
    mTouchStateListener.onTouchStateChange(OnTouchStateChangeListener.STATE_NOT_TOUCHING);
   }
   break;
  // Other actions are reported as not consumed.
  default:
   eventConsumed = false;
  }
  
  return eventConsumed;
 }
 
 void centerHud() {
  //center the hud point where the moving point is
  float drawAngle = 0;
  // Only the mouth is previewed rotated; the eyes stay upright.
  if (mMovingPoint == mPtMouth) {
   drawAngle = mAngle;
  }
  
  mHudView.setLabel(mCurrentLabel);
  mHudView.centerOn(mMovingSelector, mMovingPoint, drawAngle, mBackgroundImage);
  
  //place the hud 30px above the point
  if (mHudView.mCenterPoint != null && mHudView.getVisibility() == VISIBLE) {
   int x = Math.round(mHudView.mCenterPoint.x);
   int y = Math.round(mHudView.mCenterPoint.y);
   int w = mHudView.getMeasuredWidth();
   int h = mHudView.getMeasuredHeight();
   // Places the HUD's bottom 30 raw px above the point, centered horizontally. For point (200,300)
   // and a 230x100 HUD, it lands at left 85, top 170.
   y -= h + 30;
   x -= w / 2;
   mHudView.layout(x, y, x + w, y + h);
  }
 }
 
 /**
  * Moving selector
  */
 Drawable mMovingSelector;
 
 /**
  * Point that will be moving.
  */
 PointF mMovingPoint;
 
 /**
  * @param x touched x
  * @param y touched y
  */
 private void resolveNearestSelector(float x, float y)
 {
  //find the closest point to the touched point
  float minDist = Float.MAX_VALUE;
  // Strict < means a tie goes to the earlier entry, with the left eye checked first.
  int len = mAllPoints.length;
  for (int i = 0; i < len; i++)
  {
   PointF pt = mAllPoints[i];
   float dist = (x - pt.x) * (x - pt.x) +
           (y - pt.y) * (y - pt.y);
   if (dist < minDist)
   {
    minDist = dist;
    mMovingPoint = pt;
    mMovingSelector = mAllSelectors[i];
    mCurrentLabel = mAllLabels[i];
   }
  }
 }
 
 /**
  * Initialize the view properties
  */
 void init()
 {
  // ViewGroup skips onDraw by default, so drawing must be enabled here.
  setWillNotDraw(false);
  
  //obtain the bounds
  if (getContext() instanceof Activity)
  {
   Activity a = (Activity) getContext();
   Display display = a.getWindowManager().getDefaultDisplay();
   
   mDisplayWidth = display.getWidth();
   mDisplayHeight = display.getHeight();
  }
  else
  {
   // Fallback size used when the context is not an Activity.
   mDisplayWidth = 320;
   mDisplayHeight = 280;
  }
  
  mBackgroundImage = null;
  mWorkspaceMat = new Matrix();
  
  //create the points for three points
  mPtLEye = new PointF(0, 0);
  mPtREye = new PointF(0, 0);
  mPtMouth = new PointF(0, 0);
  mLastTouchDown = new PointF(0, 0);
  mMovingPoint = null;
  
  Resources res = getContext().getResources();
  
  //prepare the drawables for the fatty eye points
  mSelectorEye = res.getDrawable(R.drawable.selector_eye);
  mSelectorMouth = res.getDrawable(R.drawable.selector_mouth);
  
  setDrawableIntrinsicBounds(mSelectorEye, mSelectorMouth);
  
  //bundle the points together
  mAllPoints = new PointF[] {
   mPtLEye, mPtREye, mPtMouth
  };
  
  mAllSelectors = new Drawable[] {
   mSelectorEye, mSelectorEye, mSelectorMouth
  };
  
  // There are four labels for three points. Index 3 is used only as the label before the first
  // touch.
  mAllLabels = new String[] { "Left Eye", "Right Eye", "Mouth", "Chin" };
  
  mHudView = new HUDView(getContext());
  mHudView.setVisibility(GONE); //we are not initially touching the screen
  addView(mHudView);
  
  mTouchStateListener = null;
  
  //by default this will be active
  mCurrentLabel = mAllLabels[3];
 }
 
 /* (non-Javadoc)
  * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
  */
 @Override
 protected void onRestoreInstanceState(Parcelable state)
 {
  //take the values from the bundle
  Bundle bundle = (Bundle) state;
  // Expects the Bundle built by onSaveInstanceState; any other Parcelable throws
  // ClassCastException.
  state = bundle.getParcelable(KEY_SUPER_PARCEL);
  
  //restore the parent state
  super.onRestoreInstanceState(state);
  
  //then load the values
  float[] pts = bundle.getFloatArray(KEY_POINTS);
  // The order lx, ly, rx, ry, mx, my must match onSaveInstanceState. mAngle is not saved and is
  // recomputed on the next move.
  mPtLEye.set(pts[0], pts[1]);
  mPtREye.set(pts[2], pts[3]);
  mPtMouth.set(pts[4], pts[5]);
  
 }
 
 /* (non-Javadoc)
  * @see android.view.View#onSaveInstanceState()
  */
 @Override
 protected Parcelable onSaveInstanceState()
 {
  //get the parent state and put it in the bundle
  Parcelable state = super.onSaveInstanceState();
  Bundle bundle = new Bundle();
  bundle.putParcelable(KEY_SUPER_PARCEL, state);
  
  //then put in all the points
  bundle.putFloatArray(KEY_POINTS, new float[] {
   mPtLEye.x, mPtLEye.y,
   mPtREye.x, mPtREye.y,
   mPtMouth.x, mPtMouth.y
  });
  
  return bundle;
 }
 
 /**
  * Every constructor runs init, which the drawing and touch code depend on.
  */
 public PickFeatureView(Context context) {
  super(context);
  init();
 }
 
 public PickFeatureView(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
  init();
 }
 
 public PickFeatureView(Context context, AttributeSet attrs) {
  super(context, attrs);
  init();
 }
}
