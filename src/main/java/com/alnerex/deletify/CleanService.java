/*
 * Deletes the direct contents of the saved folders (loose files, subfolders, or both, per the
 * saved removal flags) and reports progress and results through notifications. A true "showNotif"
 * start only checks whether anything is removable, posts a prompt whose tap restarts the service
 * in clean mode, reschedules itself through MainActivity.setSchedule and stops. Any other start
 * runs clean(), whose AsyncTask holds a foreground notification while deleting off the main
 * thread, then posts a result notification and stops. The serializedObjects field is loaded at the
 * start of either path and must be set before areFilesToRemove or the task reads it. Every
 * notification uses ID_NOTIFICATION, so each one replaces the last.
 */
package com.alnerex.deletify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

public class CleanService extends Service{
    private SerializedObjects serializedObjects;
    private NotificationManager mNotificationManager;
    private static final int ID_NOTIFICATION = 1;
    private static final String INTENT_ACTION = "123";
    /**
     * Puts the same text in the collapsed line and in the expanded BigTextStyle, and reuses the
     * title as the ticker; callers add the content intent, progress or ongoing state themselves.
     */
    public static NotificationCompat.Builder createNotif(Context c, int icon, String title, String text){
        return new NotificationCompat.Builder(c)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setTicker(title);
    }

