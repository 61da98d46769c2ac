/*
 * Hosts the cinema screen: a two-page ViewPager, with the list at index 0 and the history at index
 * 1, kept in step with a pair of radio buttons and their tab layouts. A tab click checks its radio
 * button. The checked-change handler then unchecks the other button and moves the pager, and a
 * swipe checks the matching radio button. The activity is the IUpdate listener of both fragments
 * and relays each update to all of them through the adapter, the sender included.
 */
package com.belnotro.android.ui.cinema;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belnotro.android.R;
import com.belnotro.android.ui.IUpdate;
import com.belnotro.android.ui.MMFragmentActivity;

public class CinemaMainActivity 
	extends MMFragmentActivity
	implements CompoundButton.OnCheckedChangeListener , View.OnClickListener ,ViewPager.OnPageChangeListener ,IUpdate{

	static final String TAG = CinemaMainActivity.class.getSimpleName();
	
	LinearLayout tabList , tabHistory;
	RadioButton rdList,rdHistory;
	MyFragmentAdapter mAdapter;
	ViewPager viewPager;
	View submitView , historyView;
	/**
	 * The order sets the page positions: position 0 gets the LIST fragment and position 1 the
	 * HISTORY fragment, matching onPageSelected and onCheckedChanged.
	 */
	static final int[] MTAGS = new int[]{CFragment.LIST, CFragment.HISTORY};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// A swipe checks the matching button; onCheckedChanged then finds the pager already on
		// that page and does not move it.
		switch (index) {
		case 0:
			rdList.setChecked(true);
			break;
		case 1:
			rdHistory.setChecked(true);
			break;
		default:break;
		}
	}
	
	@Override
	public void onUpdate(int type, Object data) {
		// Updates that arrive before initViews builds the adapter are dropped.
		if(mAdapter!=null){
			mAdapter.notifyUpate(type, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The tab layouts only check their radio button; the page change follows from
		// onCheckedChanged.
		case R.id.cinema_main_tabHistory:
			rdHistory.setChecked(true);
			break;
		case R.id.cinema_main_tabList:
			rdList.setChecked(true);
			break;
		default:break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The other button is unchecked in code. The current-item check skips setCurrentItem when
		// a swipe has already selected that page.
		switch (buttonView.getId()) {
		case R.id.cinema_main_rdHistory:
			if(isChecked){
				rdList.setChecked(false);
				if(viewPager.getCurrentItem()!=1)
					viewPager.setCurrentItem(1,true);
			}
			break;
		case R.id.cinema_main_rdList:
			if(isChecked){
				rdHistory.setChecked(false);
				if(viewPager.getCurrentItem()!=0)
					viewPager.setCurrentItem(0,true);
			}
			break;
		default:break;
		}
	}

	protected void initViews() {
		setMMTitle(R.string.title_cinema_submit);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rdList = (RadioButton) findViewById(R.id.cinema_main_rdList);
		rdHistory = (RadioButton) findViewById(R.id.cinema_main_rdHistory);
		tabList = (LinearLayout) findViewById(R.id.cinema_main_tabList);
		tabHistory = (LinearLayout) findViewById(R.id.cinema_main_tabHistory);
		
		viewPager = (ViewPager) findViewById(R.id.cinema_viewpager);
		// The adapter's constructor creates both fragments, each with this activity as its update
		// listener.
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager(),MTAGS);
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(this);
		rdList.setOnCheckedChangeListener(this);
		rdHistory.setOnCheckedChangeListener(this);
		tabList.setOnClickListener(this);
		tabHistory.setOnClickListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cinema_main;
	}
	
	class MyFragmentAdapter extends FragmentPagerAdapter{

		int[] mTags;
		CFragment[] mFragments;
		
		public MyFragmentAdapter(FragmentManager fm ,int[] tags) {
			super(fm);
			mTags = tags;
			mFragments = new CFragment[mTags.length];
			for (int i = 0; i < mTags.length; i++) {
				mFragments[i] = CFragment.createInstance(mTags[i]);
				mFragments[i].setOnUpate(CinemaMainActivity.this);
			}
		}

		/**
		 * Every fragment gets the update, the sender included, and each decides from the type and
		 * data whether to act.
		 */
		public void notifyUpate( int type , Object data){
			for (CFragment fragment : mFragments) {
				fragment.onUpdate(type, data);
			}
		}
		
		@Override
		public Fragment getItem(int index) {
			return mFragments[index];
		}

		/**
		 * FragmentPagerAdapter can return a fragment the FragmentManager already holds instead of
		 * calling getItem. The array entry is therefore replaced with that fragment and its
		 * listener is set again, so notifyUpate reaches the fragments actually shown.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			CFragment fragment = (CFragment) super.instantiateItem(container, position);
			mFragments[position] = fragment;
			fragment.setOnUpate(CinemaMainActivity.this);
			return fragment;
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}
	}
}
