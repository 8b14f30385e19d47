/*
 * Draws a bar chart of daily views from a JSONArray of objects with "date" and "views". onDraw
 * derives the plot bounds and the bar width (step) into fields, and onTouchEvent reuses them to
 * map a tap to a day. Until a draw completes, step stays zero and taps show nothing.
 */
package ru.dorvinix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Столбчатый график просмотров по дням; касание показывает значение дня. */
final class NativeStatsChart extends View {
    private final JSONArray days;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in onDraw and read by onTouchEvent.
     */
    private float left, right, top, bottom, step;

    NativeStatsChart(Context context, JSONArray days) {
        super(context);
        this.days = days;
        setContentDescription("Просмотры по дням. Точные значения приведены под графиком.");
        setMinimumHeight(Math.round(230 * getResources().getDisplayMetrics().density));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (days.length() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Starting at 1 avoids dividing by zero when every day has zero views.
        long maximum = 1;
        for (int index = 0; index < days.length(); index++) maximum = Math.max(maximum, days.optJSONObject(index).optLong("views"));
        String topLabel = NumberFormat.getIntegerInstance(new Locale("ru", "RU")).format(maximum);
        // The left margin fits the largest value's label but never exceeds a third of the width.
        left = Math.min(getWidth() / 3f, paint.measureText(topLabel) + 8 * density);
        right = getWidth() - 8 * density;
        top = paint.getTextSize() * 1.7f;
        bottom = getHeight() - paint.getTextSize() * 2.0f;
        // If the view is too small, nothing is drawn and step keeps its previous value.
        if (right <= left || bottom <= top) return;
        step = (right - left) / days.length();
        paint.setColor(0xFF74695B); canvas.drawText(topLabel, 0, top, paint);
        paint.setColor(0xFFE4D5C3); canvas.drawLine(left, bottom, right, bottom, paint);
        for (int index = 0; index < days.length(); index++) {
            long views = days.optJSONObject(index).optLong("views");
            // Heights scale linearly. With a plot 200 px tall, views 50 and maximum 200, the bar
            // is 50 px.
            float height = (bottom - top) * views / maximum;
            // Each bar loses up to 2 dp on its right, capped at a quarter of step, to leave a gap.
            paint.setColor(0xFF9C6122); canvas.drawRect(left + index * step, bottom - height, left + (index + 1) * step - Math.min(density * 2, step / 4), bottom, paint);
        }
        paint.setColor(0xFF74695B);
        // Labels go on the first, middle and last day. With one day all three are index 0.
        for (int index : new int[]{0, days.length() / 2, days.length() - 1}) {
            String raw = days.optJSONObject(index).optString("date");
            // A "YYYY-MM-DD" string becomes "DD.MM". Shorter strings are shown as they are.
            String label = raw.length() >= 10 ? raw.substring(8, 10) + "." + raw.substring(5, 7) : raw;
            // The x position is clamped so the last label ends at the right edge.
            canvas.drawText(label, Math.min(right - paint.measureText(label), left + index * step), bottom + paint.getTextSize() * 1.5f, paint);
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && step > 0) {
            // Example: with left 40 and step 20, a tap at x 85 gives (45/20) → 2. Taps outside the
            // plot clamp to the first or last day.
            int index = Math.max(0, Math.min(days.length() - 1, (int) ((event.getX() - left) / step)));
            JSONObject day = days.optJSONObject(index);
            Toast.makeText(getContext(), day.optString("date") + ": " + day.optLong("views"), Toast.LENGTH_SHORT).show();
            performClick();
        }
        // Every touch is consumed, so this view also receives the ACTION_UP that follows
        // ACTION_DOWN.
        return true;
    }
}
