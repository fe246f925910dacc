/*
 * Hosts a folder-cleaning screen: the user picks folders on external storage through a grid folder
 * browser, each picked folder becomes a swipeable card, and menu actions start CleanService now or
 * on an alarm. The activity owns the action bar menu and the alarm, while the nested fragment owns
 * the cards, the browser (a dialog on phones, a side panel on tablets) and storage. Cards, folder
 * paths, schedule minutes and the two remove flags are written together to the private file
 * serial.serial after each add, swipe, toggle or schedule change. They are read back when the
 * options menu is built. Several fields are static and shared by activity and fragment, so the
 * activity first creates and hides the two action items and only then calls the fragment's
 * onCreateOptionsMenu itself, which may show them again.
 */
package com.alnerex.deletify;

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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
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
	 * Action set on the alarm intent; cancel and set must use the same action so the PendingIntent
	 * they build matches the pending one.
	 */
	private static final String INTENT_ACTION = "124";
	/**
	 * Minutes between scheduled cleans, always a multiple of 5 (seek bar progress times 5); 0
	 * means no schedule. Static, so the fragment saves and restores it directly.
	 */
	private static int minuteSchedule = 0;
	/**
	 * Kept static so the fragment can show or hide the two action items when the first card
	 * appears or the last one is swiped away.
	 */
	private static MenuItem addItem, optionItem;
	private PlaceholderFragment placeholderFragment;
	/**
	 * Label built by the schedule seek bar, such as "1 h 30 min"; null until the bar's listener
	 * first fires.
	 */
	private String time;
	/**
	 * Checked states of the two menu toggles, restored from serial.serial and written back on each
	 * toggle.
	 */
	private static boolean removeFiles = false, removeFolders = false;
    private static final String FONT = "cool.ttf";



	/**
	 * Replaces any pending clean alarm with one due minuteSchedule minutes from now, e.g. 90 gives
	 * 5,400,000 ms. A value of 0 means off: the pending alarm is only cancelled.
	 */
	public static void setSchedule(Context context, int minuteSchedule) {
		// FLAG_UPDATE_CURRENT reuses one PendingIntent for this service and action, so cancel
		// removes any earlier alarm before a new one is set.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, CleanService.class).setAction(INTENT_ACTION).putExtra("showNotif", true), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		if (minuteSchedule == 0) return;
		// From KitKat on, plain set may be delivered late, so setExact is used there.
		// ELAPSED_REALTIME does not wake the device.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + minuteSchedule * 60 * 1000, pendingIntent);
		else
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + minuteSchedule * 60 * 1000, pendingIntent);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        getActionBar().setTitle("");


		// On first start the fragment is added; after recreation the fragment manager has already
		// restored it, so only the reference is looked up again.
		if (savedInstanceState == null) getFragmentManager().beginTransaction().add(R.id.container, placeholderFragment = new PlaceholderFragment()).commit();
		else placeholderFragment = (PlaceholderFragment) getFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Runs each time the menu is about to show and applies the custom font span to the four
	 * overflow item titles again.
	 */
	@Override public boolean onPrepareOptionsMenu(final Menu menu){
		if (placeholderFragment != null){
			PlaceholderFragment.setFont(menu.findItem(R.id.cleanSchedule),getResources());
			PlaceholderFragment.setFont(menu.findItem(R.id.cleanNow),getResources());
			PlaceholderFragment.setFont(menu.findItem(R.id.removeFiles),getResources());
			PlaceholderFragment.setFont(menu.findItem(R.id.removeFolders),getResources());
        }

	    return true;
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);

		// The action views are ImageButtons, and the MenuItems are kept in static fields so the
		// fragment can change their visibility later.
		final ImageButton addItemButton = (ImageButton) (addItem = menu.findItem(R.id.addItemAction)).getActionView();
		addItemButton.setBackgroundColor(Color.TRANSPARENT);
        addItemButton.setImageResource(R.drawable.ic_action_new);

        final ImageButton optionItemButton = (ImageButton) (optionItem = menu.findItem(R.id.optionItemAction)).getActionView();
		optionItemButton.setBackgroundColor(Color.TRANSPARENT);
        optionItemButton.setImageResource(R.drawable.ic_action_overflow);


        optionItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The submenu opens only after the 1.5x grow animation ends. The listener is
                // cleared on the shrink-back so the end callback runs once per click.
                v.animate().scaleX(1.5f).scaleY(1.5f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.animate().scaleY(1).scaleX(1).setListener(null);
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

		// Shared by both toggles. The new value is computed from isChecked before setChecked flips
		// it, so the static flag matches the state the item is about to show.
		MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.removeFiles)
					removeFiles = !item.isChecked();
				if (item.getItemId() == R.id.removeFolders)
					removeFolders = !item.isChecked();

				item.setChecked(!item.isChecked());
				placeholderFragment.saveSerializedObject();
				return false;
			}
		};

		menu.findItem(R.id.removeFolders).setOnMenuItemClickListener(onMenuItemClickListener);
		menu.findItem(R.id.removeFiles).setOnMenuItemClickListener(onMenuItemClickListener);
		menu.findItem(R.id.cleanSchedule).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				// Built on each click and not reused.
				final Dialog dialog = new Dialog(placeholderFragment.getActivity(), R.style.DialogTheme);
                PlaceholderFragment.setDialogTitleDividerColor(dialog, true);
				dialog.setContentView(R.layout.schedule_clean_layout);
				SeekBar scheduleBar = (SeekBar) dialog.findViewById(R.id.schedule);
				scheduleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// For 60 minutes or more, hours and minutes are read back from the decimal
						// string of minutes / 60. Progress 18 gives 90 minutes, "1.5", hour 1, 0.5
						// * 60 = 30, min 31, and then "1 h 30 min". Progress 13 gives "1.0833…",
						// the first two digits 0.08 * 60 = 4.8 truncate to 4, min 5, and then "1 h
						// 5 min".
						if (progress * 5 >= 60) {
							String stringTime = String.valueOf((progress * 5) / 60d);
							int pos = stringTime.indexOf(".");
							int hour = 0, min = 0;
							if (pos != -1) {
								hour = Integer.parseInt(stringTime.substring(0, pos));
								String afterCommaString = stringTime.substring(pos + 1, stringTime.length());
								float afterCommaFloat = afterCommaString.length() >= 2 ? Float.parseFloat("0." + stringTime.substring(pos + 1, pos + 3)) * 60f : Float.parseFloat("0." + afterCommaString) * 60f;
								// The +1 makes up for truncation of the two-digit fraction (0.16 *
								// 60 = 9.6 becomes 9, then 10). When the result is not a multiple
								// of 5, as with 31, the minus one in the label undoes it.
								min = ((int) afterCommaFloat) + 1;
							}
							// min stays 1 for whole hours (fraction "0"), so 60 minutes shows as
							// just "1 h ".
							time = min > 1 ? (String.valueOf(hour) + " h " + (min % 5 != 0 ? String.valueOf(min - 1) : String.valueOf(min)) + " min") : (String.valueOf(hour) + " h ");
						}
						else time = (String.valueOf(progress * 5) + " min");

						minuteSchedule = progress * 5;
						dialog.setTitle(time);
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Saving, feedback and rescheduling all run on dismiss, so whatever value the bar
				// holds when the dialog closes becomes the schedule. A "0 min" or unset label
				// shows the plain title text instead.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						placeholderFragment.saveSerializedObject();
						placeholderFragment.showToast(getLayoutInflater(), time != null && !time.equals("0 min") ? getString(R.string.schedule_clean_text, time) : getString(R.string.schedule_clean_title));
						setSchedule(getApplicationContext(), minuteSchedule);
					}
				});

				dialog.show();
				// Set after show so the bar starts at the saved schedule; 90 minutes gives
				// progress 18.
				scheduleBar.setProgress(minuteSchedule / 5);
				return false;
			}
		});

		menu.findItem(R.id.cleanNow).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				// A running CleanService means a clean is already under way, so a toast is shown
				// instead of a second start.
				if (!isMyServiceRunning(CleanService.class)) startService(new Intent(getApplicationContext(), CleanService.class).putExtra("showNotif", false));
				else placeholderFragment.showToast(getLayoutInflater(), getString(R.string.scheduled_time));
				return false;
			}
		});

		addItemButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				v.animate().scaleY(1.5f).scaleX(1.5f).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animation) {}

					@Override public void onAnimationEnd(Animator animation) {
						v.animate().scaleY(1).scaleX(1).setListener(null);
						placeholderFragment.current_dir = null;
						// A null directory makes the browser open at the parent of external
						// storage rather than the last folder shown.
						placeholderFragment.showSelectFileManager();
					}

					@Override public void onAnimationCancel(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
				});
			}
		});

		// Both start hidden. The fragment call below reads the saved cards and shows them again
		// when at least one card stack exists.
		addItem.setVisible(false);
		optionItem.setVisible(false);

		if (placeholderFragment != null) {
            PlaceholderFragment.setFont(getActionBar(), getResources());
			// The fragment's own menu callback is called from here, which is what loads the saved
			// state and may reopen the folder browser.
			placeholderFragment.onCreateOptionsMenu(menu, getMenuInflater());
		}

        return true;
	}

	/**
	 * Returns true without calling super, so every selection counts as handled here. The click
	 * listeners set above do the actual work.
	 */
	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return true;
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Translucent bars from KitKat on, with only the status bar tinted in the action bar
		// colour.
		if (hasFocus && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();

			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(false);
			tintManager.setStatusBarTintColor(Color.parseColor(getString(R.color.main_actionbar)));
		}
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retValue;
        // While the browser is open, Back moves up one folder, and at the top folder finishes the
        // activity, instead of the default Back handling.
        if (placeholderFragment.isFileManagerOpened && keyCode == KeyEvent.KEYCODE_BACK) {
            placeholderFragment.backTrackFileManager(null);
            retValue = false;
        }
        else retValue = super.onKeyUp(keyCode, event);
		return retValue;
	}

	/**
	 * Matches by class name against the services that ActivityManager reports as running;
	 * Integer.MAX_VALUE asks for the whole list.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		boolean retValue = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				retValue = true;
				break;
			}
		}
		return retValue;
	}


	/**
	 * Owns the card list and folder browser. hashViews maps each card model to the stack that
	 * shows it, containedFolders holds the chosen paths in the order added, and current_dir is the
	 * folder the browser currently lists. isFileManagerOpened and justRotated carry the browser
	 * state across recreation through onSaveInstanceState.
	 */
	public static class PlaceholderFragment extends Fragment {
		private CardUI cardView;
		private ImageButton addBegin;
		private LayoutInflater layoutInflater;
		private HashMap<CardModel, CardStack> hashViews;
		private CardStack cardStack;
		private ArrayList<String> containedFolders;
		private File current_dir;
		private GridLayout gridLayout;
		private View containerFileManager, containerMain, separator;
		private boolean isFileManagerOpened = false, justRotated = false;
		private Dialog dialog;

		/**
		 * Throws if serial.serial does not exist yet, as on first launch. readSerializedObject
		 * catches that and starts with an empty folder list.
		 */
		public static SerializedObjects getSerializedObject(Context context) throws Exception {
			SerializedObjects retValue = null;
			ObjectInputStream objectInputStream;
			FileInputStream fileInputStream = context.openFileInput("serial.serial");
			try {
				objectInputStream = new ObjectInputStream(fileInputStream);
				retValue = (SerializedObjects) objectInputStream.readObject();
			} finally {
				fileInputStream.close();
			}
			return retValue;
		}

        private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
        private static final byte[] SALT = new byte[] {
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0
        };
        public static LicenseChecker licenseChecker;


        protected static void checkLicensePlayStore(Activity act){
            StringBuffer deviceIdentifier = new StringBuffer();
            deviceIdentifier.append(android.provider.Settings.Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            deviceIdentifier.append(android.os.Build.BRAND);
            deviceIdentifier.append(android.os.Build.DEVICE);
            deviceIdentifier.append(android.os.Build.ID);
            deviceIdentifier.append(android.os.Build.BOARD);
            deviceIdentifier.append(android.os.Build.MODEL);

            licenseChecker = new LicenseChecker(act, new ServerManagedPolicy(act, new AESObfuscator(PlaceholderFragment.SALT, act.getPackageName(), md5Sum(deviceIdentifier.toString()))), PlaceholderFragment.BASE64_PUBLIC_KEY);
            ProgressDialog progressDialog = new ProgressDialog(act,R.style.ProgressDialogTheme);
            progressDialog.setMessage(act.getString(R.string.check_license));
            progressDialog.setCancelable(false);
            progressDialog.show();
            licenseChecker.checkAccess(new LicenseListener(act,progressDialog));
        }

		/**
		 * Looks up the platform's own title and divider views by resource name. The divider may be
		 * absent and is null-checked, but the title view is used directly. Only the presence of an
		 * extra argument matters; its value is never read, and any argument centres the title and
		 * switches it to the larger title size.
		 */
		protected static void setDialogTitleDividerColor(Dialog dialog, Boolean... isCenterTitleView) {
			Resources resources = dialog.getContext().getResources();
			int dividerColor = resources.getColor(android.R.color.white);
			int dividerId = resources.getIdentifier("titleDivider", "id", "android");
			int titleId = resources.getIdentifier("title", "id", "android");
			View divider = dialog.findViewById(dividerId);
			TextView tv = (TextView) dialog.findViewById(titleId);

            setFont(tv, resources);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dialog_file_manage_title_size));

			if (divider != null) divider.setBackgroundColor(dividerColor);
			if (isCenterTitleView.length > 0) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.dialog_title_size));
				tv.setGravity(Gravity.CENTER);
			}
		}


        /**
         * Each branch is tested on its own. A Button is also a TextView, so it gets the typeface
         * twice. Menu items and the action bar have no typeface setter, so their current title is
         * rewrapped in a span.
         */
        protected static void setFont(Object object, Resources resources) {
            if (object instanceof TextView)
                ((TextView) object).setTypeface(Typeface.createFromAsset(resources.getAssets(), FONT));
            if (object instanceof Button)
                ((Button) object).setTypeface(Typeface.createFromAsset(resources.getAssets(), FONT));
            if (object instanceof MenuItem) {
                MenuItem menuItem = ((MenuItem) object);
                menuItem.setTitle(getCustomSpan(menuItem.getTitle().toString(), resources));
            }
            if (object instanceof ActionBar) {
                ActionBar bar = ((ActionBar) object);
                bar.setTitle(getCustomSpan(bar.getTitle().toString(), resources));
            }
        }

        /**
         * The span covers the whole text, from 0 to its length.
         */
        private static SpannableString getCustomSpan(String text, Resources resources) {
            SpannableString aString = new SpannableString(text);
            aString.setSpan(
                    new CustomTypeFaceSpan("bold",
                            Typeface.createFromAsset(resources.getAssets(), FONT)), 0,
                    aString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return aString;
        }



        /**
         * Each digest byte is masked to 0–255 and left-padded to two hex digits, so byte -1 gives
         * "ff" and byte 10 gives "0a". The 16-byte MD5 digest becomes 32 characters. Returns null
         * if MD5 is unavailable, and uses the platform default charset.
         */
        private static String md5Sum (String toEncrypt) {
            String retValue = null;
            try {
                MessageDigest md5Program  = MessageDigest.getInstance("MD5");
                md5Program.update(toEncrypt.getBytes());
                byte[] buffer = md5Program.digest();
                StringBuffer stringBuffer = new StringBuffer();
                String str_temp;
                for (byte aBuffer : buffer) {
                    str_temp = Integer.toHexString(0xFF & aBuffer);
                    while (str_temp.length() < 2)
                        str_temp = "0" + str_temp;
                    stringBuffer.append(str_temp);
                }
                retValue = stringBuffer.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return retValue;
        }

		/**
		 * A path already in containedFolders only gets a toast, so each folder has at most one
		 * card. The title is the last path segment ("/a/b/Download" gives "Download") and the
		 * description holds the full path, which the swipe handler uses to remove it again. If
		 * building the card throws, the path is not recorded.
		 */
		private void addItem(String item) {
			if (!containedFolders.contains(item)) {
				try {
					CardModel card = new CardModel(item.substring(item.lastIndexOf(File.separator) + 1, item.length()), item, randomColor(), CustomCard.class);
					fillWithCards(card);
					containedFolders.add(item);
					saveSerializedObject();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
				showToast(getActivity().getLayoutInflater(), getString(R.string.folder_already_added));
		}

		/**
		 * Any argument selects the side panel. If the panel is already open and this is not the
		 * first call after a rotation, the call acts as the panel's cancel: it clears the state
		 * and relists the top folder. With no argument a new non-cancelable dialog is built.
		 * justRotated is cleared on every path that continues past the panel reset.
		 */
		private void showSelectFileManager(Boolean... isSidePanel) {
			if (isSidePanel.length > 0) {
                if (isFileManagerOpened && !justRotated) {
                    isFileManagerOpened = false;
                    current_dir = null;
                    exploreSDCARD(Environment.getExternalStorageDirectory().getParentFile(), (GridLayout) containerFileManager.findViewById(R.id.fileManagerContainer), getActivity().getActionBar());
                    return;
                }
                else initFileManagerObjects(containerFileManager);
			}
			else if (isSidePanel.length == 0) {
				dialog = new Dialog(getActivity(), R.style.DialogTheme);
				setDialogTitleDividerColor(dialog);
				dialog.setContentView(R.layout.file_manager);
				dialog.setCancelable(false);
				initFileManagerObjects(dialog);
				dialog.show();
			}
            justRotated = false;
			isFileManagerOpened = true;
		}

		/**
		 * Wires cancel, choose and listing for either host. The dialog and the side panel differ
		 * in what cancel does and in where the path title goes (the dialog title or the action
		 * bar).
		 */
		private void initFileManagerObjects(Object object) {
			if (object instanceof Dialog) {
				final Dialog dialog = (Dialog) object;
				View scrollView = dialog.findViewById(R.id.scrollView);
				scrollView.setVerticalScrollBarEnabled(false);
				dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						dialog.dismiss();
						isFileManagerOpened = false;
					}
				});

				dialog.findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View v) {
						dialog.dismiss();

						// Adding the first folder swaps the empty-state button for the card list
						// and reveals both action items.
						if (addBegin.getVisibility() == View.VISIBLE) {
							addBegin.setVisibility(View.GONE);
							addItem.setVisible(true);
							optionItem.setVisible(true);
							cardView.setVisibility(View.VISIBLE);
						}

						addItem(current_dir.getPath());
						isFileManagerOpened = false;

						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
						if (!sharedPreferences.getBoolean("card", false))
							startActivity(new Intent(getActivity(), TutorialActivity.class).putExtra("card", true));
					}
				});

				// Consumes every key so the dialog never closes itself. Back on release moves up
				// one folder, and the open flag follows whether that dismissed the dialog at the
				// top folder.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
							backTrackFileManager((Dialog) dialogInterface);
							isFileManagerOpened = ((Dialog) dialogInterface).isShowing();
						}
						return true;
					}
				});

                setFont(dialog.findViewById(R.id.cancel),getResources());
                setFont(dialog.findViewById(R.id.choose),getResources());

				// The last folder is resumed only when a non-empty path was restored and the
				// browser was open. A saved empty path comes back as new File(""), whose path is
				// "", and falls back to the top folder.
				exploreSDCARD(current_dir != null && !current_dir.getPath().equals("") && isFileManagerOpened ? current_dir : Environment.getExternalStorageDirectory().getParentFile(), gridLayout = (GridLayout) dialog.findViewById(R.id.fileManagerContainer), dialog);
			}
			else if (object instanceof View) {
				final View view = (View) object;
				View scrollView = view.findViewById(R.id.scrollView);
				scrollView.setVerticalScrollBarEnabled(false);
				view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Panel cancel goes through showSelectFileManager(true), which resets the
						// panel to the top folder rather than hiding it.
						showSelectFileManager(true);
					}
				});
				view.findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(final View v) {
						if (addBegin.getVisibility() == View.VISIBLE) {
							addBegin.setVisibility(View.GONE);
							addItem.setVisible(true);
							optionItem.setVisible(true);
							cardView.setVisibility(View.VISIBLE);
						}

						addItem(current_dir.getPath());

						SharedPreferences sharedPreferences = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
						if (!sharedPreferences.getBoolean("card", false))
							startActivity(new Intent(getActivity(), TutorialActivity.class).putExtra("card", true));
					}
				});


                setFont(view.findViewById(R.id.cancel),getResources());
                setFont(view.findViewById(R.id.choose),getResources());

				exploreSDCARD(current_dir != null && !current_dir.getPath().equals("") && isFileManagerOpened ? current_dir : Environment.getExternalStorageDirectory().getParentFile(), gridLayout = (GridLayout) view.findViewById(R.id.fileManagerContainer), getActivity().getActionBar());
			}
		}

		/**
		 * At the top folder (the parent of external storage) a null dialog finishes the activity
		 * and otherwise the dialog is dismissed. Elsewhere the parent path is cut at the last
		 * separator, so "/storage/emulated/0" becomes "/storage/emulated". Uses the grid saved by
		 * the last initFileManagerObjects call.
		 */
		private void backTrackFileManager(Dialog dialog) {
			if (current_dir.getPath().equals(Environment.getExternalStorageDirectory().getParentFile().getPath()))
				if (dialog == null) getActivity().finish();
				else dialog.dismiss();
			else
				exploreSDCARD(new File(current_dir.getPath().substring(0, current_dir.getPath().lastIndexOf(File.separator))), gridLayout, dialog == null ? getActivity().getActionBar() : dialog);
		}

		/**
		 * A null listFiles result (not a directory or not readable) lists nothing and shows a
		 * toast, leaving current_dir unchanged. Only visible folders whose names do not start with
		 * "Usb" are counted and shown, and each shown folder reopens this method on itself with
		 * the same grid and title target.
		 */
		private void exploreSDCARD(File root, GridLayout gridLayout, Object title) {
			if (root.listFiles() != null) {
				int folderCount = 0;
				for (final File folder : root.listFiles())
					if (folder.isDirectory() && !folder.isHidden() && !folder.getName().startsWith("Usb")) folderCount++;

				if (title instanceof Dialog)
					((Dialog) title).setTitle(root.getPath());
				else {
					((ActionBar) title).setTitle(root.getPath());
					setFont(title, getResources());
				}
				current_dir = root;


				gridLayout.removeAllViews();
				int curColumn = 0, column = 0, row = 0;
				double columnCount = Double.parseDouble(getString(R.string.column_count_file_manager));
				gridLayout.setColumnCount((int) columnCount);
				// Rows are ceil(folders / columns) with at least 1; 7 folders in 3 columns gives
				// ceil(2.33) = 3 rows.
				gridLayout.setRowCount(folderCount / columnCount <= 0 ? 1 : (int) Math.ceil(folderCount / columnCount));

				for (final File folder : root.listFiles()){
					if (folder.isDirectory() && !folder.isHidden() && !folder.getName().startsWith("Usb")){
						View folderLayout = layoutInflater.inflate(R.layout.folder_layout, null);
						folderLayout.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								exploreSDCARD(folder, gridLayout, title);
							}
						});
						TextView folderName = (TextView) folderLayout.findViewById(R.id.folderName);
						folderName.setText(folder.getName());
						GridLayout.LayoutParams params = new GridLayout.LayoutParams();
						// Placement fills rows left to right. With 3 columns, folders 1–3 go to
						// columns 0, 1 and 2 of row 0, and the fourth sees column == 3, moves to
						// row 1 and takes column 0.
						if (column == (int) columnCount) row++;
						params.rowSpec = GridLayout.spec(row);
						curColumn = column == (int) columnCount ? (column = 0) : column++;
						params.columnSpec = GridLayout.spec(curColumn);
						gridLayout.addView(folderLayout, params);
						// after wrapping to a new row, the next folder goes to the second column
						if (column == 0) column++;
					}
				}
				// In tablet landscape the panel counts as open after any listing, so Back keeps
				// walking up folders.
				if (getResources().getBoolean(R.bool.isTabletLandscape)) isFileManagerOpened = true;
			}
			else showToast(getActivity().getLayoutInflater(), getString(R.string.full_version_add_item));
		}

		/**
		 * Runs after a swipe. An emptied stack loses its view and map entry, and once no folders
		 * remain the screen returns to the empty-state button with both action items hidden. The
		 * state is saved in every case.
		 */
		private void setCorrectVisibilityItems(CardModel cardModel) {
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

		/**
		 * Six random hex digits after an opaque "ff" alpha, such as "#ff0a7b3c"; each index is in
		 * 0–15 because Math.random() is below 1.
		 */
		private String randomColor() {
			String color = "";
			String[] arrHex = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};

			for (int i = 0; i < 6; i++)
				color += arrHex[(int) (Math.random() * arrHex.length)];
			return "#ff" + color;
		}

		/**
		 * Returns the first stack with fewer than 3 cards in HashMap iteration order, which is not
		 * the order the stacks were added, or null when all are full.
		 */
		private CardStack getCardStackRecycle() {
			CardStack retValue = null;

			for (Map.Entry<CardModel, CardStack> cardStackMap : hashViews.entrySet()) {
				if (cardStackMap.getValue().getCards().size() < 3) {
					retValue = cardStackMap.getValue();
					break;
				}
			}
			return retValue;
		}

		/**
		 * Stacks hold at most 3 cards. A new stack pair is added when no stack has room and the
		 * newest stack is missing or full, or when a restored list starts (true passed). Otherwise
		 * the card joins a stack that has room, or else the newest one. The card is mapped to the
		 * stack it went into.
		 */
		private void fillWithCards(final CardModel card, Boolean... isNewStack) throws InstantiationException, IllegalAccessException {
			// A restored card (any argument passed) stays with its saved stack, so no partly filled
			// stack is recycled for it.
			CardStack cardStackRecycle = isNewStack.length > 0 ? null : getCardStackRecycle();
			// The && binds before the ||, so a restored first card always opens a new stack
			// whatever the other stacks hold.
			if (cardStackRecycle == null && (cardStack == null || cardStack.getCards().size() == 3) || (isNewStack.length > 0 && isNewStack[0])) {
				cardView.addStack(new CardStack());
				cardView.addStack(cardStack = new CardStack());
			}

			CustomCard customCard = (CustomCard) CardFactory.createCard(card);
			customCard.setCardModel(card);
			customCard.setOnCardSwipedListener(new Card.OnCardSwiped() {
				@Override public void onCardSwiped(CardModel cardModel, Card card, View view) {
					// Removes the folder path first, so that setCorrectVisibilityItems sees the
					// updated count when it decides whether to show the empty state.
					containedFolders.remove(cardModel.getDescription());
					hashViews.get(cardModel).remove(cardModel, card);
					setCorrectVisibilityItems(cardModel);
				}
			});

			if (cardStackRecycle != null) {
				cardStackRecycle.add(customCard, card);
				cardView.refresh();
			}
			else cardView.addCardToLastStack(customCard, card, true);

			hashViews.put(card, cardStackRecycle == null ? cardStack : cardStackRecycle);
		}

		/**
		 * Several cards map to the same stack, so each stack's model list is saved once, and empty
		 * stacks are skipped. Opening with MODE_PRIVATE replaces the file, so each save writes the
		 * full state.
		 */
		private void saveSerializedObject() {
			try {
				ArrayList<ArrayList<CardModel>> toSaveCards = new ArrayList<ArrayList<CardModel>>();
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(getActivity().openFileOutput("serial.serial", Context.MODE_PRIVATE));
				for (Map.Entry<CardModel, CardStack> card : hashViews.entrySet())
					if (card.getValue().getCardsModel().size() > 0 && !(toSaveCards.contains(card.getValue().getCardsModel()))) toSaveCards.add(card.getValue().getCardsModel());
				try {
					objectOutputStream.writeObject(new SerializedObjects(toSaveCards, containedFolders, minuteSchedule, removeFiles, removeFolders));
				} finally {
					objectOutputStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Restores the statics and rebuilds the stacks. The first card of each saved list passes
		 * true to open its own stack, and the rest pass false and append to it, which keeps the
		 * saved grouping. On any failure, including a missing file, the folder list starts empty
		 * and the other statics keep their current values.
		 */
		private void readSerializedObject() {
			try {
				SerializedObjects serializedObject = getSerializedObject(getActivity());
				ArrayList<ArrayList<CardModel>> cardLists = serializedObject.getCardModels();
				containedFolders = serializedObject.getContainedFolders();
				removeFiles = serializedObject.isRemoveFiles();
				removeFolders = serializedObject.isRemoveFolders();
				minuteSchedule = serializedObject.getScheduling();

				for (ArrayList<CardModel> listOfCards : cardLists) {
					boolean flag = true;
					for (CardModel card : listOfCards) {
						fillWithCards(card, flag);
						flag = false;
					}
				}
				if (cardLists.size() > 0) {
					addBegin.setVisibility(View.GONE);
					addItem.setVisible(true);
					optionItem.setVisible(true);
					cardView.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				containedFolders = new ArrayList<String>();
			}
		}

		/**
		 * Must run after readSerializedObject so the checks show the restored flags.
		 */
		private void initCheckBoxes(Menu menu) {
			menu.findItem(R.id.removeFiles).setChecked(removeFiles);
			menu.findItem(R.id.removeFolders).setChecked(removeFolders);
		}

		private void showToast(LayoutInflater layoutInflater, String text) {
			Toast toast = new Toast(layoutInflater.getContext());

            View view = layoutInflater.inflate(R.layout.custom_toast, null);
			((TextView) view.findViewById(R.id.toastText)).setText(text);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.show();
		}

		/**
		 * Loads state before syncing the checkboxes. A phone whose dialog was open before
		 * recreation gets it back; tablets always show the side panel. The license check runs
		 * until the "license_ok" preference is set.
		 */
		@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			readSerializedObject();
			initCheckBoxes(menu);

			if (isFileManagerOpened && (!getResources().getBoolean(R.bool.isPortTablet)) && (!getResources().getBoolean(R.bool.isTabletLandscape)))
				showSelectFileManager();
			else if (getResources().getBoolean(R.bool.isTabletLandscape) || getResources().getBoolean(R.bool.isPortTablet))
				showSelectFileManager(true);

            if (!getActivity().getSharedPreferences("stuff_registered", Context.MODE_PRIVATE).getBoolean("license_ok",false)) checkLicensePlayStore(getActivity());

			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);

			containerMain = rootView.findViewById(R.id.containerMain);
			containerFileManager = rootView.findViewById(R.id.containerFileManager);
			separator = rootView.findViewById(R.id.separator);
			addBegin = (ImageButton) rootView.findViewById(R.id.addBegin);
			cardView = (CardUI) rootView.findViewById(R.id.cardView);
			cardView.setSwipeable(true);
			cardView.getScrollView().setVerticalScrollBarEnabled(false);

			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh map on each view creation; stacks are rebuilt into it when the menu is
			// created.
			hashViews = new HashMap<CardModel, CardStack>();
			if (savedInstanceState != null) {
				// The bundle is always present here because onSaveInstanceState always writes it.
				isFileManagerOpened = savedInstanceState.getBundle("fileManagerBundle").getBoolean("isFileManagerOpened");
                justRotated = savedInstanceState.getBundle("fileManagerBundle").getBoolean("justRotated");
				current_dir = new File(savedInstanceState.getBundle("fileManagerBundle").getString("curPath"));
			}
			addBegin.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (!getResources().getBoolean(R.bool.isTabletLandscape) && !(getResources().getBoolean(R.bool.isPortTablet)))
						showSelectFileManager();
					else
						showSelectFileManager(true);
				}
			});

			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("tutorial", Context.MODE_PRIVATE);
			// Shows the first tutorial whenever the "folder" tutorial flag is not yet set.
			if (!sharedPreferences.getBoolean("folder", false)) startActivity(new Intent(getActivity(), TutorialActivity.class).putExtra("folder", true).putExtra("tip", R.string.tutorial_cards));
			return rootView;
		}

		@Override public void onSaveInstanceState(Bundle outState) {
			Bundle bundle = new Bundle();
			bundle.putString("curPath", current_dir != null ? current_dir.getPath() : "");
			bundle.putBoolean("isFileManagerOpened", isFileManagerOpened);
            // Always true, so the first side panel call after recreation rebuilds the panel
            // instead of treating the call as a cancel.
            bundle.putBoolean("justRotated", true);
			outState.putBundle("fileManagerBundle", bundle);
			// An open dialog is dismissed before the save. It is rebuilt from the saved flag and
			// path when the options menu is created again.
			if (isFileManagerOpened && dialog != null) dialog.dismiss();
			super.onSaveInstanceState(outState);
		}

	}
}
