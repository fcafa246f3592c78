/*
 * Dialog click handler that reports a confirmation back through MyJsInterface, tagged with the
 * sequence number it was created with.
 */
package com.ralrolix.gfax.utils;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final MyJsInterface jsInterface;
    final String seqNo;

    ConfirmClickListener(MyJsInterface jsInterface, String seqNo) {
       this.jsInterface = jsInterface;
       this.seqNo = seqNo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
       // The which argument is never checked, so every button this listener is attached to reports
       // true with "1".
       jsInterface.deliverResult(true, "1", this.seqNo);
    }
 }
