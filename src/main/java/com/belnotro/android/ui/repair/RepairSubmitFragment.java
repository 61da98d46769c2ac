/*
 * Collects a room and a repair description and submits them to the server off the main thread.
 * Tapping the room row opens RepairSelectRoomActivity for a result, and its "name" extra becomes
 * the room text. Tapping the button checks both fields, shows a progress dialog and hands an
 * AddRepair task to the executor from MMUtils. AddRepair posts JSON, then reports back through
 * mHandler with a success or failure message, followed in every case by a completion message that
 * closes the progress dialog. Views are looked up in onActivityCreated, so the view fields are
 * null before that callback.
 */
package com.belnotro.android.ui.repair;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONObject;

public class RepairSubmitFragment extends RFragment {
    final static String TAG = RepairSubmitFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; any other
     * code or a result other than OK leaves the room text unchanged.
     */
    final static int REQUEST_SELECT_ROOM = 20;

    /**
     * Message codes sent from AddRepair to mHandler; for one submission the success or failure
     * code is always queued before the completion code.
     */
    final static int ACTION_SUBMIT_SUCCESS = 100;
    final static int ACTION_SUBMIT_FAIL = 101;
    final static int ACTION_SUBMIT_COMPLETE = 102;

    /**
     * Progress dialog created on the first submission and reused for later ones; it is shown in
     * submitRepair and dismissed only on ACTION_SUBMIT_COMPLETE.
     */
    Dialog dialog;

    Button btnOK;
    LinearLayout roomLayout;
    TextView roomView;
    EditText contentEdit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point getView() returns the layout inflated in onCreateView, which initViews
        // needs for its lookups.
        initViews();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.repair_main_submit, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_ROOM && resultCode == Activity.RESULT_OK) {
            // The chosen room arrives in the "name" extra and replaces the placeholder, which is
            // what lets submitRepair pass its room check.
            String roomName = data.getStringExtra("name");
            roomView.setText(roomName);
        }
    }

    protected void initViews() {
        roomLayout = (LinearLayout) getView().findViewById(R.id.repair_main_roomLayout);
        roomView = (TextView) getView().findViewById(R.id.repair_main_room);
        contentEdit = (EditText) getView().findViewById(R.id.repair_main_content);
        btnOK = (Button) getView().findViewById(R.id.repair_main_btnSubmit);

        btnOK.setOnClickListener(onClickListener);
        roomLayout.setOnClickListener(selectRoomListener);

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitRepair();
        }
    };
    private View.OnClickListener selectRoomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RepairSelectRoomActivity.class);
            startActivityForResult(intent, REQUEST_SELECT_ROOM);
        }
    };

    protected void submitRepair() {
        String roomName = roomView.getText().toString();
        String content = contentEdit.getText().toString();
        // The user id comes from the user stored in AppConfig, not from any field on this screen.
        String userId = AppConfig.getUser(getActivity()).userId;
        // the room view still showing its placeholder text means no room was selected
        if (TextUtils.isEmpty(roomName) || roomName.equals("房间号")) {
            Toast.makeText(getActivity(), R.string.alert_repair_submit_room_null,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (TextUtils.isEmpty(content)) {
            Toast.makeText(getActivity(), R.string.alert_repair_submit_content_null,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (dialog == null) {
            dialog = DialogUtils.createRequestDialog(getActivity(), null);
        }
        // The dialog is shown before the task is queued, so it is already visible when a result
        // message arrives to close it.
        dialog.show();

        // The task captures the three strings now, so later edits to the fields do not change what
        // is sent.
        MMUtils.getExecutor(getActivity()).execute(
                new AddRepair(userId, roomName, content));
    }

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; handleMessage runs there, which is how results from the worker thread reach
     * the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SUBMIT_SUCCESS:
                    // getString throws if the fragment is no longer attached, and the catch logs
                    // that instead of letting it propagate.
                    try {
                        // Only the description is cleared, so the chosen room stays filled in for
                        // another submission.
                        contentEdit.setText("");
                        DialogUtils.createOneButtonIconDialog(getActivity(), R.drawable.ic_ok, getString(R.string.alert_repair_submit_success), null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                        notifyUpdate(SUBMIT, "submit");
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_SUBMIT_FAIL:
                    try {
                        // msg.obj is the server's ErrorMsg or, after an exception, the timeout
                        // text captured in AddRepair.
                        String msgText = msg.obj.toString();
                        DialogUtils.createOneButtonIconDialog(getActivity(), R.drawable.ic_error, msgText, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case ACTION_SUBMIT_COMPLETE:
                    try {
                        // Any exception from dismiss is swallowed, so message handling carries on.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception ex) {

                    }

                    break;
            }

        }
    };


    /**
     * Runs one submission on an executor thread and always ends with a completion message, sent
     * after a success or failure message.
     */
    class AddRepair implements Runnable {
        String mUserId;
        String mRoom;
        String mContent;
        /**
         * Initialised in the constructor, on the thread that builds the task, so run uses a string
         * that is already resolved for its failure message.
         */
        final String mTimeout = getString(R.string.alert_user_change_timeout);

        public AddRepair(String userId, String room, String content) {
            mRoom = room;
            mContent = content;
            mUserId = userId;
        }

        @Override
        public void run() {
            HttpUtils httpUtils = new HttpUtils(getActivity());

            final String url = AppConfig.getServer() + "/Phone/AppRepair.aspx/Add";

            try {
                JSONObject json = new JSONObject();
                json.put("userId", mUserId);
                json.put("roomNo", mRoom);
                json.put("repairContent", mContent);
                String back = httpUtils.httpPost(url, json);

                // The reply is read as an object whose "d" member holds ErrorCode and, on failure,
                // ErrorMsg; for example {"d":{"ErrorCode":3,"ErrorMsg":"x"}} sends
                // ACTION_SUBMIT_FAIL with "x", while ErrorCode 0 sends ACTION_SUBMIT_SUCCESS.
                json = new JSONObject(back);

                json = json.getJSONObject("d");

                if (json.getInt("ErrorCode") == 0) {

                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_SUBMIT_SUCCESS,
                            json.toString()
                    ));

                } else {
                    String errMsg = json.getString("ErrorMsg");
                    mHandler.sendMessage(Message.obtain(mHandler, ACTION_SUBMIT_FAIL, errMsg));
                }
            } catch (Exception ex) {
                // Any exception lands here, whether from the network call or from a reply that
                // lacks the expected fields, and it is reported with the timeout text.
                Log.e(TAG, ex.toString());
                mHandler.sendMessage(Message.obtain(mHandler, ACTION_SUBMIT_FAIL, mTimeout));
            } finally {
                // Sent from finally so the progress dialog closes whatever happened; it is queued
                // after the result message and so is handled after it.
                mHandler.sendEmptyMessage(ACTION_SUBMIT_COMPLETE);
            }

        }
    }
}
