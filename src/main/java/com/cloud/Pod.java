/*
 * Serializable holder for a pod's id and alias. It keeps Object identity for equality, which
 * removal from CurrentConferenceInfo relies on.
 */
package com.cloud;

import java.io.Serializable;

public class Pod implements Serializable
{
	private String _ID;
	private String _alias;
	
	public Pod(String id, String alias)
	{
		_ID = id;
		_alias = alias;
	}
	
	public String get_ID() {
		return _ID;
	}
	public void set_ID(String _ID) {
		this._ID = _ID;
	}
	public String get_alias() {
		return _alias;
	}
	public void set_alias(String _alias) {
		this._alias = _alias;
	}
}
