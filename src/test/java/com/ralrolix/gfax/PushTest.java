/*
 * Runs FaxService under Robolectric. loginAndStartService logs in through Host, replays the
 * service start that Main recorded into a ServiceController, and waits for a token. The tests then
 * check what pushed messages do when the app is in front and when it is in the background. Other
 * tests cover message splitting, connectivity broadcasts, a refused token and a stored
 * registration id.
 */
package com.ralrolix.gfax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Only some tests build the service; the others leave this null, which is why stopService
	 * checks for null before destroying it.
	 */
	ServiceController<FaxService> service;
	Host host;

	@Before
	public void startBackend() throws Exception {
		Host.backend();
	}

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	SharedPreferences user() {
		// Mode 0 is MODE_PRIVATE. This is the file where the app keeps uid, token and gtoken, as
		// the asserts read them.
		return RuntimeEnvironment.getApplication().getSharedPreferences("user", 0);
	}

	// logs in as the page does and starts the service that Main asked for
	void loginAndStartService() {
		host = new Host();
		host.send("0", ServerTest.REST + "/login/fax1/secret/", "onLogin");
		host.call("onLogin");
		// Robolectric only records startService, so the intent Main asked for is replayed into a
		// ServiceController with no flags and start id 1.
		service = Robolectric.buildService(FaxService.class, shadowOf(host.main).getNextStartedService()).create().startCommand(0, 1);
		// Allows at most 250 rounds. If no token comes, the loop simply ends and the caller's
		// token assert fails.
		for (int i = 0; i < 250 && user().getString("token", null) == null; i++) {
			host.run(1);
		}
		host.run(10);
	}

	@Test
	public void pushedMessageReachesThePageAndIsReported() throws Exception {
		loginAndStartService();
		assertNotNull(user().getString("token", null));
		host.send("42", "hello%20fax", "m1");
		assertEquals("{\"msgid\":\"m1\",\"result\":\"250 1\"}", host.call("onSendMessage"));
		// The message arrives with its /msg> end mark, percent-encoded and JSON-quoted. The slash
		// and > become %2F and %3E, while the %20 already in the text stays.
		assertEquals("\"hello%20fax%2Fmsg%3E\"", host.call("resultNotify"));
		int tokens = 0;
		// Each token broadcast must name this app's package, and exactly one is allowed.
		for (Intent sent : shadowOf(host.main.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().equals("com.ralrolix.gfax.RECEIVE_TOKEN") && sent.hasExtra("token")) {
				assertEquals("the token goes to this app alone", "com.ralrolix.gfax", sent.getPackage());
				tokens++;
			}
		}
		assertEquals(1, tokens);
		// a socket closed after a failed write is no connection
		service.get().socketThread.closeSocket();
		assertFalse(service.get().socketThread.checkConnected());
	}

	@Test
	public void messagesReadTogetherAreEachKept() throws Exception {
		// A single read may hold both messages, so readMessage must cut at each /msg> mark and
		// keep the rest for the next call.
		SocketInputStream in = new SocketInputStream(new ByteArrayInputStream("MSG one/msg>MSG two/msg>".getBytes()));
		assertEquals("MSG one/msg>", in.readMessage().toString("utf-8"));
		assertEquals("MSG two/msg>", in.readMessage().toString("utf-8"));
	}

	@Test
	public void inTheBackgroundMessagesAreKeptNotifiedAndHandedOnResume() throws Exception {
		loginAndStartService();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.ralrolix.gfax", 1, null);
		// Background importance makes the app count as not in front, so the message must be held
		// and notified instead of handed to the page.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager manager = (ActivityManager) host.main.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setProcesses(Arrays.asList(process));
		host.send("42", "later", "m2");
		host.call("onSendMessage");
		for (int i = 0; i < 250 && service.get().pendingMessages.isEmpty(); i++) {
			host.run(1);
		}
		// The message is kept raw with its end mark; encoding happens only on hand-over, as the
		// resultNotify assert below shows.
		assertEquals(Arrays.asList("later/msg>"), service.get().pendingMessages);
		NotificationManager notifications = (NotificationManager) host.main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		// Five extra rounds with no resultNotify call show that nothing reached the page
		// meanwhile.
		host.run(5);
		assertFalse(host.calls.toString().contains("resultNotify"));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(host.main, FaxService.class);
		// With FaxService listed as running, onResume hands over the queue, empties it and cancels
		// the notification.
		shadowOf(manager).setServices(Arrays.asList(running));
		host.main.onResume();
		assertEquals("\"later%2Fmsg%3E\"", host.call("resultNotify"));
		assertTrue(service.get().pendingMessages.isEmpty());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void networkChangeStartsAndStopsTheService() {
		host = new Host();
		host.web.getWebViewClient().shouldOverrideUrlLoading(host.main.findViewById(R.id.myWebView), "file:///data/main.html");
		// Loading main.html already started the service. That start is drained here so the next
		// one read must come from the broadcast.
		shadowOf(host.main).getNextStartedService();
		host.main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(1);
		assertEquals(FaxService.class.getName(), shadowOf(host.main).getNextStartedService().getComponent().getClassName());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(host.main, FaxService.class);
		shadowOf((ActivityManager) host.main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		ConnectivityManager connectivity = (ConnectivityManager) host.main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The service is listed as running and there is no active network, so the second broadcast
		// must stop it rather than start another.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(1);
		assertEquals(FaxService.class.getName(), shadowOf(host.main).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void refusedTokenIsRemoved() throws Exception {
		host = new Host();
		// Seeds an account holding a stale token and gtoken. The service then starts from a bare
		// intent, with no login.
		user().edit().putString("uid", "fax1").putString("token", "stale").putString("gtoken", "stale").putString("gvalid", "true").commit();
		service = Robolectric.buildService(FaxService.class, new Intent()).create().startCommand(0, 1);
		for (int i = 0; i < 250 && user().getString("token", null) != null; i++) {
			host.run(1);
		}
		assertNull(user().getString("token", null));
		assertNull(user().getString("gtoken", null));
	}

	@Test
	public void storedRegistrationIdIsRegisteredAtStart() {
		Context app = RuntimeEnvironment.getApplication();
		GCMRegistrar.getRegistrationId(app);
		// The id is written straight under the key GCMRegistrar reads, so Main finds it at start
		// and copies it to gtoken.
		app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "registration-0123").commit();
		new Host();
		assertEquals("registration-0123", user().getString("gtoken", null));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}
}
