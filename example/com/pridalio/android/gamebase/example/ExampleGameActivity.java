/*
 * Runs one pass through the Gamebase SDK: initialize, then guest login, then a fixed chain of
 * calls. Each call starts from the previous call's callback, so the calls run strictly in order.
 * Every step prints its call name followed by either the error's code and message or the result.
 * The done flag is the only state read from outside. It is set after an initialize or login error,
 * or once logout ends the chain, and a host polls isDone to know when to stop.
 */
package com.pridalio.android.gamebase.example;

import android.app.Activity;
import android.os.Bundle;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.push.PushConfiguration;

/**
 * A game's start screen: it initializes the SDK against the game server whose address it is
 * given, logs in as guest, then uses the SDK as a game does, printing what comes back.
 */
public class ExampleGameActivity extends Activity {
    /**
     * Intent extra that holds the game server address passed to setServerUrl; if the extra is
     * absent, getStringExtra yields null.
     */
    public static final String EXTRA_SERVER_URL = "serverUrl";

    /**
     * volatile so that a value set inside a callback is seen by a reader polling isDone from any
     * thread.
     */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GamebaseConfiguration configuration = GamebaseConfiguration.newBuilder("example-game", "1.0.0", "GG")
                .setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL))
                .enablePopup(true)
                .build();
        // Nothing else runs until initialize answers. On error the example finishes at once and
        // never tries login.
        Gamebase.initialize(this, configuration, (launchingInfo, e) -> {
            print("initialize", e, launchingInfo == null ? null
                    : "status " + launchingInfo.getStatus().getCode() + ", " + launchingInfo);
            if (e != null) {
                finishExample();
                return;
            }
            print("getDisplayLanguageCode", null, Gamebase.getDisplayLanguageCode());
            // Logs in with the "guest" provider and no extra parameters. Only a successful login
            // goes on to afterLogin; on error the example finishes.
            Gamebase.login(this, "guest", null, (token, e2) -> {
                print("login(guest)", e2, token == null ? null
                        : "userID " + Gamebase.getUserID() + ", mappings " + Gamebase.getAuthMappingList());
                if (e2 != null) {
                    finishExample();
                    return;
                }
                afterLogin();
            });
        });
    }

    /**
     * Each call is nested in the previous callback, so the order is fixed. Unlike initialize and
     * login, errors here are printed but never stop the chain, so logout and finishExample always
     * run in the end.
     */
    private void afterLogin() {
        Gamebase.Terms.queryTerms(this, (terms, e) -> {
            print("Terms.queryTerms", e, terms == null ? null : terms.toJsonString());
            Gamebase.Contact.requestContactURL(null, (url, e2) -> {
                print("Contact.requestContactURL", e2, url);
                Gamebase.Purchase.requestItemListPurchasable(this, (items, e3) -> {
                    print("Purchase.requestItemListPurchasable", e3, items);
                    Gamebase.Purchase.requestPurchase(this, "sword", (receipt, e4) -> {
                        print("Purchase.requestPurchase(sword)", e4, receipt);
                        Gamebase.Push.registerPush(this, new PushConfiguration(true, false, false), e5 -> {
                            print("Push.registerPush", e5, "registered");
                            Gamebase.Push.queryPush(this, (push, e6) -> {
                                print("Push.queryPush", e6, push == null ? null
                                        : "pushEnabled " + push.getPushEnabled() + ", adAgreement " + push.getAdAgreement());
                                Gamebase.Analytics.setGameUserData(new GameUserData(10));
                                Gamebase.logout(this, e7 -> {
                                    // getUserID is printed after logout to show the id the SDK
                                    // reports once the user is logged out.
                                    print("logout", e7, "logged out, userID " + Gamebase.getUserID());
                                    finishExample();
                                });
                            });
                        });
                    });
                });
            });
        });
    }

    public boolean isDone() {
        return done;
    }

    private void finishExample() {
        done = true;
    }

    /**
     * The error takes precedence: when e is non-null, result is ignored and the line shows the
     * code and message instead.
     */
    private static void print(String call, GamebaseException e, Object result) {
        System.out.println("[example] " + call + ": " + (e != null ? "error " + e.getCode() + " " + e.getMessage() : result));
    }
}
