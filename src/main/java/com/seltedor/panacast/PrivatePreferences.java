/*
 * Persists meeting, user, audio and on-screen state in the app's default SharedPreferences through
 * one static handle that every instance shares. The first instance constructed opens the
 * preferences, later instances reuse that handle, and each write commits synchronously. Join
 * details written by recordJoin feed the getRejoin getters until clearJoinInfo blanks them, while
 * recordPreviousMeeting keeps a separate set under prev_ keys. Most methods skip the write or
 * return a fallback when the handle is null, and saveUserInformation and saveIsConferenceOn reopen
 * it from the stored context instead.
 */
package com.seltedor.panacast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PrivatePreferences {
	
	private Context baseContext;
	/**
	 * Static, so it is opened at most once per process and seen by every instance; it is only ever
	 * assigned while null.
	 */
	private static SharedPreferences settings = null;
	private static final String TAG = "PrivatePreferences";
	
	/**
	 * The context is kept so that saveUserInformation and saveIsConferenceOn can reopen the
	 * preferences if the shared handle is still null.
	 */
	public PrivatePreferences(Context base) {
		baseContext = base;
		if (settings == null) {
			PrivatePreferences.settings = PreferenceManager.getDefaultSharedPreferences(base);
		}
	}
	
	// === Rejoin state methods
	public String getRejoinConferenceID() {
		if (settings != null) {
			String rootConfId = settings.getString("confID", null);
			// An empty confID counts as no conference, because clearJoinInfo writes "" instead of
			// removing the key, so after clearJoinInfo this returns null.
			if (rootConfId != null && !rootConfId.equals("")) {
				return rootConfId;
			}
		}
		return null;
	}
	
	public String getRejoinConfMgr() {
		if (settings != null) {
			// Has no empty check, so after clearJoinInfo this returns "" rather than null.
			return settings.getString("confMgr", null);
		}
		return null;
	}
	
	public String getRejoinUserID() {
		if (settings != null) {
			return settings.getString("userID", null);
		}
		return null;
	}
	
	public String getUserName(){
		if (settings == null){
			return null;
		}else{
			// Missing names fall back to "", so the result is never null while preferences exist;
			// with no names saved it is a single space, and with fName "Ann" alone it is "Ann ".
			return (settings.getString("fName", "") + " " + settings.getString("lName", ""));
		}
	}
	
	public boolean isRejoinUserModerator() {
		if (settings != null) {
			return settings.getBoolean("isModerator", false);
		}
		return false;
	}
	
	// Currently does nothing.
	public void updateRejoinTime() {
	}
	
	/**
	 * Store the state of a joined meeting into shared preferences.
	 * @param rootConfId - the ID of the root conference to reference
	 * @param confMgr - the host where the conference is located
	 * @param userId - the ID of the user who joined
	 */
	public void recordJoin(String rootConfId, String confMgr, String userId, boolean isModerator) {
		if (settings != null) {
			// All four keys go into one editor and one commit. userID is also written by
			// saveUserInformation, so whichever call runs later wins.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confID", rootConfId);
			editor.putString("confMgr", confMgr);
			editor.putString("userID", userId);
			editor.putBoolean("isModerator", isModerator);
			editor.commit();
		}
	}
	
	public void saveSessionId(String sessionId) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("sessionID", sessionId);
			editor.commit();
		}
	}
	
	public String getSessionID() {
		if (settings == null) {
			return null;
		} else {
			// A missing key gives "", while missing preferences give null.
			return settings.getString("sessionID", "");
		}
	}
	
	public String getCurrentConfMgr() {
		if (settings == null) {
			return null;
		} else {
			return settings.getString("confMgr", "");
		}
	}
	
	public void saveUserInformation(String fname, String lname, String userId) {
		if (settings == null) {
			PrivatePreferences.settings = PreferenceManager.getDefaultSharedPreferences(baseContext);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fName", fname);
		editor.putString("lName", lname);
		editor.putString("userID", userId);
		editor.commit();
	}
	
	public void saveIsConferenceOn(boolean isCon) {
		if (settings == null) {
			PrivatePreferences.settings = PreferenceManager.getDefaultSharedPreferences(baseContext);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isConfOn", isCon);
		editor.commit();
	}
	
	public boolean getIsConferenceOn() {
		if (settings != null) {
			return settings.getBoolean("isConfOn", false);
		}
		
		return false;
	}
	
	public void savePodID(String podID) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("podID", podID);
		editor.commit();
	}
	
	public String getPodID() {
		if (settings == null) {
			return "";
		} else {
			// A missing podID gives null, while missing preferences give "".
			return settings.getString("podID", null);
		}
	}
	
	public void clearUserInfo() {
		if (settings == null) {
			Log.d(TAG, "clearUserInfo: settings=null");
		} else {
			Log.d(TAG, "clearUserInfo: clearing User Info");
			SharedPreferences.Editor editor = settings.edit();
			// clear() removes every key in the default preferences, so join, previous-meeting,
			// audio, tutorial, floating icon and activity values are erased along with the user
			// fields.
			editor.clear();
			editor.commit();
		}
	}
	
	public void clearJoinInfo() {
		if (settings == null) {
			Log.d(TAG, "clearJoinInfo: settings = null");
		} else {
			Log.d(TAG, "clearJoinInfo: clearing join info");
			SharedPreferences.Editor editor = settings.edit();
			// Keys are set to blanks rather than removed, which getRejoinConferenceID reads as no
			// conference. userID and sessionID are left as they are.
			editor.putString("confID", "");
			editor.putString("confMgr", "");
			editor.putBoolean("isModerator", false);
			editor.commit();
		}
	}
	
	public void setRtspUrl(String url) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("rtspUrl", url);
			editor.commit();
		}
	}
	
	public String getRtspUrl() {
		if (settings == null) {
			return "";
		} else {
			// Reads the key twice: the log shows null when nothing is stored, while the caller
			// gets "".
			Log.d(TAG, "getRtspUrl: returning " + settings.getString("rtspUrl", null));
			return settings.getString("rtspUrl", "");
		}
	}
	
	public void saveAudioState(boolean mic, boolean speaker) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("mic", mic);
			editor.putBoolean("speaker", speaker);
			editor.commit();
		}
	}
	
	public void saveTutorialState(boolean showTutorial) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("tutorial", showTutorial);
			editor.commit();
		}
	}
	
	public boolean getTutorialState() {
		if (settings != null) {
			// Defaults to true, so the tutorial counts as on until saveTutorialState(false) is
			// called.
			return settings.getBoolean("tutorial", true);
		} else {
			return true;
		}
	}
	
	public boolean getMic() {
		if (settings != null) {
			// Mic and speaker both default to true when nothing is saved or when preferences are
			// missing.
			return settings.getBoolean("mic", true);
		} else {
			return true;
		}
	}
	
	public boolean getSpeaker() {
		if (settings != null) {
			return settings.getBoolean("speaker", true);
		} else {
			return true;
		}
	}
	
	public void saveCurrentActivity(String activityName) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("activity", activityName);
			editor.commit();
		}
	}
	
	public String getCurrentActivity() {
		if (settings != null) {
			return settings.getString("activity", null);
		} 
		return null;
	}
	
	public void recordPreviousMeeting(String prev_confId, String prev_confMgr,
			String prev_userId, boolean prev_isModerator, String prev_session) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			// Kept under separate prev_ keys, so recordJoin and clearJoinInfo leave this record
			// untouched; only clearUserInfo removes it.
			editor.putString("prev_confID", prev_confId);
			editor.putString("prev_confMgr", prev_confMgr);
			editor.putString("prev_userID", prev_userId);
			editor.putBoolean("prev_isModerator", prev_isModerator);
			editor.putString("prev_session", prev_session);
			editor.commit();
		}
	}
	
	public void saveFloatingIconPosition(int x, int y) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("floatX", x);
			editor.putInt("floatY", y);
			editor.commit();
		}
	}
	
	public void saveIsLyncConf(boolean status) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isLync", status);
			editor.commit();
		}
	}
	
	public int getFloatingIconX() {
		if (settings == null) {
			// -1 means no preferences are available, while a position that was never saved
			// defaults to (0, 100) through this getter and getFloatingIconY.
			return -1;
		} else {
			return settings.getInt("floatX", 0);
		}
	}
	
	public int getFloatingIconY() {
		if (settings == null) {
			return -1;
		} else {
			return settings.getInt("floatY", 100);
		}
	}
	
	public boolean getIsLyncConf() {
		if (settings == null) {
			return false;
		} else {
			return settings.getBoolean("isLync", false);
		}
	}
	
	public String getPrevConfID() {
		if (settings != null) {
			return settings.getString("prev_confID", null);
		}
		return null;
	}
	
	public String getPrevConfMgr() {
		if (settings != null) {
			return settings.getString("prev_confMgr", null);
		}
		return null;
	}
	
	public String getPrevUserID() {
		if (settings != null) {
			return settings.getString("prev_userID", null);
		}
		return null;
	}
	
	public boolean getPrevIsModerator() {
		if (settings != null) {
			return settings.getBoolean("prev_isModerator", false);
		}
		return false;
	}
	
	public String getPrevSession() {
		if (settings != null) {
			return settings.getString("prev_session", null);
		}
		return null;
	}
}
