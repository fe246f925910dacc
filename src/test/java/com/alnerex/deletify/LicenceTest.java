/*
 * Tests the full flavour's MainActivity on a start with no licence stored: a progress dialog shows
 * during the check and each answer replaces it with an uncancelable dialog, or with a stored
 * licence. The first test follows the real start to a refusal; the others build LicenseListener
 * with their own progress dialog and call its answers directly. launch runs before each test, and
 * the last test calls it again to act as a second start.
 */
package com.alnerex.deletify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The full flavour's licence check at start, with no licence stored. The licence server's stand-in
 * always refuses; the other two answers come from the tests' own calls to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private Activity activity;

	@Before public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDialog(int title, int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		// Both dialogs show their message in a TextView with id text.
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
	}

	@Test public void refusalOpensTheStorePageAndFinishes() {
		// The first dialog shown is the check's progress dialog, already closed once the refusal
		// dialog shows.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertFalse(progress.isShowing());
		assertDialog(R.string.error_not_allow_license_title, R.string.error_not_allow_license_message);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(activity).getNextStartedActivity();
		assertTrue(store.getDataString().endsWith("id=com.alnerex.deletify"));
		assertTrue(activity.isFinishing());
		// A refusal finishes the activity without storing license_ok.
		assertFalse(activity.getSharedPreferences("stuff_registered", 0).getBoolean("license_ok", false));
	}

	@Test public void anErrorOffersToCheckAgain() {
		ProgressDialog progress = new ProgressDialog(activity);
		progress.show();
		// After an application error, confirming asks for the check again, which answers with a
		// refusal, the next dialog asserted.
		new LicenseListener(activity, progress).applicationError(3);
		assertFalse(progress.isShowing());
		assertDialog(R.string.error_license_title, R.string.error_license_message);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirmDialog).performClick();
		assertDialog(R.string.error_not_allow_license_title, R.string.error_not_allow_license_message);
	}

	@Test public void allowStoresTheLicenceAndTheNextStartChecksNothing() {
		ProgressDialog progress = new ProgressDialog(activity);
		progress.show();
		new LicenseListener(activity, progress).allow(256);
		assertFalse(progress.isShowing());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("stuff_registered", 0).getBoolean("license_ok", false));
		int shown = ShadowDialog.getShownDialogs().size();
		launch();
		// No new dialog on the second start, since with license_ok stored no check runs.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
