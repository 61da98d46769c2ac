/*
 * Shows the logged-in user's profile, lets the user replace their round head icon, and logs out.
 * initViews binds the views and initUser fills them from the user stored in AppConfig. changeHead
 * opens the gallery or the camera, and each result comes back through onActivityResult, sometimes
 * after a crop step. cropImage then saves the icon as h_<userId>.png under the images directory
 * and starts the upload service. showHead reads that same file. Logout runs the logout request on
 * a background executor and reports back through mHandler, which closes the progress dialog, shows
 * errors, or clears local login data and opens the login screen.
 */
package com.belnotro.android.ui.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.belnotro.android.R;
import com.belnotro.android.config.AppConfig;
import com.belnotro.android.greendroid.image.ImageProcessor;
import com.belnotro.android.greendroid.image.ScaleImageProcessor;
import com.belnotro.android.service.UploadUserHeadIconService;
import com.belnotro.android.ui.MMBaseActivity;
import com.belnotro.android.utils.BitmapUtils;
import com.belnotro.android.utils.DialogUtils;
import com.belnotro.android.utils.HttpUtils;
import com.belnotro.android.utils.MMUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import pers.victor.ext.ActivityMgr;

public class UserCenterActivity extends MMBaseActivity implements View.OnClickListener {
	final static String TAG = UserCenterActivity.class.getSimpleName();
	/**
	 * Request codes for startActivityForResult. onActivityResult matches on them to decide the
	 * next step for a picked, captured or cropped image.
	 */
	final static int SELECT_PICTURE = 20;
	final static int SELECT_CAMER = 21;
	final static int CROP_PICTURE = 22;
	
	/**
	 * Codes sent from the Logout runnable to mHandler. 400 and 401 stand for server ErrorCode 13
	 * and 14.
	 */
	final static int ACTION_REQUEST_SUCCESS = 100;
	final static int ACTION_REQUEST_FAIL = 101;
	final static int ACTION_REQUEST_COMPLETE = 102;
	final static int ACTION_COOKIE_INVALID = 400;
	final static int ACTION_COOKIE_RELOGIN = 401;
	
