/*
 * Runs the shared base tests against the lite package and adds lite-only checks through the base's
 * launch, choose and lookup helpers. Launch must come first in each test, since the checks read
 * the running screen, its toasts and its saved state.
 */
package com.alnerex.deletify.lite;

import static org.junit.Assert.*;

import com.alnerex.deletify.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** The lite flavour's tests: no licence check, at most three folders, no remove files. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestBase {
	public AppTest() {
		super("com.alnerex.deletify.lite", "scheduled_time", "scheduled_time_off", "service_is_running", "no_files_inside", "schedule_clean_title", "start_clean");
	}

	@Test public void launchRunsNoLicenceCheck() throws Exception {
		launch();
		// No dialog at all after launch means no licence prompt was shown.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test public void aFourthFolderGivesTheFullVersionMessage() throws Exception {
		launch();
		for (String name : new String[] {"A", "B", "C", "D"}) choose(folder(ext, name));
		assertEquals(str("full_version_add_item"), toast());
		// Cards come back as one list per stack, so a single stack of A, B and C shows that D was
		// refused.
		assertEquals(Arrays.asList(Arrays.asList("A", "B", "C")), cards());
		assertEquals(3, ((java.util.List<?>) saved("getContainedFolders")).size());
	}

	@Test public void removeFilesOnlyShowsTheFullVersionMessage() throws Exception {
		launch();
		menuItem("removeFiles");
		assertEquals(str("full_version"), toast());
		assertFalse(menu().findItem(id("removeFiles")).isChecked());
		assertFalse(new File(app.getFilesDir(), "serial.serial").exists());
	}
}
