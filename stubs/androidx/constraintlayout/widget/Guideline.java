// Stand-in for androidx.constraintlayout.widget.Guideline (an AAR no reachable registry serves as
// a jar): an invisible line at a fraction of its ConstraintLayout's width (android:orientation
// "vertical") or height ("horizontal").
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Guideline extends View {
    float percent;
    final boolean vertical;

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = attrs != null
                && attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 0) == 1;
        setVisibility(View.GONE);
    }

    public void setGuidelinePercent(float ratio) {
        percent = ratio;
        requestLayout();
    }
}
