/*
 * Switches the device's audio route as headsets come and go, and tells the GLPlayer which source
 * icon to show. onReceive handles two broadcasts. A Bluetooth headset connection change moves
 * audio onto SCO in call mode or back off it. A wired plug or unplug moves audio to the wired
 * headset, back to Bluetooth, or to the speaker. isVoiceConnected lets the wired-unplug path
 * prefer a still-connected Bluetooth headset over the speaker.
 */
package com.seltedor.panacastlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver 
{
	private static final String TAG = HeadsetPlugReceiver.class.getSimpleName();
	
	GLPlayer glPlayerActivity;
	AudioManager audioManager;
	
	public HeadsetPlugReceiver (GLPlayer glPlayer)
	{
		glPlayerActivity = glPlayer;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		String action = intent.getAction();
		// The field is set only here, fresh on each broadcast, and both branches below use it.
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		if ( BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals( action ) ) 
		{
	        // A missing extra counts as disconnected.
	        int state = intent.getIntExtra( BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED );
	        if ( state == BluetoothHeadset.STATE_CONNECTED ) 
	        {
	        	audioManager.setSpeakerphoneOn(false);
	        	audioManager.setBluetoothScoOn(true);
	        	audioManager.startBluetoothSco();
	        	audioManager.setMode(AudioManager.MODE_IN_CALL);
	        	glPlayerActivity.updateAudioSourceImage(Constants.AUDIO_SOURCE_BLUETOOTH);
	        	Log.d(TAG, "Bluetooth Headset Connected " + audioManager.getMode());
	        } 
	        else if( state == BluetoothHeadset.STATE_CONNECTING )
	        {
	        	Log.d(TAG, "Bluetooth Headset Connecting " + audioManager.getMode());
	        }
	        else
	        {
	        	// Any state other than connected or connecting, disconnecting included, tears SCO
	        	// down.
	        	audioManager.setBluetoothScoOn(false);
	        	audioManager.stopBluetoothSco();
	        	audioManager.setMode(AudioManager.MODE_NORMAL);
	        	// The headset icon is shown first and is replaced by the speaker only when no
	        	// wired headset is plugged in, so a plugged wired headset keeps the route.
	        	glPlayerActivity.updateAudioSourceImage(Constants.AUDIO_SOURCE_HEADSET);
	        	Log.d(TAG, "Bluetooth Headset Off " + audioManager.getMode());
	        	
	        	if( !audioManager.isWiredHeadsetOn() )
	        	{
	        		audioManager.setSpeakerphoneOn(true);
	        		glPlayerActivity.updateAudioSourceImage(Constants.AUDIO_SOURCE_SPEAKER);
	        	}
	        	Log.d(TAG, "Bluetooth Headset Disconnected " + audioManager.getMode());
	        }
		}
	    // This is checked separately from the Bluetooth branch, but a broadcast carries one
	    // action, so at most one branch runs.
	    if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
	    {
	    	// The plug broadcast reports 1 for plugged. A missing extra defaults to 0 and is
	    	// handled as an unplug.
	    	boolean connectedHeadphones = intent.getIntExtra("state", 0) == 1;
			if (connectedHeadphones)
			{
			   	Log.d(TAG, "Wired Headset Connected " + audioManager.getMode());
				audioManager.setSpeakerphoneOn(false);
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				audioManager.setMode(AudioManager.MODE_NORMAL);
	        	glPlayerActivity.updateAudioSourceImage(Constants.AUDIO_SOURCE_HEADSET);
			}
		    else
		    {
		    	Log.d(TAG, "Wired Headset Disconnected " + audioManager.getMode());
		    	// This is true for any Bluetooth headset profile state except disconnected, so a
		    	// headset that is still connecting already wins over the speaker.
		    	if( isVoiceConnected() )
		    	{
		    		audioManager.setBluetoothScoOn(true);
		    		audioManager.startBluetoothSco();
		    		audioManager.setMode(AudioManager.MODE_IN_CALL);
		    		glPlayerActivity.updateAudioSourceImage(Constants.AUDIO_SOURCE_BLUETOOTH);
		    	}
		    	else
		    	{
		    		audioManager.setSpeakerphoneOn(true);
		    		glPlayerActivity.updateAudioSourceImage(Constants.AUDIO_SOURCE_SPEAKER);
		    	}
		    }
	    } 
	}
	public boolean isVoiceConnected() 
    {
        // Starts false, so any exception, including a null default adapter on a device without
        // Bluetooth, reports no connected headset.
        boolean retval = false;
        try 
        {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            retval = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
        } 
        catch (Exception e) 
        {

        }
        return retval;
    }

}
