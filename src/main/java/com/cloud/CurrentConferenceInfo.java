/*
 * Holds the current conference id and its pods in one lazily created instance shared by all
 * callers through getInstance.
 */
package com.cloud;

import java.util.ArrayList;

public class CurrentConferenceInfo 
{
	private ArrayList<Pod> _currentPods;
	private String _confID;
	
	private static CurrentConferenceInfo _instance = null;
	private CurrentConferenceInfo()
	{
		_currentPods = new ArrayList<Pod> ();
	}
	public static CurrentConferenceInfo getInstance()
	{
		if( _instance == null )
		{
			_instance = new CurrentConferenceInfo();
		}
		return _instance;
	}
	
	public ArrayList<Pod> get_currentPods() {
		return _currentPods;
	}
	public void set_currentPods(ArrayList<Pod> _currentPods) {
		// Replaces the list reference outright, so addPod and removePod then work on the caller's
		// list.
		this._currentPods = _currentPods;
	}
	public String get_confID() {
		return _confID;
	}
	public void set_confID(String _confID) {
		this._confID = _confID;
	}
	
	public void addPod( Pod pod )
	{
		_currentPods.add(pod);
	}
	
	public void removePod( Pod pod )
	{
		// Pod keeps Object's equals, so indexOf matches by identity. Only the same Pod object is
		// removed, and only its first occurrence; an unknown pod is ignored.
		int idx = _currentPods.indexOf(pod);
		if( idx != -1 )
		{
			_currentPods.remove(idx);
		}
	}
}
