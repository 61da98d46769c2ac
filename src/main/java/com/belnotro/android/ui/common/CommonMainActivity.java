/*
 * Hosts the three query fragments in a ViewPager with a tab row of radio buttons, keeping tab and
 * page in step both ways. A tab click checks its radio button, and onCheckedChanged unchecks the
 * other two and moves the pager. A swipe lands in onPageSelected, which checks the matching button
 * and so runs the same path. Page indexes 0, 1 and 2 follow MY_TAGS: property, gym, car place.
 */
package com.belnotro.android.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMFragmentActivity;

public class CommonMainActivity extends MMFragmentActivity implements
    CompoundButton.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    @SuppressWarnings("unused")
    final static String TAG = CommonMainActivity.class.getSimpleName();

    ViewPager viewPager;
    LinearLayout btnProperty;
    LinearLayout btnGym;
    LinearLayout btnCarPlace;
    RadioButton rdProperty;
    RadioButton rdGym;
    RadioButton rdCarPlace;
    MyFragmentAdpater mAdpater;

    /**
     * This order fixes which page each index shows; onCheckedChanged and onPageSelected hard-code
     * the same positions 0 to 2.
     */
    final static int[] MY_TAGS = new int[]{CFragment.PROPERTY, CFragment.GYM, CFragment.CARPLACE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.common_main_tabProperty:
                // Checking the radio button instead of moving the pager sends every tab change
                // through onCheckedChanged.
                rdProperty.setChecked(true);
                break;
            case R.id.common_main_tabGym:
                rdGym.setChecked(true);
                break;
            case R.id.common_main_tabCarPlace:
                rdCarPlace.setChecked(true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The other two buttons are unchecked here by hand, which keeps one checked at a time. The
        // getCurrentItem guard skips setCurrentItem when the change came from a swipe, since the
        // pager is already on that page.
        switch(buttonView.getId()) {
            case R.id.common_main_rdProperty:
                if(isChecked) {
                    rdGym.setChecked(false);
                    rdCarPlace.setChecked(false);
                    if(viewPager.getCurrentItem() != 0) {
                        viewPager.setCurrentItem(0, true);
                    }
                }
                break;
            case R.id.common_main_rdGym:
                if(isChecked) {
                    rdProperty.setChecked(false);
                    rdCarPlace.setChecked(false);
                    if(viewPager.getCurrentItem() != 1) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
                break;
            case R.id.common_main_rdCarPlace:
                if(isChecked) {
                    rdProperty.setChecked(false);
                    rdGym.setChecked(false);
                    if(viewPager.getCurrentItem() != 2) {
                        viewPager.setCurrentItem(2, true);
                    }
                }
                break;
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
        switch(position) {
            case 0:
                // CompoundButton.setChecked does nothing when the state is unchanged, so after a
                // tab click this call ends the loop instead of firing onCheckedChanged again.
                rdProperty.setChecked(true);
                break;
            case 1:
                rdGym.setChecked(true);
                break;
            case 2:
                rdCarPlace.setChecked(true);
                break;
        }
    }

    protected void initViews() {
        setMMTitle(R.string.title_public_menu);
        // The first call sets the back icon, and the second attaches a listener that finishes the
        // activity.
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.common_viewpager);
        btnProperty = (LinearLayout) findViewById(R.id.common_main_tabProperty);
        btnGym = (LinearLayout) findViewById(R.id.common_main_tabGym);
        btnCarPlace = (LinearLayout) findViewById(R.id.common_main_tabCarPlace);
        rdProperty = (RadioButton) findViewById(R.id.common_main_rdProperty);
        rdGym = (RadioButton) findViewById(R.id.common_main_rdGym);
        rdCarPlace = (RadioButton) findViewById(R.id.common_main_rdCarPlace);

        mAdpater = new MyFragmentAdpater(getSupportFragmentManager(), MY_TAGS);
        viewPager.setAdapter(mAdpater);
        viewPager.setOnPageChangeListener(this);

        btnProperty.setOnClickListener(this);
        btnGym.setOnClickListener(this);
        btnCarPlace.setOnClickListener(this);
        rdProperty.setOnCheckedChangeListener(this);
        rdGym.setOnCheckedChangeListener(this);
        rdCarPlace.setOnCheckedChangeListener(this);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.public_main;
    }

    /**
     * Builds all three fragments once in the constructor, and getItem hands back the same instance
     * for a position. FragmentPagerAdapter calls getItem only when the fragment manager lacks that
     * page.
     */
    class MyFragmentAdpater extends FragmentPagerAdapter {

        int[] mTags;
        CFragment[] mFragments;

        public MyFragmentAdpater(FragmentManager fm, int[] tags) {
            super(fm);

            mTags = tags;
            mFragments = new CFragment[mTags.length];
            for(int i=0; i<mTags.length; i++) {
                mFragments[i] = CFragment.createInstance(mTags[i]);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

    }

}
