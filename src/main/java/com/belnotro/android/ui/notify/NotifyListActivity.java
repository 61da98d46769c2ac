/*
 * Shows notices in a three-page ViewPager, one NFragment per entry of MY_TAGS, kept in step with
 * three radio tabs and their unread dots. Tapping a tab area checks its radio; onCheckedChanged
 * then unchecks the others and moves the pager. onPageSelected checks the radio of the page a
 * swipe lands on, so either side drives the other. The dots are set once, from boolean extras of
 * the starting intent.
 */
package com.belnotro.android.ui.notify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMFragmentActivity;

/**
 * The notices: one NFragment page per type (MANSION, DINNING, OTHER), each tab showing the
 * unread dot that the main menu passes.
 */
public class NotifyListActivity extends MMFragmentActivity
	implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener {

	static final String TAG = NotifyListActivity.class.getSimpleName();

	/**
	 * Callers pass these boolean extras to mark tabs with unread notices. An absent extra counts
	 * as false and hides that tab's dot.
	 */
	public static final String INTENT_PARMS_MANSION_DOT = "INTENT_PARMS_MANSION_DOT";
	public static final String INTNET_PARMS_DINNING_DOT = "INTNET_PARMS_DINNING_DOT";
	public static final String INTENT_PARMS_OTHER_DOT = "INTENT_PARMS_OTHER_DOT";

	/**
	 * Page order for the whole screen: index i of the pager, of rdTabs and of dots all mean
	 * MY_TAGS[i].
	 */
	static final int[] MY_TAGS = { NFragment.MANSION, NFragment.DINNING, NFragment.OTHER };

	ViewPager viewPager;
	RadioButton[] rdTabs;
	ImageView[] dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initViews();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.notify_main;
	}

	protected void initViews() {
		setMMTitle(R.string.title_notify);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		viewPager = (ViewPager) findViewById(R.id.notify_viewpager);
		viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(this);

		// Both arrays must follow MY_TAGS order, because the loop below and onCheckedChanged use
		// one index for the pager page, the radio and the dot.
		rdTabs = new RadioButton[] { (RadioButton) findViewById(R.id.notify_main_rdMansion),
				(RadioButton) findViewById(R.id.notify_main_rdDining),
				(RadioButton) findViewById(R.id.notify_main_rdOther) };
		dots = new ImageView[] { (ImageView) findViewById(R.id.notify_main_dotMansion),
				(ImageView) findViewById(R.id.notify_main_dotDining),
				(ImageView) findViewById(R.id.notify_main_dotOther) };
		boolean[] unread = { getIntent().getBooleanExtra(INTENT_PARMS_MANSION_DOT, false),
				getIntent().getBooleanExtra(INTNET_PARMS_DINNING_DOT, false),
				getIntent().getBooleanExtra(INTENT_PARMS_OTHER_DOT, false) };
		for (int i = 0; i < rdTabs.length; i++) {
			// Each dot is shown or removed from layout once here. Nothing in this class changes it
			// again while the screen is open.
			dots[i].setVisibility(unread[i] ? View.VISIBLE : View.GONE);
			rdTabs[i].setOnCheckedChangeListener(this);
		}
		findViewById(R.id.notify_main_tabMansion).setOnClickListener(this);
		findViewById(R.id.notify_main_tabDining).setOnClickListener(this);
		findViewById(R.id.notify_main_tabOther).setOnClickListener(this);
		// Checks the first tab so the tabs start matching page 0. This runs through
		// onCheckedChanged, which unchecks the other two radios.
		onPageSelected(0);
	}

	@Override
	public void onClick(View v) {
		// The whole tab area is clickable, not only the radio; a click just checks the radio, and
		// onCheckedChanged does the rest.
		switch (v.getId()) {
		case R.id.notify_main_tabMansion:
			rdTabs[0].setChecked(true);
			break;
		case R.id.notify_main_tabDining:
			rdTabs[1].setChecked(true);
			break;
		case R.id.notify_main_tabOther:
			rdTabs[2].setChecked(true);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecks are ignored, including the ones this method makes itself, so the loop below
		// does not act on them again.
		if (!isChecked) {
			return;
		}
		for (int i = 0; i < rdTabs.length; i++) {
			if (rdTabs[i] == buttonView) {
				// The guard ends the cycle: after a swipe, onPageSelected checks the radio, which
				// lands here with the pager already on page i.
				if (viewPager.getCurrentItem() != i)
					viewPager.setCurrentItem(i, true);
			} else {
				// The other radios are unchecked here, so exactly one tab stays checked at a time.
				rdTabs[i].setChecked(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Position is 0 to 2, matching rdTabs, because getCount is MY_TAGS.length.
		rdTabs[position].setChecked(true);
	}

	class MyFragmentAdapter extends FragmentPagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when it holds no fragment for the position yet,
			// so each tag's fragment is created on demand.
			return NFragment.createInstance(MY_TAGS[position]);
		}

		@Override
		public int getCount() {
			return MY_TAGS.length;
		}
	}
}
