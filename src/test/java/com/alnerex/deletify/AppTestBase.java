/*
 * Drives either flavour's MainActivity, TutorialActivity, CleanService and boot broadcast through
 * Robolectric, reaching each class by reflection from pkg plus a class name so one body of tests
 * serves both packages. Helpers find views and strings by resource name, walk the folder dialog by
 * tapping grid cells, read card titles out of the card view, and read or write serial.serial
 * through the app's own types. setUp resets MainActivity's static options and diverts AsyncTask
 * work into a list that only runService drains. launch() must come before any helper that reads
 * activity or the menu.
 */
package com.alnerex.deletify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tests that both flavours share, run from the flavour's own entry points as a user or Android
 * would. Each flavour's test class extends this with its package and the names of the strings
 * that its code shows for each message.
 */
public abstract class AppTestBase {
	/**
	 * Each string here is a resource name, turned into text with str(); the constructor needs at
	 * least six of them or it throws ArrayIndexOutOfBoundsException.
	 */
	protected final String pkg, scheduledToast, offToast, runningToast, unlistableToast, promptTitle, progressTitle;
	protected Application app;
	protected ActivityController<? extends Activity> controller;
	protected Activity activity;
	protected File top, ext;
	/**
	 * AsyncTask work queued rather than run; only runService runs and clears it, so work started
	 * from anywhere else stays pending.
	 */
	private final List<Runnable> background = new ArrayList<>();
	/**
	 * The foreground notification captured right after onStartCommand, before the queued work
	 * runs.
	 */
	private Notification progress;

	protected AppTestBase(String pkg, String... strings) {
		this.pkg = pkg;
		scheduledToast = strings[0];
		offToast = strings[1];
		runningToast = strings[2];
		unlistableToast = strings[3];
		promptTitle = strings[4];
		progressTitle = strings[5];
	}

	/** A fresh process: MainActivity's static state back to its initial values. */
	@Before public void setUp() throws Exception {
		// ext is the external storage folder and top its parent, which is where the folder dialog
		// starts browsing.
		app = RuntimeEnvironment.getApplication();
		ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		top = ext.getParentFile();
		// These options live in static fields that outlive an activity in the same JVM, so one
		// test's toggle would otherwise carry into the next; the Object cast boxes 0 as an Integer
		// and false as a Boolean.
		for (String name : new String[] {"removeFiles", "removeFolders", "minuteSchedule"}) {
			Field field = type("MainActivity").getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("minuteSchedule") ? (Object) 0 : false);
		}
		// With the paused AsyncTask shadow, execute() only hands the task to background::add, so
		// nothing runs in the background until runService says so.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	// helpers

	protected Class<?> type(String name) throws ClassNotFoundException {
		// Looking classes up under pkg is what lets one test run in either flavour's package; a
		// name the flavour lacks throws ClassNotFoundException.
		return Class.forName(pkg + "." + name);
	}

	protected Activity launch() throws Exception {
		// setup() takes the activity through create, start, resume and visible; each call builds a
		// new activity, so calling launch again acts as a restart that reads the saved state.
		controller = Robolectric.buildActivity(type("MainActivity").asSubclass(Activity.class)).setup();
		idle();
		return activity = controller.get();
	}

	protected static void idle() {
		// Advances the paused main looper's clock by one second, running every message due in that
		// window, such as delayed posts and toasts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected int id(String name) {
		// getIdentifier answers 0 when pkg has no id of that name.
		return app.getResources().getIdentifier(name, "id", pkg);
	}

	protected String str(String name, Object... args) {
		// args fill the string's format placeholders, as in str(scheduledToast, "1 h 30 min").
		return app.getString(app.getResources().getIdentifier(name, "string", pkg), args);
	}

	protected View view(String name) {
		return activity.findViewById(id(name));
	}

	protected static void click(View view) {
		// performClick returns false when the view has no click listener, so the assert catches a
		// view that ignores the tap.
		assertTrue(view.performClick());
		idle();
	}

	protected void menuItem(String name) {
		assertTrue(menu().performIdentifierAction(id(name), 0));
		idle();
	}

