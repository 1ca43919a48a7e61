package com.pridalio.android.gamebase.launching.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseCore;
import com.pridalio.android.gamebase.GamebaseLanguage;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.base.text.StringUtils;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog;
import com.pridalio.android.gamebase.base.ui.SimpleToast;
import com.pridalio.android.gamebase.error.data.UpdateInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingMaintenanceInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;

/**
 * Displays the popup according to {@link LaunchingStatus}.<br/>
 */
public final class LaunchingStatusPopup {

    private static final String TAG = "LaunchingStatusPopup";

    public interface ResultCallback {

        void onDone();
    }

    /**
     * 업데이트 필수 팝업창의 종류를 확인할 때 사용한다.
     * REQUIRED_UPDATE : 업데이트 필수 팝업
     * UNREGISTERED_CLIENT_VERSION : 서버에 등록되지 않은 버전일 경우 노출하는 팝업
     */
    public static enum RequiredUpdatePopupType {REQUIRED_UPDATE, UNREGISTERED_CLIENT_VERSION}

    /**
     * Shows the popup according to {@link LaunchingStatus}.<br/>
     * It will be called callback when the popup is closed.<br/>
     *
     * @param activity     Current activity.
     * @param launchingInfo  {@link LaunchingInfo} object include current status received from launching server.<br/>
     * @param callback Callback called when the popup is closed.<br/>
     */
    public void showLaunchingStatus(@NonNull final Activity activity, @NonNull final LaunchingInfo launchingInfo,
                                    @NonNull final ResultCallback callback) {

        // The status code picks the popup. The status message is reused as the popup or toast
        // text.
        final LaunchingStatus status = launchingInfo.getStatus();
        final int code = status.getCode();
        // 500 is handled ahead of the switch, so it always gets the error popup with its own
        // label, whatever isSuccessStatus() says about it.
        if (code == 500) {
            showCommonErrorPopup(activity, status, "INTERNAL_SERVER_ERROR", callback);
            return;
        }
        // 200, 203 and 204 finish at once. 201 offers an optional update. 202 and 205 show a
        // toast. The 30x codes block with a popup until the user acts.
        switch (code) {
            // SUCCESS ( return callback )
            case 200:
            case 203:
            case 204:
                callback.onDone();
                break;
            case 201:
                showUpdateRecommendedPopup(activity, status.getMessage(), launchingInfo.getMarketUrl(), callback);
                break;
            case 202:
            case 205:
                // A toast does not wait for the user, so the callback runs right after it is
                // shown.
                SimpleToast.showToast(activity, status.getMessage(), Toast.LENGTH_LONG);
                callback.onDone();
                break;

            // ERROR ( show error popup )
            case 300:
                // The detail URL enables the extra detail button in the required-update popup when
                // it is non-empty.
                final UpdateInfo updateInfo = UpdateInfo.from(status.getMessage(), launchingInfo.getMarketUrl(), launchingInfo.getForceUpdateDetailUrl());
                showRequiredUpdatePopup(activity, updateInfo, RequiredUpdatePopupType.REQUIRED_UPDATE, callback);
                break;
            case 301:
                showBlockedUserPopup(activity, status.getMessage(), callback);
                break;
            case 302:
                showServiceClosedPopup(activity, status.getMessage(), callback);
                break;
            case 303:
            case 304:
                // 303 and 304 both lead to the maintenance popup and then the maintenance page.
                showServiceCheckPopup(activity, status.getMessage(), launchingInfo.getMaintenanceInfo(), callback);
                break;
            default:
                // For codes not listed, GamebaseCore decides success. Anything else shows an error
                // popup labelled "Unknown status code".
                if (GamebaseCore.isSuccessStatus(code)) {
                    callback.onDone();
                } else {
                    showCommonErrorPopup(activity, status, "Unknown status code", callback);
                }
                break;
        }
    }

