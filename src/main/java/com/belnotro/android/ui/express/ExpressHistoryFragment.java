/*
 * Shows the user's express history as a paged pull-to-refresh list. execute runs a
 * RequestExpressList on a background executor, which posts the card number, page and page size to
 * the server. The Runnable reports back through mHandler with success, failure, footer and
 * completion messages, and each of these except completion carries in arg1 the page it fetched.
 * The handler builds a new adapter for page 1 and appends rows for later pages. pageIndex is
 * shared by the refresh listener, the footer click, the result callbacks and the handler, and it
 * decides which replies still count. Tapping a row opens a detail screen, and an OK result from
 * that screen reloads from page 1.
 */
package com.belnotro.android.ui.express;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressHistoryFragment extends ExpressBaseFragment {
    final static String TAG = ExpressHistoryFragment.class.getSimpleName();

    /**
     * Request code for the detail screen; onActivityResult reloads the list only when this code
     * comes back with RESULT_OK.
     */
    final static int REQUEST_DETAIL = 20;

    /**
     * Handler message codes. SUCCESS, FAIL and both FOOTER codes carry the fetched page in arg1,
     * and COMPLETE carries no page.
     */
    final static int ACTION_REQUEST_SUCCESS = 100;
    final static int ACTION_REQUEST_FAIL = 101;
    final static int ACTION_REQUEST_COMPLETE = 102;
    final static int ACTION_FOOTER_LAST = 400;
    final static int ACTION_FOOTER_NEXT = 401;

    /**
     * One-based page to fetch next. A pull or an update resets it to 1, a footer click increments
     * it, and a failed later page steps it back. RequestExpressList copies it when the request is
     * constructed.
     */
    int pageIndex = 1;
    /**
     * Sent with every request and also used to work out how many pages the server holds.
     */
    int pageSize = 10;

    ProgressBar mProgressBar;
    PullToRefreshListView mListView;
    ListViewFooter mFooter;

    /**
     * Milliseconds timestamp, set when the views are built and again on each successful load, and
     * shown in the pull-to-refresh label.
     */
    long lastUpdateTime;

    ExpressHistoryAdapter mAdapter;

    public ExpressHistoryFragment(int tag) {
        super(tag);
    }

    public ExpressHistoryFragment() {
        this(HISOTRY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews calls getView(), which only returns the layout once onCreateView has run, so
        // it is called here.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(
                R.layout.express_history, container, false
                );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    // 刷新快递记录
                    pageIndex = 1;
                    execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdate(int action, Object data) {
        // Other express pages broadcast through the activity, and only data whose string form is
        // "submit" reloads this list from page 1.
        if (data.toString().equals("submit")) {
            // 刷新快递记录
            pageIndex = 1;
            execute();
        }
    }

    protected void initViews() {
        mProgressBar = (ProgressBar) getView().findViewById(R.id.express_history_progress);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.express_history_listview);

        lastUpdateTime = System.currentTimeMillis();
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.d(TAG, "lastUpdateTime:" + lastUpdateTime);

                // Divides by 1000 so that DateTimeUtils.fixTime2 receives the time in seconds, as
                // a string.
                String label = String.format("上次更新时间：%s", DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime/ 1000)));
                mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                pageIndex = 1;
                execute();
            }
        });
        mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);

        // The footer is only created here; it is added to the list when the first page succeeds.
        mFooter = new ListViewFooter(getActivity());
        mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {
            @Override
            public void onClick(ListViewFooter footer) {
                footer.showLoading();
                // Incrementing before execute makes the new request capture the next page. If that
                // page fails, the handler steps pageIndex back.
                pageIndex++;
                execute();
            }
        });

        pageIndex = 1;
        // The list stays hidden until the first reply arrives: SUCCESS or FAIL shows the list, and
        // COMPLETE hides the progress bar.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        execute();
    }

    protected void execute() {
        String cardId = AppConfig.getUser(getActivity()).cardno;

        // Without a card number no request runs and no message reaches the handler, so the
        // progress bar and footer keep their current state.
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        MMUtils.getExecutor(getActivity()).execute(new RequestExpressList(cardId));
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listview, View view, int position,
                long id) {
            try {
                // Once a header or footer is added, the ListView wraps the adapter in a
                // HeaderViewListAdapter, so it has to be unwrapped to reach getJsonObject.
                Adapter wrapperAdapter = listview.getAdapter();
                ExpressHistoryAdapter adapter;
                if (wrapperAdapter instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter headerViewAdpater = (HeaderViewListAdapter) wrapperAdapter;
                    adapter = (ExpressHistoryAdapter) headerViewAdpater.getWrappedAdapter();
                } else {
                    adapter = (ExpressHistoryAdapter) wrapperAdapter;
                }
                // Subtracts one for a leading header row, so position 1 maps to row 0. A position
                // with no row, such as the footer, throws here and is only logged.
                JSONObject json = adapter.getJsonObject(position - 1);
                Intent intent = new Intent(getActivity(), ExpressDetailActivity.class);
                intent.putExtra("INTENT_PARMS_JSON", json.toString());
                startActivityForResult(intent, REQUEST_DETAIL);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Created without a Looper, so it handles messages on the thread that constructed the
     * fragment. All view and pageIndex changes from network results are made here, one message at
     * a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_REQUEST_SUCCESS:
                    try {
                        lastUpdateTime = System.currentTimeMillis();
                        JSONArray rows = (JSONArray) msg.obj;
                        // Page 1 replaces the whole adapter, while later pages are appended only
                        // if arg1 is no greater than pageIndex. This drops replies for pages a
                        // refresh has abandoned: if page 3 is in flight and a pull resets
                        // pageIndex to 1, its late reply has arg1 3 > 1 and is ignored.
                        if (msg.arg1 <= 1) {
                            mAdapter = new ExpressHistoryAdapter(rows);
                            // The footer is added only once, and before setAdapter, which older
                            // Android versions require for footer views.
                            if(mListView.getRefreshableView().getFooterViewsCount() <= 0) {
                                mListView.getRefreshableView().addFooterView(mFooter);
                            }
                            mListView.getRefreshableView().setAdapter(mAdapter);
                            mListView.setVisibility(View.VISIBLE);
                        } else if (msg.arg1 <= pageIndex) {
                            mAdapter.appendArray(rows);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_REQUEST_FAIL:
                    // Steps pageIndex back so the next footer click retries the failed page. For
                    // example, page 3 failing with pageIndex 3 sets it to 2, and the click raises
                    // it to 3 again. A failure on page 1 leaves pageIndex unchanged.
                    if (msg.arg1 > 1 && msg.arg1 <= pageIndex)
                        pageIndex = msg.arg1 - 1;
                    try {
                        mListView.setVisibility(View.VISIBLE);
                        // obj holds either the server's ErrorMsg or the timeout text; any
                        // exception while showing it is ignored.
                        String ErrorMsg = msg.obj.toString();
                        Toast.makeText(getActivity(), ErrorMsg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    break;
                // Arrives after every request, whether it succeeded or failed. It ends the
                // spinner, the footer's loading state and the pull-to-refresh state.
                case ACTION_REQUEST_COMPLETE:
                    try {
                        mProgressBar.setVisibility(View.GONE);
                        mFooter.onComplete();
                        mListView.onRefreshComplete();
                    } catch (Exception e) {
                    }
                    break;
                case ACTION_FOOTER_LAST:
                    // Footer changes use the same page check as SUCCESS, so a stale reply cannot
                    // mark the footer.
                    if (msg.arg1 <= pageIndex)
                        mFooter.onLastPage();
                    break;
                case ACTION_FOOTER_NEXT:
                    if (msg.arg1 <= pageIndex)
                        mFooter.reset();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches one page and reports to mHandler; run executes on the executor thread.
     */
    class RequestExpressList implements Runnable {
        String mCardId;
        /**
         * Both fields are evaluated when execute constructs the request on the UI thread. The page
         * stays fixed even if pageIndex changes before run, and getString needs the fragment to be
         * attached at that moment.
         */
        final int mPage = pageIndex;
        final String mTimeout = getString(R.string.alert_user_change_timeout);
        public RequestExpressList(String cardNo) {
            mCardId = cardNo;
        }

        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getActivity());
            try {
                JSONObject paramObject = new JSONObject();
                paramObject.put("cardId", mCardId);
                paramObject.put("pageNumber", mPage);
                paramObject.put("pageSize", pageSize);

                String url = AppConfig.getServer() + "/Phone/AppExpress.aspx/GetList";
                String result = httpUtils.httpPost(url, paramObject);

                JSONObject jsonResult = new JSONObject(result);
                // The reply wraps its payload in a "d" object. ErrorCode 0 means "rows" and
                // "total" are present; any other value means "ErrorMsg" is present.
                JSONObject djson = jsonResult.getJSONObject("d");
                int ErrorCode = djson.getInt("ErrorCode");
                if (ErrorCode == 0) {
                    JSONArray rows = djson.getJSONArray("rows");
                    int total = djson.getInt("total");
                    int pageCount = ListViewFooter.caculatePageCount(total, pageSize);
                    // SUCCESS is queued before the footer message, and the Handler processes
                    // messages in order, so the adapter and footer are in place before the footer
                    // state changes.
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, mPage, 0, rows));
                    // A page below the computed page count leaves the footer ready for the next
                    // page; otherwise the footer is marked as the last page.
                    if (mPage < pageCount) {
                        mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_NEXT, mPage, 0));
                    } else {
                        mHandler.sendMessage(Message.obtain(mHandler, ACTION_FOOTER_LAST, mPage, 0));
                    }
                } else {
                    String ErrorMsg = djson.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mPage, 0, ErrorMsg));
                }
            } catch (Exception e) {
                // Any exception, whether network, JSON parsing or a missing key, is reported to
                // the user as the timeout text.
                Log.e(TAG, e.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mPage, 0, mTimeout));
            } finally {
                // The finally block ensures COMPLETE is queued after any SUCCESS, FAIL or footer
                // message from this run.
                mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
            }
        }
    }

    /**
     * Lists the rows of a JSONArray. getItem returns the position, not the row, so callers use
     * getJsonObject to get a record.
     */
    class ExpressHistoryAdapter extends BaseAdapter {
        JSONArray mArray;
        public ExpressHistoryAdapter(JSONArray array) {
            mArray = array;
        }


        public JSONObject getJsonObject(int position) throws Exception {
            return mArray.getJSONObject(position);
        }

        /**
         * Adds the new rows in place to the array the first page supplied, then notifies the list
         * to redraw.
         */
        public void appendArray(JSONArray array) {
            try {
                for (int index = 0; index < array.length(); index++) {
                    JSONObject jsonObject = array.getJSONObject(index);
                    mArray.put(jsonObject);
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A malformed record falls back to the recycled view or a freshly inflated item
            // layout, so one bad row does not stop the list from drawing.
            try {
                return makeView(position, convertView, parent);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(
                        R.layout.express_history_item, parent, false);
            }
        }

        private View makeView(int position, View convertView, ViewGroup parent)
                throws JSONException {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.express_history_item, parent, false);
            }

            TextView txtExpressName = (TextView) convertView
                    .findViewById(R.id.express_history_item_expressname);
            TextView txtAddress = (TextView) convertView
                    .findViewById(R.id.express_history_item_address);
            TextView txtStatus = (TextView) convertView
                    .findViewById(R.id.express_history_item_status);

            // All four keys must be present; a missing one throws JSONException, which getView
            // catches.
            JSONObject json = mArray.getJSONObject(position);

            String expressName = json.getString("expressName");
            String address = json.getString("recAddress");
            String receptor = json.getString("recContact");
            String ztStatus = json.getString("status");
            txtExpressName.setText(expressName);
            // Address and contact are joined with no separator.
            txtAddress.setText(String.format("%s%s", address, receptor));
            txtStatus.setText(ztStatus);

            return convertView;
        }

        private String getStatus(int ztStatus) {
            String status = "";

            switch (ztStatus) {
                case -1:
                    status = "失败";
                    break;
                case 0:
                    status = "下单";
                    break;
                case 1:
                    status = "成功";
                    break;
                case 2:
                    status = "已打";
                    break;
                case 3:
                    status = "派件中";
                    break;
                case 4:
                    status = "已签收";
                    break;
                case -2:
                    status = "草稿";
                    break;
            }

            return status;
        }
    }
}
