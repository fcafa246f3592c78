package com.ralrolix.gfax.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralrolix.gfax.R;

// shows a received mail (an inbox .html file) or the PNG pages of a received fax
public class DisplayMessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		WebView view = findViewById(R.id.messageView);
		String message = getIntent().getStringExtra("com.ralrolix.gfax.MESSAGE").replaceFirst("^file://", "");
		if (message.endsWith(".html")) {
			view.loadUrl("file://" + message);
		} else {
			// Any path not ending in .html must contain ".tif" and come with a numeric
			// MESSAGE_TIFFPAGES extra. Example: /d/inbox/fax.tiff with 2 pages shows
			// /d/inbox/fax_0.png and /d/inbox/fax_1.png.
			String prefix = message.substring(0, message.lastIndexOf(".tif"));
			int pages = Integer.parseInt(getIntent().getStringExtra("com.ralrolix.gfax.MESSAGE_TIFFPAGES"));
			StringBuilder html = new StringBuilder();
			for (int i = 0; i < pages; i++) {
				html.append("<img width=\"100%\" src=\"file://").append(prefix).append("_").append(i).append(".png\">");
			}
			view.loadDataWithBaseURL("file:///", html.toString(), "text/html", "utf-8", null);
		}
	}
}
