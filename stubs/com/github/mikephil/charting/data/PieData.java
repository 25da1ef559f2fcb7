// Stand-in for MPAndroidChart's pie chart data (com.github.mikephil.charting), which no registry
// here serves: the one series a PieChart draws.
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
