/*
 * Hosts the submit and history GFragments in a ViewPager, with submit at page 0 and history at
 * page 1 in MY_TAGS order. It keeps the two radio buttons and the pager in step. It relays each
 * IUpdate event raised by either fragment to both fragments. The right action-bar button opens the
 * calendar screen, passing the day chosen on the submit page when one has been picked.
 */
package com.belnotro.android.ui.gym;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belnotro.android.R;
import com.belnotro.android.ui.IUpdate;
import com.belnotro.android.ui.MMFragmentActivity;

/**
 * <p>Gym main screen with two pages: booking submit and booking history.
 * 
 */
public class GymMainActivity extends MMFragmentActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener,IUpdate  {

	static final String TAG = "GymMainActivity";
	/**
	 * Order matters: index 0 and 1 here are the pager positions the radio buttons and
	 * onPageSelected refer to.
	 */
	static final int[] MY_TAGS = new int[] { GFragment.SUBMIT, GFragment.HISTORY };

	ViewPager viewPager;
	MyFragmentAdapter mAdapter;
	LinearLayout tabHistory, tabSubmit;
	View submitView, historyView;
	Button btnSearch;
	RadioButton rdSubmit,rdHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gym_main_tabHistory:
			rdHistory.setChecked(true);
			break;
		case R.id.gym_main_tabSubmit:
			rdSubmit.setChecked(true);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.gym_main_rdHistory:
			if (isChecked) {
				rdSubmit.setChecked(false);
				if (viewPager.getCurrentItem() != 1) {
					viewPager.setCurrentItem(1, true);
				}
			}
			break;
		case R.id.gym_main_rdSubmit:
			if (isChecked) {
				rdHistory.setChecked(false);
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0, true);
				}
			}
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
		case 0:
			rdSubmit.setChecked(true);
			break;
		case 1:
			rdHistory.setChecked(true);
			break;
		}
	}

	/**
	 * Events from one fragment reach every page, including the sender; the adapter may still be
	 * null if this is called before initViews.
	 */
	@Override
	public void onUpdate(int action, Object data) {
		if(mAdapter!=null){
			mAdapter.notifyUpate(action, data);
		}
	}
	
	protected void initViews() {
		setMMTitle(R.string.title_gym);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setBtnRight(R.drawable.action_bar_search);
		setBtnRight(onClickListener);
		
		viewPager = (ViewPager) findViewById(R.id.gym_viewpager);
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager(), MY_TAGS);
		viewPager.setAdapter(mAdapter);

		tabHistory = (LinearLayout) findViewById(R.id.gym_main_tabHistory);
		tabSubmit = (LinearLayout) findViewById(R.id.gym_main_tabSubmit);
		rdSubmit = (RadioButton) findViewById(R.id.gym_main_rdSubmit);
		rdHistory = (RadioButton) findViewById(R.id.gym_main_rdHistory);

		viewPager.setOnPageChangeListener(this);
		tabHistory.setOnClickListener(this);
		tabSubmit.setOnClickListener(this);
		rdSubmit.setOnCheckedChangeListener(this);
		rdHistory.setOnCheckedChangeListener(this);
	}

	protected void search() {
		String day = mAdapter.getday();
		Intent intent = new Intent(this, GymCalendarActivity.class);
		// The day is passed on only when it is non-empty and is not the "select a day" prompt
		// text.
		if (!TextUtils.isEmpty(day) && !(day.equals(getString(R.string.txt_gym_select_day)))) {
			intent.putExtra(GymCalendarActivity.INTENT_PARMS_DATE, day);
		}
		startActivity(intent);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.gym_main;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				search();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	};

	/**
	 * Holds the page fragments in an array so events and the chosen day can be reached by
	 * position.
	 */
	class MyFragmentAdapter extends FragmentPagerAdapter {

		int[] mTags;
		GFragment[] mFragments;

		public MyFragmentAdapter(FragmentManager fm, int[] tags) {
			super(fm);
			this.mTags = tags;
			mFragments = new GFragment[mTags.length];
			for (int i = 0; i < mTags.length; i++) {
				GFragment fragment = GFragment.createInstance(mTags[i]);
				fragment.setOnUpate(GymMainActivity.this);
				mFragments[i] = fragment;
			}
		}

		/**
		 * Returns the day from the first GymSubmitFragment among the pages, or null if there is
		 * none.
		 */
		public String getday(){
			for(GFragment fragment:mFragments){
				if(fragment instanceof GymSubmitFragment){
					return ((GymSubmitFragment)fragment).getDay();
				}
			}
			return null;
		}
		
		public void notifyUpate(int action,Object data){
			for(GFragment fragment:mFragments){
				fragment.onUpdate(action, data);
			}
		}
		
		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GFragment fragment = (GFragment) super.instantiateItem(container, position);
			mFragments[position] = fragment;
			fragment.setOnUpate(GymMainActivity.this);
			return fragment;
		}
		
		@Override
		public int getCount() {
			return mFragments.length;
		}
	}
}
