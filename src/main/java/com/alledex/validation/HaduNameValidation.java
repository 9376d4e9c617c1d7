package com.alledex.validation;

import com.alledex.app.HaduConstants;

import java.util.regex.Pattern;

/**
 * This class contains method that checks name is valid or not.
 *
 */
public class HaduNameValidation implements HaduValidation {

	private static final int MAX_LENTH_FOR_NAME = 25;
	/**
	 * This method validates name.
	 * @param nameString string value of name to be validated.
	 */
	@Override
	public boolean validate(String nameString) {
		// Pattern.matches needs the whole string to match, so letters and spaces only, at most 25.
		// A name of only spaces passes.
		if(nameString != null && !nameString.equalsIgnoreCase("")&& 
				Pattern.matches(HaduConstants.ALPHABETS_ONLY,
				nameString)&& nameString.length()<=MAX_LENTH_FOR_NAME){
			return true;
		}
		return false;
	}
}
