/*
 * Fetches the list of express companies from the server, shows it, and returns the chosen company
 * to the calling activity. onCreate binds the views and starts RequestCompanyList on the shared
 * executor. That runnable reports back only through mHandler's messages, and the handler installs
 * a CompanyListAdapter on the main thread. A tap on an item puts that row's "id" and "name" into
 * the result Intent with RESULT_OK and finishes the activity.
 */
package com.belnotro.android.ui.express;

import com.belnotro.android.config.AppConfig;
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

public class ExpressCompanySelectActivity extends MMBaseActivity
{
	static final String TAG = ExpressCompanySelectActivity.class.getSimpleName();

	ListView mListView;
	CompanyListAdapter mAdapter;
	ProgressBar mProgressBar;
	
	/**
	 * Message codes for mHandler; ACTION_REQUEST_COMPLETE is sent from a finally block, so it
	 * follows the success or failure message of every request.
	 */
	static final int ACTION_REQUEST_SUCCESSFULL = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE= 102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initViews();
	}

	protected void initViews()
	{
		setMMTitle(R.string.txt_express_selectcompany);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		mListView=(ListView)findViewById(R.id.express_select_room_listview);
		mProgressBar=(ProgressBar)findViewById(R.id.express_select_room_progress);
		
		// Called only after both views are bound, because requestCompanyList changes their
		// visibility straight away.
		requestCompanyList();
	}

	protected void requestCompanyList()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		// The list stays hidden until a success message arrives; on failure it stays GONE and only
		// the toast is shown.
		mListView.setVisibility(View.GONE);
		
		MMUtils.getExecutor(getApplicationContext()).execute(new RequestCompanyList());
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.express_select_company;
	}

	class RequestCompanyList implements Runnable
	{
		public RequestCompanyList()
		{
			
		}

		@Override
		public void run()
		{
			HttpUtils utils=new HttpUtils(getApplicationContext());
			try
			{
				// Posts an empty body and expects a reply shaped like
				// {"d":{"ErrorCode":0,"rows":[...]}}, or a nonzero ErrorCode with an ErrorMsg.
				String url=AppConfig.getServer() + "/Phone/AppExpress.aspx/GetExpressDrpList";
				String result=utils.httpPost(url, "");
				Log.d(TAG,result);
				
				JSONObject root=new JSONObject(result);
				JSONObject d =root.getJSONObject("d");
				
				int code=d.getInt("ErrorCode");
				if (code==0)
				{
					JSONArray array=d.getJSONArray("rows");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESSFULL,array));
				}else
				{
					String msg =d.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL,msg));
				}
			} catch (Exception e)
			{
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL,getString(R.string.alert_user_change_timeout)));
			}finally
			{
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}
	
	/**
	 * Created while the activity is constructed, so the handler is bound to the main thread's
	 * looper and may touch views that the background runnable must not.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ACTION_REQUEST_SUCCESSFULL:
				try
				{
					JSONArray result=(JSONArray)msg.obj;
					
					// A new adapter is built for each successful response rather than the data of
					// an existing one being refreshed.
					mAdapter=new CompanyListAdapter(result);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(onItemClickListener);
					mProgressBar.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				} catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_REQUEST_FAIL:
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(ExpressCompanySelectActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case ACTION_REQUEST_COMPLETE:
				mProgressBar.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The adapter is read back from the AdapterView, which is the CompanyListAdapter
			// installed on success.
			CompanyListAdapter adapter=(CompanyListAdapter)parent.getAdapter();
			try
			{
				JSONObject obj=adapter.getCompany(position);
				
				String companyId=obj.getString("id");
				String name=obj.getString("name");
				Log.d(TAG, "id:"+companyId+" name:"+name);
				
				Bundle result = new Bundle();
				result.putString("id", companyId);
				result.putString("name", name);
				
				Intent returnIntent = new Intent();
				returnIntent.putExtras(result);
				// The caller reads the extras "id" and "name" from the Intent it gets in
				// onActivityResult.
				setResult(RESULT_OK, returnIntent);
				
				finish();
			} catch (Exception e)
			{
				Log.e(TAG, e.toString());
			}
		}
	};

	class CompanyListAdapter extends BaseAdapter
	{
		JSONArray mArray;

		public CompanyListAdapter(JSONArray array)
		{
			this.mArray = array;
		}

		/**
		 * Reuses a recycled row when given one, and stores the company id as the TextView's tag
		 * next to the displayed name.
		 */
		private View makeView(int position, View convertView, ViewGroup parent) throws Exception
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ExpressCompanySelectActivity.this).inflate(R.layout.user_select_company_list_item, parent, false);
			}
			
			TextView userCompanyname = (TextView) convertView.findViewById(R.id.user_select_company_list_txtName);
			JSONObject jObject = mArray.getJSONObject(position);
			String id = jObject.getString("id");
			String name = jObject.getString("name");

			userCompanyname.setText(name);
			userCompanyname.setTag(id);
			return convertView;
		}

		public JSONObject getCompany(int position) throws Exception
		{
			return mArray.getJSONObject(position);
		}
		
		@Override
		public int getCount()
		{
			return mArray.length();
		}

		/**
		 * Returns the position rather than the JSON object; getCompany is the way to reach a row's
		 * data.
		 */
		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				return makeView(position, convertView, parent);
			} catch (Exception e)
			{
				Log.e(TAG, e.toString());
				// If a row's JSON is malformed, an unfilled row is returned so that the ListView
				// never receives null.
				return convertView != null ? convertView : LayoutInflater.from(ExpressCompanySelectActivity.this).inflate(R.layout.user_select_company_list_item, parent, false);
			}
		}
	}
}
