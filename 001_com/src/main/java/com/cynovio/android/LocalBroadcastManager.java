package com.cynovio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process broadcasts: receivers registered here hear the intents sent here, on the main
 * thread, with the application context last given, and nothing leaves the process.
 */
public final class LocalBroadcastManager {
    private static final LocalBroadcastManager INSTANCE = new LocalBroadcastManager();

    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private Context appContext;

    private LocalBroadcastManager() {
    }

    public static LocalBroadcastManager getInstance(@Nullable Context context) {
        synchronized (INSTANCE) {
            if (context != null) {
                INSTANCE.appContext = context.getApplicationContext();
            }
        }
        return INSTANCE;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * Queues the intent for every receiver whose filter matches its action.
     *
     * @return true when at least one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().hasAction(intent.getAction())) {
                    matched.add(entry.getKey());
                }
            }
        }
        for (final BroadcastReceiver receiver : matched) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceive(appContext, intent);
                }
            });
        }
        return !matched.isEmpty();
    }
}
