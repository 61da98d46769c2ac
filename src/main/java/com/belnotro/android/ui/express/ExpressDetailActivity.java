/*
 * Shows one express order that the caller passes as a JSON string in the INTENT_PARMS_JSON extra,
 * and lets the user cancel it. onCreate binds the views, then handleIntent parses the JSON, keeps
 * expressOrderID and fills the fields, turning coded values into labels through getPaymethod,
 * getInsured and getPayoff. The cancel button opens a confirmation dialog whose positive button
 * calls cancel(). cancel() shows a progress dialog and runs CancelExpress on the shared executor,
 * which posts to DelInfo. Results come back through mHandler: on success an icon dialog sets
 * RESULT_OK and finishes the activity, on failure an error dialog is shown, and the completion
 * message dismisses the progress dialog.
 */
package com.belnotro.android.ui.express;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.belnotro.android.utils.StringUtils;

import org.json.JSONObject;

public class ExpressDetailActivity extends MMBaseActivity
{
	static final String TAG=ExpressDetailActivity.class.getSimpleName();
	/**
	 * Extra key; its value must be a JSON object string with every field that handleIntent reads.
	 */
	static final String INTENT_PARMS_JSON="INTENT_PARMS_JSON";
	
	/**
	 * Message codes for mHandler; CANCEL_COMPLETE is sent from finally, so it always arrives after
	 * the success or failure message of the same request.
	 */
	static final int ACTION_CANCEL_SUCCESS=100;
	static final int ACTION_CANCEL_FAIL=101;
	static final int ACTION_CANCEL_COMPLETE=102;
	
	TextView expressNoView;
	TextView expressNameView;
	TextView payMethodView;
	TextView insuredView;
	TextView insuredAmountView;
	TextView freightView;
	TextView payoffView;
	TextView sendContactView;
	TextView sendMobileView;
	TextView sendTelView;
	TextView recAddressView;
	TextView recCompanyView;
	TextView recContactView;
	TextView recMobileView;
	TextView recTelView;
	TextView recProvinceView;
	TextView recCityView;
	TextView recCountyView;
	TextView createdTimeView;
	TextView printTimeView;
	TextView statusView;
	Button btnCancel;
	
