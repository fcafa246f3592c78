/*
 * Dialog button handler that sends the app back to its login page through Main's static
 * reloadLoginPage.
 */
package com.ralrolix.gfax;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener{
	
	final Main activity;
	
	ExitClickListener(final Main activity){
		this.activity=activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Main.reloadLoginPage();
	}
}
