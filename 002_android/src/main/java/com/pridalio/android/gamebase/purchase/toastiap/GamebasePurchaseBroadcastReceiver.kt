package com.pridalio.android.gamebase.purchase.toastiap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap

/**
 * <p>
 *     스토어로부터 결제 처리 결과 등을 받기위한 리시버 (Receiver).
 * </p>
 */
@Keep
class GamebasePurchaseBroadcastReceiver : BroadcastReceiver() {
    /**
     * Both arguments are nullable and go to GamebaseToastIap.onReceivedBroadcast unchanged. No intent action is
     * filtered or checked here.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.v(TAG, "GamebasePurchaseBroadcastReceiver.onReceive()")
        GamebaseToastIap.onReceivedBroadcast(context, intent)
    }

    companion object {
        private const val TAG = "GamebasePurchaseBroadcastReceiver"
    }
}
