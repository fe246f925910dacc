/*
 * Handles the result of a license check. On allow it stores license_ok in the "stuff_registered"
 * preferences and unbinds the shared checker. On deny or error it dismisses the progress dialog
 * and shows a dialog that can't be cancelled, with one button. On deny the button opens the store
 * page and finishes the activity; on error it starts a new check.
 */
package com.alnerex.deletify.lite;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.alnerex.deletify.lite.MainActivity.PlaceholderFragment;

public class LicenseListener implements LicenseCheckerCallback {
	private ProgressDialog progressDialog;
	private Activity act;
	private Dialog alert;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	LicenseListener(Activity act, ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		this.act = act;
		// Created once on the activity and reused by both failure paths; its content view is set
		// again each time it is shown.
		alert = new Dialog(act, R.style.DialogTheme);
	}

	@Override
	public void allow(int reason) {
		progressDialog.dismiss();
		sp = act.getSharedPreferences("stuff_registered", Context.MODE_PRIVATE);
		editor = sp.edit();
		editor.putBoolean("license_ok", true);
		// commit writes the preference synchronously, so the flag is saved before the checker is
		// unbound.
		editor.commit();
		PlaceholderFragment.licenseChecker.onDestroy(); // unbind
	}

	@Override
	public void dontAllow(final int reason) {
		// The dialog work touches views, so it is posted to the UI thread.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("not allowed " + reason + " 256 561 291");
				progressDialog.dismiss();

				alert.setTitle(act.getString(R.string.error_not_allow_license_title));
				// Can't be cancelled, so the button is the only way to leave the dialog.
				alert.setCancelable(false);
				alert.setContentView(R.layout.license_dialog_layout);
				((TextView) alert.findViewById(R.id.text)).setText(R.string.error_not_allow_license_message);
				View v = alert.findViewById(R.id.confirmDialog);
				PlaceholderFragment.setFont(v, alert.getContext().getResources());
				((Button) v).setText(R.string.error_not_allow_license_button);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PlaceholderFragment.licenseChecker.onDestroy();
						// The store page URL is built from this app's package name.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + act.getPackageName()));
						act.startActivity(marketIntent);
						act.finish();
					}
				});

				PlaceholderFragment.setDialogTitleDividerColor(alert);

				alert.show();
			}
		});
	}

	@Override
	public void applicationError(final int errorCode) {
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				System.out.println("error license " + errorCode);
				progressDialog.dismiss();
				alert.setTitle(act.getString(R.string.error_license_title));
				alert.setCancelable(false);
				alert.setContentView(R.layout.license_dialog_layout);
				((TextView) alert.findViewById(R.id.text)).setText(R.string.error_license_message);

				View v = alert.findViewById(R.id.confirmDialog);
				PlaceholderFragment.setFont(v, alert.getContext().getResources());
				((Button) v).setText(R.string.error_license_button);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PlaceholderFragment.licenseChecker.onDestroy();
						// Unbinds the current checker before starting a fresh check.
						PlaceholderFragment.checkLicensePlayStore(act);
					}
				});

				PlaceholderFragment.setDialogTitleDividerColor(alert);

				alert.show();
			}
		});
	}
}
