package com.seltedor.panacast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import com.cloud.CloudClient;
import com.cloud.CurrentConferenceInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.seltedor.panacastlib.GLPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.CloudStandIn;

/**
 * Runs the app under Robolectric against the cloud stand-in. The app keeps state in statics
 * (PrivatePreferences, CurrentConferenceInfo), which a new test starts without.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanacastTestCase {
    protected Application app;
    protected CloudStandIn cloud;
    private ActivityController<GLPlayer> player;

    @Before
    public void resetState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(PrivatePreferences.class, "settings", null);
        setStatic(CurrentConferenceInfo.class, "_instance", null);
        prefs().saveTutorialState(false);
    }

    @After
    public void stopAll() {
        if (player != null && !player.get().isDestroyed()) player.pause().stop().destroy();
        if (cloud != null) cloud.stop();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the cloud stand-in with these cameras and points the server setting at it. */
    protected void startCloud(String... cameras) throws Exception {
        cloud = CloudStandIn.start("127.0.0.1", 0, cameras);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.panacast_server_key), cloud.url()).commit();
        CloudClient.setServer(cloud.url());
    }

    /** The cloud's answer to a fetch of the conference, or its error page. */
    protected String cloudConference(String confId) {
        final String[] answer = new String[1];
        new CloudClient(null).fetchConference("127.0.0.1", confId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                answer[0] = content;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                answer[0] = String.valueOf(content);
            }
        });
        await(() -> answer[0] != null);
        return answer[0];
    }

    protected PrivatePreferences prefs() {
        return new PrivatePreferences(app);
    }

    protected void signIn(String userId) {
        prefs().saveUserInformation("Ann", "Lee", userId);
    }

    /** Lets the main looper run the cloud's answers until done holds. */
    protected static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Clicks a button of the latest alert dialog; its handler runs on the main looper. */
    protected static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The drawable resource an image button shows. */
    protected static int imageOf(Activity a, int id) {
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    protected static Intent awaitStarted(final Activity a) {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** PanacastActivity started with these extras (null: home). */
    protected PanacastActivity home(Intent intent) {
        return Robolectric.buildActivity(PanacastActivity.class, intent).setup().get();
    }

    /**
     * The player as the host runs it: its intent marshalled through a Parcel, the activity created
     * and resumed, then its surface created.
     */
    protected GLPlayer play(Intent playerIntent) {
        Parcel parcel = Parcel.obtain();
        playerIntent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(GLPlayer.class.getClassLoader());
        player = Robolectric.buildActivity(GLPlayer.class, delivered).setup();
        player.get().surfaceCreated(null);
        shadowOf(Looper.getMainLooper()).idle();
        return player.get();
    }

    protected ActivityController<GLPlayer> playerController() {
        return player;
    }

    protected static Intent cameraLink(String podId) {
        return new Intent().putExtra("PODID_EXTRA", podId).putExtra("userID", "ann@example.com").putExtra("is_nfc", true);
    }

    /** A meeting started by a signed-in user with a tapped camera, with the player running. */
    protected GLPlayer startMeetingWithCamera(String podId) {
        signIn("ann@example.com");
        return play(awaitStarted(home(cameraLink(podId))));
    }

    /** The ID of a meeting another user started, whose own player has closed. */
    protected String meetingStartedByAnother() {
        startMeetingFromHome();
        playerController().pause().stop().destroy();
        return prefs().getRejoinConferenceID();
    }

    /** What StartingActivity hands on for a join link. */
    protected static Intent joinLink(String confId) {
        return new Intent().putExtra("confID", confId).putExtra("host", "127.0.0.1");
    }

    /** A meeting started from home by a signed-in user, with the player running. */
    protected GLPlayer startMeetingFromHome() {
        signIn("ann@example.com");
        PanacastActivity home = home(null);
        home.findViewById(R.id.btnStartMeeting).performClick();
        return play(awaitStarted(home));
    }
}
