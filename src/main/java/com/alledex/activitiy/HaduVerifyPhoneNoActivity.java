/*
 * Collects the user's phone number, with the country chosen from a spinner, and submits it for
 * verification. The spinner position indexes two parallel resource arrays of ISO country codes and
 * dialling codes, and position 0 means no country. On start, the SIM or network country preselects
 * the spinner. The Done button or the keyboard's done action checks the entry, formats a valid
 * number as E.164 with libphonenumber, hands it to the verification helper and saves the country
 * codes to preferences. The helper's success callback opens SMS confirmation with that E.164
 * number.
 */
package com.alledex.activitiy;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.helper.HaduPhoneNoVerificationHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.util.HaduUtils;
import com.alledex.validation.HaduPhoneNoValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HaduVerifyPhoneNoActivity extends HaduBaseActivity implements
		AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

	/**
	 * Spinner position meaning no country is selected; both code lists are indexed by the same
	 * positions.
	 */
	private static final int SPINNER_START_LOC = 0;
	private Spinner countriesListSpinner;
	private String[] countryISOCodeArray;
	private List<String> countryISOCodeList;
	private String[] countryPhoneCodeArray;
	private List<String> countryPhoneCodeList;
	private EditText phoneCodeEt;
	private EditText phoneNoEt;
	private HaduPhoneNoVerificationHelper helper;
	/**
	 * E.164 number last sent for verification; passed to the confirmation screen on success.
	 */
	private String e164FormatPhoneNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new HaduPhoneNoVerificationHelper(this);
		setContentView(R.layout.activity_hadu_verify_phone_no);
		// The code arrays must be loaded before populateCountryAndCode, which looks them up.
		getCountryDataFromResource();
		initializeViews();
		populateCountryAndCode();
		sendDataToGoogleAnalytics(getString(R.string.phone_no_verification_screen));
	}

	private void initializeViews() {
		countriesListSpinner = (Spinner) findViewById(R.id.countrySelectSpinner);
		phoneCodeEt = (EditText) findViewById(R.id.phoneCodeEt);
		phoneNoEt = (EditText) findViewById(R.id.phoneNoEt);
		phoneNoEt.setOnEditorActionListener(this);
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter
				.createFromResource(this, R.array.countries,
						R.layout.country_spinner_layout);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countriesListSpinner.setAdapter(arrayAdapter);
		countriesListSpinner.setOnItemSelectedListener(this);
	}

	private void getCountryDataFromResource() {
		countryISOCodeArray = getResources().getStringArray(
				R.array.country_iso_code);
		// Copied into lists so contains and indexOf can map an ISO code to its position.
		countryISOCodeList = new ArrayList<String>(
				Arrays.asList(countryISOCodeArray));
		countryPhoneCodeArray = getResources().getStringArray(
				R.array.phone_no_code);
		countryPhoneCodeList = new ArrayList<String>(
				Arrays.asList(countryPhoneCodeArray));
	}

	/**
	 * An empty detected country leaves the placeholder row selected and the code field blank.
	 */
	private void populateCountryAndCode() {
		String country = getUserCountry(getApplicationContext());
		if (country != null && !country.isEmpty()) {
			getCountryPhoneCode(country);
		} else {
			countriesListSpinner.setSelection(SPINNER_START_LOC);
			phoneCodeEt.setText("");
		}

	}

	/**
	 * Detected codes are lowercase, so they are upper-cased to match the list. Example: "in"
	 * becomes "IN", and its index selects both the spinner row and the dialling code. A code not
	 * in the list changes nothing. The selection may also fire onItemSelected, which sets the code
	 * from the same index.
	 */
	private void getCountryPhoneCode(String countryCode) {
		if (countryISOCodeList.contains(countryCode.toUpperCase(Locale.US))) {
			String phoneNumberCode = countryPhoneCodeList
					.get(countryISOCodeList.indexOf(countryCode
							.toUpperCase(Locale.US)));
			countriesListSpinner.setSelection(countryISOCodeList
					.indexOf(countryCode.toUpperCase(Locale.US)));
			phoneCodeEt.setText(phoneNumberCode);
		}
	}

	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		RelativeLayout parentrl = (RelativeLayout) actionBar.getCustomView()
				.findViewById(R.id.backIvParentRl);
		// On the shared action-bar layout, the back control is hidden and a Done control is shown
		// in its place.
		parentrl.setVisibility(View.INVISIBLE);
		RelativeLayout nextIvParentRl = (RelativeLayout) actionBar
				.getCustomView().findViewById(R.id.nextIvParentRl);
		nextIvParentRl.setVisibility(View.VISIBLE);
		LinearLayout layoutWithHeadingOnly = (LinearLayout) actionBar
				.getCustomView().findViewById(R.id.headingOnlyLl);
		layoutWithHeadingOnly.setVisibility(View.VISIBLE);
		TextView headingTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.headingTv);
		headingTv.setVisibility(View.VISIBLE);
		headingTv.setText(getString(R.string.verify_phone_no_hearding_text));
		TextView doneTextView = (TextView) findViewById(R.id.saveTv);
		HaduUtils.increaseClickableAreaForButton(nextIvParentRl, doneTextView);
		doneTextView.setVisibility(View.VISIBLE);
		doneTextView.setText(getString(R.string.done_text));
		doneTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doneBtnAction();
			}
		});
	}

	private void doneBtnAction() {
		String phoneNo = phoneNoEt.getText().toString().trim();
		String phoneCoutryCode = phoneCodeEt.getText().toString().trim();
		// The dialling code and the number are joined into one string for validation and parsing.
		String stdPhoneNo = phoneCoutryCode + phoneNo;
		// Checks run in order: country chosen, number non-empty, the app's own validation, then
		// libphonenumber parsing and validity. Each failure shows an error dialog, and nothing is
		// sent.
		if (countriesListSpinner.getSelectedItemPosition() != SPINNER_START_LOC) {
			if (phoneNo == null || phoneNo.isEmpty()) {
				showAlertDialog(getString(R.string.error_enter_phone_no));
			} else {
				if (new HaduPhoneNoValidation().validate(stdPhoneNo)) {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					try {

						// "IN" is only the default region used when the string is not in
						// international form; a parse failure shows the invalid-number error.
						Phonenumber.PhoneNumber parsedPhoneNo = phoneUtil.parse(
								stdPhoneNo, "IN");
						if (phoneUtil.isValidNumber(parsedPhoneNo)) {
							e164FormatPhoneNo = phoneUtil.format(
									parsedPhoneNo,
									PhoneNumberUtil.PhoneNumberFormat.E164);
							// Preferences are written right after the request is sent, with the
							// ISO code taken from the spinner's current row.
							helper.verifyPhoneNo(e164FormatPhoneNo);
							saveCountryCodeToPreference();
							HaduPreferences.saveUserCountryPhoneCode(phoneCoutryCode);
						}else{
							showAlertDialog(getString(R.string.error_enter_valid_phone_no));
						}
					} catch (NumberParseException e) {
						showAlertDialog(getString(R.string.error_enter_valid_phone_no));
					}

				} else {
					showAlertDialog(getString(R.string.error_enter_valid_phone_no));
				}

			}
		} else {
			showAlertDialog(getString(R.string.error_select_country));
		}

	}

	private void showAlertDialog(String errorString) {
		HaduUtils.showDialog(createAlertDialogData(errorString));
	}

	private void saveCountryCodeToPreference() {
		// Uses the spinner position as the index into the ISO code list.
		String countryCode = countryISOCodeList.get(
				countriesListSpinner.getSelectedItemPosition()).toUpperCase(
				Locale.US);
		HaduPreferences.saveUserCountryCode(countryCode);
	}

	private HaduAlertDialogData createAlertDialogData(String errorString) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setListener(null);
		data.setMessage(errorString);
		data.setTitle(getResources().getString(R.string.error_heading));
		data.setShowCancelButton(false);
		data.setPositiveButtonText(getResources().getString(
				R.string.positive_button_text));
		data.setNegativeButtonText(getResources().getString(
				R.string.negative_button_text));
		data.setId(HaduConstants.INFORMATION_ALERT);
		return data;
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.equals(countriesListSpinner)) {

			// Choosing a real country fills in its dialling code; the placeholder row clears it.
			if (position != SPINNER_START_LOC) {
				Spinner spinner = (Spinner) parent;
				String phoneNoCode = countryPhoneCodeList.get(spinner
						.getSelectedItemPosition());
				phoneCodeEt.setText(phoneNoCode);
			} else {
				phoneCodeEt.setText("");
			}
		}
	}

	/**
	 * Returns a lowercase two-letter code, or an empty string when neither source gives one. The
	 * network country is not consulted on CDMA phones.
	 */
	private String getUserCountry(Context context) {
		String userCountry = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountry = tm.getSimCountryIso();
		if (simCountry != null && simCountry.length() == 2) { 
			// SIM country code
			userCountry = simCountry.toLowerCase(Locale.US);
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			// Fall back to the network country on non-CDMA phones.
			String networkCountry = tm.getNetworkCountryIso();
			if (networkCountry != null && networkCountry.length() == 2) {
				userCountry = networkCountry.toLowerCase(Locale.US);
			}
		}
		return userCountry;
	}

	/**
	 * Opens SMS confirmation with the number stored in doneBtnAction; this screen stays
	 * underneath.
	 */
	public void verifyPhoneNoSuccessCallBack(String message) {
		Intent intent = new Intent(this, HaduSMSConfirmationActivity.class);
		intent.putExtra(HaduConstants.KEY_E164_PHONE_NO, e164FormatPhoneNo);
		startActivity(intent);
	}

	public void verifyPhoneNofailureCallBack(String message) {
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// && binds tighter than ||, so this matches an Enter key event or the Done action.
		// Returning false leaves the event reported as not handled.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			doneBtnAction();
		}
		return false;
	}

}
