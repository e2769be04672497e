/*
 * Keeps a list of before/after image pairs and exposes them through IImageList as a flat index
 * space, where pair n occupies image indexes 2n (before) and 2n+1 (after). The list is persisted
 * by Java serialization to a private app file. getFromActivity restores it or creates an empty
 * one, and saveToActivity writes it back. Because mContext is transient, every loaded or new list
 * needs setContext, which getFromActivity does. Several IImageList members are empty or return
 * null, false or 0.
 */
package com.peldavio.fattybooth.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import com.android.camera.Util;
import com.android.camera.gallery.IImage;
import com.android.camera.gallery.IImageList;
import com.peldavio.entertain.utils.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

public class HistoryImageList implements IImageList, Serializable {
	
	// ===========================================================
	// Constants
	// ===========================================================

	private static final long serialVersionUID = -6413456909121721020L;
	/**
	 * Name of the private file the serialized list is written to and read from.
	 */
	public static final String SHARED_KEY = "karthik_freakbooth.txt";
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private transient Context mContext;
	/**
	 * Serialized with the list; within this class only getSampleSize reads it.
	 */
	private int mSampleSize = 2;
	/**
	 * Holds pairs in display order; position p maps to image indexes 2p and 2p+1.
	 */
	private ArrayList<HistoryImagePair> mImages = new ArrayList<HistoryImagePair>();

	// ===========================================================
	// Statics
	// ===========================================================
	
    public static HistoryImageList getFromActivity(final Activity pActivity)
    {
    	final File shared = pActivity.getFileStreamPath(SHARED_KEY);
    	// With no saved file yet, a fresh empty list is returned rather than null.
    	if (!shared.exists())
    	{
    		final HistoryImageList list = new HistoryImageList();
    		list.setContext(pActivity);
    		return list;
    	}
    	
    	ObjectInputStream in = null;
    	try
    	{
    		in = new ObjectInputStream(pActivity.openFileInput(SHARED_KEY));
    		// serialVersionUID must stay unchanged for previously saved lists to deserialize here.
    		final HistoryImageList list = (HistoryImageList) in.readObject();
    		list.setContext(pActivity);
    		return list;
    	}
    	catch (final StreamCorruptedException e)
    	{
    		e.printStackTrace();
    	}
    	catch (final FileNotFoundException e)
    	{
    		e.printStackTrace();
    	}
    	catch (final IOException e)
    	{
    		e.printStackTrace();
    	}
    	catch (final ClassNotFoundException e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		Util.closeSilently(in);
    	}
    	// Reached only after one of the caught exceptions, so callers get null when the saved file
    	// cannot be read.
    	return null;
    }
	
	/**
	 * For example, image index 5 belongs to pair 2. TYPE_BEFORE marks an even index and TYPE_AFTER
	 * an odd one.
	 */
	public static int imageIndexToPairIndex(final int pImageIndex)
	{
		return pImageIndex / 2;
	}

	public static int getImageIndexType(final int pImageIndex)
	{
		if (pImageIndex % 2 == 0)
		{
			return HistoryImagePair.TYPE_BEFORE;
		}
		else
		{
			return HistoryImagePair.TYPE_AFTER;
		}
	}
	
	// ===========================================================
	// Constructors
	// ===========================================================

	private HistoryImageList()
	{
		
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setContext(final Context pContext)
	{
		mContext = pContext;
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	public void setSampleSize(final int pSampleSize)
	{
		mSampleSize = pSampleSize;
	}
	
	public int getSampleSize()
	{
		return mSampleSize;
	}
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public int getCount() {
		// Two images per pair; for example 3 pairs give 6.
		return mImages.size() * 2;
	}

	@Override
	public IImage getImageAt(final int pImageIndex) { // uses double space
		// For example index 5 gives pairIndex 2, and 2*2 != 5, so the after image is returned; an
		// index at or beyond getCount throws from mImages.get.
		final int pairIndex = pImageIndex / 2;
		final HistoryImagePair pair = mImages.get(pairIndex);
		if (pairIndex * 2 == pImageIndex)
		{
			return pair.getBefore();
		}
		else
		{
			return pair.getAfter();
		}
	}
	
	@Override
	public void checkThumbnail(int index) throws IOException {
		
	}

	@Override
	public void close() {
		
	}

	@Override
	public void deactivate() {
		
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		return null;
	}

	@Override
	public IImage getImageForUri(final Uri pUri) {
		return null;
	}

	@Override
	public int getImageIndex(final IImage image) {
		
		// Only images created by this list's pairs can be cast here. TYPE_BEFORE maps to the even
		// index and any other type to the odd one.
		final HistoryImagePair.HistoryImage historyImage = (HistoryImagePair.HistoryImage) image;
		final HistoryImagePair pair = historyImage.getParent();
		// indexOf returns -1 for a pair not in this list, which makes the result -2 or -1.
		final int index = mImages.indexOf(pair);
		
		if (historyImage.getType() == HistoryImagePair.TYPE_BEFORE)
		{
			return index * 2;
		}
		else
		{
			return index * 2 + 1;
		}
	}

	@Override
	public boolean isEmpty() {
		return mImages.size() == 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void open(final ContentResolver pResolver) {
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the pairs are written; the context and sample size are not.
		dest.writeArray(mImages.toArray());
	}
	
	@Override
	public boolean removeImage(IImage pImage) {
		return false;
	}

	@Override
	public boolean removeImageAt(final int pImageIndex) {
		// For non-negative indexes this equals integer division, so 5 gives floor(2.5) = 2 and
		// removing either image removes the whole pair.
		final int pairIndex = (int) Math.floor(pImageIndex / 2.0f);
		deletePair(mImages.get(pairIndex));
		return true;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================

	public void saveToActivity(final Activity pActivity)
	{
		ObjectOutputStream out = null;
		try
		{
			// MODE_PRIVATE replaces any earlier file with the current state.
			out = new ObjectOutputStream(pActivity.openFileOutput(SHARED_KEY, Context.MODE_PRIVATE));
			out.writeObject(this);
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			Util.closeSilently(out);
		}
	}
	
	public void addImagePair(final HistoryImagePair pImage) {
		// Links the pair back to this list before storing it, as insert also does.
		pImage.setList(this);
		mImages.add(pImage);
	}
	
	public HistoryImagePair getPairAt(final int pairIndex)
	{
		return mImages.get(pairIndex);
	}
	
	public HistoryImagePair insert(final Bitmap pBefore, final Bitmap pAfter)
	{
		// Two independent random names, one for each bitmap.
		final String beforeName = Utilities.generateRandomFileName();
		final String afterName = Utilities.generateRandomFileName();
		final HistoryImagePair pair = new HistoryImagePair(beforeName, afterName);
		pair.setList(this);
		// Both bitmaps are saved before the pair joins the list.
		pair.getBefore().saveBitmap(pBefore);
		pair.getAfter().saveBitmap(pAfter);
		
		mImages.add(pair);
		
		return pair;
	}

	protected void deletePair(final HistoryImagePair pPair)
	{
		// The pair must be in the list, since an indexOf result of -1 makes remove throw;
		// pPair.delete() runs only after removal.
		final int pairIndex = mImages.indexOf(pPair);
		mImages.remove(pairIndex);
		pPair.delete();
	}
}
