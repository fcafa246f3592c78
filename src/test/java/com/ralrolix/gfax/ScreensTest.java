/*
 * Checks commands the page sends to Main through Host.send, and what host.call then returns for
 * the callback named in the send. Covered are contact picking, message screens, dialogs, toasts,
 * the notify setting, device info, a signed pay order, a shared file, the camera preview, link
 * handling and JavaScript alerts. Only the pay test needs the backend, so it starts the backend
 * itself.
 */
package com.ralrolix.gfax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrolix.gfax.activities.DisplayMessageActivity;
import com.ralrolix.gfax.alipay.PayDemoActivity;
import com.ralrolix.gfax.utils.FileCache;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Separator that joins several fields into the single argument of a command.
	 */
	static final String C2 = "<[{CDATA2}]>";

	@Test
	public void contactAnswersItsWorkFaxOrFirstValidMail() throws Exception {
		Host host = new Host();
		Uri contact = Uri.parse("content://com.android.contacts/contacts/3");
		// Contact 3 has a mobile number (type 2) and a work fax (type 4). It also has three mail
		// rows, of which only the last address is valid.
		new Host.Provider("com.android.contacts")
				.put(contact, new String[] { "_id", "has_phone_number" }, new Object[] { 3, 1 })
				.put(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
						new Object[] { "5550100", 2 }, new Object[] { "5550199", 4 })
				.put(Email.CONTENT_URI, new String[] { Email.DATA, Email.DISPLAY_NAME },
						new Object[] { "", "Empty" }, new Object[] { "Not.Valid@", "X" }, new Object[] { "ann@example.com", "Ann" });
		host.send("4", "", "getFaxNumber");
		// Answers the picker that Main started for a result with the contact's URI.
		shadowOf(host.main).receiveResult(shadowOf(host.main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(contact));
		// The work fax 5550199 wins over the mobile 5550100 and comes back in single-quoted form.
		assertEquals("{'faxNum':'5550199'}", host.call("getFaxNumber"));
		host.send("4", "", "onMail");
		// This is the same command 4, but with callback onMail. The empty and the malformed
		// addresses are skipped, and the first valid one comes back with its name as strict JSON.
		shadowOf(host.main).receiveResult(shadowOf(host.main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("{\"name\":\"Ann\",\"email\":\"ann@example.com\"}", host.call("onMail"));
	}

	@Test
	public void messageOpensInItsScreen() {
		Host host = new Host();
		// The third field names a fax image as url(...). With 2 as the last field, the screen
		// loads HTML that shows fax_0.png and fax_1.png next to it.
		host.send("40", "x" + C2 + "y" + C2 + "url(file:///data/inbox/fax.tiff)" + C2 + "2", "");
		Intent open = shadowOf(host.main).getNextStartedActivity();
		WebView view = Robolectric.buildActivity(DisplayMessageActivity.class, open).setup().get().findViewById(R.id.messageView);
		String pages = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(pages.contains("file:///data/inbox/fax_0.png") && pages.contains("file:///data/inbox/fax_1.png"));
		// A plain .html path is loaded as a URL instead of being built into HTML.
		host.send("40", "/data/inbox/mail.html", "");
		open = shadowOf(host.main).getNextStartedActivity();
		view = Robolectric.buildActivity(DisplayMessageActivity.class, open).setup().get().findViewById(R.id.messageView);
		assertEquals("file:///data/inbox/mail.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageHelpers() {
		Host host = new Host();
		host.send("15", "http://example.com/help", "");
		assertEquals(Uri.parse("http://example.com/help"), shadowOf(host.main).getNextStartedActivity().getData());
		// "1" with a text shows the progress dialog; "0" dismisses it and clears the static field.
		host.send("20", "1" + C2 + "Sending", "");
		assertTrue(Main.progressDialog.isShowing());
		host.send("20", "0", "");
		assertEquals(null, Main.progressDialog);
		host.send("22", "Sent", "onToast");
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		host.send("23", "Delete?", "onConfirm");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK on the confirm dialog answers its callback with "1".
		assertEquals("1", host.call("onConfirm"));
		host.send("24", "Delete?", "onCancel");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After Cancel, five rounds pass without any call to onCancel.
		host.run(5);
		assertFalse(host.calls.toString().contains("onCancel"));
		host.send("34", "1", "");
		// The two asserts use opposite defaults, so a key that was never written fails either way.
		assertTrue(host.main.getSharedPreferences("user", 0).getBoolean("notify", false));
		host.send("34", "0", "");
		assertFalse(host.main.getSharedPreferences("user", 0).getBoolean("notify", true));
		Main.pickedPath = "/sdcard/a.jpg";
		host.send("41", "", "");
		assertEquals("", Main.pickedPath);
	}

	@Test
	public void deviceInfo() throws Exception {
		Host host = new Host();
		// The permission is granted so the id can be read. The id must then appear in deviceInfo
		// right after a parenthesis and before a dot.
		shadowOf(host.main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) host.main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("4711");
		host.send("50", "", "onDevice");
		JSONObject answer = new JSONObject(host.call("onDevice"));
		assertTrue(answer.getString("deviceInfo").contains("(4711."));
		assertEquals("1", answer.getString("appid"));
		assertEquals("1.0.1", answer.getString("appversion"));
		assertEquals("0", answer.getString("apprevision"));
		assertEquals("1", answer.getString("versionid"));
	}

	@Test
	public void payOrderIsSignedAndTheBillingServiceAnswersUnpaid() throws Exception {
		Host.backend();
		Host host = new Host();
		host.send("0", ServerTest.REST + "/login/fax1/secret/", "onLogin");
		host.call("onLogin");
		host.send("57", "http://127.0.0.1:8081/pay?appleMoney=5", "");
		Intent pay = shadowOf(host.main).getNextStartedActivity();
		assertEquals(PayDemoActivity.class.getName(), pay.getComponent().getClassName());
		// The backend builds the order from its form fields sorted by key, so the capitalised
		// FaxID and Money come first. The sign is an MD5 written as 32 lowercase hex digits.
		assertTrue(pay.getStringExtra("SIGNORDERURL").matches("FaxID=\"fax1\"&Money=\"5\".*&sign=\"[0-9a-f]{32}\""));
		Activity screen = Robolectric.buildActivity(PayDemoActivity.class, pay).setup().get();
		assertEquals("fax1: 5", ((TextView) screen.findViewById(R.id.payInfo)).getText().toString());
		screen.findViewById(R.id.payButton).performClick();
		// BillingService.pay answers every order with "unpaid", and the screen shows that after
		// the button is pressed.
		assertEquals("unpaid", ((TextView) screen.findViewById(R.id.payResult)).getText().toString());
	}

	@Test
	public void sharedFileIsHandedToTheSendBox() {
		Host host = new Host(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/doc.pdf")));
		host.send("9", "", "onDone");
		assertEquals(JSONObject.quote("/sdcard/doc.pdf"), host.call("createSendBox2"));
	}

	@Test
	public void cameraViewSavesThePicture() {
		Activity activity = new Host().main;
		// Registers one camera with Robolectric so the preview has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraPreview preview = new CameraPreview(activity, "camera");
		// No real surface is ever created, so the callback is fired by hand.
		preview.surfaceCallback.surfaceCreated(preview.holder);
		preview.takePicture();
		// The preview runs again after the shot, and exactly one picture is left in the temp
		// folder.
		assertTrue(shadowOf(preview.camera).isPreviewing());
		assertEquals(1, new File(new FileCache(activity).getTempDir()).list().length);
	}

	@Test
	public void linksAndAlerts() {
		Host host = new Host();
		WebView view = host.main.findViewById(R.id.myWebView);
		// An inbox page stays in the WebView. main.html is loaded explicitly and starts
		// FaxService, and other links open in a viewing activity.
		assertFalse(host.web.getWebViewClient().shouldOverrideUrlLoading(view, "file:///data/inbox/mail.html"));
		assertTrue(host.web.getWebViewClient().shouldOverrideUrlLoading(view, "file:///data/main.html"));
		assertEquals("file:///data/main.html", host.web.getLastLoadedUrl());
		assertEquals(FaxService.class.getName(), shadowOf(host.main).getNextStartedService().getComponent().getClassName());
		host.web.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/");
		assertEquals(Uri.parse("http://example.com/"), shadowOf(host.main).getNextStartedActivity().getData());
		boolean[] confirmed = { false };
		// The receiver records what the alert's dialog passes back, so the OK click can be
		// checked.
		host.web.getWebChromeClient().onJsAlert(view, "", "Saved", new JsResult(r -> confirmed[0] = r.getResult()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1);
		assertTrue(confirmed[0]);
	}
}
