/*
 * Checks that the notification helper posts notification 1 with the given title and text, the
 * video icon and a content intent opening the given activity, and that cancelling removes that
 * same notification.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;

public class PanacastNotificationTest extends PanacastTestCase {

    @Test
    public void showAndCancel() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Intent open = new Intent(app, StartingActivity.class);
        PanacastNotification.startNotification(app, "PanaCast", "Meeting in progress", open);
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("PanaCast", shadowOf(n).getContentTitle().toString());
        assertEquals("Meeting in progress", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.ic_video2x, n.icon);
        // The content intent's component must be the activity passed to startNotification.
        assertEquals(open.getComponent(), shadowOf(n.contentIntent).getSavedIntent().getComponent());

        PanacastNotification.cancelNotification(app);
        // Cancelling takes notification 1 off the manager, so the lookup returns null.
        assertNull(shadowOf(manager).getNotification(1));
    }
}
