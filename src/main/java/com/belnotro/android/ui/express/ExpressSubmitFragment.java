/*
 * Collects a shipping order in a form, checks it and posts it to the server as JSON. The user
 * fills sender fields (prefilled from the stored user), picks a courier in another activity and
 * picks province, city and county in turn from dialogs backed by a local area database. The user
 * also picks a payment method and, if insured, an insured amount. submit() validates the fields in
 * a fixed order, stops at the first failure with a toast, then shows a progress dialog and runs
 * SubmitExpress on a background executor. SubmitExpress reports back through mHandler, which shows
 * the result dialog and dismisses the progress dialog.
 */
package com.belnotro.android.ui.express;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.ui.user.MUser;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExpressSubmitFragment extends ExpressBaseFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	static final String TAG = ExpressSubmitFragment.class.getSimpleName();

	/**
	 * Request code used with startActivityForResult in selectCompany and matched in
	 * onActivityResult.
	 */
	static final int REQUEST_SELECT_COMPANY = 10;
	/**
	 * Message codes sent from SubmitExpress to mHandler. A run sends either SUCCESS or FAIL, then
	 * COMPLETE.
	 */
	static final int ACTION_REQUEST_SUCCESS = 100;
	static final int ACTION_REQUEST_FAIL = 101;
	static final int ACTION_REQUEST_COMPLETE = 102;

	LinearLayout btnSelectCompany;
	LinearLayout btnSelectPaymethod;
	LinearLayout btnSelectMoney;
	LinearLayout btnSelectProvince;
	LinearLayout btnSelectCity;
	LinearLayout btnSelectCounty;

	TextView txtCompany;
	TextView txtPaymethod;
	TextView txtMoney;
	TextView txtProvine;
	TextView txtCity;
	TextView txtCounty;

	RadioButton rdYes;
	RadioButton rdNo;

	EditText sendNameEdit;
	EditText sendMobileEdit;
	EditText sendTelEdit;

	EditText provinceEdit;
	EditText cityEdit;
	EditText countyEdit;
	EditText recAddressEdit;
	EditText recNameEdit;
	EditText recMobileEdit;
	EditText recTelEdit;
	EditText recCompanyEdit;
	Button btnSubmit;
	Dialog dialog;

	/**
	 * Parallel arrays: the label at index i is shown in the picker and the value at the same index
	 * is stored as the payment-method tag and sent. onActivityResult replaces both together so
	 * their lengths stay equal.
	 */
	String[] payMethodKey = { "寄方付", "到付" };
	String[] payMethodValue = { "1", "2" };

	/**
	 * The tag is handed to ExpressBaseFragment. The no-argument form passes its SUBMIT constant,
	 * which is also the key given to notifyUpdate after a successful submit.
	 */
	public ExpressSubmitFragment(int tag) {
		super(tag);
	}

	public ExpressSubmitFragment() {
		this(SUBMIT);
	}

	/**
	 * Views are looked up here rather than in onCreate, because getView() only returns the
	 * inflated layout after onCreateView has run.
	 */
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
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.express_submit, container, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.express_submit_selectCompany:
			selectCompany();
			break;
		case R.id.express_submit_selectPaymethod:
			// A payment method may only be picked after a courier is chosen, because the choice of
			// courier can narrow the options. Text equal to the txt_express_selectcompany string
			// counts as "nothing chosen".
			String expressName = txtCompany.getText().toString();
			if (TextUtils.isEmpty(expressName)
					|| expressName.equals(getString(R.string.txt_express_selectcompany))) {
				Toast.makeText(getActivity(), R.string.alert_express_expressName_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			selectPayMethod();
			break;
		case R.id.express_submit_selectMoney:
			selectMoney();
			break;
		case R.id.express_submit_selectProvince:
			selectProvince();
			break;
		case R.id.express_submit_selectCity:
			selectCity();
			break;
		case R.id.express_submit_selectCounty:
			selectCounty();
			break;
		case R.id.express_submit_btnSubmit:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * The picker activity returns the courier id and display name. The name is shown and the id is
	 * kept as the view's tag, and submit later sends that tag as expressCD.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_COMPANY && resultCode == Activity.RESULT_OK) {
			String compayId = data.getStringExtra("id");
			String compayName = data.getStringExtra("name");
			txtCompany.setText(compayName);
			txtCompany.setTag(compayId);
			// For this one courier name, only the first payment option (value "1") is offered, and
			// it is preselected so the user does not have to open the picker.
			if(compayName.equals("圆通快递")){
				payMethodKey = new String[] { "寄方付" };
				payMethodValue = new String[] { "1" };
				txtPaymethod.setText(payMethodKey[0]);
				txtPaymethod.setTag(payMethodValue[0]);
			}else{
				// Any other courier gets both options back. A payment method already picked stays
				// as it was.
				payMethodKey = new String[] { "寄方付", "到付" };
				payMethodValue = new String[] { "1", "2" };
			}
		}
	}

	/**
	 * Shows the insured-amount row only while "yes" is checked. Each branch acts only on the
	 * button that became checked, so the uncheck event of the other radio button does nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.express_submit_rdKeepPriceNo:
			if (isChecked) {
				btnSelectMoney.setVisibility(View.GONE);
			}
			break;
		case R.id.express_submit_rdKeepPriceYes:
			if (isChecked) {
				btnSelectMoney.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Binds every field, registers this fragment as the click and checked-change listener, then
	 * prefills the sender name and mobile from the user that AppConfig stores.
	 */
	protected void initViews() {
		sendNameEdit = (EditText) getView().findViewById(R.id.express_submit_senderName);
		sendMobileEdit = (EditText) getView().findViewById(R.id.express_submit_senderMobile);
		sendTelEdit = (EditText) getView().findViewById(R.id.express_submit_senderTel);
		btnSelectPaymethod = (LinearLayout) getView().findViewById(
				R.id.express_submit_selectPaymethod);
		txtPaymethod = (TextView) getView().findViewById(R.id.express_submit_txtPaymethod);
		provinceEdit = (EditText) getView().findViewById(R.id.express_submit_province);
		cityEdit = (EditText) getView().findViewById(R.id.express_submit_city);
		countyEdit = (EditText) getView().findViewById(R.id.express_submit_area);
		recNameEdit = (EditText) getView().findViewById(R.id.express_submit_revceiverName);
		recAddressEdit = (EditText) getView().findViewById(R.id.express_submit_revceiverAddress);
		recMobileEdit = (EditText) getView().findViewById(R.id.express_submit_revceiverMobile);
		recTelEdit = (EditText) getView().findViewById(R.id.express_submit_revceiverTel);
		recCompanyEdit = (EditText) getView().findViewById(R.id.express_submit_revceiverCompany);
		rdNo = (RadioButton) getView().findViewById(R.id.express_submit_rdKeepPriceNo);
		rdYes = (RadioButton) getView().findViewById(R.id.express_submit_rdKeepPriceYes);
		btnSelectCompany = (LinearLayout) getView()
				.findViewById(R.id.express_submit_selectCompany);
		btnSelectMoney = (LinearLayout) getView().findViewById(R.id.express_submit_selectMoney);
		txtMoney = (TextView) getView().findViewById(R.id.express_submit_txtMoney);
		txtCompany = (TextView) getView().findViewById(R.id.express_submit_txtCompany);
		txtProvine = (TextView) getView().findViewById(R.id.express_submit_txtProvince);
		txtCity = (TextView) getView().findViewById(R.id.express_submit_txtCity);
		txtCounty = (TextView) getView().findViewById(R.id.express_submit_txtCounty);
		btnSubmit = (Button) getView().findViewById(R.id.express_submit_btnSubmit);
		btnSelectProvince = (LinearLayout) getView().findViewById(
				R.id.express_submit_selectProvince);
		btnSelectCity = (LinearLayout) getView().findViewById(R.id.express_submit_selectCity);
		btnSelectCounty = (LinearLayout) getView().findViewById(R.id.express_submit_selectCounty);

		btnSelectCompany.setOnClickListener(this);
		btnSelectMoney.setOnClickListener(this);
		btnSelectPaymethod.setOnClickListener(this);
		btnSelectCity.setOnClickListener(this);
		btnSelectProvince.setOnClickListener(this);
		btnSelectCounty.setOnClickListener(this);
		rdYes.setOnCheckedChangeListener(this);
		rdNo.setOnCheckedChangeListener(this);
		btnSubmit.setOnClickListener(this);
		MUser user = AppConfig.getUser(getActivity());
		sendNameEdit.setText(user.userName);
		sendMobileEdit.setText(user.mobile);
	}

	/**
	 * Lists every distinct province in the area table and shows them as a single-choice dialog.
	 * The chosen name becomes the province label, which selectCity and submit then read. If the
	 * query yields no rows, no dialog is shown.
	 */
	protected void selectProvince() {
		try {
			List<String> data = new ArrayList<String>();
			SQLiteDatabase db = AppConfig.openAreaDataBase(getActivity());
			// Putting "distinct" inside the column string makes the query SELECT distinct
			// Province, so each province appears once. The result column is still named Province
			// for getColumnIndex.
			Cursor cursor = db.query("area", new String[] { " distinct Province" }, null,
					null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				do {
					String province = cursor.getString(cursor.getColumnIndex("Province"));
					data.add(province);
				} while (cursor.moveToNext());
				cursor.close();
				db.close();
			}
			if (data.size() <= 0)
				return;
			String[] array = new String[data.size()];
			data.toArray(array);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.holodialog);
			builder.setTitle(R.string.txt_express_province);
			// The listener indexes into the array shown in the dialog, so which=0 sets the label
			// to the first province listed.
			builder.setItems(array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "which:" + which);
					dialog.dismiss();
					String strProvince = array[which];
					txtProvine.setText(strProvince);
				}
			});

			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Second step of the area cascade: it needs a province picked first, then lists the distinct
	 * cities whose Province column equals the label text.
	 */
	protected void selectCity() {
		try {
			String province = txtProvine.getText().toString();
			// Text equal to the txt_express_province string counts as "no province yet", so the
			// user gets a toast and the query is not run.
			if (TextUtils.isEmpty(province) || province.equals(getString(R.string.txt_express_province))) {
				Toast.makeText(getActivity(), R.string.alert_express_province_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			List<String> data = new ArrayList<String>();
			SQLiteDatabase db = AppConfig.openAreaDataBase(getActivity());
			// The province name is passed as a bound argument, so its text does not have to be
			// escaped in the SQL.
			Cursor cursor = db.query("area", new String[] { " distinct City" }, "Province = ?",
					new String[] { province }, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				do {
					String city = cursor.getString(cursor.getColumnIndex("City"));
					data.add(city);
				} while (cursor.moveToNext());
				cursor.close();
				db.close();
			}
			if (data.size() <= 0)
				return;
			String[] array = new String[data.size()];
			data.toArray(array);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.holodialog);
			builder.setTitle(R.string.txt_express_city);
			builder.setItems(array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "which:" + which);
					dialog.dismiss();
					String strCity = array[which];
					txtCity.setText(strCity);
				}
			});

			builder.create().show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Third step of the cascade: lists the distinct counties for the chosen city. The filter is on
	 * City alone, so it reads only the city label.
	 */
	protected void selectCounty() {
		try {
			String city = txtCity.getText().toString();
			if (TextUtils.isEmpty(city) || city.equals(getString(R.string.txt_express_city))) {
				Toast.makeText(getActivity(), R.string.alert_express_city_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			List<String> data = new ArrayList<String>();
			SQLiteDatabase db = AppConfig.openAreaDataBase(getActivity());
			Cursor cursor = db.query("area", new String[] { " distinct County" }, "City = ?",
					new String[] { city }, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				do {
					String county = cursor.getString(cursor.getColumnIndex("County"));
					data.add(county);
				} while (cursor.moveToNext());
				cursor.close();
				db.close();
			}
			if (data.size() <= 0)
				return;
			String[] array = new String[data.size()];
			data.toArray(array);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.holodialog);
			builder.setTitle(R.string.txt_express_county);
			builder.setItems(array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "which:" + which);
					dialog.dismiss();
					String strCounty = array[which];
					txtCounty.setText(strCounty);
				}
			});

			builder.create().show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * The result arrives in onActivityResult with the REQUEST_SELECT_COMPANY code.
	 */
	protected void selectCompany() {
		startActivityForResult(new Intent(getActivity(), ExpressCompanySelectActivity.class),
				REQUEST_SELECT_COMPANY);
	}

	/**
	 * Shows the payment options that fit the current courier. The label becomes the visible text
	 * and the parallel value becomes the tag that submit reads.
	 */
	protected void selectPayMethod() {
		// Copies the current array references into finals for the listener. A later courier change
		// that swaps the fields then cannot shift the indexes of a dialog that is already open.
		final String[] key = payMethodKey;
		final String[] value = payMethodValue;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.holodialog);
		builder.setTitle(R.string.txt_express_selectpaymethod);
		builder.setItems(key, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "which:" + which);
				dialog.dismiss();
				String pay = key[which];
				txtPaymethod.setText(pay);
				txtPaymethod.setTag(value[which]);
			}
		});
		builder.create().show();
	}

	/**
	 * Offers insured amounts from 1000 to 20000 in steps of 1000, which is 20 entries. For
	 * example, which=4 stores the Integer 5000 as the tag and shows the formatted label with the
	 * amount.
	 */
	protected void selectMoney() {
		List<String> data = new ArrayList<String>();
		List<Integer> amounts = new ArrayList<Integer>();
		// data holds display strings and amounts holds the matching integers. Both are filled in
		// the same loop, so index i refers to the same amount in each.
		for (int i = 1000; i <= 20000; i += 1000) {
			data.add(String.format("%d元", i));
			amounts.add(i);
		}
		final String[] array = new String[data.size()];
		data.toArray(array);
		final Integer[] moneys = new Integer[amounts.size()];
		amounts.toArray(moneys);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.holodialog);
		builder.setTitle(R.string.txt_express_selectmoney);
		builder.setItems(array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "which:" + which);
				dialog.dismiss();
				String money = String.format("保价金额  %s", array[which]);
				txtMoney.setText(money);
				txtMoney.setTag(moneys[which]);
			}
		});
		builder.create().show();
	}

	/**
	 * Empties the receiver contact and address inputs after a successful submit. Sender, courier,
	 * payment, insurance and the picked area labels are left as they were, ready for the next
	 * order.
	 */
	protected void clearForm(){
		provinceEdit.setText(null);
		cityEdit.setText(null);
		countyEdit.setText(null);
		recNameEdit.setText(null);
		recAddressEdit.setText(null);
		recCompanyEdit.setText(null);
		recMobileEdit.setText(null);
		recTelEdit.setText(null);
	}
	
	/**
	 * Reads every field, then validates in this order: courier, sender name, sender phone, payment
	 * method, insured amount, province, city, county, receiver name, address, receiver phone. The
	 * first failure shows a toast and returns without sending anything. Only input that passes
	 * every check is copied into an Express and handed to SubmitExpress.
	 */
	protected void submit() {
		MUser user = AppConfig.getUser(getActivity());
		String userId = user.userId;
		String company_name = user.company_name;
		String cardno = user.cardno;

		// When neither radio button is checked, the order goes out as not insured with amount "0".
		String sinsured = "N";
		String sinsuredAmount = "0";
		if (rdNo.isChecked()) {
			sinsured = "N";
		} else if (rdYes.isChecked()) {
			sinsured = "Y";
			// The tag is the Integer that selectMoney stored, so 5000 becomes "5000".
			if (txtMoney.getTag() != null) {
				sinsuredAmount = txtMoney.getTag().toString();
			}
			else {
				sinsuredAmount = "1000";
			}
		}

		String send_name = sendNameEdit.getText().toString();
		String send_mobile = sendMobileEdit.getText().toString();
		String send_tel = sendTelEdit.getText().toString();

		String province = txtProvine.getText().toString();
		String city = txtCity.getText().toString();
		String county = txtCounty.getText().toString();
		
		String rec_name = recNameEdit.getText().toString();
		String rec_address = recAddressEdit.getText().toString();
		String rec_mobile = recMobileEdit.getText().toString();
		String rec_tel = recTelEdit.getText().toString();
		String rec_company = recCompanyEdit.getText().toString();

		String expressName = txtCompany.getText().toString();
		String expressID = "";
		// The courier id exists only as the tag set in onActivityResult. Without one, an empty id
		// is carried until the name check below.
		if (txtCompany.getTag() != null) {
			expressID = txtCompany.getTag().toString();
		}
		if (TextUtils.isEmpty(expressName) || expressName.equals(getString(R.string.txt_express_selectcompany))) {
			Toast.makeText(getActivity(), R.string.alert_express_expressName_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (TextUtils.isEmpty(send_name)) {
			Toast.makeText(getActivity(), R.string.alert_express_sendname_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// At least one of mobile and landline is required. Only a mobile number is format-checked;
		// the landline is sent as typed.
		if (TextUtils.isEmpty(send_mobile) && TextUtils.isEmpty(send_tel)) {
			Toast.makeText(getActivity(), R.string.alert_express_telmobile_null, Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (!TextUtils.isEmpty(send_mobile)) {
			// Accepts exactly 11 digits beginning 13 or 18 followed by any digit, or 15 followed
			// by a digit other than 4. For example, 13800000000 passes, while 15400000000 and
			// 1380000000 (10 digits) fail.
			String regexMobile = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
			Pattern pattern = Pattern.compile(regexMobile);
			Matcher matcher = pattern.matcher(send_mobile);
			boolean validate = matcher.matches();
			Log.d(TAG, "validate:" + validate);
			if (!validate) {
				Toast.makeText(getActivity(), R.string.alert_express_sendmobile_illegal, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		// The payment tag is set only through selectPayMethod or the single-option courier case,
		// so a tag of null means no method was chosen.
		if (txtPaymethod.getTag() == null) {
			Toast.makeText(getActivity(), R.string.alert_express_paymethod_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String payMethod = txtPaymethod.getTag().toString();

		// An insured order must have an amount picked from selectMoney before it can be sent.
		if (sinsured.equals("Y") && txtMoney.getTag() == null) {
			Toast.makeText(getActivity(), R.string.txt_express_selectmoney, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The area labels are checked against their placeholder strings in the same way as during
		// picking.
		if (TextUtils.isEmpty(province) || province.equals(getString(R.string.txt_express_province))) {
			Toast.makeText(getActivity(), R.string.alert_express_province_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (TextUtils.isEmpty(city) || city.equals(getString(R.string.txt_express_city))) {
			Toast.makeText(getActivity(), R.string.alert_express_city_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (TextUtils.isEmpty(county) || county.equals(getString(R.string.txt_express_county))) {
			Toast.makeText(getActivity(), R.string.txt_express_county, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (TextUtils.isEmpty(rec_name)) {
			Toast.makeText(getActivity(), R.string.alert_express_recname_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (TextUtils.isEmpty(rec_address)) {
			Toast.makeText(getActivity(), R.string.alert_express_address_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Same rule and same mobile pattern as for the sender, but with the receiver's own error
		// message.
		if (TextUtils.isEmpty(rec_mobile) && TextUtils.isEmpty(rec_tel)) {
			Toast.makeText(getActivity(), R.string.alert_express_telmobile_null, Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (!TextUtils.isEmpty(rec_mobile)) {
			String regexMobile = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
			Pattern pattern = Pattern.compile(regexMobile);
			Matcher matcher = pattern.matcher(rec_mobile);
			boolean validate = matcher.matches();
			Log.d(TAG, "validate:" + validate);
			if (!validate) {
				Toast.makeText(getActivity(), R.string.alert_express_recmobile_illegal, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		// Snapshots the validated values into a plain object, so the background task does not
		// touch any view.
		Express express = new Express();
		express.userid = userId;
		express.userCompanyName = company_name;
		express.userCardId = cardno;
		express.insured = sinsured;
		express.insuredAmount = sinsuredAmount;

		express.send_name = send_name;
		express.send_mobile = send_mobile;
		express.send_tel = send_tel;

		express.payMethod = payMethod;

		express.province = province;
		express.city = city;
		express.county = county;

		express.rec_address = rec_address;
		express.rec_name = rec_name;
		express.rec_mobile = rec_mobile;
		express.rec_tel = rec_tel;
		express.rec_company = rec_company;
		express.express_id = expressID;

		// The progress dialog is created once and reused by later submits. It is dismissed when
		// mHandler gets ACTION_REQUEST_COMPLETE.
		if (dialog == null) {
			dialog = DialogUtils.createRequestDialog(getActivity(), null);
		}
		dialog.show();
		// The network call runs on the executor from MMUtils, off the thread that handles the UI.
		MMUtils.getExecutor(getActivity()).execute(new SubmitExpress(express));
	}

	/**
	 * Holds the order data that submit passes to SubmitExpress.
	 */
	class Express {
		public String userid;
		public String userCompanyName;
		public String userCardId;
		public String insured;
		public String insuredAmount;// 保价金额

		public String send_name;
		public String send_mobile;
		public String send_tel;

		public String payMethod;

		public String province;
		public String city;
		public String county;
		public String rec_address;
		public String rec_name;
		public String rec_mobile;
		public String rec_tel;
		public String rec_company;

		public String express_id;
		public String express_name;

	}
	
	/**
	 * Background task that posts one order and reports the outcome to mHandler as messages.
	 */
	class SubmitExpress implements Runnable {
		Express mExpress;
		/**
		 * Resolved when the task is constructed, on the thread that calls submit, so run() does
		 * not need the fragment's resources to build its fallback error text.
		 */
		final String mTimeout = getString(R.string.alert_user_change_timeout);

		public SubmitExpress(Express mExpress) {
			this.mExpress = mExpress;
		}

		/**
		 * Builds the request body {"expressInfoDTO": {...}}, posts it and reads the reply object
		 * under "d". ErrorCode 0 sends SUCCESS with that object. Any other code sends FAIL with
		 * the ErrorMsg text.
		 */
		@Override
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getActivity());
			try {
				JSONObject jsonRoot = new JSONObject();
				JSONObject jsonData = new JSONObject();
				jsonData.put("userId", mExpress.userid);
				jsonData.put("companyName", mExpress.userCompanyName);
				jsonData.put("cardId", mExpress.userCardId);
				jsonData.put("insured", mExpress.insured);
				jsonData.put("insuredAmount", mExpress.insuredAmount);

				jsonData.put("sendContact", mExpress.send_name);
				jsonData.put("sendMobile", mExpress.send_mobile);
				jsonData.put("sendTel", mExpress.send_tel);
				jsonData.put("payMethod", mExpress.payMethod);

				jsonData.put("recProvince", mExpress.province);
				jsonData.put("recCity", mExpress.city);
				jsonData.put("recCounty", mExpress.county);
				jsonData.put("recAddress", mExpress.rec_address);
				jsonData.put("recContact", mExpress.rec_name);
				jsonData.put("recMobile", mExpress.rec_mobile);
				jsonData.put("recTel", mExpress.rec_tel);
				jsonData.put("recCompany", mExpress.rec_company);
				jsonData.put("expressCD", mExpress.express_id);

				// The server reads the order from this single wrapper key, using the field names
				// set above.
				jsonRoot.put("expressInfoDTO", jsonData);
				String resultValue = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppExpress.aspx/Add",
						jsonRoot);
				// A missing "d" key or a missing ErrorCode throws here and is reported as a
				// failure with the timeout text.
				JSONObject jsonResult = new JSONObject(resultValue);
				JSONObject result = jsonResult.getJSONObject("d");
				int errorcode = result.getInt("ErrorCode");
				if (errorcode == 0) {
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_SUCCESS, result));
				} else {
					String error = result.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, error));
				}

			} catch (Exception e) {
				// Any exception, whether from the network, parsing or JSON, is shown to the user
				// as the timeout message.
				Log.e(TAG, e.toString());
				mHandler.sendMessage(Message.obtain(mHandler, ACTION_REQUEST_FAIL, mTimeout));
			} finally {
				// This runs after SUCCESS or FAIL has been queued, so the result dialog is
				// requested before the progress dialog is dismissed; both messages go to the same
				// handler and are handled in the order sent.
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}


	/**
	 * Created with the no-argument constructor, so it handles messages on the thread that created
	 * the fragment. That is where the dialogs from SubmitExpress's messages are shown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The form is cleared only when the user presses the dialog's button. notifyUpdate is
			// called right after the dialog is shown, without waiting for that press.
			case ACTION_REQUEST_SUCCESS:
				try {
					DialogUtils.createOneButtonIconDialog(getActivity(), R.drawable.ic_ok,
							getString(R.string.alert_express_submit_success), null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									clearForm();
									dialog.dismiss();
								}
							}).show();
					notifyUpdate(SUBMIT, "submit");
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			// msg.obj is either the server's ErrorMsg or the timeout string, and it is shown as
			// the dialog text.
			case ACTION_REQUEST_FAIL:
				try {
					String errorMsg = msg.obj.toString();
					DialogUtils.createOneButtonIconDialog(getActivity(), R.drawable.ic_error,
							errorMsg, null, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				break;
			// Dismisses the shared progress dialog. Exceptions are caught here, so a failed
			// dismiss does not escape handleMessage.
			case ACTION_REQUEST_COMPLETE:
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
				} catch (Exception e) {

				}

			default:
				break;
			}
		}
	};
}
