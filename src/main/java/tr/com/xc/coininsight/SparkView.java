/*
 * Draws a price series as one stroked line that fills the view inside a 6-pixel inset. set
 * replaces the data and colour and asks for a redraw. onDraw finds the minimum and maximum and
 * maps each point; with fewer than two points it draws nothing.
 */
package tr.com.xc.coininsight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Minimal line chart of a price series. */
final class SparkView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path line = new Path();
    double[] prices = new double[0];
    int color = 0xff4967d9;

    SparkView(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

    void set(double[] values, int colorValue) { prices = values; color = colorValue; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (prices.length < 2) return;
        double min = prices[0], max = prices[0];
        for (double value : prices) { min = Math.min(min, value); max = Math.max(max, value); }
        double span = max - min;
        line.reset();
        for (int i = 0; i < prices.length; i++) {
            // Points are spaced evenly: width 112 with 5 prices gives x = 6, 31, 56, 81, 106.
            float x = 6f + (getWidth() - 12f) * i / (prices.length - 1);
            // The y axis is inverted so that higher prices are drawn higher; a flat series (span
            // 0) is drawn across the vertical middle, which also avoids dividing by zero.
            float y = span == 0 ? getHeight() / 2f : (float) (6f + (getHeight() - 12f) * (1 - (prices[i] - min) / span));
            if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
        }
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide at any screen density.
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(line, paint);
    }
}
