/*
 * Collects the phone numbers stored in the device's contacts and returns those that libphonenumber
 * accepts as valid, each formatted in E.164. fetchContacts walks the contacts table and, for each
 * contact whose has-phone-number column is above zero, runs a second query on the phone data table
 * filtered by that contact's id. Each number is parsed against the user's region from
 * HaduPreferences. A number not starting with "+" that fails validation is parsed again with the
 * user's country phone code put in front by getStdPhoneNo. Numbers that throw a parse error are
 * logged and skipped.
 */
package com.alledex.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.alledex.app.HaduPreferences;
import com.alledex.log.HaduLog;

import java.util.ArrayList;
import java.util.List;

public class HaduPhoneContactsFetchHelper {

	/**
	 * Supplied by the caller and used for both the contacts query and each per-contact phone
	 * query, so it must be non-null before fetchContacts runs.
	 */
	private ContentResolver contentResolver;
	private static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	private static final Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	private static final String _ID = ContactsContract.Contacts._ID;
	private static final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
	private static final String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	private static final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
	private static final String COUNTRY_CODE_PREFIX = "+";

	public HaduPhoneContactsFetchHelper(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public List<String> fetchContacts() {
		List<String> phoneNumbers = new ArrayList<String>();

		// A null projection, selection and sort order return every column of every contact in the
		// provider's default order.
		Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null,
				null);
		// With zero rows the loop is skipped, the cursor is closed and an empty list is returned.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String contact_id = cursor.getString(cursor
						.getColumnIndex(_ID));
				// The column is read as text and parsed as an int; a value of "0" means the
				// contact has no phone rows, so no second query is made.
				int hasPhoneNumber = Integer.parseInt(cursor
						.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));

				if (hasPhoneNumber > 0) {
					// Selects only phone rows whose contact id equals this contact's _ID, passed
					// as a bound argument rather than joined into the selection text.
					Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI,
							null, Phone_CONTACT_ID + " = ?",
							new String[] { contact_id }, null);
					while (phoneCursor.moveToNext()) {
						String phoneNumber = phoneCursor.getString(phoneCursor
								.getColumnIndex(NUMBER));
						HaduLog.d(getClass().getName(), phoneNumber);

						PhoneNumberUtil phoneUtil = PhoneNumberUtil
								.getInstance();
						try {
							Phonenumber.PhoneNumber parsedPhoneNo;
							// A number starting with "+" is parsed as written; the region code
							// only matters for numbers without it. Those are read as dialled in
							// the user's country first, which takes a trunk or an international
							// dialling prefix, and only then with the country phone code in front.
							if (phoneNumber.startsWith(COUNTRY_CODE_PREFIX)) {
								parsedPhoneNo = phoneUtil.parse(phoneNumber,
										HaduPreferences.getUserCoutryCode());
							} else {
								parsedPhoneNo = phoneUtil.parse(phoneNumber,
										HaduPreferences.getUserCoutryCode());
								if (!phoneUtil.isValidNumber(parsedPhoneNo)) {
									parsedPhoneNo = phoneUtil.parse(getStdPhoneNo(phoneNumber),
											HaduPreferences.getUserCoutryCode());
								}
							}

							// Only numbers that validate after the chosen parse are kept; an
							// invalid one is dropped without a log entry.
							if (phoneUtil.isValidNumber(parsedPhoneNo)) {
								String internationalPhoneNo = phoneUtil
										.format(parsedPhoneNo,
												PhoneNumberUtil.PhoneNumberFormat.E164);
								// Duplicates are not removed, so a number stored on two contacts,
								// or twice on one, appears twice in the result.
								phoneNumbers.add(internationalPhoneNo);
							}
						} catch (NumberParseException e) {
							// A parse failure affects only this number; the loop continues with
							// the next phone row.
							HaduLog.e(getClass().getName(),
									"Exception while parsing list of phone numbers. Phone no is: "
											+ phoneNumber
											, e);

						}
					}
					// Each phone cursor is closed before the next contact is read, so at most one
					// is open at a time.
					phoneCursor.close();
				}
			}
		}
		cursor.close();

		return phoneNumbers;
	}

	/**
	 * Concatenates the user's country phone code with the number exactly as written, e.g. code
	 * "91" and "9876543210" give "919876543210"; an empty code returns the number unchanged.
	 */
	private String getStdPhoneNo(String phoneNo) {
		String countryCode = HaduPreferences.getUserCountryPhoneCode();
		if (!countryCode.isEmpty()) {
			phoneNo = countryCode + phoneNo;
		}
		return phoneNo;
	}
}
