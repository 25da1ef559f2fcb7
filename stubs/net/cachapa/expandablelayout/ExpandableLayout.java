// Stand-in for ExpandableLayout (net.cachapa.expandablelayout), which no registry here serves: a
// FrameLayout that shows its child when expanded and hides it (GONE) when collapsed, growing or
// shrinking its height over `duration` ms.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    /** Told of each step of an expansion or collapse. */
    public interface OnExpansionUpdateListener {
        /**
         * @param expansionFraction 0 = collapsed, 1 = expanded
         * @param state 0 collapsed, 1 collapsing, 2 expanding, 3 expanded
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private static final int COLLAPSED = 0;
    private static final int COLLAPSING = 1;
    private static final int EXPANDING = 2;
    private static final int EXPANDED = 3;

    private boolean expanded;
    private float fraction;
    private int duration = 300;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expand) {
        expanded = expand;
        float target = expand ? 1f : 0f;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (duration <= 0 || fraction == target) {
            setFraction(target);
            return;
        }
        setVisibility(VISIBLE);
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> setFraction((Float) a.getAnimatedValue()));
        animator.start();
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    private void setFraction(float value) {
        boolean changed = value != fraction;
        fraction = value;
        // Shown whenever expanded or part-way; a caller may have hidden it by hand.
        setVisibility(expanded || fraction > 0f ? VISIBLE : GONE);
        requestLayout();
        if (changed && listener != null) {
            float target = expanded ? 1f : 0f;
            int state = fraction == target ? (expanded ? EXPANDED : COLLAPSED) : (expanded ? EXPANDING : COLLAPSING);
            listener.onExpansionUpdate(fraction, state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * fraction));
    }
}
