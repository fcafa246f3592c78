/*
 * Runnable that calls a named JavaScript function in the WebView with one string argument, quoted
 * as a JSON string literal.
 */
package com.ralrolix.gfax.utils;

import android.util.Log;

import org.json.JSONObject;

class JsStringCallback implements Runnable {
    final MyJsInterface jsInterface;
    final String functionName;
    final String argument;

    JsStringCallback(MyJsInterface jsInterface, String functionName, String argument) {
       this.jsInterface = jsInterface;
       this.functionName = functionName;
       this.argument = argument;
    }

    @Override
    public void run() {
       // String.valueOf turns a null argument into the text null before quoting, and quote escapes
       // inner quotes, so a"b becomes fn("a\"b").
       String code = "javascript:"+ this.functionName +"(" + JSONObject.quote(String.valueOf(this.argument)) + ")" ;
       Log.e("MYJSINTERFACE", code );
       jsInterface.webView.loadUrl(code);
    }
}
