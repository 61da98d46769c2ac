/*
 * Menu screen that lists screen names and starts the matching activity when a row is tapped. NAMES
 * supplies the row labels, and CLAZZ holds the activity class for each row at the same index.
 */
package com.belnotro.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belnotro.android.ui.appoint.AppointMainActivity;
import com.belnotro.android.ui.cinema.CinemaRegisterSeatActivity;
import com.belnotro.android.ui.express.ExpressMainActivity;
import com.belnotro.android.ui.gym.GymCalendarActivity;
import com.belnotro.android.ui.notify.NotifyListActivity;
import com.belnotro.android.ui.repair.RepairHistoryEvaluate;
import com.belnotro.android.ui.repair.RepairMainActivity;
import com.belnotro.android.ui.user.UserChangePwdActivity;
import com.belnotro.android.ui.user.UserEditCardActivity;
import com.belnotro.android.ui.user.UserEditMobileActivity;
import com.belnotro.android.ui.user.UserEditPwdActivity;
import com.belnotro.android.ui.user.UserForgetPwdActivity;
import com.belnotro.android.ui.user.UserLoginActivity;
import com.belnotro.android.ui.user.UserRegisterActivity;
import com.belnotro.android.ui.user.UserRegisterCompleteActivity;
import com.belnotro.android.ui.visitor.VisitorQRImageActivity;

public class MenuActivity extends ListActivity
{
	ListView mListView;
	BaseAdapter adapter;

	// 列表项文字
	static final String[] NAMES = { "主界面", "通知公告", "用户注册", "用户登录", "预约管理", "注册成功",
			"忘记密码", "修改密码", "修改密码2", "修改电话", "修改一卡通", "故障报修", "日历", "维修评价", "二维码", "收发快递", "电影院" };

	// 列表项对应的Activity
	static final Class<?>[] CLAZZ = { MainMenuActivity.class,
			NotifyListActivity.class, UserRegisterActivity.class,
			UserLoginActivity.class, AppointMainActivity.class,
			UserRegisterCompleteActivity.class, UserForgetPwdActivity.class,
			UserEditPwdActivity.class, UserChangePwdActivity.class,
			UserEditMobileActivity.class, UserEditCardActivity.class,
			RepairMainActivity.class, GymCalendarActivity.class,
			RepairHistoryEvaluate.class, VisitorQRImageActivity.class,
			ExpressMainActivity.class, CinemaRegisterSeatActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 设置当前主题
		setTheme(android.R.style.Theme_Black);
		// The list view must be fetched before Bind, which attaches the adapter and click listener
		// to mListView.
		mListView = getListView();
		Bind();
	}

	/**
	 * NAMES and CLAZZ are parallel, each with 17 entries: a row's position indexes both, so an
	 * entry added to one needs its counterpart at the same index in the other.
	 */
	protected void Bind()
	{
		// 创建一个 ArrayAdapter 的实例
		adapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_1, NAMES);

		// 为列表视图指定配接器
		mListView.setAdapter(adapter);
		// 指定列表项点击事件的监听器
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Example: tapping position 4, labelled 预约管理, gives CLAZZ[4], which is
				// AppointMainActivity.
				Intent i = new Intent(getApplicationContext(), CLAZZ[position]);
				// The menu is not finished, so it stays in the back stack and Back returns to it.
				startActivity(i);
			}
		});
	}

}
