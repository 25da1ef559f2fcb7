// Stand-in for MPAndroidChart's y axis (com.github.mikephil.charting), which no registry here
// serves: an AxisBase; a line chart has a left and a right one, and each data set names its own.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }
}
