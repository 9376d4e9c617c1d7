package com.alledex.model;

/**
 * Request body of a name change: {"name": the new full name}.
 */
public class HaduChangeNameData
{
	private String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return "HaduChangeNameData [name=" + name + "]";
	}

}
