/*
 * Bridges a WebView's JavaScript to native features. JS calls sendMessage with a sequence number
 * and an action code, the request is stored in the shared static pendingCommands map, and dispatch
 * routes it by code to a handler: image binarizing or cropping, pickers, HTTP service calls, mail
 * and fax sending, TIFF inbox decoding or payment. Handlers read the request back by sequence
 * number, split its params on the CDATA2 marker and usually finish through deliverResult, which
 * posts the named JS callback through the Handler and removes the entry. Some actions only start
 * an activity, thread or AsyncTask and leave the entry for that code to finish.
 */
package com.ralrolix.gfax.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralrolix.gfax.FaxNative;
import com.ralrolix.gfax.FaxSocketThread;
import com.ralrolix.gfax.Main;
import com.ralrolix.gfax.R;
import com.ralrolix.gfax.activities.DisplayMessageActivity;
import com.ralrolix.gfax.alipay.PayDemoActivity;
import com.ralrolix.gfax.exceptions.StateException;
import com.ralrolix.gfax.models.JsCommand;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJsInterface {
	// 所有来自 JS 的待处理请求，Key 为请求序号
	public static Map pendingCommands = new HashMap();

	/**
	 * Must be an Activity, because the two-argument constructor and the picker methods cast it to
	 * one.
	 */
	Context context;
	/**
	 * Replaced by setServerUrl when the given URL contains "mailapi"; uploadFile refuses to start
	 * an upload when this is null or empty.
	 */
	String uploadUrl = HttpHelper.withHost("http://203.0.113.1:8081/mailapi/upload");
	/**
	 * Set only by setServerUrl and used as the endpoint in sendMailTask, so it is null until JS
	 * has sent action 31 with a URL that lacks "mailapi".
	 */
	private String serverUrl;
	private AsyncTask loginTask = new ServiceTask(this);
	private Handler handler;
	WebView webView;
	/**
	 * Set only by login; payMoney reads it, so login must have run on this same instance before a
	 * payment request.
	 */
	private String userId;
	private String password;
	
	/**
	 * Leaves context and handler null, so any request that reaches deliverResult, postEvent or a
	 * Context call needs the two-argument constructor.
	 */
	public MyJsInterface() {
	}
	
	/**
	 * The Handler is where every JS callback is posted, so callbacks run on that Handler's thread
	 * whatever thread handled the request.
	 */
	public MyJsInterface(Context c, Handler h) {
		context = c;
		handler = h;
		Activity a = (Activity) c;
		webView = a.findViewById(R.id.myWebView);
	}

	/**
	 * Parameters after splitting on the CDATA2 marker: [0] wipe flag, [1] source image path, [2] a
	 * slot overwritten with a fresh temp path, [3] subphase, [4] phase id. A missing field throws
	 * ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException.
	 */
	private void binarize(String seqNo) {
		String params;

		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String strParams = item.getParams();
			String[] paramsArray = strParams.split("<\\[\\{CDATA2\\}\\]>");
			FileCache cache = new FileCache(context);
			// The output always goes to a new cache temp file with the source's extension,
			// whatever JS passed in slot 2.
			paramsArray[2] = cache.tempFilePath(StringUtils.getFileExtension(paramsArray[1]));
			File file = new File(paramsArray[2]);
			// An old file left at the temp path is removed before the native call writes to it; a
			// failed delete is only logged.
			if (file.exists()) {
				System.out.println(file.getAbsoluteFile());
				if (!file.delete()) {
					Log.d("MYJSINTERFACE", file.getName() + "请关闭使用该文件的所有进程或者流！！");
				} else {
					Log.d("MYJSINTERFACE", file.getName() + " 成功被删除！");
				}
			}
					
			Log.d("MYJSINTERFACE", paramsArray[1]);
			Log.d("MYJSINTERFACE", paramsArray[2]);
			Log.d("MYJSINTERFACE", paramsArray[3]);
			Log.d("MYJSINTERFACE", paramsArray[4]);
			int phaseid = Integer.parseInt(paramsArray[4]);		
			int nsubphase = Integer.parseInt(paramsArray[3]);
			int wipe = Integer.parseInt(paramsArray[0]);
			
			// Phase 1 always runs with subphase 0; for example, phase "1" with subphase "3" passes
			// 0 to binaryProc.
			if(phaseid == 1) {
				nsubphase = 0;
			}
			Log.d("MYJSINTERFACE", "binaryProc started:" + paramsArray[1]);
			// A return of -1 means failure; any other value is passed back to JS as "degree".
			int result = FaxNative.binaryProc(wipe, paramsArray[1], paramsArray[2], nsubphase);
			Log.d("MYJSINTERFACE", "binaryProc finished:" + paramsArray[2]);
			// On success the native output is decoded as RGB_565 and written back over the same
			// path as JPEG at quality 80. The input stream is closed before the output stream
			// opens, because both use that one file.
			if (-1 != result) {
				// 压缩图片
				String tempFile = paramsArray[2];
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = false;
				opt.inPreferredConfig = Config.RGB_565;
				opt.inDither = true;
				InputStream fileIn;
				try {
					fileIn = new FileInputStream(new File(tempFile));
					Bitmap b = BitmapFactory.decodeStream(fileIn, null, opt);
					fileIn.close();
					if(b!=null) {
						FileOutputStream out = new FileOutputStream(tempFile);
						Log.d("MYJSINTERFACE", "before compress size:" + (b.getByteCount() / 1024));
						b.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.flush();
						out.close();
						b.recycle();
						File f= new File(tempFile);
						Log.d("MYJSINTERFACE", "after compress size:" + (f.length() / 1024));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// outWidth and outHeight are filled in by the decodeStream call above, so they
				// describe the image as decoded before recompression.
				int w = opt.outWidth;
				int h = opt.outHeight;

				Log.d("MYJSINTERFACE", "binPic success");
				HashMap output = new HashMap();
				output.put("width", String.valueOf(w));
				output.put("height", String.valueOf(h));
				output.put("path", paramsArray[2]);
				output.put("degree", String.valueOf(result));

				params = JsonUtils.toJson(output);
				deliverResult(true, params, seqNo);
			} else {

				Log.d("MYJSINTERFACE", "binPic fail");
				// Failure still goes through the success branch with an empty string, so the JS
				// callback runs and the caller must check for an empty result.
				deliverResult(true, "", seqNo);
			}
		}
	}
	
	/**
	 * Returns a 14-digit yyyyMMddHHmmss timestamp followed by StringUtils.randomDigits(4), so two
	 * calls in the same second differ only in the random digits.
	 */
	public static synchronized  String  createOrderId() {
		 SimpleDateFormat  sdf =  new  SimpleDateFormat( "yyyyMMddHHmmss" );
		String  time = sdf.format( new  Date());
		return time + StringUtils.randomDigits(4);
	}

	/**
	 * Splits the query on "&" and each pair at its first "=", URL-decoding both sides as UTF-8. A
	 * LinkedHashMap keeps query order and a repeated key keeps its last value; "a=1&b=x%20y" gives
	 * {a=1, b="x y"}. A pair without "=" makes substring(0, -1) throw, and a URL with no query
	 * makes split fail on null.
	 */
	public static   Map parseQuery(URL url) throws  UnsupportedEncodingException
	{
		Map map = new LinkedHashMap();
		String[] pairs = url.getQuery().split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return map;
	}

	// true when the mail was sent
	private boolean sendMail(String from, String to, String subject, String msg,File att, String passwd) {
		// These are the process-wide System properties, so the host, port and other settings
		// written here stay in place for later mail sessions too.
		Properties props = System.getProperties();
		// The SMTP host follows the sender's domain: addresses containing "@alpha.example" use the
		// alpha server and all others use the beta server.
		if(from.indexOf("@alpha.example")>-1) {
			props.put("mail.smtp.host", HttpHelper.withHost("smtp.alpha.example"));
		} else {
			props.put("mail.smtp.host", HttpHelper.withHost("smtp.beta.example"));
		}
		props.put("mail.smtp.port", 25);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.from", from);
		props.put("mail.smtp.quitwait", "false");
		// 生成javamail的session会话
		javax.mail.Session mailSession = javax.mail.Session.getInstance(props, new CredentialAuthenticator(this, from, passwd));
		try {
			MimeMessage message = new MimeMessage(mailSession);
			InternetAddress fromaddress = new InternetAddress(from);
			message.setFrom(fromaddress);
			InternetAddress[] toAddress = new InternetAddress[1];
			toAddress[0] = new InternetAddress(to);
			message.setRecipients(Message.RecipientType.TO, toAddress);
			message.setSubject(subject);
			message.setSentDate(new Date());
			// The Message-ID is built from a random UUID, so each send has its own id.
			String markId = "interface" + UUID.randomUUID().toString() + "-android";
			message.setHeader("Message-ID", markId);
			MimeMultipart multipart = new MimeMultipart();
			// The text part is added only when msg is non-null, so an empty string still adds an
			// empty text part. The attachment is added only when the file exists on disk.
			if (msg != null) {
				BodyPart text = new MimeBodyPart(); 
	            text.setContent(msg, "text/plain;charset=gbk");
	            text.setHeader("Content-Transfer-Encoding", "base64"); 
	            multipart.addBodyPart(text);
			}
			if (att != null && att.exists()) {
				BodyPart attfile = new MimeBodyPart();
				javax.activation.DataSource fds = new FileDataSource(att);
				DataHandler dh = new DataHandler(fds);
				attfile.setFileName(MimeUtility.encodeText(att.getName()));
				attfile.setDataHandler(dh);
				attfile.setHeader("Content-Transfer-Encoding", "base64");
				multipart.addBodyPart(attfile);
			}
			message.setContent(multipart);
			message.saveChanges();
			Transport.send(message);
			return true;
		} catch (Exception ee) {
			Log.e("smtp", "send failed", ee);
			return false;
		}
	}
	
	/**
	 * Routes a stored request by its numeric action code, so an action that is not a number throws
	 * NumberFormatException. When callBackList is false, as it is from sendMessage, codes 5, 8, 9,
	 * 11 and 12 go to StatusUpdateTask and code 10 to runOutboxTask instead of doing the work
	 * here; when it is true, the network work for those codes runs directly. Unknown codes do
	 * nothing and leave the request in pendingCommands.
	 */
	synchronized void dispatch(String seqNo, boolean callBackList) {
		JsCommand commandItem = (JsCommand) pendingCommands.get(seqNo);
		int task = Integer.parseInt(commandItem.getAction());
		switch (task) {
		case 0:
			login(seqNo);
			break;
		case 1:
			pickImage(seqNo);
			break;
		case 2:
			takePicture(seqNo);
			break;
		case 4:
			pickContact(seqNo);
			break;
		case 5:
			if (callBackList == true) {
				sendMailTask(seqNo);
			} else {
				runTask(seqNo);
			}
			break;
		case 6:
			cutImage(seqNo);
			break;
		case 7:
			binarize(seqNo);
			break;
		case 8:
			// skipStep has an empty body, so code 8 behaves like code 9 apart from that call.
			skipStep(seqNo);
			// 无 break，继续执行 case 9
		case 9:
			if (callBackList == true) {
				finishSend(seqNo);
			} else {
				runTask(seqNo);
			}
			break;
		case 10:
			if (callBackList == true) {
				receiveTiff(seqNo);
			} else {
				runOutboxTask(seqNo);
			}
			break;
		case 11:
			if (callBackList == true) {
				sendFax(seqNo);
			} else {
				runTask(seqNo);
			}
			break;
		case 12:
			if (callBackList == true) {
				skipWait(seqNo);
			} else {
				runTask(seqNo);
			}
			break;
		case 15:
			openUrl(seqNo);
			break;
		case 16:
			requestService(seqNo);
			break;
		case 19:
			readImageSize(seqNo);
			break;
		case 20:
			showProgress(seqNo);
			break;
		case 22:
			showToast(seqNo);
			break;
		// 弹出 alert 确认窗口
		case 23:
		case 24:
			showConfirm(seqNo);
			break;
		case 31:
			setServerUrl(seqNo);
			break;
		case 32:
			requestService(seqNo);
			break;
		case 33:
			requestService(seqNo);
			break;
		// 保存用户设置的推送标志
		case 34:
			String flag = ((JsCommand) pendingCommands.get(seqNo)).getParams();
			// Only "1" or "true" turns notifications on; any other value, including null, stores
			// false. No JS callback is delivered and the request stays pending.
			saveNotifyFlag("1".equals(flag) || "true".equals(flag));
			break;
		case 40:
			openMessage(seqNo);
			break;
		case 41:
			// Code 41 only clears Main.pickedPath and neither answers JS nor removes the request.
			Main.pickedPath = "";
			break;
		case 42:
			startMailSync(seqNo);
			break;
		case 50:
			reportDeviceInfo(seqNo);
			break;
		case 57:
			payMoney(seqNo);
			break;
		default:
			break;
		}
	}

	private void saveNotifyFlag(boolean flag) {
		// Writes under the "user" preferences file, the same file startMailSync reads its
		// credentials from.
		SharedPreferences sharedPref = context.getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("notify", flag);
		editor.commit();
		editor.apply();	
	}
	
	/**
	 * Opens a chooser for any MIME type; the selection comes back to the Activity's
	 * onActivityResult with request code 5.
	 */
	private void pickFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		((Activity) context).startActivityForResult(intent, 5);
	}
	
	/**
	 * Fields: [0] is the default message; with three or more fields [2] replaces it, and with four
	 * or more [3] gives the TIFF page count, which defaults to "1".
	 */
	private void openMessage(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String strParams = item.getParams();
			String [] paramsArray = strParams.split("<\\[\\{CDATA2\\}\\]>");
			String message = paramsArray[0];
			String tiffpages ="1";
			if (paramsArray.length > 2) {
				message = paramsArray[2];
			}
			if (paramsArray.length > 3) {
				tiffpages = paramsArray[3];
			}
			if (message.indexOf("url") == 0) {
				message = message.substring(message.indexOf("file"),message.indexOf(")"));
			}
			Intent intent = new Intent(context, DisplayMessageActivity.class);
			intent.putExtra("com.ralrolix.gfax.MESSAGE", message);
			intent.putExtra("com.ralrolix.gfax.MESSAGE_TIFFPAGES", tiffpages);
			context.startActivity(intent);
		}
	}

	/**
	 * Params must be a full URL whose query holds "appleMoney". The amount and the stored userId
	 * are passed to PayDemoActivity together with the response of buildPaySignedUrl; a malformed
	 * URL or a decoding error is only printed.
	 */
	private void payMoney(String seqNo) {
		String url = ((JsCommand)pendingCommands.get(seqNo)).getParams();
		URL u;
		try {
			u = new URL(url);
			Map querys;
			try {
				querys = parseQuery(u);
				String money = (String) querys.get("appleMoney");
				Intent intent = new Intent(context, PayDemoActivity.class);
				intent.putExtra("UMID", userId);
				intent.putExtra("AMOUNT", money);
				String signed = buildPaySignedUrl(userId, money);
				intent.putExtra("SIGNORDERURL", signed);
				context.startActivity(intent);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Hands the raw params string to whatever app handles ACTION_VIEW for that URI; the request
	 * stays in pendingCommands.
	 */
	private void openUrl(String seqNo) {
		String url = ((JsCommand)pendingCommands.get(seqNo)).getParams();
		Intent intent = new Intent();       
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);   
        intent.setData(content_url);  
        context.startActivity(intent);
	}
	
	/**
	 * The URL-decoded params give the last mail id already seen. The account fields come from the
	 * "user" preferences, and FaxSocketThread is started with the JS callback name, so that thread
	 * answers JS; the request is not removed here.
	 */
	private void startMailSync(String seqNo) {
		JsCommand command = (JsCommand) pendingCommands.get(seqNo);
		if (command != null) {
			String para = command.getParams();
			try {
				String lastMailId = URLDecoder.decode(para, "utf-8");
				SharedPreferences sharedPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				String uid = sharedPref.getString("uid", null);
				String token = sharedPref.getString("token", null);
				String passwd = sharedPref.getString("passwd", null);
				String gtoken = sharedPref.getString("gtoken", null);
				String gvalid = sharedPref.getString("gvalid", "");
				
				FaxSocketThread sync = new FaxSocketThread(context, uid, token, passwd, gtoken, gvalid, lastMailId, command.getCallback());
				sync.start();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void pickImage(String seqNo) {
		// Main.pendingCallbackId must be empty before a new pick, so a second pick while one is
		// outstanding throws StateException. The check compares references, so the empty value
		// must be that same string object.
		if ("" != Main.pendingCallbackId) {
			throw new StateException("IMAGE_SELECT_ID 不为空");
		}
		Main.pendingCallbackId = seqNo;
		System.out.println("加载图库...");
		
		JsCommand command = (JsCommand) pendingCommands.get(seqNo);
		if (command != null) {
			String para = command.getParams();
			// The param "file" switches to the generic file chooser; anything else, including
			// null, opens the gallery with request code 1.
			if (para!=null && para.equals("file")) {
				pickFile();
				return;
			}
		}
		
		Intent pickImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// 启动图像选择
		((Activity) context).startActivityForResult(pickImageIntent, 1);
	}
	
	/**
	 * Both Main.photoCallbackId and Main.photoFileName must be empty on entry. When external
	 * storage is not mounted nothing is started and the request stays pending with no callback.
	 */
	private void takePicture(String seqNo) {
		String state = Environment.getExternalStorageState();
		if ("" != Main.photoCallbackId) {
			throw new StateException("TAKE_PICTURE_ID 不为空");
		}
		if ("" != Main.photoFileName) {
			throw new StateException("TAKE_PICTURE_NAME 不为空");
		}

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent;
			try {
				Main.photoCallbackId = seqNo;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				FileCache cache = new FileCache(context);
				String tempPath = cache.tempFilePath("jpg");
				File file = new File(tempPath);
				// Only the file name is kept in Main, so the code that handles the result must
				// rebuild the cache path from it.
				Main.photoFileName = file.getName();
				System.out.println(Uri.fromFile(file));
				System.out.println(file.toURI());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				intent.putExtra("mime_type", "image/jpeg");
				// The size hint is 500 * 1024 = 512000 bytes.
				intent.putExtra("android.intent.extra.sizeLimit", 500 * 1024L);
				((Activity) context).startActivityForResult(intent, 2);
			} catch (Exception e) {
				// Any failure while building or starting the intent clears both Main fields, so a
				// later takePicture does not throw StateException.
				Main.photoCallbackId = "";
				Main.photoFileName = "";
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Stores the JS callback name in Main.contactAction and the sequence number in
	 * Main.contactCallbackId; the chosen contact comes back to the Activity with request code 4. A
	 * second call before those are cleared throws StateException.
	 */
	private void pickContact(String seqNo) {
		if ("" != Main.contactCallbackId) {
			throw new StateException("SELECTFAXNUMBER_ID 不为空");
		}
		Main.contactAction = ((JsCommand) pendingCommands.get(seqNo)).getCallback();
		Main.contactCallbackId = seqNo;
		Intent intentAction = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		((Activity) context).startActivityForResult(intentAction, 4);
	}
	
	private void showProgress(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String params = item.getParams();
			String shouldShow;
			String msg = "";
			// "1" as the first field shows the dialog and anything else hides it. The optional
			// second field is the message; when it is absent msg stays "", so setMessage("") is
			// called, and a message of "1" leaves the old text in place.
			String[] paramsArray = params.split("<\\[\\{CDATA2\\}\\]>");
			if (paramsArray.length == 2) {
				shouldShow = paramsArray[0];
				msg = paramsArray[1];
			} else {
				shouldShow = paramsArray[0];
			}

			if ("1".equals(shouldShow)) {
				// One dialog is shared through Main.progressDialog, so repeated show requests
				// reuse it rather than stacking dialogs.
				if (Main.progressDialog == null) {
					Main.progressDialog = new ProgressDialog(context);
				}
				if (!"1".equals(msg))
					Main.progressDialog.setMessage(msg);
				Main.progressDialog.show();
				pendingCommands.remove(seqNo);
				return;
			} else if (Main.progressDialog != null) {
				Main.progressDialog.dismiss();
				Main.progressDialog = null;
				pendingCommands.remove(seqNo);
				return;
			}
		}
	}
	
	private void showConfirm(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String message = item.getParams();
			// The whole params string becomes the title. The confirm button's listener receives
			// seqNo, and the request stays in pendingCommands after the dialog is shown.
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(message)
					.setPositiveButton("确定",new ConfirmClickListener(this,seqNo));
			builder.setNegativeButton("取消",new EmptyClickListener(this));
			builder.create();
			builder.show();
			return;
		}
	}
	
	private void showToast(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String msg = item.getParams();
			Toast t = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			t.show();
			// Passing false removes the request without calling back into JS.
			deliverResult(false, "", seqNo);
		}
	}
	
	private void requestService(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String result;
			String para = item.getParams();
			String encodeUrl = para;
			try {
				URLEncoder.encode(para, "utf-8");
				String[] paramsArray = para.split("/rest/service/");
				if (paramsArray.length == 2 && !para.contains("/rest/service/getdirectory")) {
					encodeUrl = paramsArray[0] + "/rest/service";
					String[] args = paramsArray[1].split("/");
					for (int i = 0; i < args.length; i++) {
						encodeUrl = encodeUrl + "/" + URLEncoder.encode(args[i], "utf-8");
					}				
				}
				// The response is delivered as it comes back from HttpHelper.get, with no check
				// for an empty or error body.
				result = HttpHelper.get(context, encodeUrl);
				Log.i("MYJSINTERFACE", encodeUrl + "return:" + result);
				deliverResult(true, result, seqNo);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Params must contain "/login/uid/password/": the user id is taken between "/login/" and the
	 * next "/", and the password between that slash and the following one. For example
	 * ".../login/u1/p1/x" gives "u1" and "p1"; without a slash after the password, substring
	 * throws.
	 */
	private void login(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String result;
			String para = item.getParams();
			String keyLogin = "/login/";
			int startLogin = para.indexOf(keyLogin);
			int from = startLogin + keyLogin.length();
			int startUserid = para.indexOf("/", from);
			int endUserid = para.indexOf("/", startUserid + 1);
			String uid = para.substring(startLogin + keyLogin.length(), startUserid);
			String pass = para.substring(startUserid + 1, endUserid);
			
			userId = uid;
			password = pass;
			
			// The credentials are broadcast within this package before any network check, so
			// receivers get them even when the login request later fails.
			Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_TOKEN");
			intent.setPackage(context.getPackageName());
			intent.putExtra("uid", uid);
			intent.putExtra("passwd", pass);
			context.sendBroadcast(intent);
			
			// Spaces and percent signs are stripped from the whole URL, credentials included,
			// before it is requested.
			para = para.replaceAll(" ", "");
			para = para.replaceAll("%", "");				
			int retryCount = 0;
			// An empty response is retried. retryCount goes 0 to 3 over the first three empty
			// replies, and the fourth empty reply produces the fallback "{success:-1,...}" and
			// stops, so at most four requests are made.
			if ((HttpHelper.isNetworkAvailable(context))) {
				do {
					result = HttpHelper.get(context, para);
					if(result.isEmpty()) {
						para = para.replaceAll("%", "");
						if(retryCount<3) {
							retryCount++;
						} else {
							result = "{success:-1,session:'sessionid'}";
							break;
						}
					} else {				
						HashMap output = new HashMap();		
						try {
							JSONObject json = new JSONObject(result);
							double success = json.getDouble("success");
							// A numeric "success" of 1 broadcasts a service-start intent. Any
							// other value, or a body that is not JSON or lacks the field,
							// broadcasts service-stop.
							if(success == 1) {
								Intent intentStart = new Intent("com.ralrolix.gfax.RECEIVE_SERVICE_START");
								context.sendBroadcast(intentStart);
							} else {
								Intent intentStop = new Intent("com.ralrolix.gfax.RECEIVE_SERVICE_STOP");
								context.sendBroadcast(intentStop);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Intent intentStop = new Intent("com.ralrolix.gfax.RECEIVE_SERVICE_STOP");
							context.sendBroadcast(intentStop);
						}						
					}
				} while (result.isEmpty());
								
			} else {
				// With no network the same failure JSON is delivered as after the retries, so JS
				// sees one failure shape in both cases.
				result = "{success:-1,session:'sessionid'}";
			}
			deliverResult(true, result, seqNo);
		}
	}
	
	private void finishSend(String seqNo) {
		// A pending shared stream takes priority: its path is posted to the createSendBox2 JS
		// function and Main.sharedStreamUri is cleared, so it is used only once. That branch does
		// not deliver or remove this request.
		if (Main.sharedStreamUri != null) {
			String path = Main.sharedStreamUri.getPath();
			Main.sharedStreamUri = null;
			postResult("createSendBox2", path);
		} else {
			JsCommand item = (JsCommand) pendingCommands.get(seqNo);
			if (item != null) {
				String result;
				String para = item.getParams();
				result = HttpHelper.get(context, para);
				deliverResult(true, result, seqNo);
			}
		}
	}
	
	private void skipStep(String seqNo) {
	}

	private void skipWait(String seqNo) {
	}

	private void setServerUrl(String seqNo) {
		String url = ((JsCommand) pendingCommands.get(seqNo)).getParams();
		// A URL containing "mailapi" becomes the upload endpoint; any other URL becomes the server
		// endpoint used by sendMailTask.
		if (url.contains("mailapi")) {
			this.uploadUrl = url;
		} else {
			this.serverUrl = url;
		}
	}
	
	/**
	 * Fields: [0] fax id, [1] URL-encoded recipient or subject, [2] password, [3] first attachment
	 * path, [4] mail id used in the report, then from [5] either "TEXT:" plus a URL-encoded body
	 * or more attachment paths. If several TEXT fields are given, the last one becomes the body.
	 */
	private void sendMailTask(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		String[] paramsArray = item.getParams().split("<\\[\\{CDATA2\\}\\]>");
		String faxid = paramsArray[0];
		String mailto_or_mailid = paramsArray[1];
		String passwd = paramsArray[2];
		String filelist = paramsArray[3];
		String mailid = paramsArray[4];
		
		try {
			mailto_or_mailid = URLDecoder.decode(mailto_or_mailid, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		MailSender sender = new MailSender(faxid, passwd, 0);
		Hashtable params = new Hashtable();
		params.put("subject", mailto_or_mailid);
		// A value with "@" is the recipient, and the subject becomes the last path segment of the
		// first attachment, e.g. "/sdcard/a/b.jpg" gives "b.jpg". Otherwise the value stays the
		// subject and the mail goes to the fax gateway that matches the sender's domain.
		if(mailto_or_mailid.contains("@")) {
			params.put("mailto", mailto_or_mailid);
			String[] filenames = filelist.split("/");
			params.put("subject", filenames[filenames.length-1]);
		} else {
			if(faxid.indexOf("@alpha.example")>-1) {
				params.put("mailto", "outfax@alpha.example");
			} else {
				params.put("mailto", "outfax@beta.example");
			}
		}
		
		ArrayList attachments = new ArrayList();
		attachments.add(filelist);			
		for (int i = 5; i < paramsArray.length; i++) {
			if(paramsArray[i].indexOf("TEXT:") == 0) {
				try {
					params.put("body", URLDecoder.decode(paramsArray[i].substring(5), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				attachments.add(paramsArray[i]);
			}
		}
		String response = sender.send(this.serverUrl, params, attachments);
		Log.e("MYJSINTERFACE", response);
		// The raw response is delivered before it is parsed, so JS receives it even when it is not
		// JSON. In that case the onSendMessage report below is skipped.
		deliverResult(true, response, seqNo);
		try {
			JSONObject resJson = new JSONObject(response);
			int error = resJson.getInt("error");
			// The report always contains "250"; only OK or FAILED, chosen by a non-zero "error",
			// and the numeric "result" in brackets differ.
			String reportStr = "{\"msgid\":\"" + mailid + "\",\"result\":\"250 OK["+resJson.getInt("result")+"]\"}";
			if(error!=0) {
				reportStr = "{\"msgid\":\"" + mailid + "\",\"result\":\"250 FAILED["+resJson.getInt("result")+"]\"}";
			}
			postEvent("onSendMessage", reportStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fields are read from the end of the list: length-2 is the file path, length-3 the password,
	 * length-4 the subject and length-5 the sender. The fax number is always field [1].
	 */
	private void sendFax(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String[] paramsArray = item.getParams().split("<\\[\\{CDATA2\\}\\]>");
			String filePath = paramsArray[paramsArray.length - 2];
			String subject = paramsArray[paramsArray.length - 4];
			String pwd = paramsArray[paramsArray.length - 3];
			String fromAccount = paramsArray[paramsArray.length - 5];
			File file = new File(filePath);
			FileCache cache = new FileCache(context);
			String extension = StringUtils.getFileExtension(filePath);
			// The file is copied into the outbox under "out_" plus the current milliseconds. The
			// result is a JS-style object literal with single quotes and unquoted keys, e.g.
			// "{path:'...',width:'800',height:'600',faxNum:'123'}", not strict JSON.
			String localPath = ("{path:'" + cache.saveLocalFile(filePath, "out_" + System.currentTimeMillis() + "." + extension, "outbox")) + "'";
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Only the image bounds are decoded, so reading the size does not load the pixels.
			opt.inJustDecodeBounds = true;
			InputStream fileIn;
			try {
				fileIn = new FileInputStream(file);
				BitmapFactory.decodeStream(fileIn, null, opt);
				fileIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			int w = opt.outWidth;
			int h = opt.outHeight;
			
			localPath += ",width:'" + w + "',height:'" + h + "',faxNum:'" + paramsArray[1] + "'}";
			String gateway = fromAccount.indexOf("@alpha.example")>-1 ? "outfax@alpha.example" : "outfax@beta.example";
			boolean sent = sendMail(fromAccount, gateway, subject, "", file, pwd);// 发送邮件
			// A failed send delivers an empty string, which tells JS the fax was not sent.
			deliverResult(true, sent ? localPath : "", seqNo);
		}
	}
	
	private void runOutboxTask(String seqNo) {
		new StatusUpdateTask(this).execute(new String[] { seqNo });
	}
	
	private void runTask(String seqNo) {
		new StatusUpdateTask(this).execute(new String[] { seqNo });
	}
	
	/**
	 * Converts every page of a TIFF into a PNG next to it, named prefix_i.png, where the prefix is
	 * the path cut at the last ".tif", so "/in/f-1.tiff" gives "/in/f-1_0.png". Returns one map
	 * per page; on an I/O error it returns the pages finished so far, which can be none.
	 */
	private List decodeTiffPages(String filePath) {

		List pageInfos = new ArrayList();
		String filePrefix = filePath.substring(0, filePath.lastIndexOf(".tif"));
		try {
			TiffDecoder.nativeTiffGetTotalPages();
			TiffDecoder.nativeTiffOpen(filePath);
			int totalPages = TiffDecoder.nativeTiffGetTotalPages();

			Bitmap bm = null;
			for (int i = 0; i < totalPages; i++) {
				Map pageInfo = new HashMap();
				float x_dpi = TiffDecoder.nativeTiffGetXResolution();
				float y_dpi = TiffDecoder.nativeTiffGetYResolution();

				Log.i("Tiffconverter", "width = " + TiffDecoder.nativeTiffGetWidth() + " height = " + TiffDecoder.nativeTiffGetHeight());
				long begin = System.currentTimeMillis();
				int[] pixels = TiffDecoder.nativeTiffGetBytes();
				long end = System.currentTimeMillis();
				Log.i("Tiffconverter", "the cost time is " + (end - begin));

				Bitmap bitmap = Bitmap.createBitmap(pixels, TiffDecoder.nativeTiffGetWidth(), TiffDecoder.nativeTiffGetHeight(), Bitmap.Config.ARGB_8888);
				float width = TiffDecoder.nativeTiffGetWidth();
				float height = TiffDecoder.nativeTiffGetHeight();
				float bitmapWidth = bitmap.getWidth();
				float bitmapHeight = bitmap.getHeight();
				// 显示分辨率可能不一致，以小的分辨率为标准
				if (x_dpi < y_dpi) {
					bitmapWidth = bitmapWidth * y_dpi / x_dpi;
					pageInfo.put("x_dpi", "" + (int) x_dpi);
					pageInfo.put("y_dpi", "" + (int) x_dpi);
				} else {
					bitmapHeight = bitmapHeight * x_dpi / y_dpi;
					pageInfo.put("x_dpi", "" + (int) y_dpi);
					pageInfo.put("y_dpi", "" + (int) y_dpi);
				}
				Matrix matrix = new Matrix();
				matrix.postScale(bitmapWidth, bitmapHeight);
				// The previous page's scaled bitmap is freed only now, once it has been written
				// out, and the unscaled source is freed unless the scaler returned that same
				// object.
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
				bm = Bitmap.createScaledBitmap(bitmap, (int) bitmapWidth, (int) bitmapHeight, true);
				if (bitmap != null && !bitmap.equals(bm) && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				String imageFile = filePrefix + "_" + i + ".png";
				File file = new File(imageFile);

				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.close();
				
				pageInfo.put("width", "" + (int) bitmapWidth);
				pageInfo.put("height", "" + (int) bitmapHeight);
				pageInfos.add(pageInfo);
				// Moves to the next page only when the file has several pages; a single-page file
				// never calls GotoPage.
				if (TiffDecoder.nativeTiffGetTotalPages() > 1) {
					TiffDecoder.nativeTiffGotoPage(i + 1);
				}
			}
			TiffDecoder.nativeTiffClose();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pageInfos;
	}
	
	// 下载收件箱文件，tiff 文件逐页解码
	final void receiveTiff(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String para = item.getParams();
			String[] paramsArray = para.split("<\\[\\{CDATA2\\}\\]>");
			String faxid = paramsArray[0];
			String fileName = paramsArray[1];
			// The local name is faxid-millis.tiff, or .html when the source URL contains
			// "mailapi".
			String localName = faxid + "-" + new Date().getTime() + ".tiff";
			if (fileName.contains("mailapi")) {
				localName = faxid + "-" + new Date().getTime() + ".html";
			} 
			FileCache cache = new FileCache(context);
			String filePath = cache.downloadFile(fileName, localName, "inbox");
			// ret 适用于邮件查看等情况的回调参数，包含faxid、path等
			if (null != filePath) {
				if(filePath.endsWith(".tiff") || filePath.endsWith(".tif")) {
					List pageInfos = decodeTiffPages(filePath);
					int totalPages = pageInfos.size();
					// A ".tif" path is reported with "f" appended, so JS always receives a ".tiff"
					// path string.
					if(filePath.endsWith(".tif")) {
						filePath += "f";
					}
					// Only the first page's size and DPI are reported, along with the page count.
					// With zero decoded pages, or when the download fails, only a log line is
					// written and no callback reaches JS.
					if (totalPages >= 1) {
						HashMap ret = new HashMap();
						ret.put("faxid", faxid);
						ret.put("path", filePath);
						ret.put("pages", "" + pageInfos.size());
						ret.put("width", ((Map)pageInfos.get(0)).get("width"));
						ret.put("height", ((Map)pageInfos.get(0)).get("height"));
						ret.put("x_dpi", ((Map)pageInfos.get(0)).get("x_dpi"));
						ret.put("y_dpi", ((Map)pageInfos.get(0)).get("y_dpi"));
						deliverResult(true, JsonUtils.toJson(ret), seqNo);
					} else {
						Log.e("devlog", "jni tiffToPng error");
					}
				} else {
					HashMap ret = new HashMap();
					ret.put("faxid", faxid);
					ret.put("path", filePath);
					deliverResult(true, JsonUtils.toJson(ret), seqNo);
				}
			} else {
				Log.e("devlog", "下载文件失败");
			}
		}
	}
	
	private void reportDeviceInfo(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			AppUpdater updater = new AppUpdater(context);
			HashMap ret = new HashMap();
			// The device string joins device info, device id, software version, app version and JS
			// version; "loginFrom" is always "5".
			ret.put("deviceInfo", updater.getDeviceInfo() + "(" + tm.getDeviceId() + "." + tm.getDeviceSoftwareVersion() + "." + updater.getAppVersion() + "." + updater.getJsVersion() + ")" );
			ret.put("loginFrom", "5");
			ret.put("appid", "" + updater.getAppVersion());
			ret.put("appversion", "" + updater.getVersionName());
			ret.put("apprevision", "" + updater.getMinorVersion());
			ret.put("versionid", "" + updater.getJsVersion());
			deliverResult(true, JsonUtils.toJson(ret), seqNo);
		}
	}
	
	/**
	 * Fields: [0] a display-to-image ratio, [1] to [8] four corner coordinates, and [9] the source
	 * path. Each coordinate is divided by the ratio, so with ratio 0.5 a value of 100 becomes 200
	 * in image pixels.
	 */
	private void cutImage(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String params;
			
			String strParams = item.getParams();
			String[] paramsArray = strParams.split("<\\[\\{CDATA2\\}\\]>");
			float ratio = Float.parseFloat(paramsArray[0]);
			float[] coords = {0,0,0,0,0,0,0,0};
			Log.d("MYJSINTERFACE", "ratio:" + ratio);
			for(int i = 0; i < 8; i++) {
				coords[i] = Float.parseFloat(paramsArray[i+1])/ratio;
				Log.d("MYJSINTERFACE", i + ":" + coords[i]);
			}
			FileCache cache = new FileCache(context);
			String outPath = cache.tempFilePath(StringUtils.getFileExtension(paramsArray[9]));
			File file = new File(outPath);
			if (file.exists()) {
				System.out.println(file.getAbsoluteFile());
				if (!file.delete()) {
					Log.d("MYJSINTERFACE", file.getName() + "请关闭使用该文件的所有进程或者流！！");
				} else {
					Log.d("MYJSINTERFACE", file.getName() + " 成功被删除！");
				}
			}
			
			Log.d("MYJSINTERFACE", paramsArray[1]);
			Log.d("MYJSINTERFACE", paramsArray[2]);
			Log.d("MYJSINTERFACE", "cutImage started:" + paramsArray[9]);
			int result = FaxNative.cutImage(paramsArray[9], coords, outPath);
			Log.d("MYJSINTERFACE", "cutImage finished:" + outPath);
			// A native result of exactly 1 means success. The output is then recompressed as JPEG
			// at quality 80 over the same path, and the stream is closed before the file is
			// rewritten.
			if (1 == result) {
				String tempFile = outPath;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = false;
				opt.inPreferredConfig = Config.RGB_565;
				opt.inDither = true;
				InputStream fileIn;
				try {
					fileIn = new FileInputStream(new File(tempFile));
					Bitmap b = BitmapFactory.decodeStream(fileIn, null, opt);
					fileIn.close();
					if(b!=null) {
						FileOutputStream out = new FileOutputStream(tempFile);
						Log.d("MYJSINTERFACE", "cutimage before compress size:" + (b.getByteCount()));
						b.compress(Bitmap.CompressFormat.JPEG, 80, out);
						out.flush();
						out.close();
						b.recycle();
						File f= new File(tempFile);
						Log.d("MYJSINTERFACE", "cutimage after compress size:" + (f.length() / 1024));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				int w = opt.outWidth;
				int h = opt.outHeight;
				
				Log.d("MYJSINTERFACE", "binPic success:" + w + "," + h);
				HashMap output = new HashMap();
				output.put("width", String.valueOf(w));
				output.put("height", String.valueOf(h));
				output.put("path", outPath);
				
				params = JsonUtils.toJson(output);
				deliverResult(true, params, seqNo);
							
			} else {	
				// On failure JS still receives a JSON result, with width and height 0 and the
				// original source path, so it can go on with the uncropped image.
				Log.d("MYJSINTERFACE", "cutImage fail");
				
				String tempFile = paramsArray[9];
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				InputStream fileIn;
				try {
					fileIn = new FileInputStream(new File(tempFile));
					BitmapFactory.decodeStream(fileIn, null, opt);
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				int w = 0;
				int h = 0;
				HashMap output = new HashMap();
				output.put("width", String.valueOf(w));
				output.put("height", String.valueOf(h));
				output.put("path", paramsArray[9]);

				params = JsonUtils.toJson(output);
				deliverResult(true, params, seqNo);
			}
		}
	}
	
	/**
	 * Field [1] is the path; only the image bounds are decoded, so no pixel memory is used. A file
	 * that cannot be read is only logged, and the dimensions are delivered anyway.
	 */
	private void readImageSize(String seqNo) {
		JsCommand item = (JsCommand) pendingCommands.get(seqNo);
		if (item != null) {
			String strParams = item.getParams();
			String[] paramsArray = strParams.split("<\\[\\{CDATA2\\}\\]>");
			String path = paramsArray[1];
			
			String params;

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			InputStream fileIn;
			try {
				fileIn = new FileInputStream(new File(path));
				BitmapFactory.decodeStream(fileIn, null, opt);
				fileIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			int w = opt.outWidth;
			int h = opt.outHeight;

			Log.d("MYJSINTERFACE", "binPic success");
			HashMap output = new HashMap();
			output.put("width", String.valueOf(w));
			output.put("height", String.valueOf(h));
			output.put("path", path);

			params = JsonUtils.toJson(output);
			deliverResult(true, params, seqNo);
		}
		
	}

	/**
	 * Returns "" as soon as the ImageUploadTask has started, before the upload ends, so the upload
	 * result has to arrive some other way. "No upload server" is returned only when uploadUrl is
	 * null or empty.
	 */
	public String uploadFile(String path) {
		String result = "";

		if (uploadUrl == null || uploadUrl.length() == 0) {
			result = "No upload server";
		} else {
			new ImageUploadTask(this).execute(new String[] { path });
		}
		return result;
	}
	
	/**
	 * Posts a named JS event with a parameter through the Handler, with no sequence number and no
	 * change to pendingCommands.
	 */
	public synchronized void postResult(String event, String param) {
		handler.post(new JsStringCallback(this, event, param));
	}
	
	// success 时回调 JS，并移除该请求
	public synchronized  void deliverResult(boolean success, String result, String seqNo) {
		// A success call needs the entry to exist, since its callback name is read before the
		// entry is removed. A failure call only removes the entry.
		if (success) {
			postEvent(((JsCommand) pendingCommands.get(seqNo)).getCallback(), result);
		}
		pendingCommands.remove(seqNo);
	}
	
	
	// 发送回调 js指令
	public void postEvent(String command, String params) {
		// Posting through the Handler moves the WebView call onto the Handler's thread, because
		// the calling code may run on a worker or JavaScript bridge thread.
		handler.post(new JsCallback(this, command, params));
	}
	
	public String buildPaySignedUrl(String umid, String money) {
		// A null amount returns null without contacting the server.
		if (money == null)
			return null;
		Map url_order = new HashMap();
		
		String platform = "myfax";
		// A user id containing "@alpha" switches the platform from "myfax" to "gfax", which
		// changes both the checksum input and the posted fields.
		if (umid.contains("@alpha"))
			platform = "gfax";
			
		String orderId = createOrderId();
		String signaturePlain = umid + "," + money + ",0," + "0015" + "," + platform + ",SIGN_KEY_PLACEHOLDER";
		// checkValue is Md5Utils.md5 of the comma-joined user id, amount, area 0, pay type 0015,
		// platform and a fixed suffix; the server receives the same fields next to it.
		String checkValue = Md5Utils.md5(signaturePlain);
		url_order.put("checkValue", checkValue);
		url_order.put("receipt_data", orderId);
		url_order.put("FaxID", umid);
		url_order.put("Money", money);
		url_order.put("paytype", "0015");
		url_order.put("area", "0");
		url_order.put("platform", platform);

		// 排序
		List keys = new ArrayList(url_order.keySet());
		Collections.sort(keys);

		String paraString = "";
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.get(i);
			String value = (String) url_order.get(key);

			if(i == keys.size() -1){
				//拼接时，不包括最后一个&字符
			    paraString = paraString + key + "=\"" + value+ "\"";
			} else{
				paraString = paraString + key + "=\"" + value  + "\"" +"&";
			}
		}

		// The server's response to the POST of url_order is what payMoney passes on as the signed
		// order.
		return HttpHelper.post(context, HttpHelper.withHost("http://203.0.113.1:8081/pay-1.0/AddMoney"), url_order, true);
	}

	// 这是 JS 端调用的方法，只需 sendMessage 统一处理即可。
	@JavascriptInterface
	public synchronized  void sendMessage(String command, String params, String callback) {
		Log.e("sendMessage",  "command:{"+command + "}, callback:{" + callback + "}");
		
		// The command is "seqNo<[{CDATA1}]>action", so "17<[{CDATA1}]>7" stores request 17 and
		// runs binarize. Without the marker, paras[1] throws ArrayIndexOutOfBoundsException.
		String[] paras = command.split("<\\[\\{CDATA1\\}\\]>");
		pendingCommands.put(paras[0],  new JsCommand(paras[1], params,  callback));
		// 此处直接执行 dispatch 函数
		dispatch(paras[0], false);
	}
}
