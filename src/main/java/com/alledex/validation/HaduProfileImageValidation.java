/*
 * Accepts a profile image path only if it is non-empty and names an existing, non-empty file.
 */
package com.alledex.validation;

import java.io.File;

/**
 * {@code HaduProfileImageValidation} is used to validate the profile image
 */
public class HaduProfileImageValidation implements HaduValidation {

	@Override
	public boolean validate(String profileImgUrl) {
		boolean retVal = true;
		File profileImage = null;
		if (profileImgUrl != null && !profileImgUrl.equalsIgnoreCase("")) {
			profileImage = new File(profileImgUrl);
		}else{
			// Null or empty input leaves profileImage null, so the file check below is skipped.
			retVal = false;
		}
		if (profileImage != null && (!profileImage.exists() || profileImage.length() <= 0)) {
			retVal = false;
		}
		return retVal;
	}
}
