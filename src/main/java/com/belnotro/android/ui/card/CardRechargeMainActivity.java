/*
 * Hosts the card recharge submit and history pages in a ViewPager that stays in step with two tab
 * radio buttons. Tapping a tab checks its button, checking a button unchecks the other and moves
 * the pager, and swiping checks the matching button, so every path settles on one state. Updates
 * raised by either fragment come back here through IUpdate and are passed to both fragments. A
 * RefreshRechargeEvent switches to the history tab.
 */
package com.belnotro.android.ui.card;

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
import com.belnotro.android.event.RefreshRechargeEvent;
import com.belnotro.android.ui.IUpdate;
import com.belnotro.android.ui.MMFragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 充值卡充值
 * 
 */
public class CardRechargeMainActivity extends MMFragmentActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener,IUpdate {

	/**
	 * Tag order fixes pager positions: submit at 0 and history at 1, the indexes used by the tab
	 * and page handlers.
	 */
	static final int[] MY_TAGS = { CFragment.SUBMIT, CFragment.HISTORY };
	
	MyFragmentAdapter mAdapter;

	ViewPager viewPager;
	LinearLayout tabSubmit;
	LinearLayout tabHistory;
	RadioButton rdSubmit;
	RadioButton rdHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.card_recharge_main_tabHistory:
			rdHistory.setChecked(true);
			break;
		case R.id.card_recharge_main_tabSubmit:
			rdSubmit.setChecked(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.card_recharge_main_rdHistory:
			if (isChecked) {
				rdSubmit.setChecked(false);
				// The position check skips a second setCurrentItem when the check came from a
				// swipe through onPageSelected.
				if (viewPager.getCurrentItem() != 1) {
					viewPager.setCurrentItem(1, true);
				}
			}
			break;
		case R.id.card_recharge_main_rdSubmit:
			if (isChecked) {
				rdHistory.setChecked(false);
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0, true);
				}
			}
			break;
		default:
			break;
		}
	}

	protected void initViews() {
		// Registered here and unregistered in onDestroy.
		EventBus.getDefault().register(this);
		setMMTitle(R.string.title_card_recharge);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.card_recharge_viewpager);
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager(),MY_TAGS);
		viewPager.setAdapter(mAdapter);
		tabHistory = (LinearLayout) findViewById(R.id.card_recharge_main_tabHistory);
		tabSubmit = (LinearLayout) findViewById(R.id.card_recharge_main_tabSubmit);
		rdSubmit = (RadioButton) findViewById(R.id.card_recharge_main_rdSubmit);
		rdHistory = (RadioButton) findViewById(R.id.card_recharge_main_rdHistory);

		viewPager.setOnPageChangeListener(this);
		tabHistory.setOnClickListener(this);
		tabSubmit.setOnClickListener(this);
		rdSubmit.setOnCheckedChangeListener(this);
		rdHistory.setOnCheckedChangeListener(this);
		// Checked last, after every listener is set, so the screen opens on page 0 with history
		// unchecked.
		rdSubmit.setChecked(true);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.card_recharge_main;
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
		default:
			break;
		}
	}
	

	@Override
	public void onUpdate(int tag, Object object) {
		if(mAdapter != null){
			mAdapter.notifyUpate(tag, object);
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Only switches the tab; the history fragment is also subscribed to this event and reloads
	 * itself.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(RefreshRechargeEvent event){
		rdHistory.setChecked(true);
	}
	
	/**
	 * Creates both fragments up front and keeps them in mFragments, in tag order, so notifyUpate
	 * can reach them.
	 */
	class MyFragmentAdapter extends FragmentPagerAdapter {

		int[] mTags;
		CFragment[] mFragments;
		
		/**
		 * Calls onUpdate on each fragment including the sender; the history fragment reacts only
		 * to "submit".
		 */
		public void notifyUpate(int tag,Object object){
			for(CFragment f:mFragments){
				f.onUpdate(tag, object);
			}
		}
		
		public MyFragmentAdapter(FragmentManager fm,int[] tags) {
			super(fm);
			mTags = tags;
			mFragments = new CFragment[mTags.length];
			for(int i=0;i<mTags.length;i++){
				mFragments[i] = CFragment.createInstance(mTags[i]);
				mFragments[i].setOnUpate(CardRechargeMainActivity.this);
			}
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager can hand back a fragment it already holds rather than the one
			// built in the constructor, so the slot and listener are pointed at the instance
			// actually shown.
			CFragment fragment = (CFragment) super.instantiateItem(container, position);
			mFragments[position] = fragment;
			fragment.setOnUpate(CardRechargeMainActivity.this);
			return fragment;
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}
	}
}
