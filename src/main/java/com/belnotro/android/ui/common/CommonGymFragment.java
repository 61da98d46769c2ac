/*
 * Lets the user pick a day on a KCalendar and look up gym bookings for it. initDate opens the
 * calendar at a yyyy-MM-dd date passed in the hosting activity's intent, or else labels the
 * current month. Month arrows page the calendar, and a click on a day of the shown month sets
 * mSelectDate. The search button runs execute, which shows a progress dialog and hands a
 * GymPublicSearch runnable to the MMUtils executor. Its result comes back through mHandler, which
 * opens GymSearchListActivity on success or an error dialog on failure, then dismisses the
 * progress dialog.
 */
package com.belnotro.android.ui.common;

import com.belnotro.android.config.AppConfig;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.ui.gym.GymSearchListActivity;
import com.belnotro.android.ui.widget.KCalendar;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CommonGymFragment extends CFragment implements View.OnClickListener {
    final static String TAG = CommonGymFragment.class.getSimpleName();
    final static int ACTION_REQUEST_SUCCESS = 100;
    final static int ACTION_REQUEST_FAIL = 101;
    final static int ACTION_REQUEST_COMPLETE = 102;

    /**
     * Intent extra key that initDate reads from the hosting activity and that is passed on to
     * GymSearchListActivity with the selected day.
     */
    public final static String INTENT_PARMS_DATE = "INTENT_PARMS_DATE";

    KCalendar mCalendar;
    RelativeLayout btnLast;
    RelativeLayout btnNext;
    TextView currentMonth;
    Button btnSearch;
    Dialog dialog;

    /**
     * mDate is the source date for the month header. mSelectDate is the day searched, null until
     * the intent date, a calendar click or execute sets it.
     */
    Date mDate;
    Date mSelectDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gym_calendar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because initDate uses mCalendar and currentMonth, which are
        // looked up there.
        initViews();
        initDate();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.popupwindow_calendar_last_month:
                mCalendar.lastMonth();
                break;
            case R.id.popupwindow_calendar_next_month:
                mCalendar.nextMonth();
                break;
            case R.id.gym_calendar_btnSearch:
                execute();
                break;
        }
    }

    protected void initViews(){
        mCalendar = (KCalendar) getView().findViewById(R.id.gym_calendar);
        btnLast = (RelativeLayout) getView().findViewById(R.id.popupwindow_calendar_last_month);
        btnNext = (RelativeLayout) getView().findViewById(R.id.popupwindow_calendar_next_month);
        currentMonth = (TextView) getView().findViewById(R.id.popupwindow_calendar_month);
        btnSearch = (Button) getView().findViewById(R.id.gym_calendar_btnSearch);

        btnLast.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnSearch.setOnClickListener(this);

        mCalendar.setOnCalendarClickListener(onCalendarClickListener);
        mCalendar.setOnCalendarDateChangedListener(onCalendarDateChangedListener);
    }

    protected void initDate(){
        // Read from the activity's intent, not from fragment arguments.
        String date = getActivity().getIntent().getStringExtra(INTENT_PARMS_DATE);
        if(!TextUtils.isEmpty(date)){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // On a parse failure mDate stays null, so the calendar keeps its default month and
                // the header text is left unset.
                mDate = sdf.parse(date);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mDate);

                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so a date in March gives 2 and showCalendar
                // receives 3.
                int month = calendar.get(Calendar.MONTH) + 1;

                mCalendar.showCalendar(year, month);
                mCalendar.setCalendarDayBgColor(mDate, R.drawable.calendar_date_focused);
                // Parsed again rather than reusing mDate, giving the selection its own Date
                // object.
                mSelectDate = sdf.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        }
        else{
            // With no extra only the header is set; mSelectDate stays null until a click or
            // execute sets it.
            mDate = new Date();
        }

        if(mDate != null){
            String text = new SimpleDateFormat("yyyy年MM月").format(mDate);
            currentMonth.setText(text);
        }
    }

    protected void execute(){
        // With no day chosen, the search defaults to today.
        if(mSelectDate == null){
            mSelectDate = new Date();
        }

        // Formatted here so the runnable holds a fixed string even if mSelectDate changes while
        // the request runs.
        String gDate = new SimpleDateFormat("yyyy-MM-dd").format(mSelectDate);
        // One dialog is created lazily and reused for every search; COMPLETE dismisses it.
        if(dialog == null){
            dialog = DialogUtils.createRequestDialog(getActivity(), null);
        }
        dialog.show();
        MMUtils.getExecutor(getActivity()).execute(new GymPublicSearch(gDate));
    }

    class GymPublicSearch implements Runnable{
        String gDate;
        /**
         * Read when the runnable is built in execute, on the UI thread.
         */
        final String mTimeout = getString(R.string.alert_user_register_timeout);

        public GymPublicSearch(String d){
            gDate = d;
        }

        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getActivity());
            String url = AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetBookGymInfo";
            try{
                JSONObject jsonBody = new JSONObject();
                // The body is {"queryTime": "yyyy-MM-dd"}; on ErrorCode 0 the whole "d" object is
                // handed to the handler.
                jsonBody.put("queryTime", gDate);

                String result = httpUtils.httpPost(url, jsonBody);
                JSONObject o = new JSONObject(result);
                JSONObject d = o.getJSONObject("d");
                int ErrorCode = d.getInt("ErrorCode");
                if(ErrorCode == 0){
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, d));
                }
                else{
                    String ErrorMsg = d.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, ErrorMsg));
                }
            }
            catch(Exception e){
                // Any exception, such as a network error or a reply without "d" or ErrorCode, is
                // reported with the mTimeout string.
                Log.e(TAG, e.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mTimeout));
            }
            finally{
                // Sent from the same thread after SUCCESS or FAIL, so the progress dialog is
                // dismissed only after the result is handled.
                mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
            }
        }
    }

    private KCalendar.OnCalendarClickListener onCalendarClickListener = new KCalendar.OnCalendarClickListener() {
        @Override
        public void onCalendarClick(int row, int col, String dateFormat) {
            Log.d(TAG, "onCalendarClick:" + dateFormat);
            try{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(dateFormat);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                // Adding 1 puts month on a 1–12 scale to compare with getCalendarMonth. If the
                // calendar shows 1 and the click is on a day in month 12, then 1−12 = −11 and
                // lastMonth runs. If it shows 12 and the click is in month 1, the second test
                // gives 1−12 = −11 and nextMonth runs.
                int month = calendar.get(Calendar.MONTH) + 1;
                Log.d(TAG, "month:" + month);
                // 点击相邻月份的日期时翻页
                if(mCalendar.getCalendarMonth()-month == 1
                        || mCalendar.getCalendarMonth()-month == -11) { //跨年跳转
                    mCalendar.lastMonth();
                }else if(month-mCalendar.getCalendarMonth() == 1
                        || month-mCalendar.getCalendarMonth() == -11) { //跨年跳转
                    mCalendar.nextMonth();
                }else {
                    // Only a day of the shown month changes the selection: highlights are cleared,
                    // that day is highlighted and mSelectDate is stored. A click on a neighbouring
                    // month's day pages without selecting it.
                    mCalendar.removeAllBgColor();
                    mCalendar.setCalendarDayBgColor(dateFormat, R.drawable.calendar_date_focused);
                    mSelectDate = date;
                }
            }
            catch(Exception e){
                Log.e(TAG, e.toString());
            }
        }
    };

    private KCalendar.OnCalendarDateChangedListener onCalendarDateChangedListener = new KCalendar.OnCalendarDateChangedListener() {
        @Override
        public void onCalendarDateChanged(int year, int month) {
            // %02d pads the month, so month 3 shows as 03, matching the yyyy年MM月 header that
            // initDate sets.
            String text = String.format("%d年%02d月", year, month);
            currentMonth.setText(text);
        }
    };

    /**
     * Created with the fragment on the UI thread, so every case runs there. Each case catches
     * exceptions, so a message arriving once the fragment is detached is only logged.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case ACTION_REQUEST_SUCCESS:
                    try{
                        JSONObject d = (JSONObject) msg.obj;
                        // mSelectDate is non-null here because execute fills it before sending the
                        // request.
                        String selectDate = new SimpleDateFormat("yyyy-MM-dd").format(mSelectDate);
                        Intent intent = new Intent(getActivity(), GymSearchListActivity.class);
                        // The "d" object travels as a string under INTENT_PARMS_JSON, and the date
                        // under INTENT_PARMS_DATE, the same key initDate reads.
                        intent.putExtra("INTENT_PARMS_JSON", d.toString());
                        intent.putExtra(INTENT_PARMS_DATE, selectDate);
                        startActivity(intent);
                    }
                    catch(Exception e){
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_REQUEST_FAIL:
                    try{
                        String ErrorMsg = msg.obj.toString();
                        // A one-button error dialog whose button only dismisses it.
                        DialogUtils.createOneButtonIconDialog(getActivity(), R.drawable.ic_error,
                                ErrorMsg,
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                    }
                    catch(Exception e){
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_REQUEST_COMPLETE:
                    try{
                        if(dialog != null){
                            dialog.dismiss();
                        }
                    }
                    catch(Exception e){}
                    break;
                default:
                    break;
            }
        }
    };

}
