/*
 * Draws one row of a route list: a vertical line segment in the line colour, a station circle, the
 * station name, an optional extra text beside it, and an optional label or bookmark tag below. All
 * drawing happens in draw from the fields, which callers set directly or through the programmatic
 * constructor. Colours are hex strings without the leading '#'. Any exception, such as an
 * unparsable colour, silently stops the rest of the row from drawing.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

public class RouteView extends View {

    /**
     * Picks the segment: 0 none, 2 from top to centre, 3 from centre to bottom, 4 and 5 full
     * height, any other value a zero-length line at the centre; 5 also never gets a station
     * circle.
     */
    int lineType = 4;
    String name = "";
    String label = "";
    String extra = "";
    String color = "AAAAAA";
    String gradientColor = "";
    public String tag = null;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint textPaint = new TextPaint();

    public RouteView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    @Override public void draw( Canvas canvas )
    {
        super.draw( canvas );
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float markSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float smallCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        float width = getWidth();
        float height = getHeight();
        float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float tagSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());

        // A tag replaces the label with five spaces plus the tag, leaving room for the bookmark
        // icon drawn at the start of the label.
        if (tag != null)
            label = "     " + tag;

        boolean showTag = label.length() > 0;

        try
        {
            String str = "#" + color;

            paint.setColor(Color.parseColor(str));
            int left = padding + (int)markSize / 2, top = (int) height/2, right = padding + (int)markSize / 2, bottom = (int) height/2;
            if (lineType == 2 || lineType == 4 || lineType == 5) top = 0;
            if (lineType == 3 || lineType == 4 || lineType == 5) bottom = (int) height;
            if (lineType != 0)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);
                // An empty gradientColor keeps the plain colour; the shader is cleared right after
                // the line, so circles and text stay solid.
                if (gradientColor.length() > 0) {
                    String gradientColorString = "#" + gradientColor;
                    int gradientTopColor = Color.parseColor(gradientColorString);
                    // The gradient runs over the segment, with the gradient colour at its top and
                    // the main colour at its bottom.
                    paint.setShader(new LinearGradient(0, top, 0, bottom, gradientTopColor, Color.parseColor(str), Shader.TileMode.MIRROR));
                }
                canvas.drawLine(left, top, right, bottom, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                if (lineType != 5) {
                    // With no name the station circle is centred on the row; with a name it is
                    // drawn later instead, centred on the name's text.
                    if (name.length() == 0) {
                        canvas.drawCircle(left, (int) (height / 2),
                                 markSize / 2,
                                paint);
                        canvas.drawCircle(left, (int) (height / 2),
                            markSize / 2,
                            paint);
                        // Switches paint to the inner circle colour, which stays set for the rest
                        // of this draw.
                        paint.setColor(ContextCompat.getColor(getContext(), R.color.circleColor));
                        canvas.drawCircle(left, (int) (height / 2),
                                smallCircleSize / 2,
                                paint);
                        canvas.drawCircle(left, (int) (height / 2),
                                smallCircleSize / 2,
                                paint);
                    }
                }
            }
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTextSize(titleSize);

            Rect nameBounds = new Rect();
            textPaint.setTextSize(titleSize);
            textPaint.getTextBounds(name, 0, name.length(), nameBounds);
            int textHeight = (nameBounds.bottom - nameBounds.top);
            int totalHeight = textHeight;

            if (showTag) {
                Rect labelBounds = new Rect();
                textPaint.setTextSize(tagSize);
                textPaint.getTextBounds(label, 0, label.length(), labelBounds);
                totalHeight +=padding/2 + labelBounds.bottom - labelBounds.top;
            }
            // Baseline of the name that centres the name-and-label block vertically: with height
            // 100, name height 20, label height 16 and padding 8, totalHeight is 40 and the
            // baseline is 50 - 20 + 20 = 50.
            int textPaddingFromCenter = (int) (height/2) - totalHeight/2 + textHeight   ;
            int starting = left + padding / 2 + (int)markSize/2;

            textPaint.setColor(Color.parseColor(str));
            // When extra text is present the name is grey, and the extra is drawn after it in the
            // line colour.
            if (extra.length() > 0)
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorGray));
            textPaint.setTextSize(titleSize);
            canvas.drawText(name, starting, textPaddingFromCenter, textPaint);

            paint.setStyle(Paint.Style.FILL);
            if (lineType != 5 && lineType != 0 && name.length() > 0)
            {
                float radius = markSize / 2;
                // cy is the middle of the name's glyph box; ascent is negative, so (descent +
                // ascent) / 2 lies above the baseline.
                float cx = left, cy = (textPaint.descent() + textPaint.ascent()) / 2 + textPaddingFromCenter;
                canvas.drawCircle(cx, cy, radius, paint); //station
                paint.setColor(ContextCompat.getColor(getContext(), R.color.circleColor));
                canvas.drawCircle(cx, cy, smallCircleSize / 2, paint); //station
            }


            textPaint.setColor(Color.parseColor(str));
            if (extra.length() > 0)
            {
                textPaint.setColor(Color.parseColor(str));
                textPaint.setTextSize(titleSize);
                // Placed after the name's measured width, plus one line width of gap.
                canvas.drawText(extra, starting + nameBounds.width() + lineWidth, textPaddingFromCenter, textPaint);
            }

            if (showTag) {
                // A tag label is grey; a label without a tag keeps the line colour.
                if (tag != null)
                    textPaint.setColor(Color.parseColor("#666666"));
                // The label baseline moves down by half the padding plus the name's height, not
                // the label's: 50 + 4 + 20 = 74 in the example above.
                textPaddingFromCenter += padding/2 + textHeight  ;
                textPaint.setTextSize(tagSize);
                canvas.drawText(label, starting, textPaddingFromCenter, textPaint);
            }

            if (tag != null) {
                float pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                Bitmap bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_bookmark_black_24dp);
                // The icon's top sits at the label baseline minus the name height plus 2 dp, over
                // the five spaces put in front of the tag.
                canvas.drawBitmap(bitmap, starting, textPaddingFromCenter - textHeight + pad, textPaint);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Builds a row in code; gradientColor, extra and tag keep their defaults, and the label is
     * replaced at draw time if a tag is set later.
     */
    public RouteView(Context context, int lineType, String name, String label, String color) {
        super(context);
        this.lineType = lineType;
        this.name = name;
        this.label = label;
        this.color = color;


    }

}
