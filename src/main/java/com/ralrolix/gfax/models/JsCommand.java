/*
 * Holds one page command as three strings (action, params and callback), fixed at construction and
 * only readable afterwards.
 */
package com.ralrolix.gfax.models;

public class JsCommand {
	private String action;
	private String params;
	private String callback;

	public JsCommand(String action, String params, String callback) {
		this.action = action;
		this.params = params;
		this.callback = callback;
	}

	public String getAction() {
		return action;
	}

	public String getParams() {
		return params;
	}

	public String getCallback() {
		return callback;
	}
}
