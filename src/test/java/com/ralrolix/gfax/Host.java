/*
 * calls works as a queue: run appends to it, call removes the first matching entry, and GfaxStart
 * prints and clears it. The static backend and its folder are created once and reused by every
 * test in the JVM. image and Provider supply the files and content queries that the picking tests
 * answer with.
 */
package com.ralrolix.gfax;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

// The host's part: starts Main as the launcher does, plays the page on Main's own MyJsInterface and
// runs the main looper, keeping every javascript: URL that the WebView is asked to load.
public class Host {
	static Backend backend;
	static File serverFolder;
	public final Main main;
	public final ShadowWebView web;
	public final List<String> calls = new ArrayList<String>();
	private String last;
	private int seq;

	public Host(Intent intent) {
		// AsyncTasks run directly on the calling thread, so their work and results happen inside
		// run's looper turns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registers the notification sound as a 100 ms clip with no preparation delay, so
		// MediaPlayer.create finds it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralrolix.gfax/" + R.raw.message),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		main = Robolectric.buildActivity(Main.class, intent).setup().get();
		web = shadowOf((WebView) main.findViewById(R.id.myWebView));
		// Drains the tasks that startup posted, so the first loaded URL is in place when the
		// constructor returns.
		run(1);
	}

	public Host() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	// the backend stand-in on 127.0.0.1, one for the whole run
	static File backend() throws Exception {
		if (backend == null) {
			serverFolder = Files.createTempDirectory("backend").toFile();
			// Later calls return the same folder, so tests share one server and its files.
			backend = Backend.start(serverFolder, "fax1:secret", "fax2@alpha.example:mailpass", "fax3@beta.example:betapass");
		}
		return serverFolder;
	}

	public void send(String code, String params, String callback) {
		// Each command gets a rising number and the separator marker in front of its code; e.g.
		// the third send of "7" passes 3, the marker, then 7.
		main.jsInterface.sendMessage(++seq + "<[{CDATA1}]>" + code, params, callback);
	}

	// runs the main looper for about rounds * 20 ms
	public void run(int rounds) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < rounds; i++) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				String url = web.getLastLoadedUrl();
				// Checked after every single task, so each load is seen before the next load
				// replaces it.
				if (url != last && url != null && url.startsWith("javascript:")) {
					calls.add(url);
				}
				last = url;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// a JPEG or PNG of w x h, dark but for a bright rectangle from (x0, y0) to (x1, y1) exclusive
	static File image(File file, int w, int h, int x0, int y0, int x1, int y1) throws Exception {
		// Pixel i lies in column i % w and row i / w. Example: w=200 and i=6040 give column 40,
		// row 30, the first bright pixel of a rectangle that starts at (40, 30).
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			boolean page = i % w >= x0 && i % w < x1 && i / w >= y0 && i / w < y1;
			pixels[i] = page ? 0xfff0f0f0 : 0xff303030;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(file.getName().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	// plays a content provider (gallery, contacts): each query of a URI answers the rows given for it
	static class Provider extends ContentProvider {
		final Map<String, Object[][]> rows = new HashMap<String, Object[][]>();

		Provider(String authority) {
			// Registered under the authority at once, so content URIs with that authority resolve
			// to this provider.
			ShadowContentResolver.registerProviderInternal(authority, this);
		}

		// rows[0] names the columns
		Provider put(Uri uri, Object[]... table) {
			rows.put(uri.toString(), table);
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// An unknown URI answers null; projection, selection and sort order are ignored.
			Object[][] table = rows.get(uri.toString());
			if (table == null) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor((String[]) table[0]);
			for (int i = 1; i < table.length; i++) {
				cursor.addRow(table[i]);
			}
			return cursor;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// the first call of the page's function, waiting up to 10 s; null when none came
	public String call(String function) {
		// The wait is 500 rounds of run(1), each at least 20 ms. The match is removed, so a later
		// call finds the next one, and the returned text lies between the first ( and the last
		// character.
		for (int i = 0; i < 500; i++) {
			for (String url : calls) {
				if (url.startsWith("javascript:" + function + "(")) {
					calls.remove(url);
					return url.substring(url.indexOf('(') + 1, url.length() - 1);
				}
			}
			run(1);
		}
		return null;
	}
}
