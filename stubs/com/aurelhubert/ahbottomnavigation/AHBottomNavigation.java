// Stand-in for AHBottomNavigation (com.aurelhubert.ahbottomnavigation), which no registry here
// serves: a horizontal bar of equal tabs (icon over title). Tapping a tab calls the tab-selected
// listener and, if it accepts, selects that tab; setting currentItem selects without calling it.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public interface OnTabSelectedListener {
        /**
         * @param position the tapped tab
         * @param wasSelected whether it was already the current tab
         * @return true to make it the current tab
         */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int INACTIVE_COLOR = Color.GRAY;

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private int currentItem = 0;
    private int accentColor = Color.BLACK;
    private float activeTitleSize = 14f;
    private float inactiveTitleSize = 12f;
    private OnTabSelectedListener listener;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.drawableRes);
        TextView title = new TextView(getContext());
        title.setText(item.title);
        title.setGravity(Gravity.CENTER);
        tab.addView(icon);
        tab.addView(title);
        final int position = items.size() - 1;
        tab.setOnClickListener(v -> {
            boolean wasSelected = position == currentItem;
            if (listener == null || listener.onTabSelected(position, wasSelected)) {
                setCurrentItem(position);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int position) {
        // A position past the last tab throws here, while the library's setCurrentItem logs a
        // warning and leaves the selection as it was.
        if (position < 0 || position >= items.size()) {
            throw new IndexOutOfBoundsException("item " + position + " of " + items.size());
        }
        currentItem = position;
        refresh();
    }

    public void setTitleTextSizeInSp(float activeSize, float inactiveSize) {
        activeTitleSize = activeSize;
        inactiveTitleSize = inactiveSize;
        refresh();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) getChildAt(i);
            boolean selected = i == currentItem;
            int color = selected ? accentColor : INACTIVE_COLOR;
            tab.setSelected(selected);
            ((ImageView) tab.getChildAt(0)).setImageTintList(ColorStateList.valueOf(color));
            TextView title = (TextView) tab.getChildAt(1);
            title.setTextColor(color);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? activeTitleSize : inactiveTitleSize);
        }
    }
}
