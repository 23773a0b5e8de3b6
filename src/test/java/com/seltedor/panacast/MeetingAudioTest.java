/*
 * Checks the meeting's audio output choice, the microphone toggle and how audio follows headset
 * and Bluetooth events. chooseOutput() opens the dialog from the audio button, picks an option and
 * checks the dialog closed. broadcast() sends an intent and idles the main looper so registered
 * receivers run before the asserts. After each step the icons on btnMute and btnMic and the
 * AudioManager state are read back.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.seltedor.panacastlib.GLPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MeetingAudioTest extends PanacastTestCase {

    private static void chooseOutput(GLPlayer glPlayer, int button) {
        glPlayer.findViewById(R.id.btnMute).performClick();
        Dialog audio = ShadowDialog.getLatestDialog();
        audio.findViewById(button).performClick();
        assertFalse(audio.isShowing());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so without the idle the receivers would not
        // have run by the time of the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speakerHeadsetOrMute() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        // Mute shows the muted icon and clears playAudio. Choosing the speaker restores both and
        // turns the speakerphone on.
        chooseOutput(glPlayer, R.id.btnMute);
        assertEquals(R.drawable.btn_mute_spkr, imageOf(glPlayer, R.id.btnMute));
        assertFalse(glPlayer.playAudio);

        chooseOutput(glPlayer, R.id.btnSpeaker);
        assertEquals(R.drawable.btn_unmute_spkr, imageOf(glPlayer, R.id.btnMute));
        assertTrue(glPlayer.playAudio);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        chooseOutput(glPlayer, R.id.btnHeadset);
        assertEquals(R.drawable.ic_headset, imageOf(glPlayer, R.id.btnMute));
    }

    @Test
    public void microphoneSettingIsKeptForTheNextMeeting() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        assertEquals(R.drawable.btn_unmute_mic, imageOf(glPlayer, R.id.btnMic));
        glPlayer.findViewById(R.id.btnMic).performClick();
        assertEquals(R.drawable.btn_mute_mic, imageOf(glPlayer, R.id.btnMic));
        // Each toggle of the mic is saved to prefs, and the next meeting starts in the saved state
        // and can flip it back.
        assertFalse(prefs().getMic());
        playerController().pause().stop().destroy();

        GLPlayer next = startMeetingFromHome();
        assertEquals(R.drawable.btn_mute_mic, imageOf(next, R.id.btnMic));
        next.findViewById(R.id.btnMic).performClick();
        assertTrue(prefs().getMic());
    }

    @Test
    public void audioSourceIconFollowsHeadsetAndBluetooth() throws Exception {
        startCloud();
        GLPlayer glPlayer = startMeetingFromHome();
        // A state of 1 in ACTION_HEADSET_PLUG means a headset was plugged in.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(R.drawable.ic_headset, imageOf(glPlayer, R.id.btnMute));
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        assertEquals(R.drawable.ic_bluetooth, imageOf(glPlayer, R.id.btnMute));
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        // When Bluetooth disconnects, the icon returns to the unmuted speaker.
        assertEquals(R.drawable.btn_unmute_spkr, imageOf(glPlayer, R.id.btnMute));

        // A headset plugged in, or a Bluetooth one connected, takes the audio off the speaker
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone starts on and turns off for a plugged headset, back on when it is
        // unplugged, and off again when Bluetooth connects.
        assertTrue(audio.isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio.isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(audio.isSpeakerphoneOn());
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        assertFalse(audio.isSpeakerphoneOn());

        // While muted the icon stays muted
        chooseOutput(glPlayer, R.id.btnMute);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Even after a headset event, the icon keeps the muted speaker while output is muted.
        assertEquals(R.drawable.btn_mute_spkr, imageOf(glPlayer, R.id.btnMute));
    }
}
