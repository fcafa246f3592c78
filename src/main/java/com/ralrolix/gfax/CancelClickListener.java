/*
 * Dialog button handler that does nothing, so pressing the button only dismisses the dialog.
 */
package com.ralrolix.gfax;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
	final Main activity;
	CancelClickListener(final Main activity){
		this.activity=activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

}
