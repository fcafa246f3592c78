/*
 * Hosts the app's web interface: a WebView loads login.html from the app's private files directory
 * and exposes a MyJsInterface bridge so page scripts can reach native code. Gallery, camera,
 * contact and file-chooser results come back through onActivityResult, which routes them by
 * request code to a handler that turns the result into a JSON string and passes it to
 * jsInterface.deliverResult with the callback id stored for that request. Those callback ids, the
 * WebView and several paths live in static fields, so static helpers such as reloadLoginPage can
 * use them and they are shared across instances. onCreate must run first: it prepares directories,
 * registers the broadcast receiver, loads the native image library, initialises the WebView and
 * starts GCM registration.
 */
package com.ralrolix.gfax;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralrolix.gfax.utils.AppUpdater;
import com.ralrolix.gfax.utils.FaxLogger;
import com.ralrolix.gfax.utils.FileCache;
import com.ralrolix.gfax.utils.HttpHelper;
import com.ralrolix.gfax.utils.JsonUtils;
import com.ralrolix.gfax.utils.MyJsInterface;
import com.ralrolix.gfax.utils.StringUtils;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Main extends Activity {

	/**
	 * Callback id for a gallery pick (request 1) or a file choice (request 5); this class only
	 * reads it and resets it to empty after each result.
	 */
	public static String pendingCallbackId = "";
	/**
	 * Callback id that handleCameraResult answers; reset to empty once the result is delivered or
	 * the attempt fails.
	 */
	public static String photoCallbackId = "";
	public static String contactCallbackId = "";
	/**
	 * A value starting with "getFaxNum" makes handleContactResult look up a work fax number; any
	 * other value, including empty, makes it look up an email address.
	 */
	public static String contactAction = "";
	/**
	 * EXTRA_STREAM of the last intent given to handleShareIntent; null when that intent carries no
	 * stream.
	 */
	public static Uri sharedStreamUri = null;

	/**
	 * Time of the previous back press in milliseconds; starts at 0, so the first press is always
	 * only recorded.
	 */
	private long lastBackPressTime;
	public static String pickedPath = null;

	/**
	 * Created when the activity is constructed and handed to MyJsInterface in initWebView.
	 */
	private Handler handler = new Handler();
	boolean firstLaunch = true;
	MyJsInterface jsInterface = null;

	/**
	 * Sent as the "passwd" extra to FaxService; onResume starts the service only when this is
	 * non-null.
	 */
	String faxPassword = null;

	/**
	 * File name of the camera output inside the FileCache temp directory; when empty,
	 * handleCameraResult uses fileCache.tempFilePath("jpg") instead.
	 */
	public static String photoFileName = "";

	/**
	 * Created lazily by handleCameraResult and reused; reset to null only after it is dismissed on
	 * the camera failure path.
	 */
	public static ProgressDialog progressDialog = null;
	final Context context = this;
	/**
	 * Run by onCreate only when a GCM id exists but is not yet registered on the server; cancelled
	 * and dropped in onDestroy.
	 */
	private AsyncTask registerTask = new GcmRegisterTask(this);

	public static Intent launchIntent = null;

	/**
	 * Static so reloadLoginPage can reach it without an instance; null until onCreate finds the
	 * view.
	 */
	private static WebView webView = null;
	/**
	 * Path of getFilesDir() as a string, set by initWebView; reloadLoginPage builds its URL from
	 * it.
	 */
	public static String filesDir = null;
	public static String gcmRegistrationId = null;

	/**
	 * Registered in onCreate for the app's own actions, share actions and connectivity changes;
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver messageReceiver = new MainReceiver(this);

	/**
	 * Set as the last step of onCreate; showUpdateDialog uses it as the dialog's context.
	 */
	public static Activity currentActivity = null;

	private String buildEmailJson(Cursor cursor) {
		String phoneContactID = cursor.getString(cursor
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

		Cursor emailCursor = getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID
						+ " = " + phoneContactID, null, null);
        String result = "";
		while (emailCursor.moveToNext()) {

			String emailAddress = emailCursor
					.getString(emailCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			String displayName = emailCursor
					.getString(emailCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
			if(StringUtils.isValidEmail(emailAddress)){
				result = "{\"name\":\""+ displayName + "\",\"email\":\""+ emailAddress +"\"}";
				break;
			}
		}
		emailCursor.close();
		return result;
	}

	/**
	 * Appends a random UUID as a query string, so every call loads a different URL for the same
	 * login.html. Requires onCreate to have set webView and filesDir.
	 */
	static public void reloadLoginPage(){
		String loginHtml="file:///" + filesDir + "/login.html?"
				+ UUID.randomUUID().toString();
		webView.loadUrl(loginHtml);
	}
	/**
	 * Walks every running service and matches on the fully qualified class name string, so that
	 * literal must follow any rename or move of FaxService.
	 */
	public static boolean isFaxServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			if ("com.ralrolix.gfax.FaxService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns {'faxNum':''} unless the contact has phone numbers and one of them is TYPE_FAX_WORK;
	 * the first such number wins. Unlike buildEmailJson this JSON uses single quotes. Example:
	 * numbers of type home then work-fax give the work-fax number.
	 */
	private String buildPhoneJson(Cursor cursor) {
		String result = "{'faxNum':''}";
		int phoneNumberCount = cursor
				.getInt(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));

		if (phoneNumberCount > 0) {

			String phoneContactID = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

			Cursor phoneCursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID
							+ " = " + phoneContactID, null, null);

			// Walks rows by hand with isAfterLast/moveToNext; the break on a fax match leaves the
			// cursor on that row, and it is closed right after.
			if (phoneCursor.moveToFirst()) {
				while (!phoneCursor.isAfterLast()) {
					int phoneColumnIndex = phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int phoneLabelIndex = phoneCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int labelType = phoneCursor.getInt(phoneLabelIndex);
					String phoneNumber = phoneCursor
							.getString(phoneColumnIndex);

					if (labelType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
						result = "{'faxNum':'" + phoneNumber + "'}";
						break;
					}
					phoneCursor.moveToNext();
				}
			}
			if (!phoneCursor.isClosed()) {
				phoneCursor.close();
			}
		}
		return result;
	}

	/**
	 * Same running check as onResume, but it starts the service even when faxPassword is null.
	 */
	final void startFaxService(){
		if (!isFaxServiceRunning(this)) {
			Intent intent = new Intent(Main.this, FaxService.class);
			intent.putExtra("passwd", faxPassword);
			startService(intent);
		}
	}
	
	/**
	 * Must run after webView has been assigned in onCreate. Wires the JS bridge under the name
	 * "myJsInterface", enables JavaScript, file access, DOM storage and a private database
	 * directory, turns off caching, installs the activity's clients, then loads login.html with a
	 * random query string.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		jsInterface = new MyJsInterface(this, handler);
		webView.addJavascriptInterface(jsInterface, "myJsInterface");

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setLightTouchEnabled(true);
		settings.setAllowFileAccess(true);

		// These setters are looked up and called via reflection: universal access from file URLs off, content access on.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN){
			Class<? extends WebSettings> settingsClass = settings.getClass();
			try{
				String [] funcs = {"setAllowUniversalAccessFromFileURLs","setAllowContentAccess" };
				boolean [] values = {false, true};
				// funcs and values are parallel arrays read at the same index. A failed invoke is
				// logged and the loop moves on, but a NoSuchMethodException from getMethod leaves
				// the loop, so later setters are skipped.
				for (int i=0;i< funcs.length;i++) {
					Method setter = settingsClass
							.getMethod(funcs[i], boolean.class);
					if (setter != null) {
						try {
							setter.invoke(settings, values[i]);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}

			}catch (NoSuchMethodException e){
				e.printStackTrace();
			}
		}
		settings.setBuiltInZoomControls(true);

		String databasePath = getApplicationContext().getDir(
				"com.ralrolix.gfax.db", Context.MODE_PRIVATE).getPath();
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(databasePath);

		settings.setDomStorageEnabled(true);
		// LOAD_NO_CACHE together with the UUID query string means every load of login.html goes
		// back to the file on disk.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new MainWebViewClient(this));
		webView.setWebChromeClient(new MainWebChromeClient(this));

		// Concatenating with "" turns the File into its path string; reloadLoginPage depends on
		// this field being set here.
		filesDir = getFilesDir() + "";

		String loginHtml = "file:///" + getFilesDir() + "/login.html?"
				+ UUID.randomUUID().toString();

		webView.loadUrl(loginHtml);
	}

	/*
	 * 选择某一个图片之后的处理
	 */
	protected void handleFileChosen(int requestCode, int resultCode, Intent data) {
		System.out.println("加载图库完成");

		// A null intent delivers nothing; onActivityResult still clears the callback id
		// afterwards. The URI path is wrapped in double quotes so the result is a JSON string,
		// e.g. path /a/b becomes "/a/b".
		if (data != null) {
			Uri outputUri = data.getData();
			jsInterface.deliverResult(true, "\"" + outputUri.getPath() + "\"",
					pendingCallbackId);
			pendingCallbackId = "";
		}
	}


	/**
	 * Only records EXTRA_STREAM in sharedStreamUri and logs it with the data path; the path itself
	 * is not kept.
	 */
	void handleShareIntent(Intent intent) {
		sharedStreamUri = intent
				.getParcelableExtra(Intent.EXTRA_STREAM);
		String path = null;
		if(intent.getData()!=null)   path = intent.getData().getPath();
		Log.e("MIAN", "分享的文件的URI为:" + sharedStreamUri);
		Log.e("MIAN", "分享的文件的path为:" + path);
	}


	/**
	 * Built on currentActivity, so it needs onCreate to have finished; Yes and No go to
	 * ExitClickListener and CancelClickListener.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setPositiveButton("Yes",  new ExitClickListener(this));
		builder.setNegativeButton("No", new CancelClickListener(this));
		builder.setMessage("APP有更新的版本，重新加载？").setTitle("版本升级");
		builder.create().show();
	}


	/**
	 * Turns a gallery URI into a file path through its DATA column, copies the image twice into
	 * the temp directory, runs FaxNative.find4Point on the working copy and reads its size without
	 * decoding pixels. The path, size and four corner points are then sent to the page as JSON.
	 */
	protected void handlePickedImage(int requestCode, int resultCode, Intent data) {
		System.out.println("加载图库完成");

		if (data != null) {
			Uri outputUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(outputUri, proj, null,
					null, null);
			cursor.moveToFirst();
			String imagePath = cursor.getString(cursor
					.getColumnIndex(proj[0]));
			cursor.close();

			FileCache cache = new FileCache(this);

            //存储原始照片后缀
			String newFileName = System.currentTimeMillis() + "." + StringUtils.getFileExtension(imagePath);
			// Working copy is named from the current time plus the source extension, e.g.
			// /sdcard/a.png at time 1700 becomes 1700.png; a second copy under
			// StringUtils.addOriginalSuffix of that name is kept beside it.
			String path = cache.saveLocalFile(imagePath,
					newFileName, "temp");

			cache.saveLocalFile(imagePath,
					StringUtils.addOriginalSuffix(newFileName), "temp");

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// find4Point returns null or a comma-separated list; that list is split and its first
			// eight entries are read as x/y pairs.
			String foundPoints = FaxNative.find4Point(path);
			BitmapFactory.decodeFile(path, options);
			int width = options.outWidth;
			int height = options.outHeight;

			String[] pts = new String[8];

			// With no points found the whole image is used: top-left, top-right, bottom-left,
			// bottom-right. For 800x600 this gives 0,0 800,0 0,600 800,600.
			if (foundPoints == null) {
				pts[0] = "0";
				pts[1] = "0";
				pts[2] = "" + width;
				pts[3] = "0";

				pts[4] = "0";
				pts[5] = "" + height;
				pts[6] = "" + width;
				pts[7] = "" + height;
				Log.d("MIAN", "find4points not found points");
			} else {
				Log.d("MIAN", "find4points :" + foundPoints);
				pts = foundPoints.split(",");
			}

			Map<String, String> fields = new HashMap<String, String>();
			Map<String, String> points = new HashMap<String, String>();
			fields.put("path", path);
			fields.put("width", "" + width);
			fields.put("height", "" + height);
			points.put("x1", pts[0]);
			points.put("y1", pts[1]);
			points.put("x2", pts[2]);
			points.put("y2", pts[3]);
			points.put("x3", pts[4]);
			points.put("y3", pts[5]);
			points.put("x4", pts[6]);
			points.put("y4", pts[7]);
			// The "array" entry holds the key name "points" and is passed to
			// JsonUtils.toJsonWithArray along with the points map.
			fields.put("array", "points");
			String json = JsonUtils.toJsonWithArray(fields, points);

			jsInterface.deliverResult(true, json, pendingCallbackId);
			pendingCallbackId = "";
		}
	}

	/**
	 * Expects a non-null intent whose data URI points at the picked contact; the first row is
	 * selected before the builders read _ID and HAS_PHONE_NUMBER from it.
	 */
	protected void handleContactResult(int requestCode, int resultCode,
			Intent data) {
		Uri result = data.getData();

		System.out.println(result);

		Cursor contactCursor = getContentResolver().query(result, null, null,
				null, null);
		contactCursor.moveToFirst();

		String json = "";

		// For example contactAction "getFaxNum" selects buildPhoneJson; "getEmail" or "" select
		// buildEmailJson.
		if (contactAction.startsWith("getFaxNum")) {
			json = buildPhoneJson(contactCursor);
		} else {
			json = buildEmailJson(contactCursor);
		}
		contactCursor.close();

		jsInterface
				.deliverResult(true, json, contactCallbackId);
		contactCallbackId = "";
		contactAction = "";
	}
	
	/**
	 * Shows a progress dialog, then finds the photo in one of three ways: the expected temp file,
	 * a copy from the intent's content URI, or the Bitmap in the intent's "data" extra. The file
	 * is re-encoded as JPEG, corner points are found, an original-suffix copy is saved, the file
	 * is uploaded and the JSON result goes to photoCallbackId.
	 */
	protected void handleCameraResult(int requestCode, int resultCode, Intent data) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading Image ....");
		progressDialog.show();
		
		FileCache fileCache = new FileCache(this);

		// 先判断是否有拍照的文件
		String cameraFilePath =  fileCache.getTempDir() + "/" + photoFileName;
		if(photoFileName==null || photoFileName.length()==0) 
			cameraFilePath = fileCache.tempFilePath("jpg");

		File cameraFile = new File(cameraFilePath);

		// 如果没有找到，尝试从返回的intent中获取到拍照的文件
		if (!cameraFile.exists()) {
			Log.e("MIAN", "没有找到拍照文件：" + cameraFile.getAbsolutePath());
			// 尝试回去intent的数据
			if (data != null) {
				try {
					String path = getPathFromUri(data.getData(),
							getContentResolver());
					if (path != null) {
						fileCache.saveLocalFile(path, photoFileName, "temp");
						Log.e("MIAN", "开始复制文件" + path + " to " + cameraFilePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e("MIAN","intent为空");
			}
		}

		// 读取最后一张拍照的照片
		Cursor myCursor = this.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DATE_ADDED,
						MediaStore.Images.ImageColumns.ORIENTATION },
				MediaStore.Images.Media.DATE_ADDED,
				null, MediaStore.Images.Media.DATE_ADDED + " ASC");
		if (myCursor != null) {
			myCursor.close();
		}

		// Filled from the full decode when the file is found; set to 0 on the thumbnail path,
		// which forces a bounds-only decode before the JSON is built.
		int originalWidth;
		int originalHeight;

		if (cameraFile.exists() && cameraFile.length()!=0) {
			
			Log.d("MIAN",  cameraFilePath + " before compressed:" + cameraFile.length()/1024 + " KB");
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false; //this will request another copy of the pixel data
			options.inPreferredConfig = Bitmap.Config.RGB_565;  //default is ARGB_8888
			options.inDither = true;
			
			// A full decode is needed because the pixels are re-encoded; outWidth and outHeight
			// are filled by the same call.
			Bitmap bmp = BitmapFactory.decodeFile(cameraFilePath, options);
			originalWidth = options.outWidth;
			originalHeight = options.outHeight;
			
			if(bmp!=null){
				// Writes JPEG at quality 75 over the same path and re-reads the File so the logged
				// size is the compressed one.
				int quality = 75;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(cameraFilePath);
					bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.flush();
					bmp.recycle();
					cameraFile = new File(cameraFilePath);
					
					Log.d("MIAN", cameraFilePath + " size after compressed:" + cameraFile.length()/1024 + " KB");
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					try {
						if(out!=null)  out.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} 
			}else{
				Log.e("MIAN","bmp也没有找到.");
			}
		} else {
			// 前面没有得到，再尝试读取intent中直接传递下来的
			Log.e("MIAN",
					"从intent.getData中也没有找到：" + cameraFile.getAbsolutePath());
			if (data != null) {
				// Falls back to the Bitmap in the "data" extra, saved at quality 90 under
				// cameraFilePath, when no file could be found or copied.
				Bitmap bmp = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
				if(bmp!=null){
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(cameraFilePath);
						bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						bmp.recycle();
						cameraFile = new File(cameraFilePath);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						try {
							if(out!=null)  out.close();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					} 
				}else{
					Log.e("MIAN","bmp也没有找到.");
				}
			}
			originalWidth = 0;
			originalHeight = 0;
		}

		// find4Point runs on the re-encoded file, and the original-suffix copy is also taken from
		// that file, after compression.
		if (cameraFile.exists()) {
			Log.e("MIAN", cameraFilePath);
			Log.d("MIAN", "find4Point started:" + cameraFilePath);
			String foundPoints = FaxNative.find4Point(cameraFilePath); // 获取到照片处理后的数据。
			Log.d("MIAN", "find4Point finished:" + foundPoints);
        
			if(photoFileName!=null && photoFileName.length()>0){
				fileCache.saveLocalFile(cameraFilePath,
						StringUtils.addOriginalSuffix(photoFileName), "temp");
			}else{
				fileCache.saveLocalFile(cameraFilePath,
						StringUtils.addOriginalSuffix(cameraFile.getName()), "temp");
			}
			try {

				int width = 0, height = 0;

				// Taken when the dimensions were never read, i.e. on the thumbnail path; the
				// stream is closed after decoding, and an IOException goes to the catch that
				// clears the ids.
				if(originalWidth<=0 || originalWidth<=0){
					// 加载原始传入的照片
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;

					FileInputStream in = new FileInputStream(cameraFilePath);
					BitmapFactory.decodeStream(in, null, o);
					in.close();
					width = o.outWidth;
					height = o.outHeight;

				}else{
					width =  originalWidth;
					height = originalHeight;
				}
				String[] pts = new String[8];

				if (foundPoints == null) {
					pts[0] = "0";
					pts[1] = "0";
					pts[2] = "" + width;
					pts[3] = "0";

					pts[4] = "0";
					pts[5] = "" + height;
					pts[6] = "" + width;
					pts[7] = "" + height;
				} else {
					pts = foundPoints.split(",");
				}

				Map<String, String> fields = new HashMap<String, String>();
				Map<String, String> points = new HashMap<String, String>();
				fields.put("path", cameraFilePath);
				fields.put("width", "" + width);
				fields.put("height", "" + height);
				points.put("x1", pts[0]);
				points.put("y1", pts[1]);
				points.put("x2", pts[2]);
				points.put("y2", pts[3]);
				points.put("x3", pts[4]);
				points.put("y3", pts[5]);
				points.put("x4", pts[6]);
				points.put("y4", pts[7]);
				fields.put("array", "points");
				String json = JsonUtils.toJsonWithArray(fields, points);
				Log.d("MIAN", json);

				//上传到服务器//
				jsInterface.uploadFile(cameraFilePath);
				
				
				jsInterface.deliverResult(true, json,
						photoCallbackId);
				photoCallbackId = "";
				photoFileName = "";
			} catch (IOException e) {
				photoCallbackId = "";
				photoFileName = "";
				e.printStackTrace();
			}
			
		} else {
			Log.e("MIAN", "各种方法都试了，还是没有找到："
					+ cameraFilePath);

			// Reached only when no file could be produced; the dialog is dismissed and released so
			// the next call creates a new one.
			super.onActivityResult(requestCode, resultCode, data);

			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Sends the task to the back instead of finishing, so the activity and its WebView stay alive;
	 * a confirmed back press ends up here too.
	 */
	@Override
	public void finish() {
		FaxLogger.log("on finish");
		moveTaskToBack(true);
	}

	/**
	 * Only RESULT_OK is handled: 1 gallery image, 2 camera, 4 contact, 5 file chooser. Every
	 * callback id and the photo name are cleared afterwards whatever the result, so each request
	 * is answered at most once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		FaxLogger.log("onActivityResult");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: {
				handlePickedImage(requestCode, resultCode, data);
			}
				break;
			case 4: {
				handleContactResult(requestCode, resultCode, data);
			}
				break;
			case 2: {
				handleCameraResult(requestCode, resultCode, data);
			}
				break;
			case 5: {
				handleFileChosen(requestCode, resultCode, data);
			}
				break;
			}
		}

		pendingCallbackId = "";
		photoCallbackId = "";
		photoFileName = "";
		contactCallbackId = "";
		contactAction = "";
	}

	/**
	 * Needs two presses within 2000 ms: presses at 10000 and 11500 differ by 1500, so the second
	 * reaches super, which calls finish and backgrounds the task.
	 */
	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			lastBackPressTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		FaxLogger.log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FaxLogger.log("onCreate");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		FileCache cache = new FileCache(this);
		cache.prepareDirectories();
		
		if(!HttpHelper.isNetworkAvailable(this)){
			Toast.makeText(this, "没有可有用网络", Toast.LENGTH_LONG).show();
		}
        
		try {
			// These throw on devices or manifests without GCM support; the exception is logged so
			// startup continues.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		} catch (Exception e) {
			Log.e("MIAN", "not GCM:" + e.getLocalizedMessage());
		}

		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralrolix.gfax.RECEIVE_MSG");
		filter.addAction("com.ralrolix.gfax.RECEIVE_TOKEN");
		filter.addAction("com.ralrolix.gfax.RECEIVE_REMOVETOKEN");
		filter.addAction("com.ralrolix.gfax.RECEIVE_GCMONLINE");
		filter.addAction("com.ralrolix.gfax.RECEIVE_NOTI");
		filter.addAction("com.ralrolix.gfax.RECEIVE_SERVICE_START");
		filter.addAction("com.ralrolix.gfax.RECEIVE_SERVICE_STOP");
		
	
		//添加对其他APP分享文件的支持 
		filter.addAction(Intent.ACTION_SEND);
		filter.addAction(Intent.ACTION_PICK);
		filter.addAction(Intent.ACTION_VIEW);
		
		filter.addAction("com.ralrolix.gfax.UPDATE_APP_READY");
		filter.addAction("com.ralrolix.gfax.UPDATE_JS_READY");
		 
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(messageReceiver, filter);
		
		//启动AppUpdater检查更新
		AppUpdater updater = new AppUpdater(this);
		updater.checkUpdate();

		// Must be loaded before any FaxNative.find4Point call in the result handlers.
		System.loadLibrary("imgnativeinterface");

		webView = findViewById(R.id.myWebView);

		webView.requestFocusFromTouch();
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.clearCache(true);
		webView.clearHistory();

		initWebView();
		// An empty id means the device has never registered; a stored id not yet confirmed on the
		// server is handed to registerTask off the UI thread.
		final String regId = GCMRegistrar.getRegistrationId(this);

		
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			Log.e("MIAN", "未注册GCMRegistrar");

		} else {
			// Device is already registered on GCM, check server.

			if (GCMRegistrar.isRegisteredOnServer(this)) {
				// Skips registration.
				gcmRegistrationId = regId;
				Log.e("MIAN", "GCM已经注册成功了。" + regId);
			} else {
				// Try to register again, but not in the UI thread.
				Log.e("MIAN", "执行注册....");
				registerTask.execute(new String[] { regId, null, null });
			}
		}
		
		// Kept in a static so onResume can reuse it; share, pick, edit and view actions are
		// recorded through handleShareIntent.
		launchIntent = this.getIntent();
		String action = launchIntent.getAction();
		if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_PICK.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action)){
			handleShareIntent(launchIntent);
		}
		currentActivity = this;
	}

	/**
	 * Cancels registerTask with interruption and calls GCMRegistrar.onDestroy only when the device
	 * is registered on the server.
	 */
	@Override
	protected void onDestroy() {
		FaxLogger.log("onDestroy");
		unregisterReceiver(messageReceiver);
		if (registerTask != null) {
			registerTask.cancel(true);
			registerTask = null;
		}
		if (GCMRegistrar.isRegisteredOnServer(this)) {
			GCMRegistrar.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		FaxLogger.log("onLowMemory");
		super.onLowMemory();
	}


	@Override
	protected void onPause() {
		FaxLogger.log("onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		FaxLogger.log("onRestart");
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		FaxLogger.log("onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts FaxService when it is not running and a password is known; otherwise broadcasts
	 * RECEIVE_SERVICE_RESUME. handleShareIntent then runs on every resume for the stored launch
	 * intent, read from getIntent() if none is stored.
	 */
	@Override
	public void onResume() {
		FaxLogger.log("onResume");
		
		if (!isFaxServiceRunning(this) && faxPassword != null) {
			Intent intent = new Intent(Main.this, FaxService.class);
			intent.putExtra("passwd", faxPassword);
			startService(intent);
		} else {
			Intent notificationIntent = new Intent(
					"com.ralrolix.gfax.RECEIVE_SERVICE_RESUME");
			context.sendBroadcast(notificationIntent);
		}
		
		
		String action;
		if(launchIntent!=null){
			action = launchIntent.getAction();
		}else{
			launchIntent = this.getIntent();
			action = launchIntent.getAction();
		}
		
		if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_PICK.equals(action) || Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action)){
			handleShareIntent(launchIntent);
		} else {
			handleShareIntent(launchIntent);
		}
		
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		FaxLogger.log("onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		FaxLogger.log("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FaxLogger.log("onStop");
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		FaxLogger.log("onUserLeaveHint");
		super.onUserLeaveHint();
	}

	/**
	 * Reads the DATA column of the first row for the URI; expects a cursor with at least one row.
	 */
	private String getPathFromUri(Uri contentUri, ContentResolver cr) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = cr.query(contentUri, proj, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
}
