/*
 * Broadcast receiver held by FaxService that reacts to its socket thread and to resume requests.
 * When the app is in front, a pushed message is forwarded as RECEIVE_MSG; otherwise a notification
 * is shown and the message is queued in service.pendingMessages. RECEIVE_SERVICE_RESUME reloads
 * the saved credentials and reconnects if needed. RECEIVE_SERVICE_DISCONNECT, which
 * FaxSocketThread sends when its connection ends, reconnects unless a live connection remains.
 */
package com.ralrolix.gfax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

class FaxServiceReceiver extends BroadcastReceiver{
	
	final FaxService service;
	
	FaxServiceReceiver(final FaxService service){
		this.service=service;
	}
	
    /**
     * Because onReceive is synchronized, calls on this receiver never overlap.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
    	if(intent.getAction().equals("com.ralrolix.gfax.RECEIVE_SERVICE")){
    		
    		String msg=intent.getStringExtra("msg");
    		if(service.isAppInForeground(context)){
        		Log.e("FaxService", "收到消息了:"+msg);
        		sendMessage(context, msg);
        	}else{
        		service.showNotification(context, "您有新的消息");
 	              // The oldest entry is dropped once the queue holds more than 20, so it peaks at
 	              // 21: at 21 entries one is removed and the new one brings it back to 21.
 	              if( service.pendingMessages.size()>20 ) {
 	                      // too many messages, drop oldest one
 	            	  service.pendingMessages.remove(0);
 	              }
 	              service.pendingMessages.add(msg);
 	              Log.e("FaxService", service.pendingMessages.size()+" one new: "+msg);
        	}
       }else if(intent.getAction().equals("com.ralrolix.gfax.RECEIVE_SERVICE_RESUME")){
    	   service.resetConnectionState(context);

	  	   SharedPreferences userInfo = service.getSharedPreferences("user", Context.MODE_PRIVATE);
	  	   // Credentials come from the "user" preferences, except the password, which is taken
	  	   // from the intent.
	  	   service.uid = userInfo.getString("uid", null);
	  	   service.token = userInfo.getString("token", null);
	  	   service.password = intent.getStringExtra("passwd");
	  	   service.gcmToken = userInfo.getString("gtoken", null);
	  	   service.gcmValid = userInfo.getString("gvalid", "");
	  	   Log.d("FaxService", "RECEIVE_SERVICE_RESUME");
	  	 // Reconnects only if there is no thread, the thread has ended, or the IDLE probe in
	  	 // checkConnected finds the socket closed.
	  	 if( service.socketThread==null || !service.socketThread.isAlive() || !service.socketThread.checkConnected() ){
	  		 Log.d("FaxService", "reconnect");
	  		 service.connect();
	  	 }
       }else if(intent.getAction().equals("com.ralrolix.gfax.RECEIVE_SERVICE_DISCONNECT")){
           if (service.socketThread == null||!service.socketThread.isAlive() || !service.socketThread.checkConnected()) {
               //如果没有在连接状态
               service.connect();
               Log.d("FaxService", "RECEIVE_SERVICE_DISCONNECT");
          }
       }

    }
    
    void sendMessage(Context context, String msg){
    	Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_MSG");
    	intent.putExtra("msg", msg);
    	context.sendBroadcast(intent);
    }
}
