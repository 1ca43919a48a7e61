package com.pridalio.android.gamebase.launching.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.log.Logger;

/**
 * Open market url in market app.<br/>
 */
final class MarketOpener {

    private static final String TAG = "MarketOpener";

    /**
     * close callback.<br/>
     */
    public interface MarketCloseListener {
        void onClose();
    }

    /**
     * Open the specific url on market app.<br/>
     * The callback is called when the market app returns or cannot be opened.<br/>
     *
     * @param activity  Current activity.<br/>
     * @param marketUrl URL user will access.<br/>
     * @param listener    Callback called from this view when closed.<br/>
     * @param requestCode Request code used to start the market app.<br/>
     */
    void openMarket(@NonNull Activity activity, @NonNull final String marketUrl,
                    @Nullable MarketCloseListener listener, int requestCode) {
        Logger.d(TAG, "openMarket(" + marketUrl + ")");

        // These are stored before the start attempt, so the failure paths below can close with
        // this same listener right away.
        this.closeListener = listener;
        this.requestCode = requestCode;

        try {
            Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
            myWebLink.setData(Uri.parse(marketUrl));
            activity.startActivityForResult(myWebLink, this.requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "openMarket(" + marketUrl + ") occur the exception");
            Logger.w(TAG, e.getMessage());
            Logger.w(TAG, "This device may do not have the market application.");
            showNotInstalledToast(activity);
            onClosed();
        } catch (Exception e) {
            Logger.w(TAG, "openMarket(" + marketUrl + ") occur the exception");
            Logger.w(TAG, e.getMessage());
            onClosed();
        }
    }

    /**
     * This method shows toast message when market application is not installed.
     *
     * @param activity Current activity.<br/>
     */
    public void showNotInstalledToast(@NonNull Activity activity) {
        Gamebase.Util.showToast(activity.getApplicationContext(), notInstalledMessage, Toast.LENGTH_LONG);
    }

    /**
     * onActivityResult.<br/>
     * {@link LaunchingStatusPopup} must call the onActivityResult.<br/>
     *
     * @param requestCode Integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode Integer result code returned by the child activity through its setResult().
     * @param data Intent, which can return result data to the caller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the code given to the last openMarket() triggers the close callback.
        if (requestCode == this.requestCode) {
            Logger.d(TAG, "onActivityResult(RequestCode: " + requestCode + ", ResultCode: " + resultCode + ", data: " + data + ")");
            onClosed();
        }
    }

    /**
     * Called when the market application is closed.<br/>
     */
    private void onClosed() {
        Logger.d(TAG, "Closed");

        // The listener is cleared after one call, so a later result or a failure path cannot
        // notify twice.
        if (closeListener != null) {
            closeListener.onClose();
            closeListener = null;
        }
    }

    /**
     * close callback.<br/>
     */
    private MarketCloseListener closeListener;

    /**
     * onActivityResult callback return a request code.<br/>
     */
    private int requestCode;

    /**
     * 이 변수는 확인하고자 하는 application 이 설치되어 있지 않을 경우 출력하는 메세지 값입니다.
     */
    private String notInstalledMessage =
            GamebaseSystemInfo.getInstance().getGamebaseLanguage().getLocalizedStringValue("android_launching_market_app_not_exist_message");
}
