/*
 * Receives the result of the licence check started from MainActivity.PlaceholderFragment. allow
 * dismisses the progress dialog, saves a success flag to the "stuff_registered" preferences and
 * ends the shared static licenseChecker. dontAllow and applicationError post their UI work to the
 * activity's UI thread and reuse the one Dialog made in the constructor. That dialog shows a
 * message and one button, either to open the store page and finish or to end the checker and
 * retry.
 */
package com.alnerex.deletify;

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

public class LicenseListener implements LicenseCheckerCallback {
	private ProgressDialog progressDialog;
	private Activity act;
	private Dialog alert;
	private SharedPreferences sp;
	private SharedPreferences.Editor e;

	/**
	 * The dialog is created once here; each failure path resets its title and content view before
	 * showing it.
	 */
	LicenseListener(Activity act, 
            ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
		this.act = act;
		alert = new Dialog(act, R.style.DialogTheme);
	}
	@Override
	public void allow(int reason) {
		progressDialog.dismiss();
		sp = act.getSharedPreferences("stuff_registered", Context.MODE_PRIVATE);
		e = sp.edit();
		e.putBoolean("license_ok", true);
		// commit writes the flag synchronously before the checker is ended.
		e.commit();
		MainActivity.PlaceholderFragment.licenseChecker.onDestroy();
	}

	@Override
	public void dontAllow(final int reason) {
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				System.out.println("not allowed " + reason + " 256 561 291");
				progressDialog.dismiss();

				alert.setTitle(act.getString(R.string.error_not_allow_license_title));
				// The dialog cannot be cancelled, so its single button is the only way out.
				alert.setCancelable(false);
		        alert.setContentView(R.layout.license_dialog_layout);
		        TextView message = (TextView) alert.findViewById(R.id.text);
		        message.setText(R.string.error_not_allow_license_message);
				 final View confirmButton = alert.findViewById(R.id.confirmDialog);
                 MainActivity.PlaceholderFragment.setFont(confirmButton, alert.getContext().getResources());

                 ((Button)confirmButton).setText(R.string.error_not_allow_license_button);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					

					@Override
					public void onClick(View v) {
						MainActivity.PlaceholderFragment.licenseChecker.onDestroy();
						// Opens this package's store listing, then finishes the activity.
						Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + act.getPackageName()));
						act.startActivity(playStoreIntent);
						act.finish();
					}
				});
                MainActivity.PlaceholderFragment.setDialogTitleDividerColor(alert);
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
				TextView message = (TextView) alert.findViewById(R.id.text);
				message.setText(R.string.error_license_message);
		        final View confirmButton = alert.findViewById(R.id.confirmDialog);
                MainActivity.PlaceholderFragment.setFont(confirmButton, alert.getContext().getResources());

                ((Button)confirmButton).setText(R.string.error_license_button);
		        confirmButton.setOnClickListener(new View.OnClickListener() {
			

					@Override
					public void onClick(View v) {
						// Ends the current checker before checkLicensePlayStore starts a new check
						// on the same activity.
						MainActivity.PlaceholderFragment.licenseChecker.onDestroy();
						MainActivity.PlaceholderFragment.checkLicensePlayStore(act);
						
					}
				});
                MainActivity.PlaceholderFragment.setDialogTitleDividerColor(alert);
		        alert.show();

			}
		});
	}

}
