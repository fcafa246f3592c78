/*
 * OK-button handler for the page's alert dialog; confirming the JsResult lets the page's
 * JavaScript continue past alert().
 */
package com.ralrolix.gfax;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsAlertClickListener implements DialogInterface.OnClickListener{
	final MainWebChromeClient client;
	final JsResult result;
	JsAlertClickListener(final MainWebChromeClient client, final JsResult result){
		this.client=client;
		this.result=result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}
}
