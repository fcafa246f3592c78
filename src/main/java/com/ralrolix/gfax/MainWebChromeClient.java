/*
 * WebChromeClient for Main's WebView. It sends page console output to the log, grants more storage
 * to web databases and shows JavaScript alerts as native dialogs.
 */
package com.ralrolix.gfax;

import android.app.AlertDialog;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

class MainWebChromeClient extends WebChromeClient{
	
	final Main activity;
	
	MainWebChromeClient(final Main activity){
		this.activity=activity;
	}
	
    /**
     * Older form of the console callback; both forms write the same log line.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.d("webconsole", message+" -- "+sourceID+" : "+lineNumber);
    }
    
    @Override  
    public boolean onConsoleMessage(ConsoleMessage cm) {  
        Log.d("webconsole", cm.message() + " -- "  
                             + cm.sourceId() + " : "  
                             + cm.lineNumber() );  
        // Returning true marks the message as handled, so WebView does not log it again.
        return true;  
    }  
    
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,             long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
              // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
              quotaUpdater.updateQuota(estimatedSize * 2);
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", new JsAlertClickListener(this, result));
      alertDialog.setCancelable(false);
      alertDialog.create();
      alertDialog.show();
      // Returning true tells WebView that the app shows the alert itself. The page waits until
      // JsAlertClickListener confirms, and since the dialog cannot be cancelled, OK is the only
      // way out.
      return true;
    }
}
