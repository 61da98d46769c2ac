/*
 * Hosts the three express pages (submit, history, route) in a ViewPager under a tab strip of
 * layouts and radio buttons. A tab click checks its radio button. The checked-change handler then
 * unchecks the other two and moves the pager, and a swipe checks the matching button, so tabs and
 * pages stay in step. Fragments report updates to the activity through IUpdate, and the activity
 * forwards each one to every fragment through the adapter.
 */
package com.belnotro.android.ui.express;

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

public class ExpressMainActivity extends MMFragmentActivity implements
View.OnClickListener, CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener,
IUpdate {
    static final String TAG = ExpressMainActivity.class.getSimpleName();

    /**
     * The order sets the page indexes: 0 submit, 1 history, 2 route. The index switches in
     * onCheckedChanged and onPageSelected depend on it.
     */
    static final int[] FRAGMENT_TAGS = {ExpressBaseFragment.SUBMIT, ExpressBaseFragment.HISOTRY, ExpressBaseFragment.ROUTE};

    ViewPager viewPager;

    LinearLayout tabSubmit, tabHistory, tabSearch;
    RadioButton rdSubmit, rdHistory, rdSearch;

    MyFragmentAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideInput = false;
        initViews();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checked events act: unchecking the sibling buttons calls this again with isChecked
        // false, which does nothing. The getCurrentItem test stops a swipe, which checks a button
        // through onPageSelected, from setting the page it is already on.
        switch (buttonView.getId()) {
            case R.id.express_main_rdHistory:
                if (isChecked) {
                    rdSubmit.setChecked(false);
                    rdSearch.setChecked(false);

                    if (viewPager.getCurrentItem() != 1) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
                break;
            case R.id.express_main_rdSearch:
                if (isChecked) {
                    rdSubmit.setChecked(false);
                    rdHistory.setChecked(false);

                    if (viewPager.getCurrentItem() != 2) {
                        viewPager.setCurrentItem(2, true);
                    }
                }
                break;
            case R.id.express_main_rdSubmit:
                if (isChecked) {
                    rdHistory.setChecked(false);
                    rdSearch.setChecked(false);

                    if (viewPager.getCurrentItem() != 0) {
                        viewPager.setCurrentItem(0, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only check a radio button, so all page switching goes through
        // onCheckedChanged.
        switch (v.getId()) {
            case R.id.express_main_tabHistory:
                rdHistory.setChecked(true);
                break;
            case R.id.express_main_tabSearch:
                rdSearch.setChecked(true);
                break;
            case R.id.express_main_tabSubmit:
                rdSubmit.setChecked(true);
                break;
            default:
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
    public void onPageSelected(int index) {
        // Checking the button for the page swiped to runs onCheckedChanged, which unchecks the
        // others.
        switch (index) {
            case 0:
                rdSubmit.setChecked(true);
                break;
            case 1:
                rdHistory.setChecked(true);
                break;
            case 2:
                rdSearch.setChecked(true);
                break;
            default:
                break;
        }
    }

    protected void initViews() {
        setMMTitle(R.string.title_express);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.express_viewpager);

        tabSubmit = (LinearLayout) findViewById(R.id.express_main_tabSubmit);
        tabHistory = (LinearLayout) findViewById(R.id.express_main_tabHistory);
        tabSearch = (LinearLayout) findViewById(R.id.express_main_tabSearch);

        rdSubmit = (RadioButton) findViewById(R.id.express_main_rdSubmit);
        rdHistory = (RadioButton) findViewById(R.id.express_main_rdHistory);
        rdSearch = (RadioButton) findViewById(R.id.express_main_rdSearch);

        tabSubmit.setOnClickListener(this);
        tabHistory.setOnClickListener(this);
        tabSearch.setOnClickListener(this);

        rdSubmit.setOnCheckedChangeListener(this);
        rdHistory.setOnCheckedChangeListener(this);
        rdSearch.setOnCheckedChangeListener(this);

        mAdapter = new MyFragmentAdapter(
                getSupportFragmentManager(),
                FRAGMENT_TAGS
                );
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onUpdate(int action, Object data) {
        // mAdapter is created in initViews, and updates that arrive before then are dropped.
        if (mAdapter != null) {
            mAdapter.notifyUpate(action, data);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.express_main;
    }

    /**
     * Keeps its own array of fragment instances so that notifyUpate can reach each page.
     */
    class MyFragmentAdapter extends FragmentPagerAdapter {
        int[] mTags;
        ExpressBaseFragment[] mFragments;

        public MyFragmentAdapter(FragmentManager fm, int[] Tags) {
            super(fm);
            mTags = Tags;
            mFragments = new ExpressBaseFragment[Tags.length];

            // Each fragment is created up front and given the activity as its update listener.
            for(int index = 0; index < mTags.length; index++) {
                mFragments[index] = ExpressBaseFragment.createInstance(mTags[index]);
                mFragments[index].setOnUpate(ExpressMainActivity.this);
            }
        }

        public void notifyUpate(int action, Object data) {
            // Sends the update to every fragment, including the one that sent it; each fragment
            // decides from the data whether to react.
            for (ExpressBaseFragment fragment : mFragments) {
                fragment.onUpdate(action, data);
            }
        }

        @Override
        public Fragment getItem(int index) {
            return mFragments[index];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            // FragmentPagerAdapter can return a fragment the FragmentManager already holds instead
            // of the one from getItem. Replacing the array entry and registering the listener
            // again keeps notifyUpate aimed at the fragments actually shown.
            mFragments[index] = (ExpressBaseFragment) super.instantiateItem(container, index);
            mFragments[index].setOnUpate(ExpressMainActivity.this);
            return mFragments[index];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }
}
