/*
 * A WebView subclass that adds no behavior; the shorter constructors chain to the three-argument
 * one, passing null attributes and style 0.
 */
package com.ralrolix.gfax.models.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebview extends WebView { 
	
	public MyWebview(Context context) { 
		this(context, null); 
	} 

	public MyWebview(Context context, AttributeSet attrs) { 
		this(context, attrs, 0); 
	} 

	public MyWebview(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
	} 
	
}
