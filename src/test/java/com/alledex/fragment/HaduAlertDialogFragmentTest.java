/*
 * Exercises HaduAlertDialogFragment through HaduUtils.showDialog under Robolectric. data builds a
 * HaduAlertDialogData tied to a freshly resumed activity, and show runs the main looper so the
 * fragment's dialog exists. Each test then clicks real dialog buttons and checks the listener log
 * and whether the dialog is still showing. The listener records each callback as its kind and the
 * id it received, plus the dialog it was handed.
 */
package com.alledex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alledex.model.HaduAlertDialogData;
import com.alledex.util.HaduUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An alert shown through HaduUtils.showDialog reports its buttons with the data's id, closes on
 * them, and copes with no listener and with dismiss before it is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HaduAlertDialogFragmentTest {

	private Activity activity;
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Holds the dialog passed to the most recent callback, so assertSame can prove the callback
	 * received the very dialog that was shown.
	 */
	private Dialog lastDialog;

	private final HaduAlertDialogFragment.DialogButtonClickListener listener = new HaduAlertDialogFragment.DialogButtonClickListener() {
		@Override
		public void onClickOkButton(Dialog dialog, int id) {
			calls.add("ok:" + id);
			lastDialog = dialog;
		}

		@Override
		public void onClickCancelButton(Dialog dialog, int id) {
			calls.add("cancel:" + id);
			lastDialog = dialog;
		}
	};

	@Before
	public void setUp() {
		// setup() leaves the activity resumed, so its fragment manager can show the alert.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Title, message and button texts are fixed; only the id, the cancel-button flag and the
	 * listener vary between tests.
	 */
	private HaduAlertDialogData data(int id, boolean showCancelButton,
			HaduAlertDialogFragment.DialogButtonClickListener listener) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(activity);
		data.setListener(listener);
		data.setTitle("Error");
		data.setMessage("Session expired");
		data.setPositiveButtonText("Yes");
		data.setNegativeButtonText("No");
		data.setShowCancelButton(showCancelButton);
		data.setId(id);
		return data;
	}

	private AlertDialog show(HaduAlertDialogData data) {
		// Fragment transactions run later on the main looper, so getDialog is read only after
		// idle() has let the show take effect.
		HaduAlertDialogFragment fragment = HaduUtils.showDialog(data);
		idle();
		return (AlertDialog) fragment.getDialog();
	}

	private void idle() {
		// Runs every main-looper task that is due now, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okButtonReportsTheIdAndCloses() {
		AlertDialog dialog = show(data(2, true, listener));
		assertTrue(dialog.isShowing());
		assertEquals("Session expired", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismissal is processed on the looper, so it is idled before isShowing is checked.
		idle();

		assertEquals(Arrays.asList("ok:2"), calls);
		assertSame(dialog, lastDialog);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelButtonReportsTheIdAndCloses() {
		AlertDialog dialog = show(data(7, true, listener));
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		assertEquals(Arrays.asList("cancel:7"), calls);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelButtonOnlyWhenAsked() {
		AlertDialog dialog = show(data(0, false, listener));
		// With showCancelButton false, the negative button still exists but is hidden as GONE.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void withoutListenerOkJustCloses() {
		// With a null listener, the click must still close the dialog without any callback.
		AlertDialog dialog = show(data(1, false, null));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(dialog.isShowing());
	}

	@Test
	public void dismissBeforeShowDropsTheAlert() {
		// dismiss is called before show. After the looper runs, the fragment is still not added
		// and has no dialog, so the alert is dropped.
		HaduAlertDialogFragment fragment = HaduAlertDialogFragment.newInstance(data(0, false, listener));
		fragment.dismiss();
		fragment.show(activity.getFragmentManager(), "alert");
		idle();

		assertFalse(fragment.isAdded());
		assertNull(fragment.getDialog());
	}

	@Test
	public void noActivityNoAlert() {
		HaduAlertDialogData data = data(0, false, listener);
		data.setActivity(null);
		// With no activity, showDialog returns null instead of a fragment, so callers must check
		// for null.
		assertNull(HaduUtils.showDialog(data));
	}
}
