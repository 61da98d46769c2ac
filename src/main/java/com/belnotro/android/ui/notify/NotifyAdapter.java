/*
 * Binds a JSON array of notices to list rows, showing each row's title, contents and publishDate,
 * the date reformatted through DateTimeUtils.fixTime2. The array given to the constructor is kept
 * and grown in place by appendArray, so later pages are added to the first page's array.
 */
package com.belnotro.android.ui.notify;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.utils.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class NotifyAdapter extends BaseAdapter {

	final static String TAG = NotifyAdapter.class.getSimpleName();
	
	Context mContext;
	JSONArray mArray;

	public NotifyAdapter(Context context, JSONArray array) {
		mContext = context;
		mArray = array;
	}

	/**
	 * Reuses convertView when one is given. publishDate must match yyyy-MM-dd HH:mm:ss, is read in
	 * the default time zone, and is turned into epoch seconds for fixTime2; a missing key or an
	 * unparsable date throws up to getView.
	 */
	private View makeView(int position, View convertView, ViewGroup parent) throws Exception{
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.notify_list_item, parent, false);
		}
		
		final TextView txtTitle = (TextView)convertView.findViewById(R.id.notify_list_txtTitle);
		final TextView txtDetail = (TextView)convertView.findViewById(R.id.notify_list_txtDetail);
		final TextView txtTime  = (TextView)convertView.findViewById(R.id.notify_list_txtTime);
		
		JSONObject JO = mArray.getJSONObject(position);
		
		String title = JO.getString("title");
		String content = JO.getString("contents");
		
		String date = JO.getString("publishDate");
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date rawDate = dateFormat.parse(date);
		long time = rawDate.getTime();
		
		String datetime = DateTimeUtils.fixTime2(String.valueOf(time / 1000));
		
		txtTitle.setText(title);
		txtDetail.setText(content);
		txtTime.setText(datetime);
		
		return convertView;
	}

	public JSONObject getJsonObject(int position) throws Exception {
		return mArray.getJSONObject(position);
	}
	
	@Override
	public int getCount() {
		return mArray.length();
	}

	@Override
	public Object getItem(int position) {
		// Item and id are both just the position; callers use getJsonObject for the row data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			return makeView(position, convertView, parent);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Reached only when binding threw, in which case no row view is returned.
		return null;
	}

	/**
	 * Adds the rows in order and then refreshes the list; if a row fails, the rows already added
	 * stay and notifyDataSetChanged is skipped.
	 */
	public void appendArray(JSONArray array) {
		try{
			for(int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				mArray.put(o);
			}
			
			NotifyAdapter.this.notifyDataSetChanged();
		}
		catch(Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
}
