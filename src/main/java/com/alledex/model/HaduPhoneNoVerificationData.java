package com.alledex.model;

/**
 * Request body of the phone check before deleting the account: {"phone_number": the number in E.164}.
 */
public class HaduPhoneNoVerificationData
{
	private String phone_number;

	public String getPhone_number()
	{
		return phone_number;
	}

	public void setPhone_number(String phone_number)
	{
		this.phone_number = phone_number;
	}

	@Override
	public String toString()
	{
		return "HaduPhoneNoVerificationData [phone_number=" + phone_number + "]";
	}

}
