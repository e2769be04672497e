/*
 * Small static helpers for random file names, display metrics, stream copying and file deletion.
 * Each helper stands alone; the only shared state is the static Random and the single
 * DisplayMetrics instance.
 */
package com.peldavio.entertain.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.android.camera.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Random;

/*
 * Contains things which helps to run app
 */
public class Utilities {

	private static final Random sRand = new Random();
	private static final DisplayMetrics sMetrics = new DisplayMetrics();
	
	public static String generateRandomFileName() {
		// 100 random bits written in base 32 give at most 20 characters; leading zero digits are
		// dropped, so shorter names also occur.
		return new BigInteger(100, sRand).toString(32);	    
	}
	
	public static DisplayMetrics getDisplayMetrics(Activity pActivity) {
        // Fills and returns the same static DisplayMetrics each time, so a later call overwrites
        // values a caller may still hold.
        pActivity.getWindowManager().getDefaultDisplay().getMetrics(sMetrics);
        return sMetrics;
	}
	
	/**
	 * Both streams are closed on every path, so the caller cannot use either afterwards.
	 * @return false when reading or writing failed partway
	 */
	public static boolean copyFile(final InputStream pFromFile, final OutputStream pToFile) {
        final byte[] buf = new byte[1024];
        try {
            int len;
            // read returns -1 at end of stream, which ends the loop; a zero-length read also ends
            // it.
            while ((len = pFromFile.read(buf)) > 0)
            {
                pToFile.write(buf, 0, len);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }
        finally
        {
        	Util.closeSilently(pFromFile);
        	Util.closeSilently(pToFile);
        }
        return true;
	}
	
	public static boolean deleteFileIfExist(final String pFilePath)
	{
		if (pFilePath == null) return false;
		
		final File file = new File(pFilePath);
		// The return value reports whether the file existed before deletion was attempted.
		if (!file.exists()) return false;
		
		file.delete();
		return true;
	}
}
