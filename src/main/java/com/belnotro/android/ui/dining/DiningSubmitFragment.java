/*
 * Lets the user pick meal types for dates in two weekly lists and book them on the server.
 * initViews wires the views and calls execute, which runs GetDiningSubmitList on a background
 * executor. That task posts the server's two arrays to mHandler, which builds one
 * DiningListAdpater for each week that has rows. Each adapter records checkbox clicks in
 * three-slot arrays, one per row; submit turns those into DiningInfo entries and hands them to
 * SubmitDining. Both runnables report only through mHandler messages, so all view changes happen
 * on the handler's thread, and each sends its COMPLETE message after its success or failure
 * message.
 */
package com.belnotro.android.ui.dining;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.belnotro.android.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiningSubmitFragment extends DFragment implements View.OnClickListener {

    static final String TAG = "DiningSubmitFragment";
    /**
     * Message codes for mHandler: the 2xx values come from the list load and the 1xx values from
     * the booking request, and each request sends either SUCCESS or FAIL, followed by COMPLETE.
     */
    static final int ACTION_LIST_SUCCESS = 200;
    static final int ACTION_LIST_FAIL = 201;
    static final int ACTION_LIST_COMPLETE = 202;
    static final int ACTION_SUBMIT_SUCCESS = 100;
    static final int ACTION_SUBMIT_FAIL = 101;
    static final int ACTION_SUBMIT_COMPLETE = 102;

    ProgressBar mProgressBar;
    ListView mListView1;
    ListView mListView2;
    /**
     * Rebuilt on every successful load and set to null when its week comes back empty; submit
     * skips a null adapter, so an empty week adds no bookings.
     */
    DiningListAdpater mAdpater1;
    DiningListAdpater mAdpater2;
    Button btnSubmit;
    /**
     * Request dialog shown while a booking runs; it is created on the first submit, reused
     * afterwards and dismissed by ACTION_SUBMIT_COMPLETE.
     */
    Dialog dialog;
    /**
     * Bookings gathered by submit; the list is cleared at the start of each submit and passed as
     * the same list object to SubmitDining.
     */
    List<DiningInfo> mDiningInfos = new ArrayList<DiningInfo>();

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; the background runnables post here so that views are only touched
     * on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String str;
            switch (msg.what) {
                case ACTION_LIST_SUCCESS:
                    try {
                        // obj is the "rowsSubmit" object from the server reply and must hold both
                        // "rowsWeek1" and "rowsWeek2"; if either key is missing, getJSONArray
                        // throws and the whole update is logged and dropped.
                        JSONObject obj = (JSONObject) msg.obj;
                        JSONArray jsonArray1 = obj.getJSONArray("rowsWeek1");
                        JSONArray jsonArray2 = obj.getJSONArray("rowsWeek2");
                        // The progress bar is hidden here only when a week has rows; if both weeks
                        // are empty it stays up until ACTION_LIST_COMPLETE arrives.
                        if (jsonArray1.length() > 0) {
                            mAdpater1 = new DiningListAdpater(jsonArray1, 1);
                            mListView1.setAdapter(mAdpater1);
                            mProgressBar.setVisibility(View.GONE);
                            mListView1.setVisibility(View.VISIBLE);
                            Utility.setListViewHeightBasedOnChildren(mListView1, 1);
                        } else {
                            mAdpater1 = null;
                            mListView1.setVisibility(View.GONE);
                        }
                        if (jsonArray2.length() > 0) {
                            mAdpater2 = new DiningListAdpater(jsonArray2, 2);
                            mListView2.setAdapter(mAdpater2);
                            mProgressBar.setVisibility(View.GONE);
                            mListView2.setVisibility(View.VISIBLE);
                            Utility.setListViewHeightBasedOnChildren(mListView2, 1);
                        } else {
                            mAdpater2 = null;
                            mListView2.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    break;
                case ACTION_LIST_FAIL:
                    try {
                        // msg.obj is either the server's ErrorMsg or the timeout text chosen by
                        // GetDiningSubmitList.
                        Toast.makeText(getActivity(), msg.obj.toString(),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    break;
                case ACTION_LIST_COMPLETE:
                    try {
                        // Sent from a finally block, so it arrives after every success or failure
                        // message and hides the progress bar in all cases.
                        mProgressBar.setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                    break;
                case ACTION_SUBMIT_SUCCESS:
                    try {
                        // On OK the dialog closes and execute reloads both weeks from the server,
                        // replacing both adapters and discarding the current checkbox state.
                        DialogUtils.createOneButtonIconDialog(getActivity(),
                                R.drawable.ic_ok,
                                getString(R.string.alert_dining_submit_success),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        execute();
                                    }
                                }).show();
                        // Passes SUBMIT and "submit" to notifyUpdate, inherited from DFragment,
                        // right after the dialog is shown rather than when it is dismissed.
                        notifyUpdate(SUBMIT, "submit");
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    break;
                case ACTION_SUBMIT_FAIL:
                    try {
                        // The text is the server's ErrorMsg, or the timeout text when the request
                        // or parsing threw; closing this dialog does not reload the list.
                        str = msg.obj.toString();
                        DialogUtils
                                .createOneButtonIconDialog(
                                        getActivity(),
                                        R.drawable.ic_error,
                                        str,
                                        null,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                    break;
                case ACTION_SUBMIT_COMPLETE:
                    try {
                        // dialog is still null if no submit has been made yet; any failure to
                        // dismiss is ignored.
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews finds its views through getView(), which returns the view only after
        // onCreateView has returned.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.dining_submit, container, false);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is registered with this listener, in initViews.
        if (v.getId() == R.id.dining_btnSubmit) {
            submit();
        }
    }

    @Override
    public void onUpdate(int type, Object param) {
        // Only a "cancel" notification reloads the list; param must be non-null because toString
        // is called on it directly.
        if (param.toString().equals("cancel"))
            execute();
    }

    protected void initViews() {
        mProgressBar = (ProgressBar) getView().findViewById(
                R.id.dining_submit_progress);
        mListView1 = (ListView) getView().findViewById(R.id.dining_week1_listview);
        mListView2 = (ListView) getView().findViewById(R.id.dining_week2_listview);

        btnSubmit = (Button) getView().findViewById(R.id.dining_btnSubmit);
        btnSubmit.setOnClickListener(this);

        // Start in the loading state: progress visible and both lists hidden until
        // ACTION_LIST_SUCCESS shows the weeks that have rows.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView1.setVisibility(View.GONE);
        mListView2.setVisibility(View.GONE);
        execute();
    }

    protected void execute() {
        // Each call creates a new GetDiningSubmitList, so its timeout text is resolved on the
        // calling thread before the task is queued.
        MMUtils.getExecutor(getActivity()).execute(new GetDiningSubmitList());
    }

    protected void submit() {
        String userid = AppConfig.getUser(getActivity()).userId;
        String cardno = AppConfig.getUser(getActivity()).cardno;

        DiningInfo diningInfo;
        String item[];
        mDiningInfos.clear();
        if (mAdpater1 != null) {
            // Index i addresses both mChecked1 and mArray because the adapter built mChecked1 with
            // one array for each element of mArray, in the same order.
            for (int i = 0; i < mAdpater1.mChecked1.size(); i++) {
                diningInfo = new DiningInfo();
                item = mAdpater1.mChecked1.get(i);
                // build a comma separated list of the checked dining types
                String dType = Arrays.toString(item);
                // Slots never clicked are null and print as "null", which has no digit, so only
                // slots that were set can match. Example: {"1", "2", null} prints "[1, 2, null]",
                // giving ",1,2" and then "1,2" once the leading comma is cut; {"", null, null}
                // matches nothing.
                String diningType="";
                if (dType.contains("1")) {
                    diningType += ",1";
                }
                if (dType.contains("2")) {
                    diningType += ",2";
                }
                if (dType.contains("3")) {
                    diningType += ",3";
                }
                // A row with no checked type is skipped and adds nothing to mDiningInfos.
                if (diningType.isEmpty()) continue;
                diningType = diningType.substring(1);
                try {
                    // The first ten characters are the yyyy-MM-dd part of bookDate; a shorter
                    // string throws, and that row is logged and left out while the other rows
                    // continue.
                    String bookDate=mAdpater1.mArray.getJSONObject(i).getString("bookDate").substring(0,10);
                    diningInfo.diningType = diningType;
                    diningInfo.bookDate=bookDate;
                    mDiningInfos.add(diningInfo);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        if (mAdpater2 != null) {
            // Same steps as week one, but reading mChecked2, the only checked list that a
            // week-type-2 adapter creates.
            for (int i = 0; i < mAdpater2.mChecked2.size(); i++) {
                diningInfo = new DiningInfo();
                item = mAdpater2.mChecked2.get(i);
                String dType2 = Arrays.toString(item);
                String diningType2="";
                if (dType2.contains("1")) {
                    diningType2 += ",1";
                }
                if (dType2.contains("2")) {
                    diningType2 += ",2";
                }
                if (dType2.contains("3")) {
                    diningType2 += ",3";
                }
                if (diningType2.isEmpty()) continue;
                diningType2 = diningType2.substring(1);
                try {
                    String bookDate=mAdpater2.mArray.getJSONObject(i).getString("bookDate").substring(0,10);
                    diningInfo.diningType = diningType2;
                    diningInfo.bookDate=bookDate;
                    mDiningInfos.add(diningInfo);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // Nothing is checked in either week, so the user is warned and no request is sent.
        if (mDiningInfos.size() <= 0) {
            Toast.makeText(getActivity(),
                    R.string.alert_dining_submit_null,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown before the request is queued; ACTION_SUBMIT_COMPLETE dismisses it however the
        // request ends.
        if (dialog == null)
            dialog = DialogUtils.createRequestDialog(getActivity(), null);
        dialog.show();
        MMUtils.getExecutor(getActivity()).execute(
                new SubmitDining(cardno, mDiningInfos));
    }

    /**
     * Background task that loads both weeks' rows; it posts ACTION_LIST_SUCCESS with the
     * "rowsSubmit" object or ACTION_LIST_FAIL with a message, and always ends with
     * ACTION_LIST_COMPLETE.
     */
    class GetDiningSubmitList implements Runnable {
        /**
         * Resolved when the task is constructed, on the thread that calls execute, so run only
         * reads a ready string.
         */
        final String mTimeout = getString(R.string.alert_user_change_timeout);

        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getActivity());
            String result = "";
            try {
                // The list request sends an empty JSON object as its body.
                JSONObject obj=new JSONObject();
                result = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppBookDining.aspx/GetSubmitList",obj);
                JSONObject json = new JSONObject(result);
                // The reply is wrapped in "d"; ErrorCode 0 means success, and any other value
                // comes with the text to show in ErrorMsg.
                JSONObject jsonSuccess = json.getJSONObject("d");
                int errorCode = jsonSuccess.getInt("ErrorCode");
                if (errorCode == 0) {
                    JSONObject rows = jsonSuccess.getJSONObject("rowsSubmit");
                    mHandler.sendMessage(Message.obtain(mHandler,
                            ACTION_LIST_SUCCESS, rows));
                } else {
                    String errorMsg = jsonSuccess.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler,
                            ACTION_LIST_FAIL, errorMsg));
                }
            } catch (Exception ex) {
                // Network, parse and missing-key failures all end here and are reported with the
                // same timeout text.
                Log.e(TAG, ex.toString());
                mHandler.sendMessage(Message.obtain(mHandler,
                        ACTION_LIST_FAIL, mTimeout));
            } finally {
                mHandler.sendEmptyMessage(ACTION_LIST_COMPLETE);
            }
        }
    }


    /**
     * Shows one row per server entry, with a date label and three meal checkboxes, and records the
     * user's clicks per row for submit to read.
     */
    class DiningListAdpater extends BaseAdapter {
        JSONArray mArray;
        /**
         * One String[3] per row: slot 0 holds "1" and slot 1 holds "2" while those boxes are
         * checked, "" after unchecking, and null if never clicked. Only the list that matches
         * mWeekType is created; the other stays null.
         */
        List<String[]> mChecked1;
        List<String[]> mChecked2;
        /**
         * Expected to be 1 or 2; any other value leaves both checked lists null.
         */
        int mWeekType;

        public DiningListAdpater(JSONArray data, int weektype) {
            mArray = data;
            mWeekType = weektype;

            if (mWeekType == 1) {
                mChecked1 = new ArrayList<String[]>();
                String[] ca;
                for (int i = 0; i < mArray.length(); i++) {
                    ca = new String[3];
                    mChecked1.add(ca);
                }
            } else if (mWeekType == 2) {
                mChecked2 = new ArrayList<String[]>();
                String[] ca;
                for (int i = 0; i < mArray.length(); i++) {
                    ca = new String[3];
                    mChecked2.add(ca);
                }
            }
        }

        /**
         * p is final so each click listener writes to the row it was bound for; listeners are set
         * again on every call, replacing those left on a recycled view.
         */
        protected View makeView(final int p, View v, ViewGroup parent)
                throws JSONException, Exception {
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                v = inflater.inflate(R.layout.dining_submit_item, parent, false);
            }

            TextView txtBookDate = (TextView) v.findViewById(R.id.dining_submit_item_txtBookDate);
            CheckBox chkType1 = (CheckBox) v
                    .findViewById(R.id.dining_submit_item_type1_chk);
            CheckBox chkType2 = (CheckBox) v
                    .findViewById(R.id.dining_submit_item_type2_chk);
            CheckBox chkType3 = (CheckBox) v
                    .findViewById(R.id.dining_submit_item_type3_chk);

            JSONObject obj = mArray.getJSONObject(p);
            String bookDate = obj.getString("bookDate");
            String diningType = obj.getString("diningType");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // parse(String) needs only a yyyy-MM-dd prefix and ignores any trailing text; a
            // bookDate that does not start that way throws, and getView catches it. The label
            // shows the raw bookDate followed by the weekday in parentheses.
            java.util.Date date = formatter.parse(bookDate);

            txtBookDate.setText(String.format("%s(%s)", bookDate,
                    DateTimeUtils.getWeekOfDate(date)));
            chkType1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox chk = (CheckBox) v;
                    if (mWeekType == 1) {
                        String[] ca = mChecked1.get(p);
                        if (chk.isChecked()) {
                            ca[0] = "1";
                        } else {
                            ca[0] = "";
                        }
                        // set(p, ca) stores the same array the list already holds; the slot write
                        // above is what records the change.
                        mChecked1.set(p, ca);
                    } else if (mWeekType == 2) {
                        String[] ca = mChecked2.get(p);
                        if (chk.isChecked()) {
                            ca[0] = "1";
                        } else {
                            ca[0] = "";
                        }
                        mChecked2.set(p, ca);
                    }
                }
            });

            chkType2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox chk = (CheckBox) v;
                    if (mWeekType == 1) {
                        String[] ca = mChecked1.get(p);
                        if (chk.isChecked()) {
                            ca[1] = "2";
                        } else {
                            ca[1] = "";
                        }
                        mChecked1.set(p, ca);
                    } else if (mWeekType == 2) {
                        String[] ca = mChecked2.get(p);
                        if (chk.isChecked()) {
                            ca[1] = "2";
                        } else {
                            ca[1] = "";
                        }
                        mChecked2.set(p, ca);
                    }
                }
            });

            // the evening dining type cannot be selected here
            chkType3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(),
                            R.string.alert_evening_dining_checking,
                            Toast.LENGTH_SHORT).show();
                    CheckBox chk = (CheckBox) v;
                    chk.setChecked(false);
                }
            });

            // Types already present in this date's server diningType are disabled so they cannot
            // be picked again; for example, diningType "1,3" disables the first and third boxes.
            if (diningType.contains("1")) {
                chkType1.setEnabled(false);
            }
            if (diningType.contains("2")) {
                chkType2.setEnabled(false);
            }
            if (diningType.contains("3")) {
                chkType3.setEnabled(false);
            }

            return v;
        }

        public JSONObject getJsonObject(int i) throws Exception {
            return mArray.getJSONObject(i);
        }

        @Override
        public int getCount() {
            // The row count equals mArray.length(), which matches the size of the checked list
            // built in the constructor.
            return mArray.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the JSON row; getJsonObject gives the row.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            try {
                return makeView(i, view, viewgroup);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // A view must still be returned on failure, so the recycled view or a freshly
                // inflated blank row is used.
                return view != null ? view : LayoutInflater.from(getActivity())
                        .inflate(R.layout.dining_submit_item, viewgroup, false);
            }
        }
    }

    /**
     * Background task that posts the chosen dates and meal types; it sends ACTION_SUBMIT_SUCCESS
     * or ACTION_SUBMIT_FAIL, and always ends with ACTION_SUBMIT_COMPLETE.
     */
    class SubmitDining implements Runnable {
        List<DiningInfo> list;
        String mCardNo;
        final String mTimeout = getString(R.string.alert_user_change_timeout);

        public SubmitDining(String cardNo, List<DiningInfo> list) {
            this.list = list;
            this.mCardNo = cardNo;
        }

        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getActivity());
            String result = "";
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Every entry carries the same card number, giving a body shaped as
                // {"diningInfoDTOs":[{"bookDate":…,"diningType":"1,2","cardno":…}]}.
                for (DiningInfo diningInfo : list) {
                    JSONObject obj = new JSONObject();
                    obj.put("bookDate", diningInfo.bookDate);
                    obj.put("diningType", diningInfo.diningType);
                    obj.put("cardno", mCardNo);
                    jsonArray.put(obj);
                }
                jsonObject.put("diningInfoDTOs", jsonArray);
                result = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppBookDining.aspx/Book",
                        jsonObject);
                JSONObject json = new JSONObject(result);
                JSONObject jsonSuccess = json.getJSONObject("d");
                int errorCode = jsonSuccess.getInt("ErrorCode");

                if (errorCode == 0) {
                    mHandler.sendEmptyMessage(ACTION_SUBMIT_SUCCESS);
                } else {
                    String errorMsg = jsonSuccess.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler,
                            ACTION_SUBMIT_FAIL, errorMsg));
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                mHandler.sendMessage(Message.obtain(mHandler,
                        ACTION_SUBMIT_FAIL, mTimeout));
            } finally {
                // Queued after the success or failure message, so the request dialog closes after
                // the result dialog has been shown.
                mHandler.sendEmptyMessage(ACTION_SUBMIT_COMPLETE);
            }
        }
    }

}
