/*
 * Prints a trace instead of asserting: first the page URL Main loaded and whether its file exists,
 * then each scripted line followed by the javascript: calls it produced.
 */
package com.ralrolix.gfax;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start, not a test: mvn -q test -Dtest=GfaxStart -Dgfax.page=<file>
// Starts Main as the launcher does, then plays each line code|params|callback of the page file on
// Main's MyJsInterface, starts the service that Main asks for, and prints every javascript: URL that the WebView is asked to load.
@RunWith(RobolectricTestRunner.class)
public class GfaxStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		String page = host.web.getLastLoadedUrl();
		System.out.println("loaded " + page);
		System.out.println("page present: " + new File(page.substring("file://".length(), page.indexOf('?'))).isFile());
		String file = System.getProperty("gfax.page");
		for (String line : file == null ? new String[0] : Files.readAllLines(new File(file).toPath()).toArray(new String[0])) {
			// A limit of 3 keeps any further | inside the callback part, and lines with fewer than
			// three parts are skipped.
			String[] call = line.split("\\|", 3);
			if (call.length == 3) {
				System.out.println("> " + line);
				host.send(call[0], call[1], call[2]);
				host.run(50);
				// the system starts the service that Main asks for
				Intent service = shadowOf(host.main).getNextStartedService();
				if (service != null) {
					Robolectric.buildService(FaxService.class, service).create().startCommand(0, 1);
				}
				host.run(50);
				for (String url : host.calls) {
					System.out.println(url);
				}
				// Cleared after printing, so each block of output belongs to one script line.
				host.calls.clear();
			}
		}
	}
}
