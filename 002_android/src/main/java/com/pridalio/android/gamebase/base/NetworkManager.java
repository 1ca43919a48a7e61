package com.pridalio.android.gamebase.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.base.log.Logger;

/**
 * Network information management class for Gamebase SDK.
 *
 * <p> Get the network status and information through this class, and you can check the state or
 * perform network interaction while the network is changing.
 */
public class NetworkManager extends BroadcastReceiver {

    /**
     * Listener interface for network type changes
     */
    public interface NetworkTypeListener {
        /**
         * Events that can be received when the network type changes.
         *
         * @param networkType The changed network type
         */
        void onNetworkTypeChanged(int networkType);
    }

    // Gamebase network mode
    public static final int TYPE_NOT      = -1;
    /**
     * These are the class's own values, reported to listeners and compared in onReceive;
     * getNetworkType translates the platform types explicitly instead of passing them through.
     */
    public static final int TYPE_MOBILE   = 0;
    public static final int TYPE_WIFI     = 1;
    /**
     * Covers every active network that is neither mobile nor Wi-Fi.
     */
    public static final int TYPE_ANY      = 2;

    // TAG
    private static final String TAG = "NetworkManager";

    // Key name
    private static final String CONNECTIVITY_ACTION = ConnectivityManager.CONNECTIVITY_ACTION;

    // Common
    private final Context context;

    // Listener
    @Nullable
    private NetworkTypeListener listener;

    // Status
    @Nullable
    private Integer lastNetworkType;

    /**
     * Constructor method. To receive the network broadcast, you must create this class.
     *
     * @param context App context.
     */
    public NetworkManager(@NonNull final Context context) {
        final IntentFilter intentFilter = new IntentFilter(CONNECTIVITY_ACTION);
        // Registering here makes every instance a live receiver of CONNECTIVITY_ACTION. Deliveries
        // are posted to the main thread, so when constructed there, context below is assigned
        // before onReceive first runs.
        // The application context is used, so a finished activity is not kept by the receiver.
        context.getApplicationContext().registerReceiver(this, intentFilter);

        this.context = context.getApplicationContext();
    }

    /**
     * Get NetworkInfo
     *
     * @param context App context.
     * @return NetworkInfo object.
     */
    @Nullable
    private static NetworkInfo getNetworkInfo(@NonNull final Context context) {
        final ConnectivityManager connectivityManager
                = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null ConnectivityManager and no active network both give null, which every caller
        // treats as no network.
        return (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Status checking - Determine if the network can be used.
     *
     * @param context App context.
     * @return True if the network can be used, false otherwise.
     */
    public static boolean isNetworkAvailable(@NonNull final Context context) {
        final NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null) && networkInfo.isAvailable();
    }

    /**
     * Status checking - Get the network connection status.
     *
     * @param context App context.
     * @return Network connection status (True: Connected, False: Disconnected).
     */
    public static boolean isNetworkConnected(@NonNull final Context context) {
        final NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /**
     * Status checking - Checks if the network is being connected or already connected.
     *
     * @param context App context.
     * @return (True: Being connected or already connected, False; Otherwise)
     */
    public static boolean isNetworkConnectedOrConnecting(@NonNull final Context context) {
        final NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Data acquisition - Get the current network type.
     *
     * <ul> <li> -1: Network OFF </li> <li> 0: Mobile network </li> <li> 1: WiFi network </li> <li>
     * 2: Other network </li> </ul>
     *
     * @param context App context.
     * @return Network type.
     */
    public static int getNetworkType(@NonNull final Context context) {
        final NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            } else {
                return TYPE_ANY;
            }
        }

        // Returned both when no network is active and when no ConnectivityManager is available.
        return TYPE_NOT;
    }

    /**
     * Data acquisition - Get the current network type name.
     *
     * @param context App context.
     * @return Network type name.
     */
    @Nullable
    public static String getNetworkTypeName(@NonNull final Context context) {
        final NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null) ? networkInfo.getTypeName() : null;
    }

    /**
     * Listener callback - notify the listener when the network type changes.
     *
     * @param networkType Network type.
     */
    private void notifyListener(final int networkType) {
        // With no listener the change is dropped, yet onReceive has already recorded it, so a
        // listener set later hears only the next different type.
        if (listener != null) {
            listener.onNetworkTypeChanged(networkType);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void logIntent(@NonNull final Intent intent) {
        final StringBuilder stringBuilder = new StringBuilder()
            .append("=================== Network Receiver Intent Info ===================")
            .append('\n')
            .append("action: ").append(intent.getAction()).append('\n')
            .append("component: ").append(intent.getComponent()).append('\n');
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            stringBuilder.append("extras: ").append('\n');
            for (String key : bundle.keySet()) {
                stringBuilder.append("- ").append(key).append(": ").append(bundle.get(key)).append('\n');
            }
        }
        stringBuilder.append("===================================================================");
        Logger.v(TAG, stringBuilder.toString());
    }

    /**
     * Checking status - Determines whether the network is available or not.
     *
     * @return True if the network is available, false otherwise.
     */
    public boolean isNetworkAvailable() {
        return isNetworkAvailable(context);
    }

    /**
     * Status Check - Get the network connection status.
     *
     * @return Network connection status (True: Connected, False: Disconnected).
     */
    public boolean isNetworkConnected() {
        return isNetworkConnected(context);
    }

    /**
     * Status check - Check if the network is being connected or already connected.
     *
     * @return True if being connected or already connected, false otherwise.
     */
    public boolean isNetworkConnectedOrConnecting() {
        return isNetworkConnectedOrConnecting(context);
    }

    /**
     * Data acquisition - Get the current network type.
     *
     * <ul> <li> -1: Network OFF </li> <li> 0: Mobile network </li> <li> 1: WiFi network </li> <li>
     * 2: Other network </li> </ul>
     *
     * @return Network type.
     */
    public int getNetworkType() {
        return getNetworkType(context);
    }

    /**
     * Data acquisition - Get the current network type name.
     *
     * @return Network type name.
     */
    @Nullable
    public String getNetworkTypeName() {
        return getNetworkTypeName(context);
    }

    /**
     * Sets an interface that can receive events from NetworkManager.
     *
     * @param listener A listener object for receiving events
     */
    public void setListener(@Nullable final NetworkTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Broadcast receiver - Occurs when network status changes.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every broadcast is logged at verbose level with all its extras, before the action is
        // checked.
        logIntent(intent);

        if (intent.getAction().equals(CONNECTIVITY_ACTION)) {
            // The type is read through the stored context, not the context passed to onReceive.
            final int currentNetworkType = getNetworkType();

            // lastNetworkType starts null, so the first broadcast always notifies. The Integer is
            // unboxed for ==, so values are compared, not object identity. Example: Wi-Fi then
            // Wi-Fi notifies once; Wi-Fi then no network notifies TYPE_NOT (-1).
            if (lastNetworkType != null && lastNetworkType == currentNetworkType) {
                Logger.d(TAG, "It is the same network typeas the last received network type ("
                                + lastNetworkType + ").");
                return;
            }

            // Recorded before the listener runs, so a listener that throws still leaves the new
            // type as the last one seen.
            this.lastNetworkType = currentNetworkType;
            this.notifyListener(currentNetworkType);
        }
    }
}
