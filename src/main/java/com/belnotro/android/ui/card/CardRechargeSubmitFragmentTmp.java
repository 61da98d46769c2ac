/*
 * Inflates the card_recharge_submit_tmp layout as a CFragment page. Its click and checked-change
 * callbacks and initViews all have empty bodies, so the page reacts to no input.
 * CFragment.createInstance never returns this type.
 */
package com.belnotro.android.ui.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.belnotro.android.R;

/**
 * 提交缴费
 */
public class CardRechargeSubmitFragmentTmp extends CFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	
	static final String TAG = "CardRechargeSubmitFragmentTmp";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity is created, when getView can already return the layout inflated
		// in onCreateView.
		initViews();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.card_recharge_submit_tmp, container,false);
		return view;
	}

	protected void initViews() {
	
	}

}
