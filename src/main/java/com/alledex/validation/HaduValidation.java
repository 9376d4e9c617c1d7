package com.alledex.validation;

/*
 * <h1>HaduValidation</h1> this class can be used to create different 
 * type of validation. 
 * Subclass of HaduValidation should return "TRUE" on successful
 * validation.
 */
public interface HaduValidation {
	/**
	 * This method can be override by subclass to create multiple
	 * type of validation.
	 * @param stringToValidate value to be validated.
	 */
	public boolean validate(String stringToValidate);
}
