// Stand-in for MPAndroidChart's line series (com.github.mikephil.charting), which no registry here
// serves: the entries, label and the drawing options that LineChart's plain drawing uses.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    /**
     * Only LINEAR exists here, unlike MPAndroidChart, whose Mode also has stepped and Bézier
     * modes.
     */
    public enum Mode { LINEAR }

    private final List<Entry> entries;
    private final String label;
    private int color = Color.BLACK;
    private int circleColor = Color.BLACK;
    private boolean drawCircles = true;
    private Mode mode = Mode.LINEAR;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private DashPathEffect dashPathEffect;

    public LineDataSet(List<Entry> entries, String label) {
        // The entries are copied, so later changes to the caller's list don't reach the series,
        // unlike MPAndroidChart, which keeps the caller's list.
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    /** Values are never written on the plain drawing. */
    public void setDrawValues(boolean enabled) {
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    /** Circles are drawn filled. */
    public void setDrawCircleHole(boolean enabled) {
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }
}
