package com.pridalio.android.gamebase.auth.ui;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.gamebase.GamebaseLanguage;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog;

/**
 * The ban popup: the ban message with a button that opens the {@link BanDetailPage} and one that
 * closes. onClosed runs when the popup, or the detail page opened from it, is closed.
 */
public final class BanPopup {
    private final BanDetailPage detailPage = new BanDetailPage();

    public void show(@NonNull final Activity activity, @NonNull final BanInfo banInfo, @NonNull final Runnable onClosed) {
        GamebaseLanguage language = GamebaseSystemInfo.getInstance().getGamebaseLanguage();
        SimpleAlertDialog.show(activity,
                language.getLocalizedStringValue("ban_title"),
                banInfo.message == null ? "" : banInfo.message,
                language.getLocalizedStringValue("ban_detail_button"),
                (dialog, which) -> detailPage.show(activity, banInfo, onClosed::run),
                language.getLocalizedStringValue("common_close_button"),
                (dialog, which) -> onClosed.run(),
                false);
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        detailPage.onActivityResult(requestCode, resultCode, data);
    }
}
