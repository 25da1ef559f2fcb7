// Stand-in for MPAndroidChart's line chart data (com.github.mikephil.charting), which no registry
// here serves: the list of line series a LineChart draws.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public void clearValues() {
        dataSets.clear();
    }

    /** Nothing is cached: the chart reads the series afresh each time it draws. */
    public void notifyDataChanged() {
    }
}
