/*
 * Checks the launch. Main unpacks login.html and creates inbox, outbox and temp side by side. It
 * then loads the page with a query and registers its own jsInterface as myJsInterface, with
 * universal access from file URLs off. The second test checks that the login page still loads when
 * the external cache folder cannot be made.
 */
package com.ralrolix.gfax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.webkit.WebView;

import com.ralrolix.gfax.utils.FileCache;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launchUnpacksThePageAndLoadsItWithTheBridge() {
		Host host = new Host();
		File files = host.main.getFilesDir();
		assertTrue(new File(files, "login.html").isFile());
		String temp = new FileCache(host.main).getTempDir();
		for (String dir : new String[] { "inbox", "outbox", "temp" }) {
			assertTrue(dir, new File(new File(temp).getParent(), dir).isDirectory());
		}
		assertTrue(host.web.getLastLoadedUrl().startsWith("file:///" + files + "/login.html?"));
		assertNotNull(host.web.getJavascriptInterface("myJsInterface"));
		assertEquals(host.main.jsInterface, host.web.getJavascriptInterface("myJsInterface"));
		assertFalse(((WebView) host.main.findViewById(R.id.myWebView)).getSettings().getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void launchWhenTheCacheFolderCannotBeMade() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File blocker = new File(Environment.getExternalStorageDirectory(), "myfax_cache");
		// A plain file named myfax_cache stops a folder of that name from being made; it is
		// deleted afterwards so that later tests start without it.
		assertTrue(blocker.createNewFile());
		try {
			assertTrue(new Host().web.getLastLoadedUrl().contains("/login.html?"));
		} finally {
			blocker.delete();
		}
	}
}
