/*
 * Launches the app under Robolectric through AppHost and prints the main screen's grid: its item
 * count, then each entry's name beside its value from MainActivity's static lists.
 */
package com.dralara.photofunia;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not one of the tests): brings up the stub server, launches welcomeActivity as
 * the launcher does and prints what the main screen shows. README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost.prepare();
		MainActivity main = AppHost.launch().get();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		System.out.println("Main screen: " + grid.getAdapter().getCount() + " templates in the grid");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Indexes listName and list by the adapter position, so both lists must be at least
			// getCount() long.
			System.out.println("  " + MainActivity.listName.get(i) + "  (" + MainActivity.list.get(i) + ")");
		}
	}
}