	protected String toast() {
		// Works only for toasts built with a custom view that holds a toastText TextView.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id("toastText"))).getText().toString();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String title(Dialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	protected static File folder(File parent, String... names) {
		File folder = parent;
		for (String name : names) folder = new File(folder, name);
		// mkdirs returns false when the folder already exists, so isDirectory lets the same folder
		// be asked for twice; folder(ext, "Music", "Rock") gives ext/Music/Rock.
		assertTrue(folder.mkdirs() || folder.isDirectory());
		return folder;
	}

	protected static File file(File folder, String name) throws Exception {
		File file = new File(folder, name);
		// createNewFile returns false for a file that exists, so a test can only recreate a file
		// after the app has removed it.
		assertTrue(file.createNewFile());
		return file;
	}

	protected List<String> grid(View fileManager) {
		GridLayout grid = fileManager.findViewById(id("fileManagerContainer"));
		List<String> names = new ArrayList<>();
		// Each grid cell holds a folderName TextView; names come out in grid order, which open()
		// relies on to map a name to a cell index.
		for (int i = 0; i < grid.getChildCount(); i++) names.add(((TextView) grid.getChildAt(i).findViewById(id("folderName"))).getText().toString());
		return names;
	}

	/** Taps the folder of that name in the file manager's grid. */
	protected void open(View fileManager, String name) {
		// Names must be unique in the grid, since the first cell with that name is the one tapped.
		int index = grid(fileManager).indexOf(name);
		assertTrue(name + " not in the grid", index >= 0);
		click(((GridLayout) fileManager.findViewById(id("fileManagerContainer"))).getChildAt(index));
	}

	/**
	 * Browses the open phone dialog down to the folder, or a new one from the start button, or once
	 * cards show, from the add button.
	 */
	protected Dialog browse(File folder) {
		// A new dialog opens only when none is showing, from addBegin while the start screen is
		// visible and from the add action otherwise.
		if (dialog() == null || !dialog().isShowing())
			click(view("addBegin").getVisibility() == View.VISIBLE ? view("addBegin") : menu().findItem(id("addItemAction")).getActionView());
		Dialog dialog = dialog();
		// The title is the folder the dialog shows, so stripping it and the slash leaves the steps
		// down: title "/a" and folder "/a/b/c" give "b/c", tapping b then c. The folder must lie
		// below the current title, else substring throws.
		String path = folder.getPath().substring(title(dialog).length() + 1);
		for (String name : path.split("/")) open(dialog.findViewById(android.R.id.content), name);
		assertEquals(folder.getPath(), title(dialog));
		return dialog;
	}

	protected void choose(File folder) {
		click(browse(folder).findViewById(id("choose")));
	}

	/** The options menu, from the action bar's menu view. */
	protected Menu menu() {
		// Takes the first ActionMenuView in the window's view tree, so the action bar's menu must
		// already be inflated.
		return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
	}

	protected static <T> T find(View view, Class<T> type) {
		// Depth-first in child order, the view itself checked first; null when nothing matches.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** The card titles of each stack that shows cards, in order. */
	protected List<List<String>> cards() {
		// Reaches the stacks through fixed nesting: the card view's first child, then its first
		// child, whose children are one ViewGroup per stack.
		ViewGroup stacks = (ViewGroup) ((ViewGroup) ((ViewGroup) view("cardView")).getChildAt(0)).getChildAt(0);
		List<List<String>> titles = new ArrayList<>();
		for (int i = 0; i < stacks.getChildCount(); i++) {
			List<String> stack = new ArrayList<>();
			for (int j = 0; j < ((ViewGroup) stacks.getChildAt(i)).getChildCount(); j++) stack.add(card(((ViewGroup) stacks.getChildAt(i)), j).getText().toString());
			// Stacks left empty by swipes are skipped, so they don't show up as empty lists.
			if (!stack.isEmpty()) titles.add(stack);
		}
		return titles;
	}

	protected static TextView card(ViewGroup stack, int index) {
		// A card's first child is its title, matching CustomCard, which adds the title before the
		// description.
		return (TextView) ((ViewGroup) stack.getChildAt(index)).getChildAt(0);
	}

	protected void swipe(String title) {
		View card = null;
		// If several TextViews carry the title, the last one found wins; its parent is the card
		// layout that gets the touch.
		for (TextView text : texts(view("cardView")))
			if (text.getText().toString().equals(title)) card = (View) text.getParent();
		assertNotNull(title + " not among the cards", card);
		long t = SystemClock.uptimeMillis();
		// A drag from x 10 to 20 px past the card's right edge with y almost unchanged, so the
		// gesture is a horizontal one wider than the card.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 12, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, card.getWidth() + 20, 12, 0));
		idle();
	}

	protected static List<TextView> texts(View view) {
		List<TextView> texts = new ArrayList<>();
		// Collects every TextView depth-first in child order, buttons included since Button
		// extends TextView.
		if (view instanceof TextView) texts.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** What serial.serial holds, through the flavour's getter of that name. */
	protected Object saved(String getter) throws Exception {
		// getSerializedObject is static, hence the null receiver; the getter is then called by
		// name, so "getScheduling" reads back the saved minutes.
		Object saved = type("MainActivity$PlaceholderFragment").getMethod("getSerializedObject", Context.class).invoke(null, app);
		return saved.getClass().getMethod(getter).invoke(saved);
	}

	/** Writes serial.serial as the app saves it. */
	protected void save(int minutes, boolean removeFiles, boolean removeFolders, File... folders) throws Exception {
		// Takes the first declared constructor and passes card models, folder paths, minutes,
		// removeFiles and removeFolders in that order; different parameter types make newInstance
		// throw IllegalArgumentException.
		Constructor<?> constructor = type("SerializedObjects").getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		ArrayList<String> paths = new ArrayList<>();
		for (File folder : folders) paths.add(folder.getPath());
		// Mode 0 is MODE_PRIVATE, which replaces any earlier save; the card list is always written
		// empty.
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("serial.serial", 0))) {
			out.writeObject(constructor.newInstance(new ArrayList<>(), paths, minutes, removeFiles, removeFolders));
		}
	}

