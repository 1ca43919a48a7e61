// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (an AAR no reachable registry
// serves as a jar), for layouts whose content sits between Guidelines: every other child fills the
// box that the outermost vertical and horizontal guidelines bound (the whole layout without them).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The box as fractions: left, top, right, bottom. */
    private float[] box() {
        float[] box = {1, 1, 0, 0};
        boolean[] seen = new boolean[2];
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Guideline) {
                Guideline line = (Guideline) getChildAt(i);
                int axis = line.vertical ? 0 : 1;
                seen[axis] = true;
                box[axis] = Math.min(box[axis], line.percent);
                box[axis + 2] = Math.max(box[axis + 2], line.percent);
            }
        }
        for (int axis = 0; axis < 2; axis++) {
            if (!seen[axis]) {
                box[axis] = 0;
                box[axis + 2] = 1;
            }
        }
        return box;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        float[] box = box();
        int width = Math.round(getMeasuredWidth() * (box[2] - box[0]));
        int height = Math.round(getMeasuredHeight() * (box[3] - box[1]));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float[] box = box();
        int width = r - l, height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(Math.round(width * box[0]), Math.round(height * box[1]),
                    Math.round(width * box[2]), Math.round(height * box[3]));
        }
    }
}
