/*
 * Draws one route as a horizontal line of coloured segments, each with ringed dots at its ends and
 * a length in proportion to its count. Unless reversed, a numbered badge for index + 1 sits on the
 * left and, when another route follows, a badge for index + 2 near the right edge moves with the
 * scroll offset. Data comes from setData or, when none is set, from MyApplication.routes at the
 * route index. setRouteIndex and setScrolledBy redraw at once; setData waits for the next redraw.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DiagramView extends View {
    /**
     * Only its absolute value is used, capped at 50 pixels.
     */
    private float scrollOffset;
    RouteData data = null;

    private int index;
    /**
     * These static sizes are shared by every instance and overwritten with dp-based values at the
     * start of each draw, before any use.
     */
    private static float strokeWidth = 20;
    private static float dotSize = 56;
    private static float innerDotSize = 16;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint textPaint = new TextPaint();
    public MyApplication app;
    public boolean reversed = false;
    public DiagramView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.attachContext(context);
    }
    private void attachContext(Context context) {
        this.app = (MyApplication) context.getApplicationContext();
    }
    /**
     * An explicit RouteData wins over the shared list; without one, index has to be valid in
     * MyApplication.routes.
     */
    private RouteData currentData() {
        if (data == null) {
            return MyApplication.routes.get(index);
        } else {
            return data;
        }
    }
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Any exception, such as a colour that parseColor rejects, is printed and ends the
        // drawing, leaving what was drawn so far.
        try {
            Rect bounds = new Rect();
            float width = getWidth();
            float height = getHeight();
            float lineWidth = 0;
            float lineLeft = 0;
            paint.setStyle(Paint.Style.STROKE);
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            innerDotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            paint.setStrokeWidth(strokeWidth);
            // Size of text corresponding to 16sp
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
            float rightLineSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics());
            // Reversed, the line spans the width less one badge; otherwise it starts after the
            // left badge and leaves space on the right. With width 300 and a 21 px badge: lineLeft
            // = 31.5 + 5 = 36.5 and lineWidth = 247.5 − 10 = 237.5.
            if (reversed) {
                lineWidth = width - rightLineSize;
                lineLeft = rightLineSize / 2;
            } else {
                lineWidth = width - rightLineSize / 2 - rightLineSize * 2;
                lineLeft = rightLineSize / 2 + rightLineSize;
            }
            lineLeft += 5;
            lineWidth -= 10;
            float lineHeight = height / 2;
            int pos = 0;
            // Pixels per count unit: with diagramTotal 10 that is 23.75, so counts 4 and 6 span
            // 36.5–131.5 and 131.5–274.
            float centerSize = lineWidth / currentData().diagramTotal;
            int path = 0;
            for (String clr : currentData().diagramColors) {
                // Colours are stored without the leading #.
                int col = Color.parseColor("#" + clr);
                paint.setColor(col);
                int end = pos + currentData().diagramCounts.get(path);
                float startX = lineLeft + pos * centerSize;
                float endX = lineLeft + end * centerSize;
                canvas.drawLine(startX, lineHeight, endX, lineHeight, paint);
                paint.setStyle(Paint.Style.FILL);
                // End dots sit 5 px inside each segment's ends, and the smaller white dot on top
                // turns each into a ring, so neighbouring segments put two rings close to their
                // shared point.
                canvas.drawCircle(startX + 5, lineHeight, dotSize / 2, paint);
                canvas.drawCircle(endX - 5, lineHeight, dotSize / 2, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(startX + 5, lineHeight, innerDotSize / 2, paint);
                canvas.drawCircle(endX - 5, lineHeight, innerDotSize / 2, paint);
                path++;
                pos = end;
            }
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.WHITE);
            // Bounds are taken from the first character and serve the vertical placement; the
            // width comes from measureText.
            textPaint.getTextBounds("" + (index + 1), 0, 1, bounds);
            float textWidth = textPaint.measureText("" + (index + 1));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#463af0"));
            if (!reversed) {
                // The centre y is (height − 21) / 2 + 10.5 = height / 2, the same line the diagram
                // is drawn on.
                canvas.drawCircle(rightLineSize / 2, (height - rightLineSize) / 2 + rightLineSize / 2, rightLineSize / 2, paint);
                // Text is centred horizontally in the badge, with its baseline one ascent below
                // the badge top.
                bounds.offsetTo((int) ((rightLineSize - textWidth) / 2), (int) (((height - rightLineSize) / 2 - textPaint.ascent())));
                canvas.drawText("" + (index + 1), bounds.left, bounds
                        .top, textPaint);
            }
            // The next-route badge appears only when routes has an entry after index.
            if (!reversed && MyApplication.routes.size() > index + 1) {
                float off = Math.abs(scrollOffset);
                if (off > 50) {
                    off = 50;
                }
                // With width 300 and an offset of 0, the 21 px badge is centred at 294.75 and half
                // of it shows at the edge; each pixel of offset moves it further right, up to 50.
                float drawX = (getWidth() + off) - rightLineSize / 4;
                canvas.drawCircle(drawX, (height - rightLineSize) / 2 + rightLineSize / 2, rightLineSize / 2, paint);
                bounds.offsetTo(bounds.left + (int) ((getWidth() + off) - rightLineSize / 2 - rightLineSize / 4), bounds
                        .top);
                canvas.drawText("" + (index + 2), bounds.left, bounds
                        .top, textPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does not invalidate; the new data shows at the next redraw.
     */
    public void setData(RouteData data) {
        this.data = data;
    }
    public void setRouteIndex(int index) {
        this.index = index;
        invalidate();
    }
    public void setScrolledBy(float progress) {
        this.scrollOffset = progress;
        invalidate();
    }
}
