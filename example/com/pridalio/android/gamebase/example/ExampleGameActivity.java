package com.pridalio.android.gamebase.example;

import android.app.Activity;
import android.os.Bundle;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;

/**
 * A game's start screen: it initializes the SDK against the game server whose address it is
 * given, then uses the SDK as a game does, printing what comes back.
 */
public class ExampleGameActivity extends Activity {
    public static final String EXTRA_SERVER_URL = "serverUrl";

    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GamebaseConfiguration configuration = GamebaseConfiguration.newBuilder("example-game", "1.0.0", "GG")
                .setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL))
                .enablePopup(true)
                .build();
        Gamebase.initialize(this, configuration, (launchingInfo, e) -> {
            print("initialize", e, launchingInfo == null ? null
                    : "status " + launchingInfo.getStatus().getCode() + ", " + launchingInfo);
            if (e != null) {
                finishExample();
                return;
            }
            print("getDisplayLanguageCode", null, Gamebase.getDisplayLanguageCode());
            finishExample();
        });
    }

    public boolean isDone() {
        return done;
    }

    private void finishExample() {
        done = true;
    }

    private static void print(String call, GamebaseException e, Object result) {
        System.out.println("[example] " + call + ": " + (e != null ? "error " + e.getCode() + " " + e.getMessage() : result));
    }
}
