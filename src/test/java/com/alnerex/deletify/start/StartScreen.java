package com.alnerex.deletify.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: launches the flavour's launcher activity from its manifest as Android would
 * (create, start, resume, visible, main looper idle) and prints what the screen shows: the views
 * shown, with their ids and texts, then any dialog on top and any activity that it started.
 * Which flavour runs is set by the surefire execution (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = show(launch);
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) show(started);
	}

	private static Activity show(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + intent.getComponent().getClassName());
		print(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
			Context context = dialog.getContext();
			while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
			if (dialog.isShowing() && context == activity) {
				System.out.println("== dialog " + shadowOf(dialog).getTitle());
				print(dialog.getWindow().getDecorView(), "  ");
			}
		}
		return activity;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 ? idName(view) : null;
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (id != null || (text != null && !text.isEmpty()))
			System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