	protected Service runService(boolean showNotif) throws Exception {
		// showNotif true is the form the alarm uses, as assertAlarm checks; false is the form
		// clean now and the notifications' taps use.
		return runService(new Intent(app, type("CleanService")).putExtra("showNotif", showNotif));
	}

	/**
	 * Starts CleanService with that intent, or null as on a sticky restart; its background work
	 * runs after progress is kept.
	 */
	protected Service runService(Intent intent) throws Exception {
		// onStartCommand is called by hand with flags 0 and startId 1, so a null intent reaches
		// the service just as on a sticky restart.
		Service service = Robolectric.buildService(type("CleanService").asSubclass(Service.class), intent).create().get();
		service.onStartCommand(intent, 0, 1);
		progress = shadowOf(service).getLastForegroundNotification();
		// The queued tasks run here on the test thread, one after another; idle then delivers
		// whatever they posted back to the main looper.
		for (Runnable task : background) task.run();
		background.clear();
		idle();
		return service;
	}

	protected List<Notification> notifications() {
		// Every notification currently posted; the tests that read it expect at most one, at index
		// 0.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected static String title(Notification notification) {
		// EXTRA_TITLE is where Notification.Builder stores the content title.
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	/** The only alarm set: CleanService with showNotif=true, that many minutes ahead; none for 0. */
	protected void assertAlarm(int minutes) throws Exception {
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly one alarm when minutes is above 0 and none for 0, so a leftover second alarm
		// also fails.
		assertEquals(minutes == 0 ? 0 : 1, alarms.size());
		if (minutes == 0) return;
		// ELAPSED_REALTIME is counted from boot and does not wake the device.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarms.get(0).getType());
		long ahead = alarms.get(0).getTriggerAtMs() - SystemClock.elapsedRealtime();
		// The trigger must lie up to 5 s short of the full delay: for 30 minutes, 1,800,000 ms,
		// ahead must be above 1,795,000 and at most 1,800,000.
		assertTrue(ahead + " ms", ahead <= minutes * 60000L && ahead > minutes * 60000L - 5000);
		assertStartsClean(alarms.get(0).operation, true);
	}

	protected void assertStartsClean(android.app.PendingIntent operation, boolean showNotif) throws Exception {
		Intent intent = shadowOf(operation).getSavedIntent();
		assertEquals(type("CleanService").getName(), intent.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing extra fails either way.
		assertEquals(showNotif, intent.getBooleanExtra("showNotif", !showNotif));
	}

	// launch

	@Test public void launchShowsTheStartButtonAndTheFolderTip() throws Exception {
		launch();
		assertEquals(View.VISIBLE, view("addBegin").getVisibility());
		assertEquals(View.GONE, view("cardView").getVisibility());
		assertFalse(menu().findItem(id("addItemAction")).isVisible());
		assertFalse(menu().findItem(id("optionItemAction")).isVisible());
		// On a first launch, with nothing recorded in the tutorial preferences, the folder tip
		// starts at once.
		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(pkg + ".TutorialActivity", tutorial.getComponent().getClassName());
		assertTrue(tutorial.getBooleanExtra("folder", false));
	}

	// tutorial

	@Test public void tutorialRecordsEachTipOnNext() throws Exception {
		launch();
		Intent folderTip = shadowOf(activity).getNextStartedActivity();
		Activity tutorial = Robolectric.buildActivity(type("TutorialActivity").asSubclass(Activity.class), folderTip).setup().get();
		assertEquals(View.VISIBLE, tutorial.findViewById(id("arrow_folder")).getVisibility());
		// The tip extra holds a string resource id, which text_folder shows.
		assertEquals(app.getString(folderTip.getIntExtra("tip", 0)), ((TextView) tutorial.findViewById(id("text_folder"))).getText().toString());
		// button2 moves on; the folder tip has a single page, so one press finishes it and records
		// folder.
		click(tutorial.findViewById(id("button2")));
		assertTrue(tutorial.isFinishing());
		assertTrue(app.getSharedPreferences("tutorial", 0).getBoolean("folder", false));

		choose(folder(ext, "Music"));
		Intent cardTip = shadowOf(activity).getNextStartedActivity();
		assertTrue(cardTip.getBooleanExtra("card", false));
		tutorial = Robolectric.buildActivity(type("TutorialActivity").asSubclass(Activity.class), cardTip).setup().get();
		assertEquals(View.VISIBLE, tutorial.findViewById(id("text_cards")).getVisibility());
		// The card tip has two pages: the first press swaps text_cards for text_overflow and
		// records card, the second press finishes.
		click(tutorial.findViewById(id("button2")));
		assertFalse(tutorial.isFinishing());
		assertEquals(View.GONE, tutorial.findViewById(id("text_cards")).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(id("text_overflow")).getVisibility());
		assertTrue(app.getSharedPreferences("tutorial", 0).getBoolean("card", false));
		click(tutorial.findViewById(id("button2")));
		assertTrue(tutorial.isFinishing());

		launch();
		choose(folder(ext, "Videos"));
		// Both tips recorded, so a new launch and a new card start no tutorial.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// browse

	@Test public void browseListsVisibleFoldersInTheGridAndBackGoesUp() throws Exception {
		// Only Books, Music, Pictures and Videos are expected in the grid: the dot folder,
		// UsbDrive and the file song.mp3 stay out.
		for (String name : new String[] {"Music", "Books", ".hidden", "UsbDrive", "Videos", "Pictures"}) folder(ext, name);
		file(ext, "song.mp3");
		File rock = folder(ext, "Music", "Rock");
		launch();
		click(view("addBegin"));
		Dialog dialog = dialog();
		assertEquals(top.getPath(), title(dialog));
		Dialog opened = browse(ext);
		View content = dialog.findViewById(android.R.id.content);
		// Sorted first, since the order of the cells is not asserted here.
		assertEquals(Arrays.asList("Books", "Music", "Pictures", "Videos"), sorted(grid(content)));
		GridLayout grid = content.findViewById(id("fileManagerContainer"));
		assertEquals(Integer.parseInt(str("column_count_file_manager")), grid.getColumnCount());
		// Four folders in two rows, with the fourth starting the second row under the first, means
		// three columns for the default configuration.
		assertEquals(2, grid.getRowCount());
		assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(3).getLeft());
		assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getTop());

		browse(rock);
		// browse reuses the dialog that is already open instead of opening another.
		assertSame(dialog, opened);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Each back press goes up one folder; at the top the next press closes the dialog.
		dialog.dispatchKeyEvent(back);
		assertEquals(rock.getParent(), title(dialog));
		while (!title(dialog).equals(top.getPath())) dialog.dispatchKeyEvent(back);
		assertTrue(dialog.isShowing());
		dialog.dispatchKeyEvent(back);
		assertFalse(dialog.isShowing());
		click(view("addBegin"));
		click(dialog().findViewById(id("cancel")));
		assertFalse(dialog().isShowing());
	}

	private static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}

