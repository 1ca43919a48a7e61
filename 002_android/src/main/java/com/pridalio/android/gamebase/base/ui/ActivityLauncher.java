package com.pridalio.android.gamebase.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pridalio.android.gamebase.base.activity.GamebaseDimmedActivity;

/**
 * Starts a screen over a dimmed background: {@link GamebaseDimmedActivity} takes the extras and
 * starts the target for the given request code.
 */
public class ActivityLauncher {
    public static void startActivity(Activity parent, Class<?> target, int dimmedColor, Bundle extras, int requestCode) {
        Intent intent = new Intent(parent, GamebaseDimmedActivity.class);
        intent.putExtras(extras);
        intent.putExtra("activityAfterDimmed", target);
        intent.putExtra("requestCodeAfterDimmed", requestCode);
        intent.putExtra("dimmedColor", dimmedColor);
        intent.putExtra("parentActivitySystemUiVisibility", parent.getWindow().getDecorView().getSystemUiVisibility());
        parent.startActivity(intent);
    }
}