    /**
     * A true "showNotif" extra only checks whether anything is removable, posts a prompt,
     * reschedules and stops. Any other intent runs the clean, as does the null intent of a sticky
     * restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched on every start because both branches, including onPostExecute, post through this
        // field.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(intent != null && intent.getBooleanExtra("showNotif",false)){
            // Stays 0 if loading throws, so a failed load skips the prompt and still hands 0 to
            // setSchedule below.
            int minuteSchedule = 0;
            try {
                serializedObjects = MainActivity.PlaceholderFragment.getSerializedObject(getApplicationContext());
                minuteSchedule = serializedObjects.getScheduling();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A scheduling value of 0 never produces a prompt.
            if(serializedObjects!=null && minuteSchedule!=0){
                // The size check short-circuits the disk scan; areFilesToRemove reads the field
                // just loaded above.
                if(serializedObjects.getContainedFolders().size()>0 && areFilesToRemove(serializedObjects.getContainedFolders())){
                    // Reuses the incoming intent with "showNotif" flipped to false, so tapping the
                    // prompt enters the clean() branch; FLAG_UPDATE_CURRENT makes an existing
                    // matching pending intent take these extras.
                    PendingIntent pendingIntentNew = PendingIntent.getService(this, 0,
                            intent.setAction(INTENT_ACTION).putExtra("showNotif",false), PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder mBuilder = createNotif(getApplicationContext(), R.drawable.ic_launcher, this.getString(R.string.remove_folders), this.getString(R.string.remove_files));
                    mBuilder.setContentIntent(pendingIntentNew);
                    mNotificationManager.notify(ID_NOTIFICATION, mBuilder.build());
                }
            }
            // Runs whether or not a prompt was posted, and even after a failed load.
            MainActivity.setSchedule(getApplicationContext(), minuteSchedule);
            stopSelf();
        } else clean();
        // A sticky restart redelivers a null intent, which takes the clean() branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Loading runs on the calling thread, so a failure here or while starting the task is caught
     * below and stops the service; exceptions inside doInBackground are not caught here.
     */
    private void clean(){
        try {
            serializedObjects = MainActivity.PlaceholderFragment.getSerializedObject(getApplicationContext());
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the main thread before doInBackground: an ongoing notification with
                    // an indeterminate bar keeps the service in the foreground during deletion.
                    NotificationCompat.Builder mBuilder = CleanService.createNotif(getApplicationContext(),  R.drawable.ic_launcher, CleanService.this.getString(R.string.scheduled_time_off), CleanService.this.getString(R.string.service_is_running));
                    mBuilder.setProgress(0, 0, true);
                    mBuilder.setOngoing(true);
                    startForeground(ID_NOTIFICATION, mBuilder.build());
                }
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // The result says whether any removal option is enabled, not whether anything
                    // was deleted. For example, with both flags false no folder is touched and the
                    // result is false, which leads to the enable_remove notification.
                    ArrayList<String> containedFolders = serializedObjects.getContainedFolders();
                    boolean isRemoveEnabled = false;
                    if(serializedObjects.isRemoveFiles() || serializedObjects.isRemoveFolders()){
                        isRemoveEnabled = true;
                        for (String current : containedFolders){
                            File f = new File(current);
                            File[] allFiles = f.listFiles();
                            // listFiles() returns null when the folder no longer exists
                            if(allFiles == null) continue;
                            // Only direct children are examined; subfolders are removed whole
                            // through deleteDirectory. Delete results are ignored.
                            for(File currentFile : allFiles){
                                    if(serializedObjects.isRemoveFiles() && currentFile.isFile()){
                                        currentFile.delete();
                                    } else {
                                        if(serializedObjects.isRemoveFolders() && currentFile.isDirectory()){
                                            deleteDirectory(currentFile);
                                        }
                                    }

                            }
                        }
                    }
                    return isRemoveEnabled;
                }
                @Override
                protected void onPostExecute(Boolean removeEnabled) {
                    super.onPostExecute(removeEnabled);
                    // Removes the ongoing foreground notification before the result notification
                    // takes the same ID.
                    stopForeground(true);
                    NotificationCompat.Builder mBuilder = CleanService.createNotif
                            (getApplicationContext(),  R.drawable.ic_launcher,
                                    (!removeEnabled)?CleanService.this.getString(R.string.enable_remove):CleanService.this.getString(R.string.end_clean),
                                    (!removeEnabled)?CleanService.this.getString(R.string.enable_remove_text):CleanService.this.getString(R.string.end_clean_text));
                    if(!removeEnabled){
                        // When removal is disabled, tapping the result notification starts a clean
                        // run again; FLAG_ONE_SHOT lets this pending intent fire only once.
                        PendingIntent pendingIntentNew = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), CleanService.class).setAction(INTENT_ACTION).putExtra("showNotif",false), PendingIntent.FLAG_ONE_SHOT);
                        mBuilder.setContentIntent(pendingIntentNew);
                    }
                    mNotificationManager.notify(ID_NOTIFICATION, mBuilder.build());
                    stopSelf();
                }

            };
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }
    /**
     * Depth-first: children are deleted before their parent, because File.delete removes a
     * directory only when it is empty. The null check stops the loop when listing fails; failed
     * deletes are ignored.
     */
    private void deleteDirectory (File path) {
        if( path.exists() ) {
            if(path.isDirectory())
            {
                File[] files = path.listFiles();
                for(int i=0; files != null && i<files.length; i++)
                {
                    if(files[i].isDirectory())
                        deleteDirectory(files[i]);
                    else
                        files[i].delete();
                }
            }
            path.delete();
        }
    }
    /**
     * Returns true once any folder has a child matching an enabled flag. The break leaves only the
     * inner loop, but the flag stays true. For example, with removeFiles true, removeFolders false
     * and folders holding only subdirectories, the result is false.
     */
    private boolean areFilesToRemove (ArrayList<String> containedFolders){
        boolean areThereFilesToRemove = false;
        for (String current : containedFolders)
        {
            File f = new File(current);
            File[] allFiles = f.listFiles();
            // listFiles() returns null when the folder no longer exists
            if(allFiles == null) continue;
            for(File currentFile : allFiles){
                if((serializedObjects.isRemoveFiles() && currentFile.isFile())
                        || (serializedObjects.isRemoveFolders() && currentFile.isDirectory())){
                    areThereFilesToRemove = true;
                    break;
                }
            }
        }
        return areThereFilesToRemove;
    }
}