	@Test public void aFolderThatCantBeListedLeavesTheViewAsItWas() throws Exception {
		File gone = folder(ext, "Gone");
		launch();
		Dialog dialog = browse(ext);
		// Deleted after the grid is shown, so opening it fails and the dialog keeps its title and
		// stale grid while the unlistable toast shows.
		assertTrue(gone.delete());
		open(dialog.findViewById(android.R.id.content), "Gone");
		assertEquals(ext.getPath(), title(dialog));
		assertEquals(Arrays.asList("Gone"), grid(dialog.findViewById(android.R.id.content)));
		assertEquals(str(unlistableToast), toast());
	}

	// add

	@Test public void chooseAddsACardAndShowsTheActionButtons() throws Exception {
		File music = folder(ext, "Music");
		launch();
		choose(music);
		assertFalse(dialog().isShowing());
		assertEquals(View.GONE, view("addBegin").getVisibility());
		assertEquals(View.VISIBLE, view("cardView").getVisibility());
		assertTrue(menu().findItem(id("addItemAction")).isVisible());
		assertTrue(menu().findItem(id("optionItemAction")).isVisible());
		assertEquals(Arrays.asList(Arrays.asList("Music")), cards());
		// The card's second TextView is its description, the folder's full path.
		assertEquals(music.getPath(), texts(view("cardView")).get(1).getText().toString());
		assertEquals(Arrays.asList(music.getPath()), saved("getContainedFolders"));

		click(menu().findItem(id("addItemAction")).getActionView());
		assertTrue(dialog().isShowing());
		assertEquals(top.getPath(), title(dialog()));
		choose(music);
		// A folder already on a card is refused with a toast and the cards stay as they were.
		assertEquals(str("folder_already_added"), toast());
		assertEquals(Arrays.asList(Arrays.asList("Music")), cards());
	}

