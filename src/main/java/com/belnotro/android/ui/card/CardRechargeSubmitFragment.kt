/*
 * Lets the user choose a recharge amount and submit it. Radio buttons set total_fee. The submit
 * button builds an order with a random out-trade number and sends it to the server through
 * sendOrder. On ErrorCode 0 it passes the same number and amount to WXPayUtil to start the WeChat
 * payment. initViews needs the inflated view, so it runs from onViewCreated.
 */
package com.belnotro.android.ui.card

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast

import com.belnotro.android.R
import com.belnotro.android.bean.WXSendOrderBean
import com.belnotro.android.http.Api
import com.belnotro.android.pay.util.WXPayUtil

import java.util.UUID

import kotlinx.android.synthetic.main.card_recharge_submit.view.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

class CardRechargeSubmitFragment : CFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Stays 50 until a radio change replaces it, so submitting without touching the group charges
     * 50.
     */
    var total_fee = 50

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.card_recharge_submit, container,
                false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews()

    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

    }


    fun initViews() {
        // A checkedId outside the four amounts leaves total_fee unchanged, because the when has no
        // else branch.
        view!!.rg_rechange.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.recharge_submit_rdCharge50 -> total_fee = 50

                R.id.recharge_submit_rdCharge100 -> total_fee = 100

                R.id.recharge_submit_rdCharge150 -> total_fee = 150

                R.id.recharge_submit_rdCharge200 -> total_fee = 200
            }
        }

        view!!.card_recharge_btnSubmit.setOnClickListener {
            // Takes the field's value at click time, and the order below is built from this
            // snapshot.
            val total_fee = total_fee
            // Removing the dashes from a random UUID gives a 32-character hex string. For example,
            // 123e4567-e89b-... becomes 123e4567e89b....
            val randomUUID = UUID.randomUUID().toString().replace("-", "")
            val orderBean = WXSendOrderBean(total_fee, randomUUID)
            async(UI) {
                val sendBean = try {
                    Api.retrofitApiService.sendOrder(orderBean).await()
                } catch (e: Exception) {
                    Log.e("", e.toString())
                    // The activity is null if the fragment was detached while the request was
                    // pending, and then the toast is skipped.
                    activity?.let { Toast.makeText(it, R.string.alert_user_change_timeout, Toast.LENGTH_SHORT).show() }
                    return@async
                }
                if (0 == sendBean.d.ErrorCode) {
                    // Returns without paying if there is no activity. pay sends the same number
                    // and amount again, this time to be signed.
                    WXPayUtil(activity ?: return@async).pay(orderBean.outTradeNo, orderBean.total_fee)
                }
            }

        }
    }


}
