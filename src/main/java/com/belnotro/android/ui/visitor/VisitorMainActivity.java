/*
 * Hosts the visitor submit and history pages in a ViewPager, with clickable tabs and radio buttons
 * kept in step with the current page. Tab clicks check a radio button, a checked button moves the
 * pager, and a page swipe checks the matching button. The activity is the update listener of both
 * fragments and passes each update on to every fragment. A "qrcode" update from the submit page
 * also switches to history.
 */
package com.belnotro.android.ui.visitor;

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

public class VisitorMainActivity extends MMFragmentActivity implements ViewPager.OnPageChangeListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, IUpdate {

	static final String TAG = VisitorMainActivity.class.getSimpleName();

	/**
	 * The array order gives the pager positions: 0 is submit and 1 is history, which
	 * onCheckedChanged and onPageSelected rely on.
	 */
	static final int[] FRAGMENT_TAGS = { VisitorFragment.SUBMIT, VisitorFragment.HISTORY };

	LinearLayout tabSubmit;
	LinearLayout tabHistory;
	RadioButton rdSubmit;
	RadioButton rdHistory;
	ViewPager viewPager;

	MyFragmentAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.visitor_main;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.visitor_main_tabHistory:
			rdHistory.setChecked(true);
			break;

		case R.id.visitor_main_tabSubmit:
			rdSubmit.setChecked(true);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The page is changed only when it differs, and re-checking an already checked button
		// fires no change, so the radio-to-pager-to-radio cycle stops after one round.
		switch (buttonView.getId()) {
		case R.id.visitor_main_rdHistory:
			if (isChecked) {
				rdSubmit.setChecked(false);
				if (viewPager.getCurrentItem() != 1) {
					viewPager.setCurrentItem(1, true);
				}
			}
			break;
		case R.id.visitor_main_rdSubmit:

			if (isChecked) {
				rdHistory.setChecked(false);
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0, true);
				}
			}
			break;
		}
	}

	protected void initViews() {
		setMMTitle(R.string.title_visitor);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		tabSubmit = (LinearLayout) findViewById(R.id.visitor_main_tabSubmit);
		tabHistory = (LinearLayout) findViewById(R.id.visitor_main_tabHistory);
		rdSubmit = (RadioButton) findViewById(R.id.visitor_main_rdSubmit);
		rdHistory = (RadioButton) findViewById(R.id.visitor_main_rdHistory);
		viewPager = (ViewPager) findViewById(R.id.visitor_viewpager);

		mAdapter = new MyFragmentAdapter(getSupportFragmentManager(), FRAGMENT_TAGS);
		viewPager.setAdapter(mAdapter);
		// Page changes made by swiping come back through onPageSelected, which keeps the radio
		// buttons matched to the shown page.
		viewPager.setOnPageChangeListener(this);
		rdSubmit.setOnCheckedChangeListener(this);
		rdHistory.setOnCheckedChangeListener(this);
		tabSubmit.setOnClickListener(this);
		tabHistory.setOnClickListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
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

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onUpdate(int tag, Object obj) {
		// The update is passed to every fragment, including the one that sent it; the history page
		// reloads on "submit".
		if (mAdapter != null) {
			mAdapter.notifyUpate(tag, obj);
		}
		// Checking the history button switches the pager to position 1 through onCheckedChanged.
		if (tag == VisitorFragment.SUBMIT && obj.toString().equals("qrcode")) {
			rdHistory.setChecked(true);
		}
	}

	class MyFragmentAdapter extends FragmentPagerAdapter {

		VisitorFragment[] mFragments;
		int[] mTags;

		/**
		 * Both fragments are created up front with this activity as their listener. getItem
		 * returns these same instances; instantiateItem puts in their place the ones the fragment
		 * manager restores after the activity is recreated.
		 */
		public MyFragmentAdapter(FragmentManager fm, int[] tags) {
			super(fm);
			mTags = tags;
			mFragments = new VisitorFragment[mTags.length];
			for (int i = 0; i < mTags.length; i++) {
				VisitorFragment fragment = VisitorFragment.createInstance(mTags[i]);
				fragment.setOnUpate(VisitorMainActivity.this);
				mFragments[i] = fragment;
			}
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			VisitorFragment fragment = (VisitorFragment) super.instantiateItem(container, position);
			fragment.setOnUpate(VisitorMainActivity.this);
			mFragments[position] = fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

		/**
		 * Each stored fragment gets the update, whether or not its page is currently shown.
		 */
		public void notifyUpate(int tag, Object obj) {
			for (VisitorFragment fragment : mFragments) {
				fragment.onUpdate(tag, obj);
			}
		}
	}
}
