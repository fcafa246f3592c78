/*
 * Fills the payInfo text from the pay_info string resource with the UMID and AMOUNT extras, in
 * that order. It then attaches a PayClickListener, which reads the same intent when the button is
 * pressed.
 */
package com.ralrolix.gfax.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralrolix.gfax.R;

// shows the amount for the account; its pay button hands the signed order to the billing service
public class PayDemoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		((TextView) findViewById(R.id.payInfo)).setText(getString(R.string.pay_info,
				getIntent().getStringExtra("UMID"), getIntent().getStringExtra("AMOUNT")));
		findViewById(R.id.payButton).setOnClickListener(new PayClickListener(this));
	}
}