	/**
	 * Set by handleIntent; while it is null or empty, cancel() returns without sending anything.
	 */
	String expressOrderID;
	/**
	 * Progress dialog created on the first cancel and reused for later ones.
	 */
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run after initViews, since handleIntent writes into the bound views; the other
		// order would make the first setText throw, and the catch would leave the screen empty.
		initViews();
		handleIntent();
	}

	protected void initViews()
	{
		setMMTitle(R.string.title_express_detail);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ExpressDetailActivity.this.finish();
			}
		});
		
		btnCancel=(Button)findViewById(R.id.express_detail_btnCancel);
		
		expressNoView=(TextView)findViewById(R.id.express_detail_expressOrderId);
		expressNameView=(TextView)findViewById(R.id.express_detail_expressName);
		payMethodView=(TextView)findViewById(R.id.express_detail_paymethod);
		insuredView=(TextView)findViewById(R.id.express_detail_insured);
		insuredAmountView=(TextView)findViewById(R.id.express_detail_txtInsuredAmount);
		freightView=(TextView)findViewById(R.id.express_detail_freight);
		payoffView=(TextView)findViewById(R.id.express_detail_payoff);
		sendContactView=(TextView)findViewById(R.id.express_detail_sendname);
		sendMobileView=(TextView)findViewById(R.id.express_detail_sendmobile);
		sendTelView=(TextView)findViewById(R.id.express_detail_sendtel);
		recAddressView=(TextView)findViewById(R.id.express_detail_address);
		recCompanyView=(TextView)findViewById(R.id.express_detail_reccompany);
		recContactView=(TextView)findViewById(R.id.express_detail_recname);
		recMobileView=(TextView)findViewById(R.id.express_detail_recmobile);
		recTelView=(TextView)findViewById(R.id.express_detail_rectel);
		recProvinceView=(TextView)findViewById(R.id.express_detail_province);
		createdTimeView=(TextView)findViewById(R.id.express_detail_creattime);
		printTimeView=(TextView)findViewById(R.id.express_detail_printtime);
		statusView=(TextView)findViewById(R.id.express_detail_status);
		
		btnCancel.setOnClickListener(onClickListener);
	}
	
	
	
	protected void handleIntent()
	{
		String json=getIntent().getStringExtra(INTENT_PARMS_JSON);
		try {
			// With no extra or an empty string nothing is shown and expressOrderID stays null, so
			// the cancel button has no effect.
			if (!TextUtils.isEmpty(json))
			{
				JSONObject obj=new JSONObject(json);
				// Assigned before the other fields are read. If a later key is missing, getString
				// throws and no view is filled, but the order id is still kept for cancel().
				expressOrderID=obj.getString("expressOrderID");
				
				String expressNo=obj.getString("expressNo");
				String expressName=obj.getString("expressName");
				String payMethod=obj.getString("payMethod");
				String insured=obj.getString("insured");
				String insuredAmount=obj.getString("insuredAmount");
				String freight=obj.getString("freight");
				String payoff=obj.getString("payoff");
				String sendContact=obj.getString("sendContact");
				String sendMobile=obj.getString("sendMobile");
				String sendTel=obj.getString("sendTel");
				String recAddress=obj.getString("recAddress");
				String recCompany=obj.getString("recCompany");
				String recContact=obj.getString("recContact");
				String recMobile=obj.getString("recMobile");
				String recTel=obj.getString("recTel");
				String recProvince=obj.getString("recProvince");
				String recCity=obj.getString("recCity");
				String recCounty=obj.getString("recCounty");
				String createdTime=obj.getString("createdTime");
				String printTime=obj.getString("printTime");
				String status=obj.getString("status");
				
				expressNoView.setText(expressNo);
				expressNameView.setText(expressName);
				payMethodView.setText(getPaymethod(payMethod));
				insuredView.setText(getInsured(insured));
				insuredAmountView.setText(insuredAmount);
				freightView.setText(freight);
				payoffView.setText(getPayoff(payoff));
				sendContactView.setText(sendContact);
				sendMobileView.setText(sendMobile);
				sendTelView.setText(sendTel);
				recAddressView.setText(recAddress);
				recCompanyView.setText(recCompany);
				recContactView.setText(recContact);
				recMobileView.setText(recMobile);
				recTelView.setText(recTel);
				// Province, city and county are joined with no separator, e.g. "A", "B", "C" gives
				// "ABC".
				recProvinceView.setText(String.format("%s%s%s", recProvince,recCity,recCounty));
				printTimeView.setText(StringUtils.fixNull(printTime));
				createdTimeView.setText(createdTime);
				statusView.setText(status);
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	
	
	
	/**
	 * Maps "1" and "2" to fixed payment labels; any other value yields an empty string.
	 */
	protected String getPaymethod(String src)
	{
		String result="";
		if (src.equals("1"))
		{
			result ="寄方付";
		}else if (src.equals("2"))
		{
			result ="到付";
		}
		return result;
	}
	
	/**
	 * Maps "N" and "Y" to fixed labels; any other value yields an empty string.
	 */
	protected String getInsured(String src)
	{
		String result="";
		if (src.equals("N"))
		{
			result ="否";
		}else if (src.equals("Y"))
		{
			result ="是";
		}
		return result;
	}
	
	/**
	 * Maps "0" and "1" to the payment-state labels; any other value yields an empty string.
	 */
	protected String getPayoff(String src)
	{
		String result="";
		if (src.equals("0"))
		{
			result ="未付费";
		}else if (src.equals("1"))
		{
			result ="已付费";
		}
		return result;
	}
	
	
	private View.OnClickListener onClickListener =new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The positive button calls cancel() before dismissing, and the negative button only
			// dismisses, so nothing is sent unless the user confirms.
			Dialog alert=DialogUtils.createConfirmDialogV2(ExpressDetailActivity.this, null, 
					getString(R.string.alert_express_confirm_cancel), "是", "否", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cancel();
							dialog.dismiss();
						}
						
					},new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();					
						}
					});
			alert.show();
		}
	};

	protected void cancel()
	{
		// Both the logged-in user id and the order id are needed; if either is empty the method
		// returns before showing the progress dialog or starting the request.
		String userId=AppConfig.getUser(getApplicationContext()).userId;
		if (TextUtils.isEmpty(userId))
		{
			return;
		}
		if (TextUtils.isEmpty(expressOrderID))
		{
			return;
		}
		if (dialog == null)
		{
			dialog = DialogUtils.createRequestDialog(this, null);
			
		}
		dialog.show();
		
		// The ids are copied into the runnable, so the request uses the values current at the
		// moment of the tap.
		MMUtils.getExecutor(getApplicationContext()).execute(new CancelExpress(userId,expressOrderID));
	}
	
	
	class CancelExpress implements Runnable
	{
		String mUserId;
		String mExpressId;
		
		public CancelExpress(String userId  ,String expressId)
		{
			this.mUserId=userId;
			this.mExpressId=expressId;
			
		}

		@Override
		public void run()
		{
			HttpUtils utils=new HttpUtils(ExpressDetailActivity.this.getApplicationContext());
			try
			{
				// The request body is a JSON object with userId and expressOrderID. The reply uses
				// the same {"d":{"ErrorCode","ErrorMsg"}} shape as the other express calls, with 0
				// meaning success.
				JSONObject parms=new JSONObject();
				parms.put("userId", mUserId);
				parms.put("expressOrderID", mExpressId);
				
				String url=AppConfig.getServer() + "/Phone/AppExpress.aspx/DelInfo";
				String result = utils.httpPost(url, parms);
				
				JSONObject root=new JSONObject(result);
				JSONObject d =root.getJSONObject("d");
				int code=d.getInt("ErrorCode");
				if (code==0)
				{
					mHandler.sendEmptyMessage(ACTION_CANCEL_SUCCESS);
				}else
				{
					String msg =d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_CANCEL_FAIL,msg));
				}
			} catch (Exception e)
			{
				Log.e(TAG, e.toString());
				// Any network or parsing error is reported to the user as the generic timeout
				// message rather than the exception text.
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_CANCEL_FAIL,getString(R.string.alert_user_change_timeout)));
			}finally
			{
				mHandler.sendEmptyMessage(ACTION_CANCEL_COMPLETE);
			}
		}
	}
	
	/**
	 * Bound to the main thread because it is created during construction, so these dialogs are
	 * shown from the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ACTION_CANCEL_SUCCESS:
				try
				{
					Dialog alert = DialogUtils.createOneButtonIconDialog(ExpressDetailActivity.this, R.drawable.ic_ok,
							getString(R.string.alert_express_cancel_success), null, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									// RESULT_OK is set only after the user acknowledges the
									// success dialog, so the caller learns of the cancellation
									// when this screen closes.
									ExpressDetailActivity.this.setResult(RESULT_OK);
									ExpressDetailActivity.this.finish();
								}
							});
					
					alert.show();
				} catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_CANCEL_FAIL:
				try
				{
					String errorMsg=msg.obj.toString();
					Dialog alert = DialogUtils.createOneButtonIconDialog(ExpressDetailActivity.this, R.drawable.ic_error,
							errorMsg, null, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
					alert.show();
				} catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}
				break;
			// Dismisses the progress dialog after the result dialog has already been shown,
			// because this message is queued after the result message. The null check covers a
			// completion that arrives when no progress dialog exists.
			case ACTION_CANCEL_COMPLETE:
				try
				{
					if (dialog != null)
					{
						dialog.dismiss();
					}
				} catch (Exception e)
				{
					
				}
			}
		}
	};
	
	
	/**
	 * Maps status codes -2 through 4 to display labels; any other code yields an empty string.
	 */
	private String getStatus(int val)
	{
		String result="";
		switch (val)
		{
		case -2:
			result = "草稿";
			break;
		case -1:
			result = "失败";
			break;
		case 0:
			result = "下单";
			break;
		case 1:
			result = "成功";
			break;
		case 2:
			result = "已打";
			break;
		case 3:
			result = "派件中";
			break;
		case 4:
			result = "已签收";
			break;
		}
				
		return result;
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.express_detail;
	}

}
