package com.ralrolix.gfax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * Base of the backend's REST route. The first path part after it names the service, and the
	 * remaining parts are its arguments.
	 */
	static final String REST = "http://127.0.0.1:8081/rest/service";
	static final String C2 = "<[{CDATA2}]>";
	File server;

	@Before
	public void startBackend() throws Exception {
		server = Host.backend();
	}

	@Test
	public void loginStoresTheAccountAndStartsTheService() throws Exception {
		Host host = new Host();
		host.send("0", REST + "/login/fax1/secret/", "onLogin");
		assertEquals(1, new JSONObject(host.call("onLogin")).getInt("success"));
		assertEquals("fax1", host.main.getSharedPreferences("user", 0).getString("uid", null));
		// The password is stored, and handed to the service, Base64-encoded without line breaks
		// rather than in plain text.
		String passwd = Base64.encodeToString("secret".getBytes(), Base64.NO_WRAP);
		assertEquals(passwd, host.main.getSharedPreferences("user", 0).getString("passwd", null));
		Intent started = shadowOf(host.main).getNextStartedService();
		assertEquals(FaxService.class.getName(), started.getComponent().getClassName());
		assertEquals(passwd, started.getStringExtra("passwd"));
		for (Intent sent : shadowOf(host.main.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().equals("com.ralrolix.gfax.RECEIVE_TOKEN")) {
				assertEquals("the password goes to this app alone", "com.ralrolix.gfax", sent.getPackage());
			}
		}

		// For a wrong password the backend answers success 0, and no service may be started.
		host.send("0", REST + "/login/fax1/wrong/", "onLogin");
		assertEquals(0, new JSONObject(host.call("onLogin")).getInt("success"));
		assertNull(shadowOf(host.main).getNextStartedService());
	}

	@Test
	public void serviceCallEncodesItsArguments() throws Exception {
		Host host = new Host();
		// The backend splits the raw path at slashes and URL-decodes each part. "a b&c" must
		// therefore arrive encoded to come back whole as the argument after fax1.
		host.send("16", REST + "/getlist/fax1/a b&c", "onList");
		JSONObject answer = new JSONObject(host.call("onList"));
		assertEquals("getlist", answer.getString("service"));
		assertEquals("a b&c", answer.getJSONArray("args").getString(1));
	}

	@Test
	public void mailGoesThroughTheServerAndIsReported() throws Exception {
		Host host = new Host();
		File attachment = new File(host.main.getCacheDir(), "note.txt");
		Files.write(attachment.toPath(), "hello".getBytes());
		// Command 31 sets where mail is posted before command 5 sends it.
		host.send("31", "http://127.0.0.1:8081/sendmail", "");
		host.send("5", "fax1" + C2 + "someone%40example.com" + C2 + "secret" + C2 + attachment + C2 + "m7" + C2 + "TEXT:hi%20there", "onMail");
		// n is the number the backend gave the stored mail: one more than the files already in
		// mail/.
		int n = new JSONObject(host.call("onMail")).getInt("result");
		assertEquals("{\"msgid\":\"m7\",\"result\":\"250 OK[" + n + "]\"}", host.call("onSendMessage"));
		JSONObject mail = new JSONObject(new String(Files.readAllBytes(new File(server, "mail/" + n + ".json").toPath())));
		assertEquals("someone@example.com", mail.getString("mailto"));
		// The attachment's file name becomes the subject, and the body arrives decoded without its
		// TEXT: prefix.
		assertEquals("note.txt", mail.getString("subject"));
		assertEquals("hi there", mail.getString("body"));
		// Attachments are kept in mail-n, numbered from 1 and joined to their name by a dash.
		assertEquals("hello", new String(Files.readAllBytes(new File(server, "mail-" + n + "/1-note.txt").toPath())));

		// A wrong password makes the backend answer error 1 with result 0, which is reported as
		// FAILED[0].
		host.send("5", "fax1" + C2 + "4711" + C2 + "bad" + C2 + attachment + C2 + "m8", "onMail");
		assertEquals(1, new JSONObject(host.call("onMail")).getInt("error"));
		assertEquals("{\"msgid\":\"m8\",\"result\":\"250 FAILED[0]\"}", host.call("onSendMessage"));
	}

	@Test
	public void faxIsMailedBySmtpWithItsAttachment() throws Exception {
		Host host = new Host();
		File page = new File(host.main.getCacheDir(), "page.png");
		android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(page));
		int before = count(new File(server, "smtp"));
		host.send("11", "x" + C2 + "5550100" + C2 + "fax2@alpha.example" + C2 + "my fax" + C2 + "mailpass" + C2 + page + C2 + "end", "onFax");
		String answer = host.call("onFax");
		// The answer names a png in the outbox, with the page's 30 by 20 size and the fax number.
		assertTrue(answer, answer.matches("\\{path:'.*/outbox/out_\\d+\\.png',width:'30',height:'20',faxNum:'5550100'\\}"));
		File[] mails = new File(server, "smtp").listFiles();
		assertEquals(before + 1, mails.length);
		// Stored messages are numbered from 1, so with mails.length files the newest one is
		// mails.length.eml.
		String mail = new String(Files.readAllBytes(new File(server, "smtp/" + mails.length + ".eml").toPath()));
		assertTrue(mail.contains("Subject: my fax"));
		assertTrue(mail.contains("filename=page.png"));

		host.send("11", "x" + C2 + "5550100" + C2 + "fax3@beta.example" + C2 + "beta fax" + C2 + "betapass" + C2 + page + C2 + "end", "onFax");
		host.call("onFax");
		assertTrue(new String(Files.readAllBytes(new File(server, "smtp/" + (mails.length + 1) + ".eml").toPath())).contains("To: outfax@beta.example"));
		host.send("11", "x" + C2 + "5550100" + C2 + "fax2@alpha.example" + C2 + "my fax" + C2 + "wrong" + C2 + page + C2 + "end", "onFax");
		// The SMTP server refuses the wrong password at login, and the app then answers an empty
		// string.
		assertEquals("a refused mail is no success", "", host.call("onFax"));
	}

	static int count(File dir) {
		// The smtp folder exists only after the first stored message, so a missing folder counts
		// as 0.
		return dir.exists() ? dir.list().length : 0;
	}

	@Test
	public void finishSendAnswersTheGet() throws Exception {
		Host host = new Host();
		// Commands 9 and 8 fetch the URL and pass the reply on; here the backend echoes the
		// service name.
		host.send("9", REST + "/done/1", "onDone");
		assertEquals("done", new JSONObject(host.call("onDone")).getString("service"));
		host.send("8", REST + "/skip/2", "onSkip");
		assertEquals("skip", new JSONObject(host.call("onSkip")).getString("service"));
	}

	@Test
	public void newerFrontEndIsUnpackedAndReloadedOnYes() throws Exception {
		File update = new File(server, "update");
		update.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(update, "2.zip")))) {
			zip.putNextEntry(new ZipEntry("login.html"));
			zip.write("<p>version 2</p>".getBytes());
		}
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Storing version 1 makes the backend's 2.zip count as newer, so updateVersion answers 1,
		// the separator and 2.
		app.getSharedPreferences("user", 0).edit().putInt("appversion", 1).putInt("jsversion", 1).commit();
		Host host = new Host();
		// Starting Host unpacks the zip into the files folder and records jsversion 2. The dialog
		// then asks about reloading.
		assertEquals("<p>version 2</p>", new String(Files.readAllBytes(new File(host.main.getFilesDir(), "login.html").toPath())));
		assertEquals(2, app.getSharedPreferences("user", 0).getInt("jsversion", 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		host.web.getLastLoadedUrl();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1);
		// Yes on the dialog reloads login.html from the files folder with a query string.
		assertTrue(host.web.getLastLoadedUrl().startsWith("file:///" + host.main.getFilesDir() + "/login.html?"));
		new File(update, "2.zip").delete();
	}
}
