/*
 * Puts a count badge on a layered cart icon: setBadgeCount builds a BadgeDrawable for the given
 * text and swaps it into the icon's R.id.ic_badge layer. The drawable paints a red circle with the
 * count in white at the top-right corner of whatever bounds that layer gives it.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class Utils {

    /** Draws the cart's item count on the badge layer of the cart icon; "0" leaves it empty. */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
        BadgeDrawable badge = new BadgeDrawable(context, count);
        // Mutating first gives this icon its own layer state, so swapping the badge layer does not
        // show up on other drawables loaded from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    static class BadgeDrawable extends Drawable {
        final String count;
        final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BadgeDrawable(Context context, String count) {
            this.count = count;
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        public void draw(Canvas canvas) {
            if (count == null || count.isEmpty() || count.equals("0")) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the longer side, so for 48×48 bounds it is 12, and the
            // circle, centred 12 in from the top and right edges, touches both.
            float radius = Math.max(bounds.width(), bounds.height()) / 4f;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, badgePaint);
            // drawText's y is the baseline, so it is lowered by a third of the text size to sit
            // the digits near the circle's centre.
            canvas.drawText(count, x, y + textPaint.getTextSize() / 3, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            badgePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            badgePaint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