	LinearLayout btnChangeHead;
	TextView btnEditPwd;
	TextView btnEditCard;
	TextView btnEditMobile;
	Button btnLogout;
	ImageView imgHead;
	TextView nameView;
	TextView companyView;
	/**
	 * Progress dialog for logout. It is created on the first logout, reused afterwards, and
	 * dismissed on ACTION_REQUEST_COMPLETE.
	 */
	Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		initViews();
		// Runs after initViews because it writes into the views bound there.
		initUser();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the head file each time the screen comes to the foreground, so the image matches
		// the file on disk.
		showHead();
	}
	
	protected void initViews(){
		setMMTitle(R.string.title_user_center);
		setBtnLeft(R.drawable.action_bar_back);
		setBtnLeft(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserCenterActivity.this.finish();
			}
		});
		
		btnChangeHead = (LinearLayout) findViewById(R.id.user_center_headLayout);
		btnEditPwd = (TextView) findViewById(R.id.user_center_btnEditPwd);
		btnEditCard = (TextView) findViewById(R.id.user_center_btnEditCard);
		btnEditMobile = (TextView) findViewById(R.id.user_center_btnEditMobile);
		btnLogout = (Button) findViewById(R.id.user_center_btnLogout);
		imgHead = (ImageView) findViewById(R.id.user_center_imgHead);
		nameView = (TextView) findViewById(R.id.user_center_txtName);
		companyView = (TextView) findViewById(R.id.user_center_txtCompany);
		
		btnEditCard.setOnClickListener(this);
		btnEditPwd.setOnClickListener(this);
		btnEditMobile.setOnClickListener(this);
		btnChangeHead.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		
		Log.d("UserCenter",AppConfig.getRegistrationID(getApplicationContext()));
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.user_center_btnEditPwd:
			editPwd();
			break;
		case R.id.user_center_btnEditCard:
			editCard();
			break;
		case R.id.user_center_btnEditMobile:
			editMobile();
			break;
		case R.id.user_center_btnLogout:
			logout();
			break;
		case R.id.user_center_headLayout:
			changeHead();
			break;
		default:
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The target size is the default head drawable's intrinsic size minus 5 px per side. A
		// 100x100 drawable gives a 95x95 icon.
		Drawable head = this.getResources().getDrawable(R.drawable.ic_user_head);
		int headW = head.getIntrinsicWidth();
		int headH = head.getIntrinsicHeight();
		Log.d(TAG,headW + "x" + headH);
		headW -= 5;
		headH -= 5;
		if(requestCode == SELECT_PICTURE){
			if(resultCode == RESULT_OK){
				// If the picker honoured EXTRA_OUTPUT and wrote the temp file, that file is used.
				// Otherwise the content Uri returned in data is used.
				if(new File(AppConfig.getTmpPicPath()).exists()){
					Uri dataUri = Uri.fromFile(new File(AppConfig.getTmpPicPath()));
					Log.d(TAG,"选择图片uri:" + dataUri);
					cropImage(dataUri, headW, headH);
				}else{
					cropImage(data.getData(), headW, headH);
				}				
			}

		}else if(requestCode == SELECT_CAMER){
			if(resultCode == RESULT_OK){
				Uri picUri = Uri.fromFile(new File(AppConfig.getTmpPicPath()));
				// The captured photo goes to the system crop activity at a 1:1 ratio. The PNG is
				// written back over the same temp file, and the result returns as CROP_PICTURE.
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(picUri, "image/*");
				cropIntent.putExtra("crop", true);
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
				cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
				cropIntent.putExtra("noFaceDetection", true);
				cropIntent.putExtra("return-data", false);
				startActivityForResult(cropIntent, CROP_PICTURE);
			}
		}else if(requestCode == CROP_PICTURE){
			if(resultCode == RESULT_OK){
				// At this point the temp file holds the cropped image, and cropImage only scales,
				// rounds and saves it.
				cropImage(Uri.fromFile(new File(AppConfig.getTmpPicPath())), headW, headH);
			}
		}

	}
	
	/**
	 * The path is the images directory plus "h_<userId>.png". If the file is missing, the layout's
	 * default image stays. The bitmap is resized to the intrinsic size of ic_user_center_head. If
	 * no user is stored, the dereference throws, and the exception is only logged.
	 */
	protected void showHead(){
		try {
			MUser user = AppConfig.getUser(getApplicationContext());
			String head = AppConfig.getImages() + String.format("h_%s.png", user.userId);
			File f = new File(head);
			if(f.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(head);
				Drawable d = getResources().getDrawable(R.drawable.ic_user_center_head);
				bitmap = BitmapUtils.resizeBitmap(bitmap, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				imgHead.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
	}
	
	protected void editPwd(){
		startActivity(new Intent(getApplicationContext(), UserChangePwdActivity.class));
	}
	
	protected void editCard(){
		startActivity(new Intent(getApplicationContext(), UserEditCardActivity.class));
	}
	
	protected void editMobile(){
		startActivity(new Intent(getApplicationContext(), UserEditMobileActivity.class));
	}
	
	/**
	 * The name is shown as "name(id)", for example "name(1001)". Nothing is filled in when no user
	 * is stored.
	 */
	protected void initUser(){
		MUser user = AppConfig.getUser(getApplicationContext());
		if(user != null){
			nameView.setText(String.format("%s(%s)", user.userName, user.userId));
			btnEditCard.setText(user.cardno);
			btnEditMobile.setText(user.mobile);
			companyView.setText(user.company_name);
		}
	}
	
	/**
	 * The request runs off the UI thread. Its outcome, and the dialog's dismissal, come back as
	 * messages to mHandler.
	 */
	protected void logout(){
		if(dialog == null){
			dialog = DialogUtils.createRequestDialog(this, "正在退出...");
		}
		dialog.show();
		MMUtils.getExecutor(getApplicationContext()).execute(new Logout());
	}
	
	/**
	 * Both sources write to the same temp file Uri. Item 0 opens the gallery and any other item
	 * opens the camera.
	 */
	protected void changeHead(){
		final Uri tmpuri = Uri.fromFile(new File(AppConfig.getTmpPicPath()));
		final CharSequence[] items = { "从相册选择", "拍照" };
		AlertDialog alert = new AlertDialog.Builder(this,R.style.holodialog)
			.setTitle("选择头像图片来源")
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					if(i == 0){
						// Asks the picker to crop 1:1 to 500x500 and write a PNG to tmpuri instead
						// of returning data. A picker that ignores these extras returns a content
						// Uri, which onActivityResult falls back to.
						Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
						pickIntent.setType("image/*");
						pickIntent.putExtra("crop", "true");
						pickIntent.putExtra("scale", true);
						pickIntent.putExtra("aspectX", 1);
						pickIntent.putExtra("aspectY", 1);
						pickIntent.putExtra("outputX", 500);
						pickIntent.putExtra("outputY", 500);
						pickIntent.putExtra("return-data", false);
						pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpuri);
						pickIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
						pickIntent.putExtra("noFaceDetection", true);
						Intent intentPick = Intent.createChooser(pickIntent, "选择头像图片");
						startActivityForResult(intentPick, SELECT_PICTURE);
					}else{
						Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
						getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, tmpuri);
						startActivityForResult(getImageByCamera, SELECT_CAMER);
					}
				}
			}).create();
		alert.show();
	}
	
	/**
	 * Loads the bitmap from imgUri, centre-crop scales it to width x height, rounds it, and writes
	 * it as a quality-100 PNG over h_<userId>.png. Any exception is logged and skips the remaining
	 * steps, including the upload.
	 */
	protected void cropImage(Uri imgUri, int width, int height){
		Bitmap bitmap = null;
		try {
			MUser user = AppConfig.getUser(getApplicationContext());
			ImageProcessor ip = new ScaleImageProcessor(width, height, ImageView.ScaleType.CENTER_CROP);
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
			bitmap = ip.processImage(bitmap);
			bitmap = BitmapUtils.toRoundBitmap(bitmap);
			String head = AppConfig.getImages() + String.format("h_%s.png", user.userId);
			FileOutputStream out = new FileOutputStream(new File(head));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The upload state is set to false before the service starts, marking the new icon as
			// not yet uploaded.
			AppConfig.setUserHeadUploadState(getApplicationContext(), false);
			showHead();
			startService(new Intent(getApplicationContext(), UploadUserHeadIconService.class));
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		} finally{
			if(bitmap != null) bitmap.recycle();
		}
	}
		
	/**
	 * Posts userId and the push registration ID as JSON and reads ErrorCode from the response's
	 * "d" object. 0 means success, 13 and 14 mean cookie problems, and any other code shows
	 * ErrorMsg. Any exception, including a missing stored user, becomes the timeout message. The
	 * finally block always sends COMPLETE. It is queued after the outcome message, so the progress
	 * dialog closes on every path.
	 */
	class Logout implements Runnable{
		public Logout(){
			
		}
		public void run() {
			HttpUtils httpUtils = new HttpUtils(getApplicationContext());
			
			try {
				String userId = AppConfig.getUser(getApplicationContext()).userId;
				JSONObject obj = new JSONObject();		
				obj.put("userId", userId);
				obj.put("registerId", AppConfig.getRegistrationID(getApplicationContext()));
				String rs = httpUtils.httpPost(AppConfig.getServer() + "/Phone/AppUser.aspx/Logout", obj);
				JSONObject r = new JSONObject(rs).getJSONObject("d");
				int code = r.getInt("ErrorCode");
				if(code == 0){
					mHandler.sendEmptyMessage(ACTION_REQUEST_SUCCESS);
				}else if(code == 13){
					mHandler.sendEmptyMessage(ACTION_COOKIE_INVALID);
				}else if(code == 14){
					mHandler.sendEmptyMessage(ACTION_COOKIE_RELOGIN);
				}else{
					String m = r.getString("ErrorMsg");
					mHandler.sendMessage(Message.obtain(mHandler,ACTION_REQUEST_FAIL,m));
				}
			} catch (Exception e) {
				Log.e(TAG,e.toString());
				mHandler.sendMessage(Message.obtain(mHandler,ACTION_REQUEST_FAIL,getString(R.string.alert_user_change_timeout)));
			}finally{
				mHandler.sendEmptyMessage(ACTION_REQUEST_COMPLETE);
			}
		}
	}
	
	/**
	 * This Handler is created with the activity on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case ACTION_REQUEST_SUCCESS:
				try {
					// The userId is needed for the head file path, so it is read and the file
					// deleted before AppConfig.logout is called.
					MUser user = AppConfig.getUser(getApplicationContext());
					String head = AppConfig.getImages() + String.format("h_%s.png", user.userId);
					File f = new File(head);
					if(f.exists()){
						f.delete();
					}
					
					AppConfig.logout(getApplicationContext());
					JPushInterface.stopPush(getApplicationContext());
					
					Toast.makeText(UserCenterActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
					// Closes every activity tracked by ActivityMgr, then opens the login screen.
					ActivityMgr.INSTANCE.finishAll();
					startActivity(new Intent(UserCenterActivity.this, UserLoginActivity.class));
				} catch (Exception e) {
					Log.e(TAG,e.toString());
				}
				break;
			case ACTION_REQUEST_COMPLETE:
				try {
					if(dialog != null){
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				break;
			case ACTION_REQUEST_FAIL:
				try {
					// obj is the String that Logout attached: either the server's ErrorMsg or the
					// timeout text.
					String m = msg.obj.toString();
					Toast.makeText(UserCenterActivity.this, m, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
				}
				break;
			case ACTION_COOKIE_INVALID:
				try {
					String message = getString(R.string.alert_user_cookie_invalid);
					// The dialog cannot be cancelled. Its button is the only way out and runs the
					// same local logout as success, without the toast.
					Dialog d = DialogUtils.createOneButtonIconDialog(UserCenterActivity.this, 
							R.drawable.ic_error, message,null,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							MUser user = AppConfig.getUser(getApplicationContext());
							String head = AppConfig.getImages() + String.format("h_%s.png", user.userId);
							File f = new File(head);
							if(f.exists()){
								f.delete();
							}
							
							AppConfig.logout(getApplicationContext());
							JPushInterface.stopPush(getApplicationContext());
							
							ActivityMgr.INSTANCE.finishAll();
							startActivity(new Intent(UserCenterActivity.this, UserLoginActivity.class));
						}
					});
					d.setCancelable(false);
					d.show();
				} catch (Exception e) {
					Log.e(TAG,e.toString());
				}
				break;
			case ACTION_COOKIE_RELOGIN:
				try {
					// Same flow as ACTION_COOKIE_INVALID. Only the message text differs.
					String message = getString(R.string.alert_user_cookie_relogin);
					Dialog d = DialogUtils.createOneButtonIconDialog(UserCenterActivity.this, 
							R.drawable.ic_error, message,null,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							MUser user = AppConfig.getUser(getApplicationContext());
							String head = AppConfig.getImages() + String.format("h_%s.png", user.userId);
							File f = new File(head);
							if(f.exists()){
								f.delete();
							}
							
							AppConfig.logout(getApplicationContext());
							JPushInterface.stopPush(getApplicationContext());
							
							ActivityMgr.INSTANCE.finishAll();
							startActivity(new Intent(UserCenterActivity.this, UserLoginActivity.class));
						}
					});
					d.setCancelable(false);
					d.show();
				} catch (Exception e) {
					Log.e(TAG,e.toString());
				}
				break;
			}
		};
	};
	
	@Override
	protected int getLayoutId() {
        return R.layout.user_center;
	}

}