	// swipe

	@Test public void swipingCardsDropsTheirFolders() throws Exception {
		File a = folder(ext, "A"), b = folder(ext, "B");
		launch();
		choose(a);
		choose(b);
		swipe("A");
		assertEquals(Arrays.asList(Arrays.asList("B")), cards());
		// Each swipe rewrites the save at once.
		assertEquals(Arrays.asList(b.getPath()), saved("getContainedFolders"));
		swipe("B");
		assertEquals(View.VISIBLE, view("addBegin").getVisibility());
		assertEquals(View.GONE, view("cardView").getVisibility());
		assertFalse(menu().findItem(id("addItemAction")).isVisible());
		assertFalse(menu().findItem(id("optionItemAction")).isVisible());
		// Swiping the last card returns to the start screen and leaves both saved lists empty.
		assertEquals(Collections.emptyList(), saved("getContainedFolders"));
		assertEquals(Collections.emptyList(), saved("getCardModels"));
	}

	// keep state

	@Test public void foldersAndOptionsSurviveARestart() throws Exception {
		File a = folder(ext, "A"), b = folder(ext, "B");
		launch();
		choose(a);
		choose(b);
		menuItem("removeFolders");

		// A second launch builds a new activity, which must rebuild the cards and the checked
		// option from what was saved.
		launch();
		assertEquals(Arrays.asList(Arrays.asList("A", "B")), cards());
		assertEquals(View.GONE, view("addBegin").getVisibility());
		assertTrue(menu().findItem(id("optionItemAction")).isVisible());
		assertTrue(menu().findItem(id("removeFolders")).isChecked());
		assertFalse(menu().findItem(id("removeFiles")).isChecked());
	}

	@Test public void anUnreadableSaveStartsEmpty() throws Exception {
		try (FileOutputStream out = app.openFileOutput("serial.serial", 0)) {
			// These bytes are no object stream, so reading the save fails; the app must start
			// empty and still be able to add.
			out.write("not a save".getBytes());
		}
		launch();
		assertEquals(View.VISIBLE, view("addBegin").getVisibility());
		choose(folder(ext, "A"));
		assertEquals(Arrays.asList(Arrays.asList("A")), cards());
	}

	// options

	@Test public void optionsButtonOpensTheSubmenu() throws Exception {
		launch();
		choose(folder(ext, "Music"));
		click(menu().findItem(id("optionItemAction")).getActionView());
		android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		List<String> titles = new ArrayList<>();
		// Only the android.R.id.title views are kept, in the popup's order.
		for (TextView text : texts(popup.getContentView())) if (text.getId() == android.R.id.title) titles.add(text.getText().toString());
		assertEquals(Arrays.asList(str("menu_clean_schedule"), str("menu_clean_now"), str("menu_remove_files"), str("menu_remove_folders")), titles);
	}

