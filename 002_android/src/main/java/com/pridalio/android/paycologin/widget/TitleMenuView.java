/*
 * Builds a title bar in code, left to right: a back button, a centred single-line title that takes
 * the free width, and a close button. Both buttons report through one optional TitleClickListener,
 * as LEFT or RIGHT. Clicks that come before a listener is set are dropped.
 */
package com.pridalio.android.paycologin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalio.android.paycologin.R;

/**
 * Title bar of the auth screen: a back button (LEFT), the page title and a close button (RIGHT).
 */
public class TitleMenuView extends LinearLayout {

    public enum TitleEventType {
        LEFT,
        RIGHT
    }

    public interface TitleClickListener {
        void onTitleClicked(TitleEventType type);
    }

    private final TextView centerTitle;
    private TitleClickListener titleClickListener;

    public TitleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(button(R.string.com_pridalio_android_paycologin_back, TitleEventType.LEFT));
        centerTitle = new TextView(context);
        centerTitle.setGravity(Gravity.CENTER);
        centerTitle.setSingleLine();
        // A width of 0 with weight 1 gives the title all the space the two buttons leave, so the
        // buttons keep their own widths.
        addView(centerTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(button(R.string.com_pridalio_android_paycologin_close, TitleEventType.RIGHT));
    }

    /**
     * The listener field is read when the click happens, not when the button is built. So
     * setTitleClickListener works before or after construction, and setting null turns clicks off.
     */
    private Button button(int textResId, final TitleEventType type) {
        Button button = new Button(getContext());
        button.setText(textResId);
        button.setOnClickListener(v -> {
            if (titleClickListener != null) {
                titleClickListener.onTitleClicked(type);
            }
        });
        return button;
    }

    public void setTitleClickListener(TitleClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    public void setCenterTitle(String title) {
        centerTitle.setText(title);
    }
}
