/*
 * Shows the appoint_main layout inside the base activity's frame and puts a back icon on the left
 * action-bar button, which closes the screen when tapped.
 */
package com.belnotro.android.ui.appoint;

import android.os.Bundle;
import android.view.View;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;

/**
 * 手机预约
 * 
 */
public class AppointMainActivity extends MMBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBtnLeft( R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.appoint_main;
	}

}
