package com.ralrolix.gfax;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralrolix.gfax/" + R.raw.message),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		main = Robolectric.buildActivity(Main.class, intent).setup().get();
		web = shadowOf((WebView) main.findViewById(R.id.myWebView));
		run(1);
	}

	public Host() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	// the backend stand-in on 127.0.0.1, one for the whole run
	static File backend() throws Exception {
		if (backend == null) {
			serverFolder = Files.createTempDirectory("backend").toFile();
			backend = Backend.start(serverFolder, "fax1:secret", "fax2@alpha.example:mailpass");
		}
		return serverFolder;
	}

	public void send(String code, String params, String callback) {
		main.jsInterface.sendMessage(++seq + "<[{CDATA1}]>" + code, params, callback);
	}

	// runs the main looper for about rounds * 20 ms
	public void run(int rounds) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < rounds; i++) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				String url = web.getLastLoadedUrl();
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

	// the first call of the page's function, waiting up to 10 s; null when none came
	public String call(String function) {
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
