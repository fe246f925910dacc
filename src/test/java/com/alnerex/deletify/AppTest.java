/*
 * Runs the tests shared in AppTestBase against the full flavour's package and its own message
 * strings, and adds two: cards group in stacks of three and keep those stacks after a restart, and
 * removeFiles toggles and is saved. JUnit runs the base class's setUp before licensed, so the
 * preference lands in the same fresh application.
 */
package com.alnerex.deletify;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** The full flavour's tests; each test begins behind the licence check by storing license_ok. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestBase {
	public AppTest() {
		// The base constructor reads these names in this fixed order: scheduled, off, running,
		// unlistable, prompt title, progress title.
		super("com.alnerex.deletify", "schedule_clean_text", "schedule_clean_title", "scheduled_time", "full_version_add_item", "remove_folders", "scheduled_time_off");
	}

	@Before public void licensed() {
		app.getSharedPreferences("stuff_registered", 0).edit().putBoolean("license_ok", true).commit();
	}

	@Test public void cardsStackByThreeAndComeBackInTheirStacks() throws Exception {
		launch();
		for (String name : new String[] {"A", "B", "C", "D"}) choose(folder(ext, name));
		assertEquals(Arrays.asList(Arrays.asList("A", "B", "C"), Arrays.asList("D")), cards());
		swipe("B");
		launch();
		// Compared as sets, so the order of the stacks after the restart is left open.
		assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("A", "C"), Arrays.asList("D"))), new HashSet<>(cards()));
	}

	@Test public void removeFilesTogglesAndIsSaved() throws Exception {
		assertTogglesAndIsSaved("removeFiles", "isRemoveFiles");
	}
}
