package com.seltedor.panacast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * This class handles creating and updating of a notifications bar
 * 
 */

public class PanacastNotification {

	private static final String TAG = PanacastNotification.class.getSimpleName();
	
	/**
	 * Used as ID for a notification that will be displayed in a
	 * notification bar on a phone app.
	 */
	private static final int notificationId = 1;

    /**
     * Display notification.
     *
     * @param context - context of the caller
     * @param title - title to display in the notification
     * @param contentText - message to display in the notification
     * @param intent - intent executed when user selects notification
     */
    public static void startNotification(Context context, String title,
            String contentText, Intent intent) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(contentText);

        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // Issue notification
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Cancels the currently displayed notification
     *
     * @param context - context of the caller
     */

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Looks up the system API level and returns the notification icon
     *resource ID to display based on the API level
     *
     * @return drawable resource ID
     */
    private static int getNotificationIcon() {
        int currentAPI = Build.VERSION.SDK_INT;
        Log.d(TAG,"getNotificationIcon: working with the SDK API Level = " + currentAPI);
        return (currentAPI >= Build.VERSION_CODES.LOLLIPOP) ?
                R.drawable.ic_video2x : R.drawable.icon_small_panacast;
    }

}
