/*
 * Checks that launching the app ends on MainActivity with its grid filled from the server's four
 * templates, and that names and page links are kept in MainActivity's static lists, matched by
 * index.
 */
package com.dralara.photofunia;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
	}

	@Test
	public void launcherEndsOnMainScreenWithTheServersTemplates() throws Exception {
		MainActivity main = AppHost.launch().get();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Old Newspaper", MainActivity.listName.get(0));
		assertEquals("http://templates.example/page.php?id=3", MainActivity.listHttp.get(3));
	}
}