	@Test public void removeFoldersTogglesAndIsSaved() throws Exception {
		assertTogglesAndIsSaved("removeFolders", "isRemoveFolders");
	}

	protected void assertTogglesAndIsSaved(String item, String getter) throws Exception {
		launch();
		menuItem(item);
		assertTrue(menu().findItem(id(item)).isChecked());
		// Each toggle is saved at once and read back through the flavour's getter.
		assertEquals(true, saved(getter));
		menuItem(item);
		assertFalse(menu().findItem(id(item)).isChecked());
		assertEquals(false, saved(getter));
	}

	// schedule

	@Test public void scheduleShowsTheTimeAndArmsTheAlarmOnClose() throws Exception {
		save(45, false, false);
		launch();
		menuItem("cleanSchedule");
		Dialog dialog = dialog();
		SeekBar bar = dialog.findViewById(id("schedule"));
		// Each step of the bar is 5 minutes: 45 saved minutes give progress 9.
		assertEquals(9, bar.getProgress());
		assertEquals("45 min", title(dialog));
		// Steps 12 to 18 give 60 to 90 minutes; a whole hour shows as "1 h " with its trailing
		// space, the minutes part left out.
		String[] titles = {"1 h ", "1 h 5 min", "1 h 10 min", "1 h 15 min", "1 h 20 min", "1 h 25 min", "1 h 30 min"};
		for (int i = 0; i < titles.length; i++) {
			bar.setProgress(12 + i);
			assertEquals(titles[i], title(dialog));
		}
		// Step 30 is 150 minutes, "2 h 30 min".
		bar.setProgress(30);
		assertEquals("2 h 30 min", title(dialog));
		bar.setProgress(18);
		// Closing the dialog commits the last value, step 18 or 90 minutes: the toast, the save
		// and the alarm all follow it.
		dialog.dismiss();
		idle();
		assertEquals(str(scheduledToast, "1 h 30 min"), toast());
		assertEquals(90, saved("getScheduling"));
		assertAlarm(90);

		menuItem("cleanSchedule");
		((SeekBar) dialog().findViewById(id("schedule"))).setProgress(0);
		dialog().dismiss();
		idle();
		assertEquals(str(offToast), toast());
		assertAlarm(0);
	}

	// clean now

