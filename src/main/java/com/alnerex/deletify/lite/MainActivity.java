/*
 * Main screen that lets the user pick folders in a built-in folder browser, shows each chosen
 * folder as a colored swipeable card, and can run or schedule CleanService. The activity builds
 * the action bar menu and hands the rest of the menu setup to the nested fragment. The fragment
 * keeps the cards, the folder list, the schedule minutes and the two removal flags in a private
 * serial file, which it writes with saveSerializedObject and reads back with readSerializedObject.
 * The static fields minuteSchedule, the removal flags and the addItem/optionItem menu items are
 * shared by both classes. The fragment's onCreateOptionsMenu is called from the activity's, so
 * saved cards are restored only after the menu items it shows or hides exist. The browser is a
 * dialog on phones and a side panel on tablets; its state survives rotation through the
 * instance-state bundle.
 */
package com.alnerex.deletify.lite;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fima.cardsui.objects.Card;
import com.fima.cardsui.objects.CardFactory;
import com.fima.cardsui.objects.CardModel;
import com.fima.cardsui.objects.CardStack;
import com.fima.cardsui.views.CardUI;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.alnerex.deletify.CustomStuff.CustomCard;
import com.alnerex.deletify.CustomStuff.CustomTypeFaceSpan;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    /**
     * Fixed action on the scheduled CleanService intent; every scheduling call must use the same
     * string so setSchedule can find and replace the previous alarm.
     */
    private static final String INTENT_ACTION = "124";
    /**
     * Minutes between scheduled cleans, where 0 means no schedule. The seek bar sets it as
     * progress * 5, so it is a multiple of 5. It is static so the fragment can save it and restore
     * it from the serial file.
     */
    private static int minuteSchedule = 0; //initial min = 0
    /**
     * Action bar items the fragment shows or hides as cards come and go; they are assigned in
     * onCreateOptionsMenu and are null before it runs.
     */
    private static MenuItem addItem, optionItem;
    /**
     * Options saved with the cards: readSerializedObject loads them, initCheckBoxes copies them
     * into the menu, and saveSerializedObject writes them back.
     */
    private static boolean removeFiles = false, removeFolders = false;
    /**
     * Set to the new fragment on first start, or looked up again after the activity is recreated.
     */
    private PlaceholderFragment placeholderFragment;
    /**
     * Asset file name of the typeface used by setFont and getCustomSpan; each use loads it from
     * the assets again.
     */
    private static final String FONT = "cool.ttf";
    /**
     * Label of the chosen schedule, such as "1 h 15 min". The seek bar listener builds it and the
     * dismiss toast shows it. It stays null until the seek bar first reports a change.
     */
    private String time;

    /**
     * Replaces any earlier alarm. cancel() matches on the same request code and intent action and
     * component, not the extras. Then one alarm fires CleanService with showNotif=true after the
     * given number of minutes; 0 means off and sets none. time * 60 * 1000 is int arithmetic and
     * overflows above 35,791 minutes.
     */
    public static void setSchedule(Context c, int time) {
        // Request code 0, the fixed action and FLAG_UPDATE_CURRENT give every call the same
        // PendingIntent identity, with its extras refreshed.
        PendingIntent pendingIntent = PendingIntent.getService(c, 0, new Intent(c, CleanService.class).setAction(INTENT_ACTION)
            .putExtra("showNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
        if (time == 0) return;

        // From KitKat, set() may be delayed by the system, so setExact keeps the chosen time.
        // ELAPSED_REALTIME does not wake the device, so an alarm that falls due while it sleeps
        // fires when it next wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time * 60 * 1000, pendingIntent);
        } else {
            manager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + time * 60 * 1000, pendingIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setTitle("");

        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores it, so it is looked up by container id rather than adding a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, placeholderFragment = new PlaceholderFragment())
                    .commit();
        } else {
            placeholderFragment = (PlaceholderFragment) getFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (placeholderFragment != null) {
            // Each preparation sets the custom typeface as a span over the whole title of the four
            // text menu items.
            PlaceholderFragment.setFont(menu.findItem(R.id.cleanSchedule), getResources());
            PlaceholderFragment.setFont(menu.findItem(R.id.cleanNow), getResources());
            PlaceholderFragment.setFont(menu.findItem(R.id.removeFiles), getResources());
            PlaceholderFragment.setFont(menu.findItem(R.id.removeFolders), getResources());
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The findItem calls below also store addItem and optionItem in the static fields that the
        // fragment later uses to show or hide them.
        getMenuInflater().inflate(R.menu.main, menu);

        //image for add item in actionbar
        final ImageButton addItemButton = (ImageButton) (addItem = menu.findItem(R.id.addItemAction)).getActionView();
        // The action view is an ImageButton, so its taps go to the click listener set on it, not
        // to onMenuItemClick. The cleared background leaves only the icon visible.
        addItemButton.setBackgroundColor(Color.TRANSPARENT);
        addItemButton.setImageResource(R.drawable.ic_action_new);

        //image for options item in actionbar
        final ImageButton optionItemButton = (ImageButton) (optionItem = menu.findItem(R.id.optionItemAction)).getActionView();
        optionItemButton.setBackgroundColor(Color.TRANSPARENT);
        optionItemButton.setImageResource(R.drawable.ic_action_overflow);

        // A tap first grows the button to 1.5x. Only when that animation ends does it shrink back
        // and open the options submenu.
        optionItemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                v.animate().scaleX(1.5f).scaleY(1.5f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing the listener on the shrink animation stops its own end event
                        // from running this method again and reopening the submenu.
                        v.animate().scaleY(1f).scaleX(1f).setListener(null);
                        // FLAG_PERFORM_NO_CLOSE keeps the menu open while the submenu is opened.
                        menu.performIdentifierAction(R.id.optionItemActionSubMenu, Menu.FLAG_PERFORM_NO_CLOSE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            }
        });

        // Shared handler for the two checkable items. removeFiles only shows a full-version toast
        // and keeps its check state. removeFolders flips its check, updates the static flag and
        // saves it.
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.removeFiles) {
                    placeholderFragment.showToast(getLayoutInflater(), getString(R.string.full_version));
                } else {
                    if (menuItem.getItemId() == R.id.removeFolders) {
                        // The flag is read before setChecked flips the check, so both end up
                        // equal: an unchecked item becomes checked with removeFolders = true.
                        removeFolders = !menuItem.isChecked();
                    }

                    menuItem.setChecked(!menuItem.isChecked());
                    // Saving writes the whole state file again, so the saved flags always match
                    // the menu.
                    placeholderFragment.saveSerializedObject();
                }

                return false;
            }
        };

        menu.findItem(R.id.removeFolders).setOnMenuItemClickListener(menuItemClickListener);
        menu.findItem(R.id.removeFiles).setOnMenuItemClickListener(menuItemClickListener);

        menu.findItem(R.id.cleanSchedule).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // The schedule dialog uses a seek bar whose steps are 5 minutes each.
                final Dialog dialog = new Dialog(placeholderFragment.getActivity(), R.style.DialogTheme);
                PlaceholderFragment.setDialogTitleDividerColor(dialog, true);
                dialog.setContentView(R.layout.schedule_clean_layout);

                final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.schedule);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // For an hour or more, the hours and minutes come from the decimal text of
                        // progress * 5 / 60.0. Example: progress 15 gives 75 min and "1.25", so
                        // hour 1 and minutes (int)(0.25f * 60) + 1 = 16. 16 is not a multiple of
                        // 5, so 15 is shown: "1 h 15 min". Progress 13 gives 65 min and "1.0833…",
                        // so the digits "08" become 4 + 1 = 5, which is shown as is.
                        if (progress * 5 >= 60) {
                            String stringTime = String.valueOf(progress * 5 / 60.0);
                            int dotIndex = stringTime.indexOf(".");
                            int hour = 0, minute = 0;

                            if (dotIndex != -1) {
                                hour = Integer.parseInt(stringTime.substring(0, dotIndex));
                                String subMin = stringTime.substring(dotIndex + 1, stringTime.length());
                                // Only the first two decimal digits are used, or the one digit
                                // when there is just one (90 min gives "1.5", so 30 + 1 = 31,
                                // shown as 30). The +1 makes up for the float product being cut
                                // down by the cast.
                                minute = (subMin.length() >= 2 ? (int) (Float.parseFloat("0." + stringTime.substring(dotIndex+1, dotIndex + 3)) * 60) :
                                        (int) (Float.parseFloat("0." + subMin) * 60)) + 1;
                            }

                            // A minutes value of 1 or less means a whole hour. Example: 60 min
                            // gives "1.0", so 0 + 1 = 1 and the label is "1 h ".
                            time = minute > 1 ? hour + " h " + (minute % 5 != 0 ? minute - 1 : minute) + " min" : hour + " h ";
                        } else {
                            // Under an hour the label is just the minutes, for example progress 3
                            // gives "15 min".
                            time = String.valueOf(progress * 5) + " min";
                        }

                        // The schedule is always stored in minutes; the label is only for display.
                        minuteSchedule = progress * 5;
                        dialog.setTitle(time);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // However the dialog is closed, the state is saved, a toast is shown and the alarm
                // is replaced. A null time means the seek bar never reported a change, and it is
                // treated as off, the same as "0 min".
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        //save to a custom serializable object
                        placeholderFragment.saveSerializedObject();
                        placeholderFragment.showToast(getLayoutInflater(), time == null || time.equals("0 min") ?
                                getString(R.string.scheduled_time_off) : getString(R.string.scheduled_time, time));
                        setSchedule(getApplicationContext(), minuteSchedule);
                    }
                });

                // The saved minutes are loaded after show(), for example 45 min gives progress 9.
                // The listener fills the title and time only when this differs from the current
                // progress.
                dialog.show();

                //get from a custom serializable object
                seekBar.setProgress(minuteSchedule / 5);
                return false;
            }
        });

        menu.findItem(R.id.cleanNow).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Clean now starts CleanService without a notification, unless an instance is
                // already listed as running.
                if (!isMyServiceRunning(CleanService.class)) {
                    startService(new Intent(getApplicationContext(), CleanService.class)
                            .putExtra("showNotif", false));
                } else {
                    placeholderFragment.showToast(getLayoutInflater(), getString(R.string.service_is_running));
                }

                return false;
            }
        });

        // The add button plays the same grow-then-shrink animation before opening the phone-style
        // browser dialog.
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.animate().scaleY(1.5f).scaleX(1.5f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }


                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.animate().scaleY(1f).scaleX(1f).setListener(null);
                        // Clearing current_dir makes the browser start at the parent of external
                        // storage instead of the last folder shown.
                        placeholderFragment.current_dir = null;
                        placeholderFragment.showSelectFileManager();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });

        addItem.setVisible(false); //start not visible 'cause btnBegin on top of everything
        optionItem.setVisible(false);

        // The fragment's menu setup runs here, and it loads the saved cards, so the two items
        // hidden above may be shown again.
        if (placeholderFragment != null) {
            PlaceholderFragment.setFont(getActionBar(), getResources());
            placeholderFragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, MenuItem item) {
        // Reports every selection as handled and does nothing more; the click listeners set on
        // each item do the work.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applied on each focus gain. From KitKat the status and navigation bars are made
        // translucent, and only the status bar is tinted with the action bar color.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //make full transparent statusBar
                Window w = getWindow();
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
                systemBarTintManager.setStatusBarTintEnabled(true);
                systemBarTintManager.setNavigationBarTintEnabled(false);

                //set custom color
                systemBarTintManager.setStatusBarTintColor(Color.parseColor(getString(R.color.main_actionbar)));
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the browser is open, back moves up one folder. A null dialog means the side panel,
        // where backing out at the root finishes the activity.
        if (placeholderFragment.isFileManagerOpened && keyCode == KeyEvent.KEYCODE_BACK) {
            placeholderFragment.backTrackFileManager(null);
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * This method check if a service is currently running
     * @param serviceClass The service class
     * @return boolean running
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares the class name with every service the ActivityManager lists as running.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fragment that holds the card list, the start button, the folder browser and the saved state.
     * The activity calls its helpers directly.
     */
    public static class PlaceholderFragment extends Fragment {

        //variables for licence client
        private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
        private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        /**
         * Static reference to the checker that checkLicensePlayStore creates.
         */
        public static LicenseChecker licenseChecker;

        private CardUI cardView;
        private GridLayout gridLayout;
        private LayoutInflater layoutInflater;
        private View containerFileManager, containerMain, separator;
        private Dialog dialog;
        private ImageButton addBegin;
        private File current_dir;
        /**
         * Paths of the folders already added. addItem uses it to block duplicates and limit the
         * count, and a swipe removes the card's path.
         */
        private ArrayList<String> containedFolders;
        /**
         * isFileManagerOpened tracks whether the browser is showing. justRotated is true just
         * after recreation, so the tablet panel is set up again instead of being reset.
         */
        private boolean isFileManagerOpened = false, justRotated = false;
        /**
         * Stack that receives new cards when no partly filled stack is found; a new one is created
         * when it is full at three cards.
         */
        private CardStack cardStack;
        /**
         * Maps each card model to the stack holding it, for swipe removal, stack reuse and saving.
         * A HashMap is iterated in hash order, not the order cards were added.
         */
        private HashMap<CardModel, CardStack> hashViews;

        /**
         * reads the saved cards and settings from the serial file
         */
        public static SerializedObjects getSerializedObject(Context c) throws Exception {

            // openFileInput throws when nothing has been saved yet; readSerializedObject catches
            // this and starts with an empty folder list.
            FileInputStream fileInputStream = c.openFileInput("serial.serial");
            SerializedObjects object;
            try {
                ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
                object = (SerializedObjects) inputStream.readObject();
            } finally {
                fileInputStream.close();
            }

            return object;
        }

        protected static void checkLicensePlayStore(final Activity act) {
            // The device id is the MD5 hex of ANDROID_ID followed by several Build fields. It ties
            // the license data kept by ServerManagedPolicy to this device and package.
            String deviceId;
            StringBuffer DeviceIDBuff = new StringBuffer();
            DeviceIDBuff.append(Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID));
            DeviceIDBuff.append(Build.BRAND);
            DeviceIDBuff.append(Build.DEVICE);
            DeviceIDBuff.append(Build.ID);
            DeviceIDBuff.append(Build.BOARD);
            DeviceIDBuff.append(Build.MODEL);
            deviceId = md5Sum(DeviceIDBuff.toString());

            licenseChecker = new LicenseChecker(act, new ServerManagedPolicy(act,
                    new AESObfuscator(SALT, act.getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
            ProgressDialog progressDialog = new ProgressDialog(act, R.style.ProgressDialogTheme);

            progressDialog.setMessage(act.getString(R.string.check_license));
            // The progress dialog cannot be cancelled, and it is passed to the listener that
            // receives the check result.
            progressDialog.setCancelable(false);
            progressDialog.show();
            licenseChecker.checkAccess(new LicenseListener(act,progressDialog));
        }

        /**
         *
         * @param isCenterTitleView
         * if given, the title is centered and uses the larger dialog title size
         */
        protected static void setDialogTitleDividerColor(Dialog dialog, Boolean...isCenterTitleView) {
            // The platform title and divider views are found by resource name. The divider may be
            // missing depending on the theme, so it is checked for null.
            Resources resources = dialog.getContext().getResources();
            int white = resources.getColor(android.R.color.white);

            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
            int titleId = resources.getIdentifier("title", "id", "android");

            View titleDivider = dialog.findViewById(titleDividerId);
            TextView titleView = (TextView) dialog.findViewById(titleId);
            setFont(titleView, resources);

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dialog_file_manage_title_size));

            if (titleDivider != null) {
                titleDivider.setBackgroundColor(white);
            }

            // Only whether an argument is given matters, not its value: even false centers the
            // title and uses the larger size.
            if (isCenterTitleView.length > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dialog_title_size));
                titleView.setGravity(Gravity.CENTER);
            }
        }

        /**
         * TextViews and Buttons get the typeface directly. MenuItems and the ActionBar have their
         * title replaced with a span over the whole title. Any other object is left unchanged.
         */
        protected static void setFont(Object view, final Resources res) {
            if (view instanceof TextView) {
                ((TextView)view).setTypeface(Typeface.createFromAsset(res.getAssets(), FONT));
            }

            if (view instanceof Button) {
                ((Button) view).setTypeface(Typeface.createFromAsset(res.getAssets(), FONT));
            }

            if (view instanceof MenuItem) {
                MenuItem menu = (MenuItem)view;
                menu.setTitle(getCustomSpan(menu.getTitle().toString(), res));
            }

            if (view instanceof ActionBar) {
                ActionBar action = (ActionBar)view;
                action.setTitle(getCustomSpan(action.getTitle().toString(), res));
            }
        }

        /**
         * Wraps the whole string in one CustomTypeFaceSpan; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
         * inserted at either end outside it.
         */
        private static SpannableString getCustomSpan(String word, Resources res) {
            SpannableString s = new SpannableString(word);
            s.setSpan(new CustomTypeFaceSpan("bold", Typeface.createFromAsset(res.getAssets(),
                    FONT)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return s;
        }

        /**
         *
         * @param str
         * @return
         * hex MD5 of str, each byte padded to two digits
         */
        private static String md5Sum(String str) {
            // Returns null if MD5 is not available. getBytes uses the platform's default charset.
            String hashstr = null;

            try {
                MessageDigest digest= MessageDigest.getInstance("MD5");

                digest.update(str.getBytes());
                byte messageDigest[] = digest.digest();

                StringBuffer hexString = new StringBuffer();
                for (int i=0;i<messageDigest.length;i++) {
                    // Masking with 0xFF turns a signed byte into 0..255, so -1 gives "ff". The
                    // loop below pads single digits, so 0x0a gives "0a" and the result is always
                    // 32 characters.
                    String hexa = Integer.toHexString(0xFF & messageDigest[i]);

                    while (hexa.length() < 2) {
                        hexa = "0" + hexa;
                    }
                    hexString.append(hexa);
                }

                hashstr = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return hashstr;
        }

        /**
         *
         * @param path
         * add a path which contain a list of folder
         */
        private void addItem(final String path) {
            // Only sizes 0 to 2 are accepted, so three folders at most. A fourth shows the
            // full-version toast.
            if (containedFolders.size() <= 2) {
                if (!containedFolders.contains(path)) {
                    try {
                        // The card title is the last path segment, "/storage/emulated/0/DCIM"
                        // gives "DCIM". The full path is the description that a swipe later
                        // removes from containedFolders.
                        CardModel cardModel = new CardModel(path.substring(path.lastIndexOf(File.separator) + 1,
                                path.length()),
                                path, randomColor(), CustomCard.class);

                        // The card is built first. If fillWithCards throws, the path is neither
                        // recorded nor saved.
                        fillWithCards(cardModel);

                        containedFolders.add(path);
                        saveSerializedObject();
                    } catch (Exception e) { e.printStackTrace(); }
                } else {
                    showToast(getActivity().getLayoutInflater(), getString(R.string.folder_already_added));
                }
            } else {
                showToast(getActivity().getLayoutInflater(), getString(R.string.full_version_add_item));
            }
        }

        /**
         *
         * @param isSidePanel
         * show the appropriate fileManager
         */
        private void showSelectFileManager(Boolean... isSidePanel) {
            /**
             *
             * side-panel file manager for tablets
             */
            if (isSidePanel.length > 0) {
                // On tablets, a call while the panel is open and not just rotated resets it:
                // current_dir is cleared and the root listing is loaded again. Cancel relies on
                // this.
                if (isFileManagerOpened && !justRotated) {
                    isFileManagerOpened = false;
                    current_dir = null;
                    exploreSDCARD(Environment.getExternalStorageDirectory().getParentFile(), (GridLayout)containerFileManager
                        .findViewById(R.id.fileManagerContainer), getActivity().getActionBar());
                    return;
                } else {
                    initFileManagerObjects(containerFileManager);
                }
            }

            /**
             *
             * dialog file manager for smartphones
             */
            else if (isSidePanel.length == 0) {
                // The phone dialog is not cancelable, so back reaches the key listener, which
                // moves up one folder.
                dialog = new Dialog(getActivity(), R.style.DialogTheme);
                setDialogTitleDividerColor(dialog);
                dialog.setContentView(R.layout.file_manager);
                dialog.setCancelable(false);

                initFileManagerObjects(dialog);

                dialog.show();
            }

            // Both paths mark the browser open and clear the rotation flag, so the next tablet
            // call resets the panel.
            justRotated = false;
            isFileManagerOpened = true;
        }

        /**
         *
         * @param view
         * the file manager dialog or the side-panel view to set up
         */
        private void initFileManagerObjects(Object view) {
            /**
             *
             * init for smartphones
             */
            if (view instanceof Dialog) {
                final Dialog dialog = (Dialog) view;

                // Phone setup: cancel only closes the dialog, while choose adds the folder being
                // shown.
                dialog.findViewById(R.id.scrollView).setVerticalScrollBarEnabled(false);

                dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        isFileManagerOpened = false;
                    }
                });

                dialog.findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The first folder chosen hides the start button and shows the menu items
                        // and the card list.
                        if (addBegin.getVisibility() == View.VISIBLE) {
                            addBegin.setVisibility(View.GONE);
                            addItem.setVisible(true);
                            optionItem.setVisible(true);
                            cardView.setVisibility(View.VISIBLE);
                        }

                        // current_dir is the folder whose contents are shown, set by
                        // exploreSDCARD, so the folder being viewed is added, not a tapped child.
                        addItem(current_dir.getPath());
                        isFileManagerOpened = false;

                        /**
                         * start a dialog in one of the first sequence for the first launch
                         */
                        if (!getActivity().getSharedPreferences("tutorial", MODE_PRIVATE).getBoolean("card", false)) {
                            // The card tutorial opens while the "card" preference in "tutorial" is
                            // still false.
                            startActivity(new Intent(getActivity(), TutorialActivity.class)
                                    .putExtra("card", true));
                        }
                    }
                });

                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Acts on key up only. Returning true for every key also consumes the down
                        // event, so the dialog's default back handling never runs. isShowing
                        // becomes false once backtracking at the root closes the dialog.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            backTrackFileManager((Dialog)dialog);
                            isFileManagerOpened = ((Dialog)dialog).isShowing();
                        }
                        return true;
                    }
                });

                setFont(dialog.findViewById(R.id.cancel), getResources());
                setFont(dialog.findViewById(R.id.choose), getResources());

                // The last folder is resumed only when the browser was open, for example after
                // rotation. The empty-path check matches the "" that onSaveInstanceState stores
                // when current_dir was null. Otherwise the listing starts at the parent of
                // external storage.
                exploreSDCARD(current_dir != null && !current_dir.getPath().equals("") && isFileManagerOpened ?
                        current_dir : Environment.getExternalStorageDirectory().getParentFile(),
                        gridLayout = (GridLayout)dialog.findViewById(R.id.fileManagerContainer), dialog);
            }

            /**
             *
             * init for tablet side-screen portrait mode
             */
            else if (view instanceof View){

                View rootView = (View) view;
                rootView.findViewById(R.id.scrollView).setVerticalScrollBarEnabled(false);

                rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel in the side panel returns it to the root through the reset branch
                        // of showSelectFileManager.
                        showSelectFileManager(true);
                    }
                });

                rootView.findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (addBegin.getVisibility() == View.VISIBLE) {
                            addBegin.setVisibility(View.GONE);
                            addItem.setVisible(true);
                            optionItem.setVisible(true);
                            cardView.setVisibility(View.VISIBLE);
                        }

                        // Unlike the dialog, the panel stays open after choosing, so several
                        // folders can be added in a row.
                        addItem(current_dir.getPath());

                        if (!getActivity().getSharedPreferences("tutorial", MODE_PRIVATE).getBoolean("card", false)) {
                            startActivity(new Intent(getActivity(), TutorialActivity.class)
                                    .putExtra("card", true));
                        }
                    }
                });

                setFont(rootView.findViewById(R.id.cancel), getResources());
                setFont(rootView.findViewById(R.id.choose), getResources());

                exploreSDCARD(current_dir != null && !current_dir.getPath().equals("") && isFileManagerOpened ?
                        current_dir : Environment.getExternalStorageDirectory().getParentFile(),
                        gridLayout = (GridLayout)rootView.findViewById(R.id.fileManagerContainer), getActivity().getActionBar());
            }
        }

        /**
         *
         * @param dialog
         * the file manager dialog, or null for the side panel
         */
        private void backTrackFileManager(Dialog dialog) {
            // At the parent of external storage, back closes the dialog or finishes the activity.
            // Anywhere else it cuts the path at the last separator, so "/storage/emulated/0/DCIM"
            // becomes "/storage/emulated/0".
            if (current_dir.getPath().equals(Environment.getExternalStorageDirectory().getParentFile().getPath())) {
                if (dialog == null) {
                    getActivity().finish();
                } else {
                    dialog.dismiss();
                }
            } else {
                exploreSDCARD(new File(current_dir.getPath().substring(0, current_dir.getPath().lastIndexOf(File.separator))),
                        gridLayout, dialog == null ? getActivity().getActionBar() : dialog);
            }
        }

        /**
         *
         * @param root
         * @param gridLayout
         * @param title
         * lists the visible folders of root in the grid and sets the title to its path
         */
        private void exploreSDCARD(final File root, final GridLayout gridLayout, final Object title) {
            // listFiles returns null for an unreadable path or one that is not a folder. Then only
            // a toast is shown and current_dir stays as it was.
            if (root.listFiles() != null) {
                int size = 0, column = 0, row = 0;

                // The first pass counts the folders that will be shown (directories that are not
                // hidden and whose name does not start with "Usb") to size the grid rows.
                for (File folder : root.listFiles()) {
                    if (folder.isDirectory() && !folder.isHidden() && !folder.getName().startsWith("Usb")) {
                        size ++;
                    }
                }

                if (title instanceof Dialog) {
                    ((Dialog) title).setTitle(root.getPath());
                } else {
                    ((ActionBar) title).setTitle(root.getPath());
                    setFont(title, getResources());
                }
                current_dir = root;

                gridLayout.removeAllViews();
                // The column count comes from a string resource, so it can differ by
                // configuration. A double keeps the division fractional: 7 folders and 3 columns
                // give ceil(2.33) = 3 rows, and 0 folders give 1 row.
                double columnCount = Double.parseDouble(getString(R.string.column_count_file_manager));

                gridLayout.setColumnCount((int) columnCount);
                gridLayout.setRowCount(size / columnCount <= 0 ? 1 : (int) Math.ceil(size / columnCount));

                for (final File folder : root.listFiles()) {
                    if (folder.isDirectory() && !folder.isHidden() && !folder.getName().startsWith("Usb")) {
                        View renderLayout = layoutInflater.inflate(R.layout.folder_layout, null);
                        renderLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a tile lists that folder in the same grid with the same
                                // title target.
                                exploreSDCARD(folder, gridLayout, title);
                            }
                        });

                        TextView folderName = (TextView) renderLayout.findViewById(R.id.folderName);
                        folderName.setText(folder.getName());

                        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();

                        // When column reaches the column count, the row goes up and the column
                        // goes back to 0. With 3 columns, the fourth folder goes to row 1, column
                        // 0.
                        if (column == (int)columnCount) {
                            row++;
                        }

                        layoutParams.rowSpec = GridLayout.spec(row);
                        if (column == (int)columnCount) {
                            column = 0;
                        }
                        layoutParams.columnSpec = GridLayout.spec(column++);

                        gridLayout.addView(renderLayout, layoutParams);
                    }
                }

                // On landscape tablets, any successful listing marks the browser open.
                if (getResources().getBoolean(R.bool.isTabletLandscape))
                    isFileManagerOpened = true;
            } else {
                showToast(getActivity().getLayoutInflater(), getString(R.string.no_files_inside));
            }
        }

        /**
         *
         * @param cardModel
         * set the right visibility for the layouts after removing card(s) from the views
         */
        private void setCorrectVisibilityItems(CardModel cardModel) {
            // Runs after a swipe. A stack with no cards left loses its view and this model's
            // entry, and with no folders left the screen goes back to the start button. The state
            // is saved in every case.
            CardStack cardStack = hashViews.get(cardModel);

            if (cardStack.getCards().size() == 0) {
                cardView.removeView(cardStack.getView(getActivity()));
                hashViews.remove(cardModel);

                if (containedFolders.size() == 0) {
                    cardView.setVisibility(View.GONE);
                    addItem.setVisible(false);
                    optionItem.setVisible(false);
                    addBegin.setVisibility(View.VISIBLE);
                }
            }

            saveSerializedObject();
        }

        /** return a random color code for the cards
         * @return
         */
        private String randomColor() {
            // Six random hex digits, each from 0 to 15 after truncating Math.random() * 16, behind
            // "#ff" for full opacity, for example "#ff3a9c0e".
            String[] arrHex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9","a", "b", "c", "d", "e", "f" };

            String colorHex = "";
            for (int i = 0; i < 6; i++ ) { //6 time
                int arrPos = (int) (Math.random() * arrHex.length);
                colorHex += arrHex[arrPos];
            }

            return "#ff" + colorHex;
        }

        /**
         *
         * @return CardStack object or null (null if all card stack are full)
         */
        private CardStack getCardStackRecycle() {
            // Returns the first stack, in hash order, with fewer than three cards, or null when
            // every stack is full.
            CardStack stack = null;

            for (Map.Entry<CardModel, CardStack> stackEntry : hashViews.entrySet()) {
                if (stackEntry.getValue().getCards().size() < 3) {
                    stack = stackEntry.getValue();
                    break;
                }
            }

            return stack;
        }

        /**
         *
         * @param cardModel
         * @param isNewStack
         * fill cards and cards stack with cards dynamically
         * @throws IllegalAccessException
         * @throws java.lang.InstantiationException
         */

        private void fillWithCards(final CardModel cardModel, Boolean... isNewStack) throws IllegalAccessException, java.lang.InstantiationException {
            // A restored card (any argument passed) stays with its saved stack, so no partly filled
            // stack is recycled for it.
            CardStack cStack = isNewStack.length > 0 ? null : getCardStackRecycle();

            // && binds tighter than ||. A new pair of stacks is added when no stack can be reused
            // and the current one is missing or full, or when a restored group passes true for its
            // first card. New cards go to the second, which becomes cardStack.
            if (cStack == null && (cardStack == null || cardStack.getCards().size() == 3) ||
                    (isNewStack.length > 0 && isNewStack[0])) {
                cardView.addStack(new CardStack());
                cardView.addStack(cardStack = new CardStack());
            }

            // CardFactory builds the card from the model's card class, CustomCard here.
            CustomCard card = (CustomCard)CardFactory.createCard(cardModel);
            card.setCardModel(cardModel);

            card.setOnCardSwipedListener(new Card.OnCardSwiped() {
                @Override
                public void onCardSwiped(CardModel model, Card swipedCard, View view) {
                    // A swipe removes the folder path (the model's description), takes the card
                    // out of its mapped stack, then updates visibility and saves.
                    containedFolders.remove(model.getDescription());

                    hashViews.get(model).remove(model, swipedCard);
                    setCorrectVisibilityItems(model);
                }
            });

            // A reused stack gets the card directly and needs a refresh. Otherwise the card goes
            // to the last stack, which is the current cardStack.
            if (cStack != null) {
                cStack.add(card, cardModel);
                cardView.refresh();
            } else {
                cardView.addCardToLastStack(card, cardModel, true);
            }

            hashViews.put(cardModel, cStack == null ? cardStack : cStack);
        }

        /**
         *
         * serialize object to save a list of cards and every info associated
         */
        private void saveSerializedObject() {
            try {
                // Several map entries point at the same stack, and ArrayList.contains compares by
                // content, so each stack's model list is saved once. Empty stacks are skipped.
                ArrayList<ArrayList<CardModel>> lModel = new ArrayList<>();

                // MODE_PRIVATE replaces the file, so each save writes the whole state. An
                // IOException is only printed.
                ObjectOutputStream outputStream = new ObjectOutputStream(getActivity().
                        openFileOutput("serial.serial", Context.MODE_PRIVATE));

                for (Map.Entry<CardModel, CardStack> stackEntry : hashViews.entrySet()) {
                    if (stackEntry.getValue().getCardsModel().size() > 0 &&
                            !lModel.contains(stackEntry.getValue().getCardsModel())) {

                        lModel.add(stackEntry.getValue().getCardsModel());
                    }
                }

                try {
                    outputStream.writeObject(new SerializedObjects(lModel, containedFolders, minuteSchedule, removeFiles, removeFolders));
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) { e.printStackTrace(); }
        }

        /**
         *
         * read the serialized object to get the list of cards
         */
        private void readSerializedObject() {
            try {
                SerializedObjects object = getSerializedObject(getActivity());
                ArrayList<ArrayList<CardModel>> lModel = object.getCardModels();

                // The folder list and settings are restored before the cards, so later saves write
                // them back unchanged.
                containedFolders = object.getContainedFolders();
                removeFiles = object.isRemoveFiles();
                removeFolders = object.isRemoveFolders();
                minuteSchedule = object.getScheduling();

                for (ArrayList<CardModel> lCards : lModel) {
                    boolean added = false;
                    for (CardModel cardModel : lCards) {
                        // The first model of each saved group passes true and starts a new stack.
                        // The rest pass false and go to that same last stack, so the grouping is
                        // rebuilt.
                        fillWithCards(cardModel, !added);
                        added = true;
                    }
                }

                // When any card group was restored, the start button is hidden and the cards and
                // menu items are shown.
                if (lModel.size() > 0) {
                    addBegin.setVisibility(View.GONE);
                    addItem.setVisible(true);
                    optionItem.setVisible(true);
                    cardView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // On any failure, including no saved file yet, the folder list starts empty and
                // the other settings keep their current values.
                e.printStackTrace();
                containedFolders = new ArrayList<>();
            }
        }

        /**
         *
         * @param menu
         * init Checkbox value for the Menu
         */
        private void initCheckBoxes(Menu menu) {
            // Must run after readSerializedObject so the check marks match the loaded flags.
            menu.findItem(R.id.removeFiles).setChecked(removeFiles);
            menu.findItem(R.id.removeFolders).setChecked(removeFolders);
        }

        /**
         *
         * @param layoutInflater
         * @param message
         * show a custom Toast depending on the view
         */
        private void showToast(LayoutInflater layoutInflater, String message) {
            // The toast uses a custom layout, centered, for the short duration.
            Toast toast = new Toast(layoutInflater.getContext());

            View view = layoutInflater.inflate(R.layout.custom_toast, null);
            TextView toastText = (TextView) view.findViewById(R.id.toastText);
            toastText.setText(message);

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);

            toast.show();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The saved state is loaded before the check marks are set. Then the phone dialog is
            // reopened only if it was open before rotation, while on tablets the side panel is
            // always set up.
            readSerializedObject();
            initCheckBoxes(menu);

            /**
             *
             * onRotationLayoutChanged
             */
            if (isFileManagerOpened && !getResources().getBoolean(R.bool.isPortTablet) &&
                    !getResources().getBoolean(R.bool.isTabletLandscape)) {
                showSelectFileManager();
            } else if (getResources().getBoolean(R.bool.isTabletLandscape) || getResources().getBoolean(R.bool.isPortTablet)) {
                showSelectFileManager(true);
            }

            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // The inflater kept here is used for the folder tiles. A new hashViews is made per
            // view, and readSerializedObject fills it later.
            containerMain = rootView.findViewById(R.id.containerMain);
            containerFileManager = rootView.findViewById(R.id.containerFileManager);
            separator = rootView.findViewById(R.id.separator);
            addBegin = (ImageButton) rootView.findViewById(R.id.addBegin);
            cardView = (CardUI) rootView.findViewById(R.id.cardView);

            cardView.setSwipeable(true);
            cardView.getScrollView().setVerticalScrollBarEnabled(false);
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            hashViews = new HashMap<>();

            // Restores the browser state written by onSaveInstanceState. curPath may be "", which
            // the empty-path check in initFileManagerObjects treats as no saved folder.
            if (savedInstanceState != null) {
                isFileManagerOpened = savedInstanceState.getBundle("fileManagerBundle").getBoolean("isFileManagerOpened");
                justRotated = savedInstanceState.getBundle("fileManagerBundle").getBoolean("justRotated");
                current_dir = new File(savedInstanceState.getBundle("fileManagerBundle").getString("curPath"));
            }

            addBegin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tablet configurations use the side panel and everything else uses the
                    // dialog, as in onCreateOptionsMenu.
                    if (getResources().getBoolean(R.bool.isTabletLandscape) ||
                            getResources().getBoolean(R.bool.isPortTablet)) {
                        showSelectFileManager(true);
                    } else {
                        showSelectFileManager();
                    }
                }
            });

            // The folder tutorial opens while the "folder" preference in "tutorial" is still
            // false.
            if (!getActivity().getSharedPreferences("tutorial", MODE_PRIVATE).getBoolean("folder", false)) {
                startActivity(new Intent(getActivity(), TutorialActivity.class).putExtra("folder", true)
                        .putExtra("tip", R.string.tutorial_folders_smartphone));
            }

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            //save current directory path
            Bundle bundle = new Bundle();
            bundle.putString("curPath", current_dir != null ? current_dir.getPath() : "");
            bundle.putBoolean("isFileManagerOpened", isFileManagerOpened);
            // justRotated is always stored as true, so after recreation the tablet panel is set up
            // again instead of being reset.
            bundle.putBoolean("justRotated", true);

            outState.putBundle("fileManagerBundle", bundle);

            // The open dialog is dismissed before the activity is torn down. onCreateOptionsMenu
            // reopens it from the restored flag and folder.
            if (isFileManagerOpened && dialog != null) dialog.dismiss();
            super.onSaveInstanceState(outState);
        }
    }
}
