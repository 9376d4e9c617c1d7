package com.alledex.model;

/**
 * Request body registering the push token: {"device_token": the GCM registration id,
 * "device_type": "Android"}.
 */
public class HaduDeviceTokenData
{
	private String device_token;

	private String device_type;

	public String getDevice_token()
	{
		return device_token;
	}

	public void setDevice_token(String device_token)
	{
		this.device_token = device_token;
	}

	public String getDevice_type()
	{
		return device_type;
	}

	public void setDevice_type(String device_type)
	{
		this.device_type = device_type;
	}

	@Override
	public String toString()
	{
		return "HaduDeviceTokenData [device_token=" + device_token + ", device_type=" + device_type + "]";
	}

}
