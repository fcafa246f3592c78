/*
 * Runnable that calls a named JavaScript function in MyJsInterface's WebView by loading a
 * javascript: URL.
 */
package com.ralrolix.gfax.utils;

import android.util.Log;

class JsCallback implements Runnable {
    final MyJsInterface jsInterface;
    final String functionName;
    final String argument;

    JsCallback(MyJsInterface jsInterface, String functionName, String argument) {
       this.jsInterface = jsInterface;
       this.functionName = functionName;
       this.argument = argument;
    }

    @Override
    public void run() {
       // argument is inserted unquoted as script source, so it must already be a JS expression;
       // for example fn with 42 gives javascript:fn(42).
       String code = "javascript:"+ this.functionName +"(" + this.argument + ")" ;
       Log.e("callback", code );
       jsInterface.webView.loadUrl(code);
    }
 }
