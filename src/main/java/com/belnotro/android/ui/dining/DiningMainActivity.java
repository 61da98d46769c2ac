/*
 * Hosts the submit and history DFragments in a ViewPager, with two radio-button tabs kept in step
 * with the pager. Clicking a tab layout checks its button. Checking a button unchecks the other
 * and moves the pager, and a swipe checks the matching button through onPageSelected. The loop
 * stops because setChecked on a button that is already checked fires no change event. The activity
 * is each fragment's update listener, and onUpdate passes every update to all fragments, the
 * sender included.
 */
package com.belnotro.android.ui.dining;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belnotro.android.R;
import com.belnotro.android.ui.IUpdate;
import com.belnotro.android.ui.MMFragmentActivity;

public class DiningMainActivity extends MMFragmentActivity implements
		CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener,
		View.OnClickListener, IUpdate {

	static final String TAG = "DiningMainActivity";

	ViewPager viewPager;

	RadioButton rdSubmit;

	RadioButton rdHistory;

	LinearLayout tabSubmit;

	LinearLayout tabHistory;

	Button btnSearch;

	View submitView;

	View historyView;

	MyFragmentAdapter mAdapter;

	/**
	 * Array order fixes pager positions, 0 for submit and 1 for history; onCheckedChanged and
	 * onPageSelected hardcode these indices.
	 */
	static final int MY_TAGS[] = { DFragment.SUBMIT, DFragment.HISTORY };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dining_main_tabSubmit:
			rdSubmit.setChecked(true);
			break;
		case R.id.dining_main_tabHistory:
			rdHistory.setChecked(true);
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {

		switch (button.getId()) {
		case R.id.dining_main_rdSubmit:
			if (isChecked) {
				rdHistory.setChecked(false);
				// Moves only when needed. onPageSelected then re-checks the already-checked
				// button, which fires nothing further.
				if (viewPager.getCurrentItem() != 0)
					viewPager.setCurrentItem(0, true);
			}
			break;
		case R.id.dining_main_rdHistory:
			if (isChecked) {
				rdSubmit.setChecked(false);
				if (viewPager.getCurrentItem() != 1)
					viewPager.setCurrentItem(1, true);
			}
			break;
		default:
			break;
		}
	}

	protected void initViews() {
		setMMTitle(R.string.title_dining);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.dining_viewpager);
		// The adapter is set before any listener is attached, so building it fires no page-change
		// callbacks.
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager(), MY_TAGS);
		viewPager.setAdapter(mAdapter);

		tabHistory = (LinearLayout) findViewById(R.id.dining_main_tabHistory);
		tabSubmit = (LinearLayout) findViewById(R.id.dining_main_tabSubmit);
		rdSubmit = (RadioButton) findViewById(R.id.dining_main_rdSubmit);
		rdHistory = (RadioButton) findViewById(R.id.dining_main_rdHistory);

		viewPager.setOnPageChangeListener(this);
		tabHistory.setOnClickListener(this);
		tabSubmit.setOnClickListener(this);
		rdSubmit.setOnCheckedChangeListener(this);
		rdHistory.setOnCheckedChangeListener(this);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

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

	protected int getLayoutId() {
		return R.layout.dining_main;
	}

	/**
	 * Creates one DFragment per tag at construction and registers the activity as each fragment's
	 * update listener.
	 */
	class MyFragmentAdapter extends FragmentPagerAdapter {

		int mTags[];

		DFragment mFragments[];

		public MyFragmentAdapter(FragmentManager fm, int tags[]) {
			super(fm);
			mTags = tags;
			mFragments = new DFragment[tags.length];
			for (int i = 0; i < mTags.length; i++) {
				mFragments[i] = DFragment.createInstance(mTags[i]);
				mFragments[i].setOnUpate(DiningMainActivity.this);
			}
		}

		public void notifyUpate(int what, Object obj) {
			for (DFragment fragment : mFragments) {
				fragment.onUpdate(what, obj);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation the FragmentManager can return a restored fragment instead of the
			// one from getItem. Replacing the array entry and registering again keeps notifyUpate
			// reaching the fragments actually shown.
			mFragments[position] = (DFragment) super.instantiateItem(container, position);
			mFragments[position].setOnUpate(DiningMainActivity.this);
			return mFragments[position];
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

	}

	@Override
	public void onUpdate(int what, Object obj) {
		// mAdapter is null until initViews has run, so earlier updates are dropped.
		if (mAdapter != null) {
			mAdapter.notifyUpate(what, obj);
		}
	}

}
