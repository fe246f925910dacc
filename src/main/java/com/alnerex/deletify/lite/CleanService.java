/*
 * Runs the saved folder clean in two modes chosen by the start intent. A scheduled start only
 * checks whether any saved folder holds something removable, posts a tap-to-clean notification and
 * re-arms the schedule. Any other start loads the settings and deletes the removable direct
 * children on an AsyncTask while a foreground progress notification is shown. Both paths read the
 * settings into the shared serializedObjects field and post under one notification ID, so each
 * notification replaces the one before it.
 */
package com.alnerex.deletify.lite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.alnerex.deletify.lite.MainActivity.PlaceholderFragment;

import java.io.File;
import java.util.ArrayList;

public class CleanService extends Service {
	/**
	 * Shared by the prompt, progress and result notifications, so the result takes the place of
	 * the progress notification in the shade.
	 */
	private static final int ID_NOTIFICATION = 1;

	private NotificationManager mNotificationManager;
	private SerializedObjects serializedObjects;

	/**
	 * Used as the action on both notification intents; PendingIntent matching ignores extras, so
	 * the action and request code decide which pending intent gets reused.
	 */
	private static final String INTENT_ACTION = "123";

	/**
	 * Uses the same text for the collapsed and expanded views and the title as the ticker. Callers
	 * add progress, ongoing state or a content intent themselves.
	 */
	public static NotificationCompat.Builder createNotif(Context context, int drawableID, String title, String text) {
		return new NotificationCompat.Builder(context).setSmallIcon(drawableID).setContentTitle(title).setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setTicker(title);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// With "showNotif" true this is the scheduled check. Anything else runs the actual clean,
		// including the tap on the notification below, which resends the intent with "showNotif"
		// false, and the null intent of a sticky restart.
		if (intent != null && intent.getBooleanExtra("showNotif", false)) // scheduled run: only notify that there is something to clean
		{
			// Stays 0 if loading throws, so the notify check below is skipped for that run.
			int minuteSchedule = 0;
			try {
				serializedObjects = PlaceholderFragment.getSerializedObject(this.getApplicationContext());
				minuteSchedule = serializedObjects.getScheduling();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Needs loaded settings, a non-zero schedule and at least one saved folder before it
			// scans the disk.
			if (serializedObjects != null && minuteSchedule != 0 && serializedObjects.getContainedFolders().size() > 0) // there are saved folders
			{
				if (areFilesToRemove(serializedObjects.getContainedFolders())) {
					// Reuses the incoming intent with showNotif switched to false, so a tap
					// restarts this service into clean(). FLAG_UPDATE_CURRENT writes the new
					// extras into any matching pending intent.
					PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent.setAction(INTENT_ACTION).putExtra("showNotif", false), PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder mBuilder = createNotif(getApplicationContext(), R.drawable.ic_launcher, getString(R.string.schedule_clean_title),
							getString(R.string.schedule_clean_text));
					mBuilder.setContentIntent(pendingIntent);
					mNotificationManager.notify(ID_NOTIFICATION, mBuilder.build());
				}
			}
			// Re-arms the next scheduled run even when nothing was found. A failed load leaves 0,
			// which cancels the alarm.
			MainActivity.setSchedule(getApplicationContext(), minuteSchedule);
			this.stopSelf();
		} else
			clean();
		return START_STICKY; // se lo ammazza torna su
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Settings are loaded on the calling thread before the task starts. If that throws, the task
	 * never runs and the service stops at once.
	 */
	private void clean() {
		try {
			serializedObjects = PlaceholderFragment.getSerializedObject(getApplicationContext());
			AsyncTask<Void, Void, Boolean> clean = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					NotificationCompat.Builder mBuilder = createNotif(getApplicationContext(), R.drawable.ic_launcher, getString(R.string.start_clean),
							getString(R.string.start_clean_waiting));
					mBuilder.setProgress(0, 0, true);
					mBuilder.setOngoing(true);
					// The ongoing notification with indeterminate progress keeps the service in
					// the foreground for as long as the deletion runs.
					startForeground(ID_NOTIFICATION, mBuilder.build());
				}

				@Override
				protected Boolean doInBackground(Void... voids) {
					ArrayList<String> containedFolders = serializedObjects.getContainedFolders();

					// With both flags off nothing is touched, and false makes onPostExecute show
					// the enable-removal message instead.
					if (serializedObjects.isRemoveFiles() || serializedObjects.isRemoveFolders()) // removal enabled
					{
						for (String folder : containedFolders) {
							File file = new File(folder);
							// Only direct children of each saved folder are removed. The saved
							// folder itself is kept, and one that can't be listed is passed over.
							File[] files = file.listFiles();
							if (files == null) continue;
							for (File f : files) {
								// The two flags act separately. With only removeFiles set, a
								// folder holding a.txt and sub/ loses a.txt and keeps sub/ whole.
								// With only removeFolders set, sub/ goes and a.txt stays.
								if (serializedObjects.isRemoveFiles() && f.isFile())
									f.delete();
								else if (serializedObjects.isRemoveFolders() && f.isDirectory())
									deleteDirectory(f);
							}
						}

						return true;
					}
					return false;
				}

				protected void onPostExecute(Boolean isRemoveEnabled) {
					super.onPostExecute(isRemoveEnabled);

					// Removes the progress notification before the result is posted under the same
					// ID.
					stopForeground(true);
					NotificationCompat.Builder mBuilder = createNotif(getApplicationContext(), R.drawable.ic_launcher, isRemoveEnabled ? getString(R.string.end_clean)
							: getString(R.string.enable_remove), isRemoveEnabled ? getString(R.string.end_clean_text) : getString(R.string.enable_remove_text));
					if (!isRemoveEnabled) {
						// Tapping this message starts the service again with showNotif false,
						// which runs another clean. FLAG_ONE_SHOT lets the pending intent fire
						// only once.
						PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), CleanService.class).setAction(INTENT_ACTION)
								.putExtra("showNotif", false), PendingIntent.FLAG_ONE_SHOT);
						mBuilder.setContentIntent(pendingIntent);
					}
					mNotificationManager.notify(ID_NOTIFICATION, mBuilder.build());
					stopSelf();
				}
			};
			clean.execute();
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}

	/**
	 * Deletes depth first: nested folders are emptied by recursion before their parent is deleted,
	 * because File.delete removes only empty directories. Return values of delete are ignored, so
	 * a folder with a child that can't be removed is left in place.
	 */
	private void deleteDirectory(File folder) {
		if (folder.exists()) {
			// Cancellare prima tutti i file sotto
			if (folder.isDirectory()) {
				File[] files = folder.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isDirectory())
						deleteDirectory(files[i]);
					else
						files[i].delete();
				}
			}

			// Poi la cartella
			folder.delete();
		}
	}

	/**
	 * Applies the same selection rules as the deletion loop without deleting anything, and returns
	 * on the first match. For example, with only removeFiles set and folders that hold only
	 * subfolders, it returns false.
	 */
	private boolean areFilesToRemove(ArrayList<String> containedFolders) {
		for (String folder : containedFolders) {
			File file = new File(folder);
			File[] files = file.listFiles();
			if (files == null) continue;
			for (File f : files) {
				if ((serializedObjects.isRemoveFiles() && f.isFile()) || (serializedObjects.isRemoveFolders() && f.isDirectory())) {
					return true;
				}
			}
		}
		return false;
	}
}
