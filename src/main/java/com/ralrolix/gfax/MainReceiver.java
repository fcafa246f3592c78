/*
 * Broadcast receiver of the Main activity, linking the fax service, the socket thread and the web
 * page. Send results and incoming messages go to the page through jsInterface, and each incoming
 * message plays a sound. Token broadcasts update or clear the shared "user" preferences. Network
 * changes and start or stop requests control FaxService, share and view intents go to
 * handleShareIntent, and an update-ready broadcast opens the update dialog.
 */
package com.ralrolix.gfax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class MainReceiver extends BroadcastReceiver{
	
	final Main activity;
	
	MainReceiver(final Main activity){
		this.activity=activity;
	}
	
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
    	String cmd;
    	
        if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_NOTI")) {
            cmd = intent.getStringExtra("msg");
			// The msg is the JSON result that FaxSocketThread builds in push mode.
			activity.jsInterface.postEvent("onSendMessage", cmd);
		}else if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_MSG")) {
            cmd = intent.getStringExtra("msg");
            try {
             	   // URLEncoder writes spaces as +, so they are turned into %20: "a b&c" becomes
             	   // "a%20b%26c". If encoding fails, the raw text is posted.
             	   cmd = URLEncoder.encode(cmd, "utf-8").replace("+", "%20");
        	  }catch (UnsupportedEncodingException e) {
        		  e.printStackTrace();
        	 }
			activity.jsInterface.postResult("resultNotify", cmd);
			// A new player is created for each message, and SoundCompletionListener releases it
			// when playback ends; a null player means no sound is played.
			MediaPlayer player = MediaPlayer.create(context, R.raw.message);
			if (player != null) {
				player.setOnCompletionListener(new SoundCompletionListener(this));
				player.start();
			}
        } else if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_REMOVETOKEN")) {
            // Sent when the server refuses a helo token, so the next login falls back to AUTH with
            // the password.
            SharedPreferences.Editor editor = activity.getSharedPreferences("user", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
            editor.remove("gtoken");
			editor.remove("gvalid");
			editor.remove("token");
            editor.commit();
            editor.apply();
		} else if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_TOKEN")) {
			SharedPreferences shareStore = activity.getSharedPreferences("user", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			String uid = intent.getStringExtra("uid");
			String token = intent.getStringExtra("token");
            String passwd = intent.getStringExtra("passwd");
            String gtoken = intent.getStringExtra("gtoken");
			String gvalid = intent.getStringExtra("gvalid");

		    SharedPreferences.Editor edit = shareStore.edit();
           // If the uid differs from the stored one, none of the stored values belong to this
           // account, so everything is cleared before writing.
           if (!uid.equals(shareStore.getString("uid", null))) {
               edit.clear();
          }
			// A gcm token from the intent wins; otherwise the id in Main.gcmRegistrationId is
			// used, if there is one.
			if (gtoken != null) {
				edit.putString("gtoken", gtoken);
			} else if (Main.gcmRegistrationId != null) {
				edit.putString("gtoken", Main.gcmRegistrationId);
			}
			if (gvalid != null) {
				edit.putString("gvalid", gvalid);
			}
			edit.putString("uid", uid);
			if (token != null) {
				edit.putString("token", token);
			}
			if (passwd != null) {
				// The password is stored Base64-encoded without line breaks and is also kept in
				// activity.faxPassword.
				activity.faxPassword = Base64.encodeToString(passwd.getBytes(), Base64.NO_WRAP);
           		edit.putString("passwd", activity.faxPassword);
			}
			edit.commit();
			edit.apply();
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
           ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
           // Losing every network stops the service. Any other connectivity change starts it,
           // except during first launch, which MainWebViewClient ends when the page moves past
           // login.html.
           if (activeNetInfo == null) {
				if (Main.isFaxServiceRunning(activity)) {
					activity.stopService(new Intent(activity, FaxService.class));
				}
           } else if (!activity.firstLaunch) {  
				activity.startFaxService();
           }
		} else if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_GCMONLINE")) {
			// nothing to do
        } else if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_SERVICE_START")) {
			// A running service is stopped first, so this always gives a fresh start.
			if (Main.isFaxServiceRunning(activity)) {
				activity.stopService(new Intent(activity, FaxService.class));
			}
			activity.startFaxService();
        } else if (intent.getAction().equals("com.ralrolix.gfax.RECEIVE_SERVICE_STOP")) {
			if (Main.isFaxServiceRunning(activity)) {
				activity.stopService(new Intent(activity, FaxService.class));
			}
        } else if (intent.getAction().equals(Intent.ACTION_SEND) 
					|| intent.getAction().equals(Intent.ACTION_PICK)
        			|| intent.getAction().equals(Intent.ACTION_EDIT)
        			|| intent.getAction().equals(Intent.ACTION_VIEW)) {
			activity.handleShareIntent(intent);
		} else if (intent.getAction().equals("com.ralrolix.gfax.UPDATE_JS_READY")) {
			activity.showUpdateDialog();
		} else if (intent.getAction().equals("com.ralrolix.gfax.UPDATE_APP_READY")) {
        }
    }
}
