package com.alledex.model;

/**
 * Request body of the account deletion: {"code": the code returned by the phone check}.
 */
public class HaduDeleteAccountData
{
	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	@Override
	public String toString()
	{
		return "HaduDeleteAccountData [code=" + code + "]";
	}

}