    /**
     * Shows the required update popup.<br/>
     * The update button opens the market, and the callback is called when the market is closed.<br/>
     *
     * @param activity Current activity.
     * @param updateInfo {@link UpdateInfo} object for the moving install url and move button click event.<br/>
     * @param popupType {@link RequiredUpdatePopupType} is the reason when update required, define constant that the popup show reason.<br/>
     *                   REQUIRED_UPDATE : Show update required message<br/>
     *                   UNREGISTERED_CLIENT_VERSION : Show unregister client version message<br/>
     * @param callback Callback called when the popup is closed.<br/>
     */
    public void showRequiredUpdatePopup(@NonNull final Activity activity, @NonNull final UpdateInfo updateInfo,
                                        @NonNull final RequiredUpdatePopupType popupType, @NonNull final ResultCallback callback) {

        // The dialog cannot be cancelled. The callback runs only after the market returns, or
        // after the detail WebView closes.
        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();

        String title = language.getLocalizedStringValue("launching_update_required_title");
        String okButton = language.getLocalizedStringValue("launching_update_now_label");
        // This type changes only the title and button label. The message always comes from
        // updateInfo.
        if (popupType.equals(RequiredUpdatePopupType.UNREGISTERED_CLIENT_VERSION)) {
            title = language.getLocalizedStringValue("launching_unregistered_client_version");
            okButton = language.getLocalizedStringValue("launching_goto_store");
        }
        Logger.d(TAG, "showUpdateRequiredPopup(" + updateInfo.toString() + ")");

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(updateInfo.message)
                .setPositiveButton(okButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 38291 is also used by the recommended-update popup. MarketOpener
                                // keeps one listener and code, so the latest open wins.
                                marketOpener.openMarket(activity, updateInfo.installUrl, new MarketOpener.MarketCloseListener() {
                                    @Override
                                    public void onClose() {
                                        callback.onDone();
                                    }
                                }, 38291);
                            }
                        })

                .setCancelable(false);

        // The detail button appears only when a detail URL is present.
        boolean useDetailButton = (!StringUtils.isNullOrEmpty(updateInfo.detailUrl));

        if (useDetailButton) {
            builder.setNegativeButton(language.getLocalizedStringValue("common_show_detail_button"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback runs when the WebView closes. Any exception passed to
                            // that close handler is ignored.
                            Gamebase.WebView.showWebView(activity, updateInfo.detailUrl, null,
                                    exception -> callback.onDone(),
                                    null,
                                    null);
                        }
                    });
        }

        Runnable runner = new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };

        // Dialogs must be created on the main thread. From another thread the dialog is posted, so
        // this method returns before it is shown.
        if (Looper.myLooper() != activity.getMainLooper()) {
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(runner);
        } else {
            runner.run();
        }
    }


    /**
     *  {@link MarketOpener} instance variable for open the market application.
     */
    private final MarketOpener marketOpener = new MarketOpener();

    /**
     *  {@link MaintenancePage} instance variable for open the maintenance page.
     */
    private final MaintenancePage maintenanceOpener = new MaintenancePage();

    /**
     * Show an update available popup.<br/>
     * The later button calls the callback; after the market is closed the popup is shown again.<br/>
     *
     * @param activity  current activity.<br/>
     * @param message   message on displayed on popup.<br/>
     * @param marketUrl   market url for app update.<br/>
     * @param callback  Callback called when the popup is closed.<br/>
     */
    private void showUpdateRecommendedPopup(@NonNull final Activity activity, @NonNull final String message,
                                            @NonNull final String marketUrl, final @NonNull ResultCallback callback) {
        Logger.d(TAG, "showUpdateRecommendedPopup(" + message + ")");

        // After the market closes, the same popup is shown again. The caller continues only when
        // the user presses "later".
        MarketOpener.MarketCloseListener marketCloseListener = new MarketOpener.MarketCloseListener() {
            @Override
            public void onClose() {
                // The re-show is posted to the main looper because this close callback may arrive
                // from onActivityResult or from a failed market open.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateRecommendedPopup(activity, message, marketUrl, callback);
                    }
                });
            }
        };

        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        String title = language.getLocalizedStringValue("launching_update_recommended_title");
        String updateNowLabel = language.getLocalizedStringValue("launching_update_now_label");
        String updateLaterLabel = language.getLocalizedStringValue("launching_update_later_label");


        SimpleAlertDialog.show(
                activity,
                title, message,
                updateNowLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "Clicked update now button.");
                        marketOpener.openMarket(activity, marketUrl, marketCloseListener, 38291);
                    }
                },
                updateLaterLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d(TAG, "Clicked update later button.");
                        callback.onDone();
                    }
                },
                false);
    }

    /**
     * Displays a pop-up when a blocked user tries to login.<br/>
     * When the close button is clicked, the UI will be closed and callback will be called.<br/>
     *
     * @param activity  Current activity.<br/>
     * @param message   Blocked user message.<br/>
     * @param callback  Callback called when the popup is closed.<br/>
     */
    private void showBlockedUserPopup(@NonNull final Activity activity, @NonNull final String message, final @NonNull ResultCallback callback) {

        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        String title = language.getLocalizedStringValue("launching_blocked_user_title");
        String closebutton = language.getLocalizedStringValue("common_close_button");
        Logger.d(TAG, "showBlockedUserPopup(" + message + ")");
        // Pressing close only calls the callback. No further action is taken here.
        showSimplePopup(activity, title, message, closebutton, callback);
    }

    /**
     * Displays a pop-up when a user tries to log in while the service is terminated.<br/>
     * When the close button is clicked, the callback will be called and the activity task will be finished.<br/>
     *
     * @param activity  Current activity.<br/>
     * @param message   Service closed message.<br/>
     * @param callback  Callback called when the popup is closed.<br/>
     */
    private void showServiceClosedPopup(@NonNull final Activity activity, @NonNull final String message, @NonNull final ResultCallback callback) {

        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        String title = language.getLocalizedStringValue("launching_service_closed_title");
        String closebutton = language.getLocalizedStringValue("common_close_button");
        Logger.d(TAG, "showServiceClosedPopup(" + message + ")");
        showSimplePopup(activity, title, message, closebutton,
                new ResultCallback() {
                    @Override
                    public void onDone() {
                        // The callback runs first, while the activities are still alive.
                        // finishAffinity() then finishes this activity and those below it in the
                        // same task that share its affinity.
                        callback.onDone();
                        ActivityCompat.finishAffinity(activity);
                    }
                });
    }

    /**
     * Show maintenance check popup.<br/>
     * The detail button opens the maintenance page, and the callback is called when that page is closed.<br/>
     *
     * @param activity  Current activity.<br/>
     * @param message   Maintenance message.<br/>
     * @param detail    {@link LaunchingMaintenanceInfo} object for details about maintenance.<br/>
     * @param callback  Callback called when the maintenance page is closed.<br/>
     */
    private void showServiceCheckPopup(@NonNull final Activity activity, @NonNull final String message,
                                       @NonNull final LaunchingMaintenanceInfo detail, @NonNull final ResultCallback callback) {
        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        String title = language.getLocalizedStringValue("launching_maintenance_title");
        String button = language.getLocalizedStringValue("common_show_detail_button");
        Logger.d(TAG, "showServiceCheckPopup(" + message + ")");

        showSimplePopup(activity, title, message, button, new ResultCallback() {
            @Override
            public void onDone() {
                // The popup button opens the maintenance page with code 38292. The caller's
                // callback waits until that page returns a result.
                maintenanceOpener.show(activity, message, detail, new MaintenancePage.MaintenanceCloseListener() {
                    @Override
                    public void onClose() {
                        callback.onDone();
                    }
                }, 38292);
            }
        });
    }

    /**
     * Show common error popup.<br/>
     * When the close button is clicked, the UI will be closed and callback will be called.<br/>
     *
     * @param activity  Current activity.<br/>
     * @param status    Exception type.<br/>
     * @param message   Message which want to show in the popup.<br/>
     * @param callback  Callback called when the popup is closed.<br/>
     */
    private void showCommonErrorPopup(@NonNull final Activity activity, @NonNull final LaunchingStatus status,
                                      @NonNull final String message, @NonNull final ResultCallback callback) {

        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        String closeButton = language.getLocalizedStringValue("common_ok_button");
        String commonErrorTitle = language.getLocalizedStringValue("common_error_label");
        String alertTitle = commonErrorTitle;
        // For example, with a code of 999 and a status message of "x", the title is "<error label>
        // : Unknown status code (999)". The body is "Unknown status code (999) : x".
        String alertMessage = message + " (" + status.getCode() + ")";
        alertTitle += " : " + alertMessage;
        // The server message is added only to the body, and is omitted when null or empty.
        alertMessage += (StringUtils.isNullOrEmpty(status.getMessage())) ? "" : " : " + status.getMessage();

        Logger.d(TAG, "showCommonErrorPopup(" + alertMessage + ")");
        showSimplePopup(activity, alertTitle, alertMessage, closeButton, callback);
    }

    /**
     * Show a simple popup.<br/>
     * When the close button is clicked, the UI will be closed and callback will be called.<br/>
     *
     * @param activity      Current activity.<br/>
     * @param title         Title to display on popup.
     * @param message       Message to display on popup.
     * @param closeButton   Title of close button to display on popup.
     * @param callback      Callback called when the popup is closed.<br/>
     */
    private static void showSimplePopup(@NonNull Activity activity, @NonNull String title, @NonNull String message,
                                        @Nullable String closeButton, @NonNull final ResultCallback callback) {
        // The popup has a single button, and pressing it calls the callback.
        SimpleAlertDialog.show(
                activity,
                title, message,
                closeButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDone();
                    }
                },
                false
        );
    }

    /**
     * Forwards the activity result to the market opener and the maintenance page.<br/>
     *
     * @param requestCode By startActivityForResult
     * @param resultCode By startActivityForResult
     * @param data By startActivityForResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each opener acts only on its own stored request code. If results are not forwarded here,
        // the market and maintenance callbacks never fire.
        marketOpener.onActivityResult(requestCode, resultCode, data);
        maintenanceOpener.onActivityResult(requestCode, resultCode, data);
    }
}
