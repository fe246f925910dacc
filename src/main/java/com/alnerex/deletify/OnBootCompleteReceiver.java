/*
 * After the broadcast, loads the saved schedule and registers it again through
 * MainActivity.setSchedule; if loading throws, 0 is passed instead.
 */
package com.alnerex.deletify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootCompleteReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        int minuteSchedule = 0;
        try {
            SerializedObjects serializedObjects = MainActivity.PlaceholderFragment.getSerializedObject(context);
            minuteSchedule = serializedObjects.getScheduling();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.setSchedule(context, minuteSchedule);
    }
}
