/*
 * Shows per-area free parking counts in a pull-to-refresh list. A load starts once the activity is
 * created and again on each pull: execute hands a GetCarPlace runnable to the MMUtils executor,
 * which posts an empty JSON body and reports back through mHandler. The handler gets SUCCESS with
 * the rows or FAIL with a message, then COMPLETE from the finally block. On success it sets a new
 * CarPlaceAdapter over the returned JSON array. lastUpdateTime is shared between the refresh label
 * and the success path.
 */
package com.belnotro.android.ui.common;

import com.belnotro.android.config.AppConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonCarPlaceFragment extends CFragment {
    final static String TAG = CommonCarPlaceFragment.class.getSimpleName();
    /**
     * Message codes for mHandler; they only need to differ from each other within this handler.
     */
    final static int ACTION_REQUEST_SUCCESS = 200;
    final static int ACTION_REQUEST_FAIL = 201;
    final static int ACTION_REQUEST_COMPLETE = 202;

    ProgressBar mProgressBar;
    PullToRefreshListView mListView;
    CarPlaceAdapter mAdapter;
    /**
     * Millisecond timestamp of view setup or of the last successful load, shown in the pull label.
     */
    long lastUpdateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_carplace, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // The spinner covers the first load. The list stays hidden until a response arrives; a
        // failed one shows it empty, so it can be pulled to retry.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        execute();
    }

    protected void initViews() {
        // Seeded here so the first pull has a time to show even before any load has succeeded.
        lastUpdateTime = System.currentTimeMillis();
        mProgressBar = (ProgressBar) getView().findViewById(R.id.public_carplace_progress);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.public_carplace_listview);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The label is built before execute, so it shows the previous update time.
                // Dividing by 1000 turns milliseconds into seconds, so 12,345 ms becomes "12", the
                // string DateTimeUtils.fixTime2 receives.
                String label = String.format("上次更新时间：%s",
                        DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime / 1000)));
                mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                execute();
            }
        });
    }

    /**
     * Each call queues a separate request, and every successful response builds its own adapter,
     * so the list shows the last one delivered.
     */
    protected void execute() {
        MMUtils.getExecutor(getActivity()).execute(new GetCarPlace());
    }

    class GetCarPlace implements Runnable {
        /**
         * Read when the runnable is built inside execute, on the caller's thread while the
         * fragment is attached, so run never calls getString itself.
         */
        final String mTimeout = getString(R.string.alert_user_change_timeout);

        public GetCarPlace() {
        }

        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getActivity());
            String url = AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetFreePlaceInfo";
            try {
                JSONObject jsonBody = new JSONObject();

                // The reply is read as {"d": {...}}, where d holds ErrorCode and then either rows
                // or ErrorMsg.
                String result = httpUtils.httpPost(url, jsonBody);
                JSONObject o = new JSONObject(result);
                JSONObject d = o.getJSONObject("d");
                int ErrorCode = d.getInt("ErrorCode");
                // A nonzero ErrorCode, a missing field or a parse error all end as
                // ACTION_REQUEST_FAIL with the message to show.
                if (ErrorCode == 0) {
                    JSONArray rows = d.getJSONArray("rows");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, rows));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, d.getString("ErrorMsg")));
                }
            } catch (Exception e) {
                // The toast text is then the mTimeout resource string, not the exception text.
                Log.e(TAG, e.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mTimeout));
            } finally {
                // Sent from the same thread after SUCCESS or FAIL, so the handler processes it
                // last and stops the spinners after the result is applied.
                mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
            }
        }
    }

    /**
     * Created with the fragment on the UI thread, so handleMessage runs there and may touch views.
     * Each case catches exceptions, so a message that arrives after the views are gone is only
     * logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_REQUEST_SUCCESS:
                    try {
                        // The next pull label will show this moment.
                        lastUpdateTime = System.currentTimeMillis();

                        JSONArray rows = (JSONArray) msg.obj;
                        // A new adapter is made for each response instead of updating the old one.
                        mAdapter = new CarPlaceAdapter(rows);
                        mListView.getRefreshableView().setAdapter(mAdapter);

                        mProgressBar.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_REQUEST_FAIL:
                    try {
                        mListView.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_REQUEST_COMPLETE:
                    try {
                        // Ends the pull animation and hides the first-load spinner; on the success
                        // path the spinner is already gone, so this matters after a failure.
                        mListView.onRefreshComplete();
                        mProgressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                default:
                    break;
            }
        }
    };

    /**
     * Exposes each JSON row as one list item, and getItem and getItemId both return the position.
     */
    class CarPlaceAdapter extends BaseAdapter {
        JSONArray mArray;

        public CarPlaceAdapter(JSONArray array) {
            mArray = array;
        }

        protected View makeView(int position, View convertView, ViewGroup parent)
                throws JSONException {
            View view = null;

            // Reuses a recycled row view when the list offers one and inflates
            // public_carplace_item otherwise.
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.public_carplace_item,
                        parent, false);
            } else {
                view = convertView;
            }

            TextView txtArea = (TextView) view.findViewById(R.id.carplace_item_txtArea);
            TextView txtCount = (TextView) view.findViewById(R.id.carplace_item_txtCount);

            // Throws JSONException if a row lacks areaName or freePlace or freePlace isn't
            // numeric; getView then logs it and returns null for that position.
            JSONObject object = mArray.getJSONObject(position);
            String areaName = object.getString("areaName");
            int freePlace = object.getInt("freePlace");

            txtArea.setText(areaName);
            txtCount.setText(String.valueOf(freePlace));

            return view;
        }

        @Override
        public int getCount() {
            return mArray.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                return makeView(position, convertView, parent);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

}
