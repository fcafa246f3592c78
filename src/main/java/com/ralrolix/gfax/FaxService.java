/*
 * On each start, the service reads the saved uid, token and push-token values from the "user"
 * preferences, takes the password from the start intent, and opens a FaxSocketThread with them. A
 * FaxServiceReceiver for three broadcast actions is registered from onCreate until onDestroy, and
 * onDestroy also stops and closes the current socket thread. showNotification posts one
 * notification with a sound, and resetConnectionState removes it after delivering pendingMessages
 * through the receiver.
 */
package com.ralrolix.gfax;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// keeps the connection to the push server and hands its messages on
public class FaxService extends Service {
	static final int NOTIFICATION_ID = 1;

	/**
	 * Emptied only by resetConnectionState, after every entry has been delivered in list order.
	 */
	List<String> pendingMessages = new ArrayList<String>();
	String uid;
	String token;
	String password;
	String gcmToken;
	String gcmValid;
	FaxSocketThread socketThread;
	private FaxServiceReceiver receiver = new FaxServiceReceiver(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralrolix.gfax.RECEIVE_SERVICE");
		filter.addAction("com.ralrolix.gfax.RECEIVE_SERVICE_RESUME");
		filter.addAction("com.ralrolix.gfax.RECEIVE_SERVICE_DISCONNECT");
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Read again on every start, so values saved since the last start are used; gvalid
		// defaults to an empty string and the others default to null.
		SharedPreferences userInfo = getSharedPreferences("user", Context.MODE_PRIVATE);
		uid = userInfo.getString("uid", null);
		token = userInfo.getString("token", null);
		gcmToken = userInfo.getString("gtoken", null);
		gcmValid = userInfo.getString("gvalid", "");
		// The password comes only from this extra and never from the preferences, so a start
		// without the extra connects with a null password.
		password = intent.getStringExtra("passwd");
		connect();
		// START_NOT_STICKY: if the process is killed, the system does not restart the service, so
		// no connection exists until something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		// Null when the service was created but never started, because only connect assigns it.
		if (socketThread != null) {
			socketThread.setStopped(true);
			socketThread.closeSocket();
		}
		super.onDestroy();
	}

	void connect() {
		Log.d("FaxService", "connect " + uid);
		// Each call builds a fresh thread from the current field values; the last two constructor
		// arguments are always null here.
		socketThread = new FaxSocketThread(this, uid, token, password, gcmToken, gcmValid, null, null);
		socketThread.start();
	}

	boolean isAppInForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Finds the process whose name equals the package name and returns false when no such
		// process is listed.
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.processName.equals(context.getPackageName())) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	void showNotification(Context context, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists does nothing, so repeating this for every message
		// changes nothing.
		manager.createNotificationChannel(new NotificationChannel("gfax", "gfax", NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Main.class), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, "gfax")
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("gfax")
				.setContentText(text)
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		// The fixed id makes a new message replace the previous notification instead of adding
		// another, and resetConnectionState cancels it by the same id.
		manager.notify(NOTIFICATION_ID, notification);
		// create returns null when the sound cannot be prepared, and then playback is skipped.
		MediaPlayer player = MediaPlayer.create(context, R.raw.message);
		if (player != null) {
			player.setOnCompletionListener(new ServiceCompletionListener(this));
			player.start();
		}
	}

	// hands the kept messages to the page
	void resetConnectionState(Context context) {
		for (String msg : pendingMessages) {
			receiver.sendMessage(context, msg);
		}
		pendingMessages.clear();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
