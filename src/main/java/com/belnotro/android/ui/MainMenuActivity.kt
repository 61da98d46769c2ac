package com.belnotro.android.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.belnotro.android.R
import com.belnotro.android.config.AppConfig
import com.belnotro.android.http.Api
import com.belnotro.android.ui.card.CardRechargeMainActivity
import com.belnotro.android.ui.cinema.CinemaMainActivity
import com.belnotro.android.ui.common.CommonMainActivity
import com.belnotro.android.ui.dining.DiningMainActivity
import com.belnotro.android.ui.gym.GymMainActivity
import com.belnotro.android.ui.notify.NotifyListActivity
import com.belnotro.android.ui.repair.RepairMainActivity
import com.belnotro.android.ui.user.UserCenterActivity
import com.belnotro.android.ui.user.UserLoginActivity
import com.belnotro.android.ui.visitor.VisitorMainActivity
import com.belnotro.android.ui.widget.MenuButton
import com.belnotro.android.utils.DialogUtils
import com.belnotro.android.utils.HttpUtils
import com.belnotro.android.utils.MMUtils

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import org.json.JSONArray
import org.json.JSONObject

import pers.loren.appupdate.AppUpdateUtils
import pers.loren.appupdate.UpdateDialog

class MainMenuActivity : MMBaseActivity() {
    companion object {
        internal val REQUEST_LOGOUT = 100
        internal val ACTION_NOTIFY_UNREAD = 200
        internal val ACTION_NOTIFY_UNREAD_HIDE = 201
        internal val ACTION_DOWNLOAD_HEAD = 202
        internal val ACTION_USER_PERMISSION = 300
        internal val ACTION_COOKIE_INVALID = 400
        internal val ACTION_COOKIE_RELOGIN = 401

        internal val TAG = "MainMenuActivity"
    }

    internal val ACTION_RESULT_FINNISH = 1001

