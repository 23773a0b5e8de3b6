package com.seltedor.panacast;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

public class Utilities{

    /**
     * Thresholds in inches, applied to width in landscape and height in portrait. Above 8.0 gives
     * BIG_DISPLAY, above 5.0 gives MED_DISPLAY, otherwise DEFAULT_DISPLAY.
     */
    private static final float small_display_height_size = 5.0f;
    private static final float large_display_height_size = 8.0f;

    private static final String TAG = Utilities.class.getSimpleName();

    public static final boolean isInternetOn(Context ctx) {

        boolean b = false;
        if (ctx == null) {
            Log.d(TAG, "isInternetOn: Context is null, return false");
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            try {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                // No active network gives false. A connection still being set up counts as on.
                b = (netInfo != null) ? netInfo.isConnectedOrConnecting() : false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return b;
    }

    public static final String getDeviceDisplaySize(Context ctx) {

        if (ctx == null) {
            Log.d(TAG, "getDeviceDisplaySize: context is null, return default display size");
            // Size classes are returned as plain string tags.
            return Consts.DEFAULT_DISPLAY;
        }

        // Using this to figure out if mobile device is a Tablet (BIG_DISPLAY), a larger
        // phablet (MED_DISPLAY) or a Phone (DEFAULT_DISPLAY)
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity)ctx).getWindowManager().getDefaultDisplay().
                getMetrics(displayMetrics);

        // The context must be an Activity for the cast above to succeed.
        int orientation = ctx.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // If the mobile device is in landscape mode, use 'x' to determine display size
            // Width of the display in inches
            float width = (float)displayMetrics.widthPixels / (float)displayMetrics.xdpi;

            if (width > large_display_height_size) // Large Display
                return Consts.BIG_DISPLAY;
            else if (width > small_display_height_size) // Medium Display
                return Consts.MED_DISPLAY;
            else // Default Display
                return Consts.DEFAULT_DISPLAY;

        } else {
            // In this case this is portrait mode. Use 'y' to determine display size
            // Height of the display in inches
            float height = (float) displayMetrics.heightPixels / (float)displayMetrics.ydpi;

            if (height > large_display_height_size) // Large Display
                return Consts.BIG_DISPLAY;
            else if (height > small_display_height_size) // Medium Display
                return Consts.MED_DISPLAY;
            else // Default Display
                return Consts.DEFAULT_DISPLAY;

        }

    }


}
