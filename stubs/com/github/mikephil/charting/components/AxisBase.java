// Stand-in for MPAndroidChart's axis settings (com.github.mikephil.charting), which no registry here
// serves: keeps the formatter and colour it is given. The plain chart stand-ins draw no axes, grid
// lines or labels, so the switches for them are accepted and have no effect.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

    /** The span of the axis values. */
    public float mAxisRange = 0f;

    private IAxisValueFormatter valueFormatter;
    private int textColor;

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }
}
