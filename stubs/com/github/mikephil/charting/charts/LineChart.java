// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting), which no registry here
// serves: keeps its LineData and axes, and draws each series as a plain polyline (with dots unless
// turned off), x spread over the width, y scaled to the series' own axis (left or right) from 0.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends Chart<LineData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3f);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData data = getData();
        // With no data this stub draws nothing, whereas MPAndroidChart's charts draw their no-data
        // text.
        if (data == null) return;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float[] minY = new float[2], maxY = new float[2];
        for (LineDataSet set : data.getDataSets()) {
            int axis = set.getAxisDependency().ordinal();
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY[axis] = Math.min(minY[axis], e.getY());
                maxY[axis] = Math.max(maxY[axis], e.getY());
            }
        }
        if (minX > maxX) return;

        float left = getPaddingLeft() + 8, top = getPaddingTop() + 8;
        float width = getWidth() - getPaddingRight() - 8 - left;
        float height = getHeight() - getPaddingBottom() - 8 - top;
        float spanX = maxX > minX ? maxX - minX : 1f;

        for (LineDataSet set : data.getDataSets()) {
            int axis = set.getAxisDependency().ordinal();
            float spanY = maxY[axis] > minY[axis] ? maxY[axis] - minY[axis] : 1f;
            List<Entry> entries = new ArrayList<>(set.getEntries());
            // Sorting a copy by x lets unsorted entries still draw as one polyline; MPAndroidChart
            // expects a line set's entries already in x order and does not sort them.
            entries.sort((a, b) -> Float.compare(a.getX(), b.getX()));

            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = left + (entries.get(i).getX() - minX) / spanX * width;
                float y = top + height - (entries.get(i).getY() - minY[axis]) / spanY * height;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, 5f, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
        }
    }
}
