/*
 * Keeps one unsent draft per user name in a map, and it can be serialized for saving. Adding a
 * draft for a name that already has one replaces the old text.
 */
package com.alledex.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HaduMessageDraftListData implements Serializable
{
	/**
	 * A fixed id, so saved copies keep loading while the class stays compatible.
	 */
	private static final long serialVersionUID = -1815671042922536031L;
	private Map<String, String> draftMap;

	public HaduMessageDraftListData()
	{
		draftMap = new HashMap<String, String>();
	}

	/**
	 * HashMap accepts null, so storing a null draft makes hasDraftOfUser true while getDraft
	 * returns null.
	 */
	public void addDraft(String userName, String draftMessage)
	{
		draftMap.put(userName, draftMessage);
	}

	public void removeDraft(String userName)
	{
		draftMap.remove(userName);
	}

	public String getDraft(String userName)
	{
		return draftMap.get(userName);
	}

	public boolean hasDraftOfUser(String userName)
	{
		return draftMap.containsKey(userName);
	}

	@Override
	public String toString()
	{
		return "HaduMessageDraftListData [draftMap=" + draftMap + "]";
	}
}
