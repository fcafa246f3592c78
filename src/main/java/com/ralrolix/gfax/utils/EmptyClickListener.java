/*
 * Dialog click handler that does nothing, for buttons that need no action beyond the dialog's own
 * behaviour.
 */
package com.ralrolix.gfax.utils;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
    final MyJsInterface jsInterface;

    EmptyClickListener( MyJsInterface jsInterface ) {
       this.jsInterface = jsInterface;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
 }
