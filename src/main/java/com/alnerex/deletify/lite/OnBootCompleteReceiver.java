/*
 * Reads the saved schedule interval and passes it to MainActivity.setSchedule whenever a broadcast
 * arrives; if loading the settings throws, 0 is passed.
 */
package com.alnerex.deletify.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnerex.deletify.lite.MainActivity.PlaceholderFragment;

public class OnBootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SerializedObjects serializedObjects;
		int minuteSchedule = 0;
		try {
			serializedObjects = PlaceholderFragment.getSerializedObject(context);
			minuteSchedule = serializedObjects.getScheduling();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainActivity.setSchedule(context, minuteSchedule);
	}
}
