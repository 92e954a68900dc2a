/*
 * Draws a round radar from the attached RadarFragment's state: a translucent green disc, a
 * brighter wedge for the fragment's azimuth and horizontal view angle, and white dots for the
 * station markers that lie inside the range chosen on its range bar.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

class RadarView extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int size = 150;
    RadarFragment radarFragment;
    public RadarView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    @Override public void draw( Canvas canvas )
    {

        super.draw(canvas);

        size = getWidth();
        paint.setColor(0x330E8C0E);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        if (radarFragment != null) {
            paint.setColor(0x800E8C0E);
            canvas.drawArc(new RectF(0, 0, size, size), (float) (radarFragment.azimuth - 90 - radarFragment.horizontalViewAngle / 2), radarFragment.horizontalViewAngle, true, paint);
            // Pixels per distance unit, with the radius covering progress × 100: for width 300 and
            // progress 5 the range is 500 and the scale 0.3, so a marker at distance 200 and
            // bearing 90 lands at (210, 150).
            double scale = size / 2.0 / (radarFragment.rangeBar.getProgress() * 100);
            paint.setColor(Color.WHITE);
            for (RouteInfoCard card : (ArrayList<RouteInfoCard>) radarFragment.stationMarkers) {
                // Markers at or beyond the range are skipped.
                if (card.distance < radarFragment.rangeBar.getProgress() * 100) {
                    // Subtracting 90 makes bearing 0 point up, since canvas angle 0 points right;
                    // the arc start above uses the same shift and centres the wedge on the
                    // azimuth.
                    float radians = (float) Math.toRadians(card.bearing - 90);
                    canvas.drawCircle((float) (size / 2) + (float) (card.distance * Math.cos(radians) * scale), (float) (size / 2) + (float) (card.distance * Math.sin(radians) * scale), 2, paint);
                }
            }
        }

    }
}
