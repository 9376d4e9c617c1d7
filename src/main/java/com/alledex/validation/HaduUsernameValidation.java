package com.alledex.validation;

import com.alledex.app.HaduConstants;

import java.util.regex.Pattern;

/**
 * This class is used to validate username entered by user during signUp
 * process.
 */
public class HaduUsernameValidation implements HaduValidation {

	/**
	 * Validdates the userName on below conditions
	 * <ul>
	 * <li>Length should be between 1 and 15 characters</li>
	 * <li>UserName should start with alphabet</li>
	 * </ul>
	 * UserName pattern can be changed for different User Rules
	 */
	@Override
	public boolean validate(String userName) {
		// One letter, then up to 14 letters, digits, underscores or dots, 1 to 15 characters in
		// total. "a.b_1" passes and "1abc" fails.
		if (userName != null && Pattern.matches(HaduConstants.USERNAME_REGEX,
				userName)) {
			return true;
		}
		return false;
	}
}
