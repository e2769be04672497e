/*
 * Slides a top bar and a bottom bar in or out together, using four animations loaded once in the
 * constructor and reused on every call. Bars are attached through the setters and may be left
 * null, in which case that bar is skipped. mVisible records only which of show or hide ran last,
 * and toggleVisibility calls the opposite one.
 */
package com.peldavio.entertain.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ps.agingbooth4.R;

public class TopBottomBarController
{
	// ===========================================================
	// Fields
	// ===========================================================

	final Context mContext;
	View mTopBar;
	View mBottomBar;
	Animation mTopSlideUp;
	Animation mTopSlideDown;
	Animation mBottomSlideUp;
	Animation mBottomSlideDown;
	/**
	 * Starts true, so the first toggleVisibility hides the bars.
	 */
	boolean mVisible = true;

	// ===========================================================
	// Constructors
	// ===========================================================

	public TopBottomBarController(final Context pContext)
	{
		mContext = pContext;

		mTopSlideUp = AnimationUtils.loadAnimation(mContext, R.anim.ent_top_slide_up);
		mTopSlideDown = AnimationUtils.loadAnimation(mContext, R.anim.ent_top_slide_down);
		mBottomSlideUp = AnimationUtils.loadAnimation(mContext, R.anim.ent_bottom_slide_up);
		mBottomSlideDown = AnimationUtils.loadAnimation(mContext, R.anim.ent_bottom_slide_down);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setTopBar(View pTopBar)
	{
		mTopBar = pTopBar;
	}

	public void setBottomBar(View pBottomBar)
	{
		mBottomBar = pBottomBar;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void show()
	{
		if (mTopBar != null)
			mTopBar.startAnimation(mTopSlideDown);
		if (mBottomBar != null)
			mBottomBar.startAnimation(mBottomSlideUp);
		// Set even when both bars are null, so the flag can disagree with what is on screen.
		mVisible = true;
	}

	public void hide()
	{
		if (mTopBar != null)
			mTopBar.startAnimation(mTopSlideUp);
		if (mBottomBar != null)
			mBottomBar.startAnimation(mBottomSlideDown);
		mVisible = false;
	}

	public boolean isVisible()
	{
		return mVisible;
	}

	public void toggleVisibility()
	{
		if (mVisible)
		{
			hide();
		}
		else
		{
			show();
		}
	}
}
