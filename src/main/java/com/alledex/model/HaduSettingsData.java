package com.alledex.model;

/**
 * One row of the settings list: its title, its icon (a drawable id) and a value shown beside it.
 */
public class HaduSettingsData
{
	private String content;

	private int contentImage;

	private String contentValue;

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public int getContentImage()
	{
		return contentImage;
	}

	public void setContentImage(int contentImage)
	{
		this.contentImage = contentImage;
	}

	public String getContentValue()
	{
		return contentValue;
	}

	@Override
	public String toString()
	{
		return "HaduSettingsData [content=" + content + ", contentImage=" + contentImage + ", contentValue=" + contentValue + "]";
	}

}
