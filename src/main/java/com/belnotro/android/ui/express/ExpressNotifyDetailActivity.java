/*
 * Shows a notice's title, time and content, all passed in as intent string extras, with no loading
 * of its own.
 */
package com.belnotro.android.ui.express;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;

/**
 * 快递信息详情页面
 */
public class ExpressNotifyDetailActivity extends MMBaseActivity {
    static final String TAG = ExpressNotifyDetailActivity.class.getSimpleName();

    /**
     * Extra keys that callers use to pass the three strings.
     */
    public static final String INTENT_PARMS_TITLE = "INTENT_PARMS_TITLE";
    public static final String INTENT_PARMS_TIME = "INTENT_PARMS_TIME";
    public static final String INTENT_PARMS_CONTENT = "INTENT_PARMS_CONTENT";

    ProgressBar progressBar;
    ScrollView mScrollView;
    TextView txtTitle, txtTime, txtContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        // handleIntent writes to the views that initViews looks up, so it must run second.
        handleIntent();
    }

    protected void initViews() {
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mScrollView = (ScrollView) findViewById(R.id.notify_detail_scrollView);
        progressBar = (ProgressBar) findViewById(R.id.notify_detail_progress);

        txtTime = (TextView) findViewById(R.id.notify_detail_time);
        txtTitle = (TextView) findViewById(R.id.notify_detail_title);
        txtContent = (TextView) findViewById(R.id.notify_detail_content);
    }

    protected void handleIntent() {
        String title = getIntent().getStringExtra(INTENT_PARMS_TITLE);
        String time = getIntent().getStringExtra(INTENT_PARMS_TIME);
        String content = getIntent().getStringExtra(INTENT_PARMS_CONTENT);

        // An empty or absent extra leaves that view with the layout's own text.
        if (!TextUtils.isEmpty(title)) {
            txtTitle.setText(title);
        }

        if (!TextUtils.isEmpty(time)) {
            txtTime.setText(time);
        }

        if (!TextUtils.isEmpty(content)) {
            txtContent.setText(content);
        }

        // Nothing needs loading, so the progress bar is hidden and the content shown at once.
        progressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.notify_detail;
    }
}
