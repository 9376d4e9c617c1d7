/*
 * Plain holder for login credentials plus the device's token and type. Nothing is validated, and
 * any field may be null.
 */
package com.alledex.model;

public class HaduLoginData
{
	private String username;
	private String password;
	private String device_token;
	private String device_type;

	public String getDevice_token()
	{
		return device_token;
	}

	/**
	 * The parameter is camel case, but the value goes into the snake-case field, so the bean
	 * property name stays device_token.
	 */
	public void setDevice_token(String deviceToken)
	{
		this.device_token = deviceToken;
	}

	public String getDevice_type()
	{
		return device_type;
	}

	public void setDevice_type(String deviceType)
	{
		this.device_type = deviceType;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String userName)
	{
		this.username = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public String toString()
	{
		return "HaduLoginData [username=" + username + ", password=" + password + ", device_token=" + device_token + ", device_type=" + device_type + "]";
	}

}
