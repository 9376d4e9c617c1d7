package com.alledex.validation;

import com.alledex.app.HaduConstants;

import java.util.regex.Pattern;

/**
 * <h1>HaduPhoneNoValidation</h1> This class is used to validate phone number.
 * 
 *         This class can be improved using country list.Phone number can be validated
 *         using phone number pattern
 */
public class HaduPhoneNoValidation implements HaduValidation {

	@Override
	public boolean validate(String userInput) {
		// Accepts an optional leading + and then 10 to 15 digits, e.g. "+1234567890". Spaces and
		// dashes fail.
		if (userInput != null && !userInput.equalsIgnoreCase("")
				&& Pattern.matches(HaduConstants.PHONE_NO_REGEX, userInput)) {
			return true;
		}
		return false;
	}
}