	@Test public void cleanNowStartsTheServiceUnlessItRuns() throws Exception {
		launch();
		menuItem("cleanNow");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(type("CleanService").getName(), started.getComponent().getClassName());
		// Clean now starts the service with showNotif false.
		assertFalse(started.getBooleanExtra("showNotif", true));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, type("CleanService"));
		// Listing CleanService among the running services makes clean now start nothing and show
		// the running toast instead.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		menuItem("cleanNow");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(str(runningToast), toast());
	}

	// clean

	@Test public void cleanRemovesWhatTheOptionsSay() throws Exception {
		File a = folder(ext, "A"), sub = folder(a, "sub", "deep");
		File top1 = file(a, "x.txt"), inner = file(sub, "y.txt");
		// The missing folder Gone comes first, so cleaning must carry on past it; with removeFiles
		// only, the top file in A goes and the nested y.txt stays.
		save(0, true, false, new File(ext, "Gone"), a);
		Service service = runService(false);
		assertEquals(str(progressTitle), title(progress));
		// While working, the service is in the foreground with an ongoing, indeterminate progress
		// notification.
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
		assertFalse(top1.exists());
		assertTrue(inner.exists());
		assertEquals(str("end_clean"), title(notifications().get(0)));
		// The end notification uses the launcher icon, and the service stops itself afterwards.
		assertEquals(app.getResources().getIdentifier("ic_launcher", "drawable", pkg), notifications().get(0).icon);
		assertTrue(shadowOf(service).isStoppedBySelf());

		file(a, "x.txt");
		// With removeFolders only, x.txt stays while sub, with deep and y.txt inside it, goes and
		// A itself stays.
		save(0, false, true, a);
		runService(false);
		assertTrue(top1.exists());
		assertFalse(sub.getParentFile().exists());
		assertTrue(a.exists());
	}

	@Test public void aStickyRestartCleans() throws Exception {
		File sub = folder(ext, "A", "sub");
		save(0, false, true, sub.getParentFile());
		// A null intent, as on a sticky restart, still cleans the saved folders.
		runService((Intent) null);
		assertFalse(sub.exists());
		assertEquals(str("end_clean"), title(notifications().get(0)));
	}

	@Test public void cleanWithNoOptionAsksToEnableOne() throws Exception {
		File a = folder(ext, "A");
		File kept = file(a, "x.txt");
		// Neither option set: nothing is removed, and the notification asks to enable one, its tap
		// starting a clean with showNotif false.
		save(0, false, false, a);
		Service service = runService(false);
		assertTrue(kept.exists());
		Notification notification = notifications().get(0);
		assertEquals(str("enable_remove"), title(notification));
		assertStartsClean(notification.contentIntent, false);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// scheduled check

	@Test public void scheduledCheckPromptsOnlyWhenSomethingCanGo() throws Exception {
		File a = folder(ext, "A");
		save(30, false, true, a);
		// A is empty, so nothing can go: no notification, and the 30-minute alarm is set again.
		Service service = runService(true);
		assertTrue(notifications().isEmpty());
		assertAlarm(30);
		assertTrue(shadowOf(service).isStoppedBySelf());

		folder(a, "sub");
		// With the schedule off, even a folder that could go brings no prompt, and no alarm is
		// set.
		save(0, false, true, a);
		runService(true);
		assertTrue(notifications().isEmpty());
		assertAlarm(0);

		// Gone listed first does not stop the check from finding sub in A, so the prompt shows and
		// its tap starts a clean.
		save(30, false, true, new File(ext, "Gone"), a);
		runService(true);
		Notification prompt = notifications().get(0);
		assertEquals(str(promptTitle), title(prompt));
		assertStartsClean(prompt.contentIntent, false);
		assertAlarm(30);
	}

	// boot

	@Test public void bootArmsTheSavedSchedule() throws Exception {
		// With no save, boot sets no alarm; after 20 minutes are saved it sets one 20 minutes
		// ahead.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertAlarm(0);
		save(20, false, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertAlarm(20);
	}

	// tablets

	@Test @Config(qualifiers = "sw600dp-land") public void tabletLandscapeShowsTheFileManagerBesideTheCards() throws Exception {
		tablet();
	}

	@Test @Config(qualifiers = "sw600dp-port") public void tabletPortraitShowsTheFileManagerBesideTheCards() throws Exception {
		tablet();
	}

	/**
	 * On sw600dp screens the file manager is a panel in the activity, and the action bar title
	 * shows the folder it lists.
	 */
	private void tablet() throws Exception {
		File music = folder(ext, "Music");
		launch();
		View panel = view("containerFileManager");
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(top.getPath(), activity.getActionBar().getTitle().toString());
		open(panel, ext.getName());
		open(panel, "Music");
		assertEquals(music.getPath(), activity.getActionBar().getTitle().toString());
		click(panel.findViewById(id("choose")));
		assertEquals(Arrays.asList(Arrays.asList("Music")), cards());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(ext.getPath(), activity.getActionBar().getTitle().toString());
		// Back goes up a folder at a time; the second press still doesn't finish the activity, the
		// third does.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());

		open(panel, ext.getName());
		// cancel brings the panel back to the top folder, with ext listed again.
		click(panel.findViewById(id("cancel")));
		assertEquals(top.getPath(), activity.getActionBar().getTitle().toString());
		assertTrue(grid(panel).contains(ext.getName()));
	}

	// rotation

	@Test public void rotationReopensTheDialogAtItsFolder() throws Exception {
		File music = folder(ext, "Music");
		launch();
		Dialog before = browse(music);
		// recreate acts as a rotation: a new dialog must come back at the folder the old one
		// showed.
		controller.recreate();
		idle();
		activity = controller.get();
		assertNotSame(before, dialog());
		assertTrue(dialog().isShowing());
		assertEquals(music.getPath(), title(dialog()));

		before = dialog();
		// Going up to ext before the second recreate shows that the reopened dialog follows the
		// folder at the moment of rotation.
		before.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.recreate();
		idle();
		assertFalse(before.isShowing());
		assertTrue(dialog().isShowing());
		assertEquals(ext.getPath(), title(dialog()));
	}
}
