/*
 * Background task that saves a GCM registration id under "gtoken" in the shared "user"
 * preferences. When the id is longer than 10 characters, it first marks GCM as registered on the
 * server.
 */
package com.ralrolix.gfax;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

class GcmRegisterTask extends AsyncTask<String, Void, Void>{

	final Main activity;

	GcmRegisterTask(final Main activity){
		this.activity=activity;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		Log.e("MIAN", "注册结果是....");
		// Shorter values, such as an empty id, are still stored but are not marked as registered.
		if(params[0].length()>10)
       	 GCMRegistrar.setRegisteredOnServer(activity.context, true);
        SharedPreferences userInfo= activity.context.getSharedPreferences("user", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString("gtoken", params[0]);
        editor.commit();
        editor.apply();
		return null;
	}
	

}
