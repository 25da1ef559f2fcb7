// Stand-in for MPAndroidChart's legend (com.github.mikephil.charting), which no registry here
// serves: keeps its text colour; the plain chart stand-ins draw no legend.
package com.github.mikephil.charting.components;

public class Legend {

    private int textColor;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
