/*
 * Shows a list of companies fetched from the server and returns the tapped one to the caller.
 * onCreate looks up the views, then shows the progress bar and queues a RequestCompanyList task on
 * the MMUtils executor. The task posts to the server and sends mHandler either the "rows" array or
 * an error text, followed in every case by a completion message. On success the handler wraps the
 * array in a CompanyListAdapter and reveals the list. A tap reads that row's "id" and "name" and
 * returns them as result extras with RESULT_OK before finishing.
 */
package com.belnotro.android.ui.user;

import com.belnotro.android.config.AppConfig;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCompanyActivity extends MMBaseActivity {
    final static String TAG = SelectCompanyActivity.class.getSimpleName();
    /**
     * Message codes sent from RequestCompanyList to mHandler; the completion code is always sent
     * last.
     */
    final static int ACTION_REQUEST_SUCCESSFULL = 100;
    final static int ACTION_REQUEST_FAIL = 101;
    final static int ACTION_REQUEST_COMPLETE = 102;

    ListView mListView;
    ProgressBar mProgressBar;

    CompanyListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Must come after initViews, since requestCompanyList uses the progress bar and the list
        // that initViews looks up.
        requestCompanyList();
    }

    protected void initViews() {
        setMMTitle(R.string.title_selectCompany);
        setBtnLeft(R.drawable.action_bar_back);
        setBtnLeft(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCompanyActivity.this.finish();
            }
        });

        mListView = (ListView) findViewById(R.id.user_select_company_listview);
        mProgressBar = (ProgressBar) findViewById(R.id.user_select_company_progress);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_select_company;
    }

    protected void requestCompanyList() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The list stays hidden until a successful reply arrives; after a failure it remains
        // hidden.
        mListView.setVisibility(View.GONE);

        MMUtils.getExecutor(getApplicationContext()).execute(new RequestCompanyList());
    }

    /**
     * Built without a Looper, so it is bound to the thread that creates the activity; the list and
     * progress bar are updated there rather than from the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_REQUEST_SUCCESSFULL:
                    try {
                        // Each success installs a new adapter over the received array instead of
                        // updating the old one.
                        JSONArray array = (JSONArray) msg.obj;
                        mAdapter = new CompanyListAdapter(array);
                        mListView.setAdapter(mAdapter);
                        mListView.setOnItemClickListener(onItemClickListener);
                        mProgressBar.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);

                    } catch (Exception exception) {
                        Log.e(TAG, exception.toString());
                    }
                    break;
                case ACTION_REQUEST_FAIL:
                    Toast.makeText(SelectCompanyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case ACTION_REQUEST_COMPLETE:
                    // Handled after the success or failure message; on success the bar is already
                    // hidden, so this matters only on the failure path.
                    mProgressBar.setVisibility(View.GONE);
                    break;
            }

        }
    };
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes straight into the adapter's JSONArray; each element
            // needs string "id" and "name" fields, otherwise the exception is logged and the
            // screen stays open.
            CompanyListAdapter adapter = (CompanyListAdapter) parent.getAdapter();
            try {
                JSONObject object = adapter.getCompany(position);
                String cId = object.getString("id");
                String cName = object.getString("name");
                Log.d(TAG, "id:" + cId + " name:" + cName);
                Bundle bundle = new Bundle();
                bundle.putString("id", cId);
                bundle.putString("name", cName);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // The caller receives the company in the "id" and "name" extras; for example
                // {"id":"7","name":"A"} becomes the extras id=7 and name=A.
                setResult(Activity.RESULT_OK, intent);
                SelectCompanyActivity.this.finish();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        }
    };

    /**
     * Adapts the server's JSONArray directly: the row count is the array length and each row shows
     * that element's "name".
     */
    class CompanyListAdapter extends BaseAdapter {
        JSONArray mArray;

        public CompanyListAdapter(JSONArray array) {
            mArray = array;
        }

        @Override
        public int getCount() {
            return mArray.length();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                return makeView(i, view, viewGroup);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            return null;
        }

        private View makeView(int position, View v, ViewGroup parent) throws Exception {
            // Reuses a recycled row view when the list passes one, and inflates a new one only
            // when none is given.
            if (v == null) {
                v = LayoutInflater.from(SelectCompanyActivity.this).inflate(R.layout.user_select_company_list_item, parent, false);
            }
            TextView textView = (TextView) v.findViewById(R.id.user_select_company_list_txtName);
            JSONObject object = mArray.getJSONObject(position);
            String companyId = object.getString("id");
            textView.setText(object.getString("name"));
            // The tag keeps the company id on the text view.
            textView.setTag(companyId);
            return v;
        }

        /**
         * Throws if the position is out of range or the element is not an object; the click
         * listener catches this.
         */
        public JSONObject getCompany(int position) throws Exception {
            return mArray.getJSONObject(position);
        }
    }

    class RequestCompanyList implements Runnable {
        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getApplicationContext());

            String url = AppConfig.getServer() + "/Phone/AppUser.aspx/GetRenterComboboxInfoList";

            try {
                String back = httpUtils.httpPost(url, "");
                Log.d(TAG, "RequestCompanyList:" + back);
                // The "d" object carries ErrorCode, plus "rows" on success or ErrorMsg on failure;
                // ErrorCode 0 with a "rows" array of two objects yields a two-row list.
                JSONObject json = new JSONObject(back);
                json = json.getJSONObject("d");

                if (json.getInt("ErrorCode") == 0) {
                    JSONArray array = json.getJSONArray("rows");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESSFULL, array));
                } else {
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, json.getString("ErrorMsg")));
                }
            } catch (Exception ex) {
                // Any exception, including a reply missing "d", "ErrorCode" or "rows", is reported
                // with the timeout text.
                Log.e(TAG, ex.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, getString(R.string.alert_user_change_timeout)));
            } finally {
                // Sent from finally so the progress bar is always hidden, after the result message
                // has been handled.
                mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
            }

        }
    }
}
