/*
 * Shows the signed-in user's booked-movie history as a paged pull-to-refresh list. execute copies
 * the current pageIndex into a GetHistory task and runs it on the MMUtils executor; the task posts
 * the page query to the server and reports back through mHandler with a success or failure
 * message, followed by a completion message from its finally block. The handler rebuilds the
 * adapter for page 1 or appends later pages, advances pageIndex while pages remain, and switches
 * the progress, empty, error and footer views. Tapping a row opens CinemaRegisterSeatActivity
 * read-only. Returning from it reloads page 1 and sends the host a HISTORY "cancel" update.
 */
package com.belnotro.android.ui.cinema;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.greendroid.image.ScaleImageProcessor;
import com.belnotro.android.greendroid.widget.AsyncImageView;
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.ui.widget.ListViewFooter;
import com.belnotro.android.utils.DateTimeUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaHistoryFragment extends CFragment{
	
	static final String TAG = CinemaHistoryFragment.class.getSimpleName();
	/**
	 * Message codes for mHandler: GetHistory sends SUCCESS or FAIL, then COMPLETE.
	 */
	static final int ACTION_REQUEST_SUCCESS = 200;
	static final int ACTION_REQUEST_FAIL = 201;
	static final int ACTION_REQUEST_COMPLETE = 202;
	/**
	 * Request code for the detail screen; onActivityResult reloads for this code whatever the
	 * result code is.
	 */
	static final int REQUEST_DETAIL = 30;
	PullToRefreshListView mListView;
	CinemaHistoryAdapter mAdapter;
	
	TextView mEmptyView;
	ProgressBar mProgressBar;
	ListViewFooter mFooter;
	ImageView mErrorView;
	/**
	 * Set in initViews; the refresh label divides it by 1000 so DateTimeUtils.fixTime2 gets
	 * seconds.
	 */
	long lastUpdateTime;
	/**
	 * Next page to request, counted from 1. Every full reload resets it to 1, and the handler
	 * advances it after a page that is not the last. Each request asks for pageSize rows.
	 */
	int pageIndex = 1;
	int pageSize = 10;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cinema_history, container , false);
	}
	
	/**
	 * Only a LIST update whose data reads "submit" has an effect here: it reloads the history from
	 * page 1. Other types and data are ignored.
	 */
	@Override
	public void onUpdate(int type, Object data) {
		if(type==CFragment.LIST){
			String d = data.toString();
			if(d.equals("submit")){
				pageIndex = 1;
				execute();
			}
		}
	}

	/**
	 * Returning from the detail screen reloads page 1, then sends the host a HISTORY "cancel"
	 * update. The host relays it to every fragment, and this fragment's onUpdate ignores it
	 * because it only acts on LIST.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==REQUEST_DETAIL){
			pageIndex = 1;
			execute();
			notifyUpdate(CFragment.HISTORY, "cancel");
		}
	}

	/**
	 * Wires the listeners and starts the first load. It runs from onActivityCreated because it
	 * needs getView(), which is only available once onCreateView has inflated the layout.
	 */
	protected void initViews() {
		lastUpdateTime = System.currentTimeMillis();
		mErrorView = (ImageView) getView().findViewById(R.id.cinema_imgError);
		mEmptyView = (TextView) getView().findViewById(R.id.cinema_alter);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.cinema_history_progress);

		mListView = (PullToRefreshListView) getView().findViewById(R.id.cinema_history_listview);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = String.format("上次更新时间：%s", DateTimeUtils.fixTime2(String.valueOf(lastUpdateTime/1000)));
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull always restarts at page 1, so the handler replaces the adapter instead of
				// appending.
				pageIndex = 1;
				execute();
			}
		});
		mListView.getRefreshableView().setOnItemClickListener(onItemClickListener);
		mFooter = new ListViewFooter(getActivity());
		mFooter.setonFooterClickListener(new ListViewFooter.onFooterClickListener() {
			@Override
			public void onClick(ListViewFooter footer) {
				// The footer loads pageIndex, which the handler has already moved to the page
				// after the last one shown.
				footer.showLoading();
				execute();
			}
		});
		// Tapping the error image retries from page 1 and shows the same loading state as the
		// first load.
		mErrorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mErrorView.setVisibility(View.GONE);
				pageIndex = 1;
				execute();
			}
		});
		// The list stays hidden behind the progress bar until the first page with rows makes it
		// visible.
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		pageIndex = 1;
		execute();
	}
	
	/**
	 * Without a stored user no request is made and the views keep their state; on the first load
	 * the progress bar stays showing.
	 */
	protected void execute(){
		MUser user = AppConfig.getUser(getActivity());
		if(user==null){
			return;
		}
		MMUtils.getExecutor(getActivity()).execute(new GetHistory(user.userId));
	}
	
	/**
	 * mPage is read from pageIndex when the task is built, so a later change to pageIndex does not
	 * affect a queued request. The page is also sent back as arg1 so the handler knows which page
	 * arrived.
	 */
	class GetHistory implements Runnable{
		String mUserId;
		int mPage = pageIndex;
		public GetHistory(String id) {
			mUserId = id;
		}
		@Override
		public void run() {
			HttpUtils utils = new HttpUtils(getActivity());
			try {
				// For the first page the body is {"qo": {"BookUser": id, "pageNumber": "1",
				// "pageSize": "10"}}, with the numbers sent as strings.
				JSONObject request = new JSONObject();
				JSONObject query = new JSONObject();
				query.put("BookUser", mUserId);
				query.put("pageNumber", String.valueOf(mPage));
				query.put("pageSize", String.valueOf(pageSize));
				request.put("qo", query);
				String url = AppConfig.getServer() + "/Phone/BookMovie.aspx/GetMyMovieList";
				String result = utils.httpPost(url, request);
				// The reply is read from its "d" object. ErrorCode 0 counts as success and the
				// whole object goes to the handler; any other code, and any exception from the
				// network or JSON parsing, counts as failure.
				JSONObject rest = new JSONObject(result).getJSONObject("d");
				int errorCode = rest.getInt("ErrorCode");
				if(errorCode==0){
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS , mPage, 0, rest));
				}else{
					mHandler.sendEmptyMessage(ACTION_REQUEST_FAIL);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				mHandler.sendEmptyMessage(ACTION_REQUEST_FAIL);
			}finally{
				// COMPLETE follows SUCCESS or FAIL in every case, so the progress bar, pull
				// animation and footer loading state are cleared.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ACTION_REQUEST_SUCCESS:
				try{
					JSONObject rest = (JSONObject) msg.obj;
					JSONArray rows = rest.getJSONArray("rows");
					int total = rest.getInt("total");
					if(rows!=null&&rows.length()>0){
						// Page 1 (arg1 <= 1) replaces the adapter; the footer is added only if
						// none is present yet, and before setAdapter. Later pages are appended to
						// the existing adapter.
						if(msg.arg1<=1){
							mAdapter = new CinemaHistoryAdapter(rows);
							if(mListView.getRefreshableView().getFooterViewsCount()<=0)
								mListView.getRefreshableView().addFooterView(mFooter);
							mListView.getRefreshableView().setAdapter(mAdapter);
							mListView.setVisibility(View.VISIBLE);
						}else{
							mAdapter.appendArray(rows);
						}
						// For example, with a page count of 3, page 1 resets the footer and sets
						// pageIndex to 2, while page 3 marks the footer as the last page and
						// leaves pageIndex unchanged.
						int pageCount = ListViewFooter.caculatePageCount(total,pageSize);
						if(msg.arg1<pageCount){
							mFooter.reset();
							pageIndex = msg.arg1+1;
						}else{
							mFooter.onLastPage();
						}
						mEmptyView.setVisibility(View.GONE);
						
					}else{//empty data
						mEmptyView.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
					}
					mProgressBar.setVisibility(View.GONE);
					mErrorView.setVisibility(View.GONE);
				}catch(Exception e){
					Log.e(TAG, e.toString());
				}
				break;
			case ACTION_REQUEST_FAIL:
				// This only shows the error image; the COMPLETE message that follows hides the
				// progress bar.
				try{
					mErrorView.setVisibility(View.VISIBLE);
				}catch(Exception e){
					
				}
				break;
			case ACTION_REQUEST_COMPLETE:
				try{
					// This runs after both success and failure.
					mProgressBar.setVisibility(View.GONE);
					mListView.onRefreshComplete();
					mFooter.onComplete();
				}catch(Exception e){
					
				}
				break;
			default:break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener =new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try{
				JSONObject obj = null;
				// ListView wraps its adapter in a HeaderViewListAdapter once header or footer
				// views exist, so the CinemaHistoryAdapter is unwrapped before the row is looked
				// up.
				Adapter adapter = parent.getAdapter();
				// the position counts the pull-to-refresh header row
				if(adapter instanceof HeaderViewListAdapter){
					HeaderViewListAdapter vadapter = (HeaderViewListAdapter)adapter;
					CinemaHistoryAdapter cadapter = (CinemaHistoryAdapter) vadapter.getWrappedAdapter();
					obj = cadapter.getJsonObject(position-1);
				}else{
					CinemaHistoryAdapter cadapter = (CinemaHistoryAdapter) adapter;
					obj = cadapter.getJsonObject(position-1);
				}
				Log.d(TAG, "onItemClick:"+obj);
				// The row's JSON is passed as text to the detail screen in read-only mode, and its
				// result returns to onActivityResult under REQUEST_DETAIL.
				Intent intent = new Intent(getActivity(), CinemaRegisterSeatActivity.class);
				intent.putExtra(CinemaRegisterSeatActivity.INTENT_READONLY, true);
				intent.putExtra(CinemaRegisterSeatActivity.INTENT_PARMS_JSON,obj.toString());
				startActivityForResult(intent, REQUEST_DETAIL);
				
			}catch(Exception e){
				// A tap on the footer gives an index one past the data, so getJSONObject throws;
				// that is logged and the tap does nothing.
				Log.e(TAG, e.toString());
			}
		}
	};
	
	/**
	 * Adapter over the server's row array; later pages are appended into this same JSONArray.
	 */
	class CinemaHistoryAdapter extends BaseAdapter{

		JSONArray mArray;
		int w,h;
		public CinemaHistoryAdapter(JSONArray paramArray){
			mArray = paramArray;
			// The placeholder drawable's intrinsic size is the target size for every poster, which
			// is scaled with CENTER_CROP.
			Drawable drawable = getResources().getDrawable(R.drawable.pic_default);
			w = drawable.getIntrinsicWidth();
			h = drawable.getIntrinsicHeight();
		}
		
		private View makeView(int index,View convertView , ViewGroup viewgroup) throws Exception{
			// Inflates a row view only when there is no recycled view to reuse.
			if(convertView==null){
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.cinema_history_item, viewgroup, false);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.cinema_list_item_name);
			TextView tvDuration = (TextView) convertView.findViewById(R.id.cinema_list_item_duration);
			TextView tvContent = (TextView) convertView.findViewById(R.id.cinema_list_item_content);
			TextView tvDate = (TextView) convertView.findViewById(R.id.cinema_list_item_day);
			TextView tvTime = (TextView) convertView.findViewById(R.id.cinema_list_item_time);
			AsyncImageView ivPic = (AsyncImageView) convertView.findViewById(R.id.cinema_list_item_pic);
			JSONObject obj = mArray.getJSONObject(index);
			String id = obj.getString("MovieId");
			String name = obj.getString("Name");
			String playDate = obj.getString("PlayDate");
			String minutes = obj.getString("Duration");
			JSONArray seatNumbers = obj.getJSONArray("SeatNumbers");
			String duration = String.format("%s分钟", minutes);
			// PlayDate must match yyyy-MM-dd HH:mm:ss. It is split into a date part and a time
			// part for two text views, and a mismatch throws so that getView falls back.
			SimpleDateFormat fs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss");
			Date date = fs.parse(playDate);
			String day = fd.format(date);
			String time = ft.format(date);
			// Each bind sets a new processor and URL and then reloads, so a recycled view shows
			// the poster for its new row.
			String picURL = getImageURL(id);
			ivPic.setImageProcessor(new ScaleImageProcessor(w, h, ImageView.ScaleType.CENTER_CROP));
			ivPic.setUrl(picURL);
			ivPic.reload();
			tvName.setText(name);
			tvDuration.setText(duration);
			tvContent.setText(getContent(seatNumbers));
			tvDate.setText(day);
			tvTime.setText(time);
			return convertView;
		}

		/**
		 * Positions index the data array and do not count header or footer rows.
		 */
		public JSONObject getJsonObject(int position) throws Exception{
			return mArray.getJSONObject(position);
		}
		
		// seat number encodes row (tens) and seat (units)
		protected String getContent(JSONArray array){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				try {
					// For example, 35 gives "3排5座" followed by two spaces. An entry that cannot be
					// read as an int is logged and skipped.
					int place = array.getInt(i);
					int row = place/10;
					int number = place%10;
					String seat = String.format("%d排%d座", row,number);
					sb.append(seat).append("  ");
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
			return sb.toString();
		}
		
		/**
		 * The poster URL is PosterDown.aspx on the configured server, with the MovieId as the id
		 * query value.
		 */
		protected String getImageURL(String id){
			String url = AppConfig.getServer() + "/Phone/PosterDown.aspx";
			return String.format("%s?id=%s", url,id);
		}
		
		/**
		 * Copies each row into the existing array, then notifies the list so it redraws.
		 */
		public void appendArray(JSONArray array){
			try{
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					mArray.put(obj);
				}
				notifyDataSetChanged();
			}catch(Exception e){
				Log.e(TAG,e.toString());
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

		/**
		 * If binding fails, the row is still returned: either the recycled view as it was, or a
		 * freshly inflated empty row. The list never receives null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				return makeView(position, convertView, parent);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return convertView!=null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.cinema_history_item, parent, false);
		}
		
	}
	
}
