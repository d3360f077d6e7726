/*
 * Renders a two-line label in the lower-left area. The top line is an AM/PM marker with the
 * 24-hour time, and the line below is the uppercase month abbreviation, a dot, the day and the
 * year. The text is built as one newline-separated string, split back into lines for drawing, and
 * the bitmap is then uploaded as a GL texture.
 */
package app.watermark.text;

import android.graphics.Color;
import android.graphics.PorterDuff;

import com.weltetec.xt.effect.bean.EffectText;
import com.weltetec.xt.util.BitmapUtil;

import app.gl.GlUtil;
import app.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeMonthWatermark extends BaseTextWatermark {

    public TimeMonthWatermark(EffectText effectText, int width, int height) {
        super(effectText, width, height);
    }

    @Override
    public void release() {
        super.release();
    }

    public int render() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        drawTimeMonth(formatTimeMonth());
        textureId = GlUtil.loadTexture(bitmap, textureId, false);
        return textureId;
    }

    public final void drawTimeMonth(final String timeMonth) {

        paint.setShadowLayer(1, -3, 0, Color.parseColor("#802C0066"));
        paint.setColor(Color.parseColor("#f1e6cd"));
        float ratio = 1080f / size.getWidth();
        paint.setTextSize(((float) ScreenUtils.dpToPx(15f)) / ratio);
        float left = ScreenUtils.dpToPx(28f) / ratio;
        // The first baseline sits 60dp, scaled, above the bottom edge, and each later line goes
        // further down.
        float top = this.size.getHeight() - ScreenUtils.dpToPx(60f) / ratio;
        String[] tms = timeMonth.split("\n");
        float y = top;
        for (String s : tms) {
            canvas.drawText(s, left, y, paint);
            // ascent is negative, so descent minus ascent gives the full line height.
            y += paint.descent() - paint.ascent();
        }
    }

    public final String formatTimeMonth() {
        // The a pattern gives the AM/PM marker while HH stays 24-hour, so an afternoon time reads
        // like PM 14:05.
        SimpleDateFormat timeFormat = new SimpleDateFormat("a HH:mm", Locale.ENGLISH);
        String time = timeFormat.format(new Date(this.effectText.timestamp));

        SimpleDateFormat dayFormat = new SimpleDateFormat("dd yyyy", Locale.ENGLISH);
        String day = dayFormat.format(new Date(this.effectText.timestamp));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.effectText.timestamp);
        // Calendar.MONTH is 0-based, which matches the order of monthNames.
        int month = calendar.get(Calendar.MONTH);
        return time + "\n" + monthNames[month].toUpperCase() + "." + day;
    }
}
