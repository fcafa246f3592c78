/*
 * Handles the pay button: passes the SIGNORDERURL extra of the activity's intent to
 * BillingService.pay on the click's thread and shows the returned text as-is in the payResult
 * view.
 */
package com.ralrolix.gfax.alipay;

import android.view.View;
import android.widget.TextView;

import com.ralrolix.gfax.R;

import billing.BillingService;

class PayClickListener implements View.OnClickListener {
	final PayDemoActivity activity;

	PayClickListener(PayDemoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String answer = BillingService.pay(activity.getIntent().getStringExtra("SIGNORDERURL"));
		((TextView) activity.findViewById(R.id.payResult)).setText(answer);
	}
}
