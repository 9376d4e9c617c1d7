/*
 * The first step of account deletion: the user picks a country and enters a phone number, which is
 * checked, turned into E.164 form and sent to the helper for verification. Country names, ISO
 * codes and dialing codes come from three string arrays, and the code relies on their indexes
 * lining up, with spinner position 0 meaning no country chosen. On open, a country is guessed from
 * the SIM or network and preselected, and the keyboard is shown after a short delay. When
 * onGettingPhoneNoVerificationConfirmation is called with a pin, it replaces this screen with the
 * delete-user screen and passes the pin along.
 */
package com.alledex.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.helper.HaduDeletePhoneNoVerificationHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.util.HaduUtils;
import com.alledex.validation.HaduPhoneNoValidation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HaduVerifyPhoneNoForDeleteAccountFragment extends Fragment implements
AdapterView.OnItemSelectedListener,TextView.OnEditorActionListener{

	/**
	 * Delay in milliseconds before the keyboard is toggled open.
	 */
	private static final int OPEN_INTERVAL = 100;
	private String[] countryISOCodeArray;
	private String[] countryPhoneCodeArray;
	private List<String> countryPhoneCodeList;
	private List<String> countryISOCodeList;
	/**
	 * Spinner position treated as no country chosen; it clears the code field and blocks
	 * submission.
	 */
	private static final int SPINNER_START_LOC = 0;
	private EditText phoneNoEt;
	private EditText phoneCodeEt;
	private Spinner countriesListSpinner;
	/**
	 * Set only after the number parses and passes isValidNumber, just before it is sent for
	 * verification.
	 */
	private String e164FormatPhoneNo;
	private HaduDeletePhoneNoVerificationHelper helper;
	private RelativeLayout saveIvParentRl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_verify_phone_no_for_delete,
				container,false);		
		
		// The lists must be loaded before populateCountryAndCode or any spinner callback reads
		// them.
		getCountryDataFromResource();
		initializeViews(view);
		setHeader();
		helper = new HaduDeletePhoneNoVerificationHelper(this);
		populateCountryAndCode();
		((HaduSettingsDetailsActivity)getActivity()).sendDataToGoogleAnalytics(getString(R.string.phone_no_verification_for_account_deletion_screen));
		showKeyboard();
		return view;
	}

	private void initializeViews(View view) {
		countriesListSpinner = (Spinner)view.findViewById(R.id.countrySelectSpinner);
		phoneCodeEt = (EditText)view.findViewById(R.id.phoneCodeEt);
		phoneNoEt = (EditText)view.findViewById(R.id.phoneNoEt);
		phoneNoEt.setOnEditorActionListener(this);
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.countries,
				R.layout.country_spinner_layout);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		countriesListSpinner.setAdapter(arrayAdapter);		
		countriesListSpinner.setOnItemSelectedListener(this);		
	}

	private void getCountryDataFromResource() {

		countryISOCodeArray = getResources().getStringArray(
				R.array.country_iso_code);
		countryPhoneCodeArray = getResources().getStringArray(
				R.array.phone_no_code);
		countryPhoneCodeList = new ArrayList<String>(
				Arrays.asList(countryPhoneCodeArray));
		countryISOCodeList = new ArrayList<String>(Arrays.asList(countryISOCodeArray));
	}

	private void setHeader() {
		TextView headerTv = (TextView)getActivity().getActionBar().getCustomView().findViewById(R.id.headingTv);
		headerTv.setText(getActivity().getResources().getString(R.string.delete_my_account_heading));
		saveIvParentRl = (RelativeLayout) getActivity().getActionBar().getCustomView().findViewById(R.id.nextIvParentRl);
		saveIvParentRl.setVisibility(View.VISIBLE);
		TextView saveTv = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.saveTv);
		saveTv.setText(getString(R.string.next));
		saveTv.setVisibility(View.VISIBLE);
		
		HaduUtils.increaseClickableAreaForButton(saveIvParentRl, saveTv);
		// The listener goes on the label itself, not the parent row, and the text is relabelled
		// "next" above.
		saveTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doneBtnAction();
			}
		});

		// Hides the shared action bar's other next label and icon so that only the relabelled save
		// text is shown.
		TextView nextTv = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.nextTv);
		nextTv.setVisibility(View.GONE);
		ImageView nextIv = (ImageView) getActivity().getActionBar().getCustomView().findViewById(R.id.nextIv);
		nextIv.setVisibility(View.GONE);
	}

	private void doneBtnAction() {
		String phoneNo = phoneNoEt.getText().toString().trim();
		String phoneCoutryCode = phoneCodeEt.getText().toString().trim();
		// The code field's text and the number are simply joined; a code of "+44" and a number of
		// "7700900123" give "+447700900123".
		String stdPhoneNo = phoneCoutryCode + phoneNo;
		// The checks run in order: country chosen, number not empty, app validator, parse, then
		// isValidNumber. Only the first failing check shows its message.
		if (countriesListSpinner.getSelectedItemPosition() != SPINNER_START_LOC) {
			if (phoneNo != null && !phoneNo.isEmpty()) {
				if (new HaduPhoneNoValidation().validate(stdPhoneNo)) {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					try {
						// "IN" is the default region, used only when the string has no leading
						// "+"; with a "+", the region comes from the number itself.
						Phonenumber.PhoneNumber parsedPhoneNo = phoneUtil.parse(
								stdPhoneNo, "IN");

						if (phoneUtil.isValidNumber(parsedPhoneNo)) {
							// E.164 is "+" followed by the country code and the national number
							// with no spaces, such as "+447700900123".
							e164FormatPhoneNo = phoneUtil.format(
									parsedPhoneNo, PhoneNumberUtil.PhoneNumberFormat.E164);
							helper.verifyPhoneNo(e164FormatPhoneNo);							
						} else {
							showAlertDialog(getString(R.string.error_enter_valid_phone_no));
						}

					} catch (NumberParseException e) {
						showAlertDialog(getString(R.string.error_enter_valid_phone_no));
					}
				} else {
					showAlertDialog(getString(R.string.error_enter_valid_phone_no));
				}
			} else {
				showAlertDialog(getString(R.string.error_enter_phone_no));
			}
		} else {
			showAlertDialog(getString(R.string.error_select_country));
		}
	
	}

	private void showAlertDialog(String errorString) {
		HaduUtils.showDialog(createAlertDialogData(errorString));		
	}

	private HaduAlertDialogData createAlertDialogData(String errorString) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(getActivity());
		// No listener, so the dialog's buttons report nothing back to this fragment.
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
	
	public void onGettingPhoneNoVerificationConfirmation(String pin){
		
		// The pin is passed under DELETE_CODE. The transaction goes on the back stack so Back
		// returns to this screen, and commitAllowingStateLoss lets it commit even after the
		// activity has saved its state.
		HaduDeleteUserFragment deleteUserFragment = new HaduDeleteUserFragment();
		Bundle args = new Bundle();
		args.putString(HaduConstants.DELETE_CODE, pin);
		deleteUserFragment.setArguments(args);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.settingsContainer,
				deleteUserFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Position n of the country spinner fills the code field with entry n of phone_no_code, so
		// position 3 gives the fourth code. This also runs after populateCountryAndCode's
		// setSelection, which writes the same code again.
		if (parent.equals(countriesListSpinner)) {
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

	private void populateCountryAndCode() {

		// Returns a two-letter lowercase ISO code such as "in", or "" when none is found.
		String country = getUserCountry(getActivity().getApplicationContext());

		if (country != null && !country.isEmpty()) {
			getCountryPhoneCode(country);
		} else {
			countriesListSpinner.setSelection(SPINNER_START_LOC);
			phoneCodeEt.setText("");
		}
	}

	private String getUserCountry(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String simCountry = tm.getSimCountryIso();
		// The SIM's country is preferred; the network's country is only consulted when the phone
		// type is not CDMA, and anything not exactly two letters is rejected.
		if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
			return simCountry.toLowerCase(Locale.US);
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
			String networkCountry = tm.getNetworkCountryIso();
			if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
				return networkCountry.toLowerCase(Locale.US);
			}
		}
		return "";
	}

	private void getCountryPhoneCode(String countryCode) {

		// The lowercase code is uppercased to match the ISO array, so "in" becomes "IN". Its index
		// picks both the dialing code and the spinner position; when it is not found, nothing
		// changes.
		if (countryISOCodeList.contains(countryCode.toUpperCase(Locale.US))) {
			String phoneNumberCode = countryPhoneCodeList.get(countryISOCodeList.indexOf(countryCode.toUpperCase(Locale.US)));
			countriesListSpinner.setSelection(countryISOCodeList.indexOf(countryCode.toUpperCase(Locale.US)));
			phoneCodeEt.setText(phoneNumberCode);
		}

	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Either a hardware Enter key or the IME Done action submits; returning false leaves
			// the event unconsumed, so the editor's default handling still runs.
			if ((event != null && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) || actionId==EditorInfo.IME_ACTION_DONE) {
	            doneBtnAction();
	        }
	        return false;
	}
	
	private void showKeyboard() {
		// Open Keyboard
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The fragment may have left its activity within the delay.
				if (getActivity() == null) {
					return;
				}
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's state, which shows it here because it
				// starts hidden.
				inputMethodManager.toggleSoftInput(
						InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}, OPEN_INTERVAL);
	}
}
