/*
 * Animates a view's layout height between zero and its natural height to open or close it, and
 * requests a layout on every frame. The constructor fixes the target height. An open measures the
 * view at its parent's width and sets its height to 0 before making it visible; a close takes the
 * view's current height.
 */
package com.brisalia.crit.tools;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Unfolds (mode 0) or folds (mode 1) a view by animating its height; a folded view ends GONE.
 */
public class DropDownAnim extends Animation {

    public static final int MODE_OPEN = 0;
    public static final int MODE_CLOSE = 1;

    private final View view;
    private final int mode;
    private final int targetHeight;

    public DropDownAnim(View view, int mode) {
        this.view = view;
        this.mode = mode;
        if (mode == MODE_OPEN) {
            // A parent with no width yet gives an unspecified width measure instead of an exact
            // one.
            int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = view.getMeasuredHeight();
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        } else {
            targetHeight = view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (mode == MODE_OPEN) {
            // For example, a target of 200 at time 0.25 gives 50. At the end, WRAP_CONTENT
            // replaces the fixed height so that the view sizes to its content again.
            view.getLayoutParams().height = interpolatedTime >= 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
        } else if (interpolatedTime >= 1) {
            view.setVisibility(View.GONE);
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            view.getLayoutParams().height = targetHeight - (int) (targetHeight * interpolatedTime);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