    internal var mansionDot: Boolean = false
    internal var diningDot: Boolean = false
    internal var otherDot: Boolean = false


    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == ACTION_USER_PERMISSION) {
                try {
                    checkUserPermission()
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                }

            } else if (msg.what == ACTION_COOKIE_INVALID) {
                try {
                    val message = getString(R.string.alert_user_cookie_invalid)
                    val dlg = DialogUtils.createOneButtonIconDialog(this@MainMenuActivity, R.drawable.ic_error, message, null, DialogInterface.OnClickListener { dialogInterface, i ->
                        dialogInterface.dismiss()
                        logout()
                        finish()
                    })
                    dlg.setCancelable(false)
                    dlg.show()
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                }

            } else if (msg.what == ACTION_COOKIE_RELOGIN) {
                try {
                    val message = getString(R.string.alert_user_cookie_relogin)
                    val dlg = DialogUtils.createOneButtonIconDialog(this@MainMenuActivity, R.drawable.ic_error, message, null, DialogInterface.OnClickListener { dialogInterface, i ->
                        dialogInterface.dismiss()
                        logout()
                        finish()
                    })
                    dlg.setCancelable(false)
                    dlg.show()
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                }

            } else if (msg.what == ACTION_DOWNLOAD_HEAD) {
                Log.d(TAG, "头像下载成功")
                showHead()
            } else if (msg.what == ACTION_NOTIFY_UNREAD_HIDE) {
                mansionDot = false
                diningDot = false
                otherDot = false
                (findViewById<MenuButton>(R.id.menu_notify) as MenuButton).setCount(0)
            } else if (msg.what == ACTION_NOTIFY_UNREAD) {
                try {
                    val jsonArray = msg.obj as JSONArray
                    val total = jsonArray.length()
                    var sum = 0
                    mansionDot = false
                    diningDot = false
                    otherDot = false
                    for (i in 0 until total) {
                        val row = jsonArray.getJSONObject(i)
                        val cnt = row.getInt("cnt")
                        sum += cnt
                        val type = row.getString("type")
                        if (type == "1") {
                            if (cnt > 0) {
                                mansionDot = true
                            }
                        } else if (type == "2") {
                            if (cnt > 0) {
                                diningDot = true
                            }
                        } else if (type == "3") {
                            if (cnt > 0) {
                                otherDot = true
                            }
                        }
                    }
                    if (sum > 0) {
                        (findViewById<MenuButton>(R.id.menu_notify) as MenuButton).setCount(sum)
                    } else {
                        (findViewById<MenuButton>(R.id.menu_notify) as MenuButton).setCount(0)
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        checkAppUpdate()
        notifyAppStart()

    }

    //检查App更新
    private fun checkAppUpdate() {
        AppUpdateUtils.bindDownloadService(this, object : AppUpdateUtils.CheckUpdateListener {
            override fun checkUpdate() {
                async(UI) {
                    //使用协程写法
                    val map = hashMapOf<String, Int>("version" to AppUpdateUtils.getVersionCode(this@MainMenuActivity))
                    val deferred = Api.retrofitApiService.checkAppUpdate(map)
                    val result = deferred.await()
                    if (result.d.ErrorCode == 1) {
                        if (result.d.forcelb.equals("Y")) {
                            UpdateDialog.showUpdateForceDialog(this@MainMenuActivity, "版本更新", object : UpdateDialog.OnConfirmListener {
                                override fun onConfirm() {
                                    AppUpdateUtils.update(this@MainMenuActivity, result.d.updurl)
                                }
                            })
                        } else {
                            UpdateDialog.showUpdateDialog(this@MainMenuActivity, "版本更新", object : UpdateDialog.OnConfirmListener {
                                override fun onConfirm() {
                                    AppUpdateUtils.update(this@MainMenuActivity, result.d.updurl)
                                }
                            })
                        }
                    }


                }
            }
        })
    }


    override fun onResume() {
        super.onResume()
        showHead()
        checkUnread()
        checkSession()
        checkUserPermission()
    }

    private fun notifyAppStart() {
        val broadcastIntent = Intent("com.belnotro.android.action.appstart")
        sendBroadcast(broadcastIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppUpdateUtils.unbindDownloadService(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.main_menu
    }


    fun initViews() {

        this.setMMTitle("东岭广场")
        this.setBtnLeft(R.drawable.action_bar_back)
        this.setBtnRight(R.drawable.action_bar_more)

        this.setBtnLeft(View.OnClickListener { finish() })

        this.setBtnRight(View.OnClickListener {
            val intent = Intent(applicationContext, UserCenterActivity::class.java)
            startActivityForResult(intent, REQUEST_LOGOUT)
        })

        var imgHead = findViewById<ImageView>(R.id.main_menu_imgHead) as ImageView
        imgHead.setOnClickListener(View.OnClickListener {
            val intent = Intent(applicationContext, UserCenterActivity::class.java)
            startActivityForResult(intent, REQUEST_LOGOUT)
        })


        val menuNotify = findViewById<MenuButton>(R.id.menu_notify) as MenuButton
        menuNotify.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, NotifyListActivity::class.java)
            startActivity(intent)
        }


        val menuRepair = findViewById<MenuButton>(R.id.menu_repair) as MenuButton
        menuRepair.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, RepairMainActivity::class.java)
            startActivity(intent)
        }


        //健身
        val menuGym = findViewById<MenuButton>(R.id.menu_gym) as MenuButton
        menuGym.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, GymMainActivity::class.java)
            startActivity(intent)
        }

        //公共服务
        val menuQuery = findViewById<MenuButton>(R.id.menu_public) as MenuButton
        menuQuery.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, CommonMainActivity::class.java)
            startActivity(intent)
        }

        //访客预约
        val menuVisitor = findViewById<MenuButton>(R.id.menu_visitor) as MenuButton
        menuVisitor.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, VisitorMainActivity::class.java)
            startActivity(intent)
        }

        //快递查询
        val menuExpress = findViewById<MenuButton>(R.id.menu_express) as MenuButton
        menuExpress.setOnClickListener {
            Toast.makeText(this@MainMenuActivity, R.string.alert_menu_diable, Toast.LENGTH_SHORT).show()
        }


        //在线影院
        val menuCinema = findViewById<MenuButton>(R.id.menu_cinema) as MenuButton
        menuCinema.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, CinemaMainActivity::class.java)
            startActivity(intent)
        }


        val menuRecharge = findViewById<MenuButton>(R.id.menu_recharge) as MenuButton
        menuRecharge.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, CardRechargeMainActivity::class.java)
            startActivity(intent)
        }

        val menuDining = findViewById<MenuButton>(R.id.menu_dining) as MenuButton
        menuDining.setOnClickListener {
            val intent = Intent(this@MainMenuActivity, DiningMainActivity::class.java)
            startActivity(intent)
        }

        val btnNotify = findViewById<MenuButton>(R.id.menu_notify) as MenuButton
        btnNotify.setOnClickListener {
            val intent = Intent(applicationContext, NotifyListActivity::class.java)
            intent.putExtra("INTENT_PARMS_MANSION_DOT", mansionDot)
            intent.putExtra("INTNET_PARMS_DINNING_DOT", diningDot)
            intent.putExtra("INTENT_PARMS_OTHER_DOT", otherDot)
            startActivity(intent)
        }


        showUser()
        getUserHead()
        requestUserPermission()
    }

    inner class GetUserHead(mUserId: String) : Runnable {
        var mUserId: String

        init {
            this.mUserId = mUserId
        }

        override fun run() {
            try {
                val userUrl = AppConfig.getServer() + "/Phone/AvatorDown.aspx"
                val imgUrl = String.format("%s?userId=%s", userUrl, mUserId)
                val url = URL(imgUrl)
                val connect = url.openConnection() as HttpURLConnection

                val user = AppConfig.getUser(applicationContext)
                val saveFile = AppConfig.getImages() + String.format("h_%s.png", user!!.userId)
                if (!(File(saveFile).exists())) {
                    val cookie = AppConfig.getCookie(applicationContext)
                    if (!TextUtils.isEmpty(cookie)) {
                        val cookieValue = String.format("zcid=%s;userid=%s", cookie, user!!.userId)
                        connect.setRequestProperty("cookie", cookieValue)
                    }

                    val buff = ByteArray(1024 * 10)
                    val responseCode = connect.responseCode
                    if (responseCode == 200) {
                        Log.d(TAG, "responseCode:" + responseCode)
                        val inputStream = connect.inputStream
                        val outputStream = FileOutputStream(File(saveFile))
                        try {
                            var len = inputStream.read(buff)
                            while (len != -1) {
                                outputStream.write(buff, 0, len)
                                len = inputStream.read(buff)
                            }
                        } catch (ex: Exception) {
                            File(saveFile).delete()
                            throw ex
                        } finally {
                            inputStream.close()
                            outputStream.close()
                            connect.disconnect()
                        }
                        mHandler.sendEmptyMessage(ACTION_DOWNLOAD_HEAD)
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }
        }
    }

    private fun getUserHead() {

        try {
            val user = AppConfig.getUser(applicationContext)
            MMUtils.getExecutor(applicationContext).execute(GetUserHead(user!!.userId))
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }

    }


    //显示用户头像
    private fun showHead() {
        val user = AppConfig.getUser(applicationContext)
        val file = AppConfig.getImages() + String.format("h_%s.png", user!!.userId)
        if (File(file).exists()) {
            val bitmap = BitmapFactory.decodeFile(file)
            val imgHead = findViewById<ImageView>(R.id.main_menu_imgHead) as ImageView
            imgHead.setImageBitmap(bitmap)
        }
    }

    //显示用户信息
    private fun showUser() {
        val user = AppConfig.getUser(applicationContext)
        val userName = user!!.userName
        val companyName = AppConfig.getUser(applicationContext)!!.company_name
        val txtName = findViewById<TextView>(R.id.main_menu_txtName) as TextView
        txtName.setText(userName)

        val txtCompanyName = findViewById<TextView>(R.id.main_menu_txtCompany) as TextView
        txtCompanyName.setText(companyName)
    }

    //检查通知
    private fun checkUnread() {
        MMUtils.getExecutor(applicationContext).execute(NotifyUnread())
    }


    internal inner class NotifyUnread : Runnable {
        override fun run() {
            var httpUtils = HttpUtils(applicationContext)
            try {
                //最新一条数据的时间戳
                var updateTime = AppConfig.getUpdateTime(applicationContext)
                var afterDate = ""
                //当存在updateTime时，显示此日期之后的数据
                if (updateTime > 0) {
                    afterDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(updateTime))
                    Log.d(TAG, "最新一条数据:" + afterDate)
                }
                val parms = JSONObject()
                parms.put("afterDate", afterDate)

                val url = AppConfig.getServer() + "/Phone/AppNotice.aspx/GetCnt"
                val result = httpUtils.httpPost(url, parms)
                val model = JSONObject(result).getJSONObject("d")
                val errorCode = model.getInt("ErrorCode")
                if (errorCode == 0) {
                    val list = model.getJSONArray("list")
                    if (list.length() > 0) {
                        val msg = Message.obtain(mHandler, ACTION_NOTIFY_UNREAD, list)
                        mHandler.sendMessage(msg)
                    } else {
                        mHandler.sendEmptyMessage(ACTION_NOTIFY_UNREAD_HIDE)
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }
        }
    }

    private fun checkSession() {
        MMUtils.getExecutor(applicationContext).execute(CheckSession())
    }

    internal inner class CheckSession : Runnable {
        override fun run() {
            var httpUtils = HttpUtils(applicationContext)
            try {
                val url = AppConfig.getServer() + "/Phone/AppUser.aspx/CheckSession"
                val result = httpUtils.httpPost(url, JSONObject())
                val model = JSONObject(result)
                val errorCode = model.getJSONObject("d").getInt("ErrorCode")
                Log.d(TAG, "checkSession:" + result)
                if (errorCode != 0) {
                    //cookie无效
                    if (errorCode == 13) {
                        mHandler.sendEmptyMessage(ACTION_COOKIE_INVALID)
                    } else if (errorCode == 14) {
                        mHandler.sendEmptyMessage(ACTION_COOKIE_RELOGIN)
                    }
                }

            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }

        }

    }

    private fun requestUserPermission() {
        MMUtils.getExecutor(applicationContext).execute(RequestAppQuery())
    }

    internal fun checkUserPermission() {
        val companyString = AppConfig.getAppPublicQuery(applicationContext)
        if (TextUtils.isEmpty(companyString)) {
            return
        }
        var user = AppConfig.getUser(applicationContext)
        user?.let {
            Log.d(TAG, companyString + " " + user.company_name)

            val companyName = user.company_name
            if (companyString.contains(companyName)) {
                val menuCinema = findViewById<MenuButton>(R.id.menu_cinema) as MenuButton
                menuCinema.visibility = View.VISIBLE

                val menuGym = findViewById<MenuButton>(R.id.menu_gym) as MenuButton
                menuGym.visibility = View.VISIBLE
            }
        }
    }


    internal inner class RequestAppQuery : Runnable {
        override fun run() {
            var httpUtils = HttpUtils(applicationContext)
            try {
                val url = AppConfig.getServer() + "/Phone/AppPublicQuery.aspx/GetVipCompanyName"
                val result = httpUtils.httpPost(url, JSONObject())

                val model = JSONObject(result)
                val data = model.getString("d")

                if (!TextUtils.isEmpty(data)) {
                    AppConfig.setAppPublicQuery(applicationContext, data)
                    mHandler.sendEmptyMessage(ACTION_USER_PERMISSION)
                }


            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }
        }
    }

    internal fun logout() {
        AppConfig.logout(applicationContext)
        val loginIntent = Intent(applicationContext, UserLoginActivity::class.java)
        startActivity(loginIntent)
    }

}
