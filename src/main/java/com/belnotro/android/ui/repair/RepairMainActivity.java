/*
 * Hosts the repair submit and history fragments in a two-page ViewPager and keeps two radio
 * buttons in step with it. Tapping a tab layout checks its radio button. Checking a button
 * unchecks the other and moves the pager. Swiping the pager checks the matching button, which runs
 * the same path, but then the page is already current. Updates reported by a fragment arrive in
 * onUpdate and are relayed to every fragment through the adapter.
 */
package com.belnotro.android.ui.repair;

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

public class RepairMainActivity extends MMFragmentActivity 
	implements CompoundButton.OnCheckedChangeListener,
	View.OnClickListener,ViewPager.OnPageChangeListener,IUpdate{
	
	static final String TAG = RepairMainActivity.class.getSimpleName();

	/**
	 * This order sets the pager positions: 0 is the submit fragment and 1 is the history fragment.
	 * onPageSelected and onCheckedChanged assume this order.
	 */
	static final int[] MY_TAGS = {
		RFragment.SUBMIT,
		RFragment.HISTORY
	};
	
	ViewPager viewPager;				//工作区
	RadioButton rdHistory,rdSubmit;
	LinearLayout tabHistory,tabSubmit;	

	MyFragmentAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initViews();

	}

	@Override
	protected int getLayoutId() {
		return R.layout.repair_main;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.repair_main_tabHistory:
			this.rdHistory.setChecked(true);
			break;
		case R.id.repair_main_tabSubmit:
			this.rdSubmit.setChecked(true);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.repair_main_rdHistory:
			if(isChecked){
				this.rdSubmit.setChecked(false);
				// The guard skips a redundant move when the check came from onPageSelected, where
				// the pager is already on that page.
				if(viewPager.getCurrentItem()!=1)
					viewPager.setCurrentItem(1, true);			
			}
			break;
		case R.id.repair_main_rdSubmit:
			if(isChecked){
				this.rdHistory.setChecked(false);
				if(viewPager.getCurrentItem()!=0)
					viewPager.setCurrentItem(0, true);			
			}
			break;
		}
	}
	
	
	protected void initViews() {
		setMMTitle(R.string.title_repair);	
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();					
			}
		});
		
		mAdapter = new MyFragmentAdapter(getSupportFragmentManager(), MY_TAGS);			
		viewPager = (ViewPager) findViewById(R.id.repair_viewpager);
		viewPager.setAdapter(mAdapter);			
		viewPager.setOnPageChangeListener(this);
		
		this.rdHistory = (RadioButton)findViewById(R.id.repair_main_rdHistory);
		this.rdSubmit = (RadioButton)findViewById(R.id.repair_main_rdSubmit);
		this.tabHistory = (LinearLayout)findViewById(R.id.repair_main_tabHistory);
		this.tabSubmit = (LinearLayout)findViewById(R.id.repair_main_tabSubmit);
		
		this.rdHistory.setOnCheckedChangeListener(this);
		this.rdSubmit.setOnCheckedChangeListener(this);
		this.tabHistory.setOnClickListener(this);
		this.tabSubmit.setOnClickListener(this);
		
		
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		switch(position){
		case 0:
			this.rdSubmit.setChecked(true);
			break;
		case 1:
			this.rdHistory.setChecked(true);
			break;
		}
		
	}

	
	@Override
	public void onUpdate(int action, Object obj) {
		// Updates are ignored until initViews has built the adapter.
		if(this.mAdapter!=null)
			this.mAdapter.notifyUpate(action, obj);
	}
	
	class MyFragmentAdapter extends FragmentPagerAdapter{

		int[] mTags;
		RFragment[] mFragments;
		
		
		public MyFragmentAdapter(FragmentManager fm,int[] tags) {
			super(fm);
			this.mTags = tags;

			this.mFragments = new RFragment[this.mTags.length];
			for(int i=0;i<this.mTags.length;i++){			
				// Every fragment is created up front and told to report updates back to this
				// activity.
				this.mFragments[i] = RFragment.createInstance(this.mTags[i]); 
				this.mFragments[i].setOnUpate(RepairMainActivity.this);
			}
		}
		
		public void notifyUpate(int action,Object obj){
			for(RFragment f:this.mFragments)
				f.onUpdate(action, obj);
		}

		@Override
		public Fragment getItem(int position) {
			return this.mFragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The pager may hand back a fragment the FragmentManager already holds, such as after
			// recreation, instead of the one built in the constructor. Storing it and
			// re-registering the listener makes notifyUpate reach the instances actually shown.
			this.mFragments[position] = (RFragment) super.instantiateItem(container, position);
			this.mFragments[position].setOnUpate(RepairMainActivity.this);
			return this.mFragments[position];
		}

		@Override
		public int getCount() {
			return this.mFragments.length;
		}
		
	}


}
