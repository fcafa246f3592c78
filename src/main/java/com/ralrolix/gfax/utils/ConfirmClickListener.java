package com.ralrolix.gfax.utils;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final MyJsInterface jsInterface;
    final String payload;

    ConfirmClickListener(MyJsInterface jsInterface, String payload) {
       this.jsInterface = jsInterface;
       this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
       jsInterface.deliverResult(true, "1", this.payload);
    }
 }
