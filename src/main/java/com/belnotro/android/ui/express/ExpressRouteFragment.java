/*
 * Looks up the route of an express order that the user enters. search() checks the input, shows a
 * shared progress dialog and hands a RequestRouteList to the app executor. That runnable posts the
 * number to the GetRouteList endpoint and reports back to mHandler: success carries the rows and
 * the order number, failure carries an error text, and a completion message always follows. On
 * success mHandler opens ExpressRouteListActivity with the rows, on failure it shows an error
 * dialog, and on completion it closes the progress dialog.
 */
package com.belnotro.android.ui.express;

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
import android.widget.EditText;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressRouteFragment extends ExpressBaseFragment{

	final static String TAG = "ExpressRouteFragment";

	Button btnSearch;
	EditText orderNoEdit;

	/**
	 * Message codes passed from RequestRouteList to mHandler; the list activity uses the same
	 * three values for its own handler.
	 */
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here rather than in onCreateView because initViews reaches them
		// through getView(), which returns the inflated layout only after onCreateView has
		// returned.
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return LayoutInflater.from(getActivity()).inflate(R.layout.express_route, container, false);
	}

	protected void initViews(){
		orderNoEdit=(EditText)getView().findViewById(R.id.express_route_orderNo);
		btnSearch=(Button)getView().findViewById(R.id.express_route_btnSearch);
		btnSearch.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			search();
		}
	};

	protected void search(){
		String orderno=orderNoEdit.getText().toString();
		// An empty field stops the search with a short toast, and no request is sent.
		if(TextUtils.isEmpty(orderno)){
			Toast.makeText(getActivity(), R.string.alert_express_orderno_null, Toast.LENGTH_SHORT).show();
			return;
		};
		// The dialog is built once and reused by later searches, and the completion message
		// dismisses this same instance.
		if(dialog==null){
			dialog=DialogUtils.createRequestDialog(getActivity(), null);
		}
		dialog.show();
		MMUtils.getExecutor(getActivity()).execute(new RequestRouteList(orderno));
	}

	Dialog dialog;

	class RequestRouteList implements Runnable{
		String mOrderNo;
		/**
		 * Resolved when search() constructs the runnable, so the failure text is ready before
		 * run() starts on the worker thread.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		public RequestRouteList(String OrderNo) {
			mOrderNo = OrderNo;
		}

		public void run() {
			HttpUtils httpUtils=new HttpUtils(getActivity());
			String jsonStr="";
			try {
				JSONObject param=new JSONObject();
				param.put("expressNo", mOrderNo);
				jsonStr=httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppExpress.aspx/GetRouteList",param);
				JSONObject jsonObject= new JSONObject(jsonStr).getJSONObject("d");

				int ErrorCode=jsonObject.getInt("ErrorCode");

				// ErrorCode 0 means success with a rows array; any other value comes with a server
				// message in ErrorMsg.
				if(ErrorCode==0){
					//没错误
					JSONArray rows=jsonObject.getJSONArray("rows");
					Message msg=Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, rows);
					Bundle data=new Bundle();
					data.putString("orderno", mOrderNo);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}else{
					//有错
					String errorMsg=jsonObject.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, errorMsg));
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// Network errors, unparseable replies and missing keys all reach the user as the
				// same timeout text.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL,mTimeout));
			}finally{
				// Sent after the success or failure message, so the handler acts on the result
				// before it dismisses the dialog.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}

	};

	/**
	 * Built without a Looper argument, so it dispatches on the thread that constructed the
	 * fragment rather than on the executor thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS:
				//查询成功
				try {
					final String orderNo=msg.getData().getString("orderno");
					JSONArray routeArray=(JSONArray)msg.obj;
					Intent intent=new Intent(getActivity(), ExpressRouteListActivity.class);
					// The rows travel as a string extra and are parsed again by
					// ExpressRouteListActivity.handleIntent; the order number lets that screen
					// refresh on its own.
					intent.putExtra(ExpressRouteListActivity.INTENT_PARMS_JSON, routeArray.toString());
					intent.putExtra(ExpressRouteListActivity.INTENT_PARMS_ID, orderNo);
					startActivity(intent);
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				break;
			case ACTION_REQUEST_FAIL:
				//查询失败
				try {
					String errorMsg=msg.obj.toString();
					DialogUtils.createOneButtonIconDialog(getActivity(), R.drawable.ic_error, errorMsg, null, new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    	}
					}).show();
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
				}
				break;
			case ACTION_REQUEST_COMPLETE:
				try {
					if(dialog!=null){
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			}
		};
	};

	public ExpressRouteFragment(int tag) {
		super(tag);
	}

	/**
	 * The default constructor passes ROUTE as the tag to ExpressBaseFragment.
	 */
	public ExpressRouteFragment() {
		this(ROUTE);
	}
}
