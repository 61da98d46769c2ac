/*
 * Shows two entries, each opening another screen on tap: CommonPropertyActivity for property and
 * GymCalendarActivity for the gym. The back button finishes this activity.
 */
package com.belnotro.android.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.ui.gym.GymCalendarActivity;

/**
 * Menu with property and gym entries.
 */
public class CommonMenuActivity extends MMBaseActivity implements View.OnClickListener {
	final static String TAG = CommonMenuActivity.class.getSimpleName();

	TextView btnProperty;
	TextView btnGym;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	protected void initViews(){
		setMMTitle(R.string.title_public_menu);
		// The first call sets the back icon, and the second attaches a listener that finishes the
		// activity.
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnProperty = (TextView) findViewById(R.id.public_menu_btnProperty);
		btnGym = (TextView) findViewById(R.id.public_menu_btnGym);

		btnProperty.setOnClickListener(this);
		btnGym.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Matches on view id, so a click from any other view does nothing.
		switch(v.getId()){
			case R.id.public_menu_btnProperty:
				startActivity(new Intent(getApplicationContext(), CommonPropertyActivity.class));
				break;
			case R.id.public_menu_btnGym:
				startActivity(new Intent(getApplicationContext(), GymCalendarActivity.class));
				break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.public_menu;
	}

}
