/*
 * Title-bar wrapper like MMBaseActivity, but built on the support FragmentActivity so subclasses
 * can host support fragments. onCreate stacks an optional title layout and the subclass layout in
 * one container and sets it as content. It then builds a controller that finds the title views,
 * and all IController methods forward to that controller. Touches outside a focused EditText hide
 * the soft keyboard unless hideInput is false. Pauses and resumes are reported to JPush; unlike
 * MMBaseActivity, this class does not register with ActivityMgr.
 */
package com.belnotro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.R;

abstract public class MMFragmentActivity extends FragmentActivity implements IController {
    final static String      TAG = MMFragmentActivity.class.getSimpleName();

    /**
     * Null until onCreate's last step; the IController methods below all go through it.
     */
    IController               mController;
    View                      contentView;
    LayoutInflater            mInflater;
    LinearLayout              rootLayout;

    // 是否隐藏键盘（默认隐藏）
    protected boolean         hideInput = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = mInflater.inflate(R.layout.mm_activity, null);
        rootLayout = (LinearLayout) contentView.findViewById(R.id.mm_root_view);
        // Returning -1 from getTitleId drops the title bar; the subclass layout then fills the
        // container alone.
        if (getTitleId() != -1) {
            rootLayout.addView(mInflater.inflate(getTitleId(), null), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        if (getLayoutId() != -1) {
            rootLayout.addView(mInflater.inflate(getLayoutId(), null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Content is set only when a subclass layout exists, and the controller lookups below
            // depend on it.
            setContentView(contentView);
        }
        // Comes last because Controller's constructor needs the title views already in the window;
        // findViewById returns null otherwise.
        mController = getController();
    }

    abstract protected int getLayoutId();

    /**
     * Any replacement layout needs the title_btnleft, title_btnright and title_txtview ids for the
     * title setters to have views.
     */
    protected int getTitleId() {
        return R.layout.mm_titlebar;
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    public void setBtnLeft(int resId) {
        // Forwarders like this one require onCreate to have set mController first.
        mController.setBtnLeft(resId);
    }

    @Override
    public void setBtnLeft(OnClickListener listener) {
        mController.setBtnLeft(listener);
    }

    @Override
    public void setBtnRight(int resId) {
        mController.setBtnRight(resId);
    }

    @Override
    public void setBtnRight(OnClickListener listener) {
        mController.setBtnRight(listener);
    }

    @Override
    public void setMMTitle(int resTxtId) {
        mController.setMMTitle(resTxtId);
    }

    @Override
    public void setMMTitle(CharSequence title) {
        mController.setMMTitle(title);
    }

    /**
     * Invoked once from onCreate; subclasses may return their own IController here.
     */
    protected IController getController() {
        return new Controller(this);
    }

    /**
     * Holds the three title-bar views found at construction and applies each setter straight to
     * them.
     */
    class Controller implements IController {
        Activity    mActivity;
        ImageButton btnLeft;

        ImageButton btnRight;
        TextView    txtView;

        public Controller(Activity activity) {
            mActivity = activity;
            // A missing id leaves the matching field null, and the setters that use it then have
            // no view.
            btnLeft = (ImageButton) mActivity.findViewById(R.id.title_btnleft);
            btnRight = (ImageButton) mActivity.findViewById(R.id.title_btnright);
            txtView = (TextView) mActivity.findViewById(R.id.title_txtview);
        }

        @Override
        public void setBtnLeft(int resId) {
            // Setting an image is what makes a button visible; the listener setters leave
            // visibility unchanged.
            btnLeft.setImageResource(resId);
            btnLeft.setVisibility(View.VISIBLE);
        }

        @Override
        public void setBtnLeft(OnClickListener listener) {
            btnLeft.setOnClickListener(listener);
        }

        @Override
        public void setBtnRight(int resId) {
            btnRight.setImageResource(resId);
            btnRight.setVisibility(View.VISIBLE);
        }

        @Override
        public void setBtnRight(OnClickListener listener) {
            btnRight.setOnClickListener(listener);
        }

        @Override
        public void setMMTitle(int resTxtId) {
            txtView.setText(resTxtId);
        }

        @Override
        public void setMMTitle(CharSequence title) {
            txtView.setText(title);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // hideInput is read on every touch, so a subclass can switch keyboard hiding off or on at
        // any time, for example in onCreate.
        if (hideInput && ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {

                // isShouldHideInput only returns true for a non-null EditText, so v cannot be null
                // here.
                hideSoftInput(v.getWindowToken());
            }
        }
        // The touch is always dispatched afterwards, so the view under the finger still handles
        // it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Without a focused EditText there is nothing to compare against, so the keyboard stays as
        // it is.
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            // Example: an EditText at (0, 400) that is 300 wide and 60 high covers x 0 to 300 and
            // y 400 to 460.
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparison: in that example a touch at (150, 430) keeps the keyboard, while
            // (150, 460), on the bottom edge, hides it.
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 隐藏键盘
     */
    private void hideSoftInput(IBinder token) {
        // A detached view has a null window token, and then the hide call is skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS does not close a keyboard that was opened with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
