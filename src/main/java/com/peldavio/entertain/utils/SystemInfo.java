/*
 * Answers whether the device reports multitouch and distinct multitouch, and caches each answer in
 * a static Boolean where null means not yet computed. Both checks require API level ECLAIR_MR1 or
 * higher and then ask the PackageManager for the feature through hasFeature. The &&
 * short-circuits, so older platforms never reach the feature lookup.
 */
package com.peldavio.entertain.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class SystemInfo {
    
    // ===========================================================
    // Fields
    // ===========================================================

    private static Boolean SUPPORTED = null;
    private static Boolean SUPPORTED_DISTINCT = null;
    
	// ===========================================================
	// Public methods
	// ===========================================================
	
    public static boolean isMultiTouchSupported(final Context pContext) {
        // The first call's context decides the cached value for the rest of the process; later
        // calls ignore pContext.
        if(SystemInfo.SUPPORTED == null) {
            SystemInfo.SUPPORTED = SystemInfo.isAndroidVersionOrHigher(Build.VERSION_CODES.ECLAIR_MR1) && SystemInfo.hasFeature(pContext, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        }
        return SUPPORTED;
    }
    
    public static boolean isMultiTouchDistinctSupported(final Context pContext) {
        if(SystemInfo.SUPPORTED_DISTINCT == null) {
            SystemInfo.SUPPORTED_DISTINCT = SystemInfo.isAndroidVersionOrHigher(Build.VERSION_CODES.ECLAIR_MR1) && SystemInfo.hasFeature(pContext, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        }
        return SUPPORTED_DISTINCT;
    }
    
    public static boolean isAndroidVersionOrHigher(final int pBuildVersionCode) {
        // Build.VERSION.SDK is a string, so it is parsed before comparing; for example "8" against
        // ECLAIR_MR1 (7) yields true.
        return Integer.parseInt(Build.VERSION.SDK) >= pBuildVersionCode;
    }
    
	// ===========================================================
	// Methods
	// ===========================================================

    // Looked up by reflection so that older platforms without hasSystemFeature simply report false.
    private static boolean hasFeature(final Context pContext, final String pFeature) {
        boolean result = false;
        try{
            final Method hasSystemFeatureMethod = PackageManager.class.getMethod("hasSystemFeature", String.class);
            // Any Throwable from the lookup, the invoke or unboxing its result is caught below,
            // which leaves result false.
            result = (hasSystemFeatureMethod == null) ? false : (Boolean) hasSystemFeatureMethod.invoke(pContext.getPackageManager(), pFeature);
        } catch (final Throwable t) { }
        return result;
    }
}
