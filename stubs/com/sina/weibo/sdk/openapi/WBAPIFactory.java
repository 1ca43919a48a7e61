package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.gamebase.standin.WeiboOAuthService;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

/**
 * Stand-in for the Weibo SDK's WBAPIFactory. Its IWBAPI asks the Weibo sign-in stand-in
 * ({@link WeiboOAuthService}) for the account the user signs in with, and tells the listener on the
 * main thread, as the Weibo screen would when it closes.
 */
public final class WBAPIFactory {
    private WBAPIFactory() {
    }

    public static IWBAPI createWBAPI(Activity activity) {
        return new IWBAPI() {
            private AuthInfo authInfo;

            @Override
            public void registerApp(Context context, AuthInfo authInfo) {
                this.authInfo = authInfo;
            }

            @Override
            public void authorize(Activity activity, WbAuthListener listener) {
                if (authInfo == null) {
                    throw new IllegalStateException("registerApp() is not called.");
                }
                Object outcome = WeiboOAuthService.authorize();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (outcome instanceof Oauth2AccessToken) {
                        listener.onComplete((Oauth2AccessToken) outcome);
                    } else if (outcome == null) {
                        listener.onCancel();
                    } else {
                        listener.onError(new UiError(outcome.toString()));
                    }
                });
            }

            @Override
            public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
                // The stand-in's authorization ends without a screen of its own.
            }
        };
    }
}
