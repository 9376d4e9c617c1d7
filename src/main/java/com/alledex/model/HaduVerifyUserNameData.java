/*
 * Holds one user name, in a package-private field that same-package code can set directly.
 */
package com.alledex.model;

public class HaduVerifyUserNameData
{
	String username;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

}
