// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting), which no registry here
// serves: keeps its PieData and draws it as a plain pie, one slice per entry in the set's colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Accepted: this plain pie draws no center text. */
    public void setCenterTextRadiusPercent(float percent) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieData data = getData();
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        float total = 0f;
        for (PieEntry e : set.getEntries()) total += e.getValue();
        if (total <= 0f) return;

        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        float l = getPaddingLeft() + (w - size) / 2, t = getPaddingTop() + (h - size) / 2;
        RectF oval = new RectF(l, t, l + size, t + size);

        List<Integer> colors = set.getColors();
        float start = -90f;
        for (int i = 0; i < set.getEntries().size(); i++) {
            float sweep = set.getEntries().get(i).getValue() / total * 360f;
            paint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
            // Slices fill the whole circle here, whereas MPAndroidChart's PieChart by default
            // leaves a hole in the centre and draws each slice's value on it.
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
