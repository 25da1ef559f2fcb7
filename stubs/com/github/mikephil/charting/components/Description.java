// Stand-in for MPAndroidChart's chart description (com.github.mikephil.charting), which no registry
// here serves: a text, kept by the chart and not drawn.
package com.github.mikephil.charting.components;

public class Description {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
