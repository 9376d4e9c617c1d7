package com.alledex.model;

import java.util.List;

/**
 * Request body of the contact sync: {"contact_list": the address book numbers in E.164}.
 */
public class HaduContactListData
{
	private List<String> contact_list;

	public List<String> getContact_list()
	{
		return contact_list;
	}

	public void setContact_list(List<String> contact_list)
	{
		this.contact_list = contact_list;
	}

	@Override
	public String toString()
	{
		return "HaduContactListData [contact_list=" + contact_list + "]";
	}

}
