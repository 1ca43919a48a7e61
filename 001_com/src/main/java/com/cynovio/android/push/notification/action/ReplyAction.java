/*
 * Reads the typed text from the RemoteInput results under the key stored as REPLY_INPUT_ID and
 * reports it. With no results or no text it reports null instead.
 */
package com.cynovio.android.push.notification.action;

import android.app.RemoteInput;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

class ReplyAction implements ActionHandler {
    @Override
    public void handle(@NonNull Context context, @NonNull NotificationActionIntent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results == null ? null
                : results.getCharSequence(intent.getParameter(NotificationActionIntent.IntentParameter.REPLY_INPUT_ID));
        ActionHandler.finish(context, intent, text == null ? null : text.toString());
    }
}
