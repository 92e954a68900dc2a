/*
 * Draws a metro map described by the JSON in MyApplication.metroData onto a view sized to
 * MyApplication.mapWidth by mapHeight, and listens to a ZoomPanLayout so that scales below 0.3
 * swap label text for filled rectangles and round line caps for square ones. reload() fills lines
 * from "jlines" and must run before draw can show any line, station or legend entry. draw paints
 * its layers in a fixed order, each over the last: legend, all line segments, stations with
 * labels, the selected route from MyApplication.routes, line-mark badges and map icons. Static
 * state in MyApplication (metroData, selectedRoute, routes, map size) is read on every frame, and
 * the pan callbacks do nothing.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import com.qozix.tileview.widgets.ZoomPanLayout;

public class MetroMapView extends View implements ZoomPanLayout.ZoomPanListener {
    /**
     * Shared by every layer for segments, circles, legend swatches and badge backgrounds; draw
     * sets its style, color and width again before each use because each layer leaves them
     * changed.
     */
    Paint linePaint;

    int label_n;
    public LinkedList hotSpots;
    public MyApplication app;
    /**
     * Set only by reload(). While it is null, the sections of draw that read it throw and their
     * catch blocks stop them, so only the map icons are drawn.
     */
    JSONArray lines;
    /**
     * True while the last reported scale is below 0.3; only updateLowZoom changes it, and a redraw
     * is requested only when it flips.
     */
    private boolean lowZoom;
    TextPaint textPaint;
    /**
     * Fraction of the way each color channel is pushed toward white by day or toward black by
     * night when a route is selected.
     */
    float tintFactor;
    boolean zooming;

    /**
     * Latest scale from the zoom callbacks, starting at 1.0 so the view begins outside low-zoom
     * mode.
     */
    private float scale;

    @Override
    public void onPanBegin(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {
    }

    @Override
    public void onPanUpdate(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {
    }

    @Override
    public void onPanEnd(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {
    }

    @Override
    public void onZoomBegin(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {
        // Storing the scale before updateLowZoom matters, because that method reads the field
        // rather than the argument.
        this.scale = scale;
        zooming = true;
        updateLowZoom();
    }

    /**
     * Scale change finished: zooming is cleared here, so onZoomBegin and onZoomEnd must come in pairs or zooming
     * stays true.
     */
    @Override
    public void onZoomEnd(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {
        this.scale = scale;
        zooming = false;
        updateLowZoom();
    }

    @Override
    public void onZoomUpdate(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {
        // Every intermediate scale is checked, so labels switch between text and rectangles in the
        // middle of a gesture, not only when it ends.
        this.scale = scale;
        updateLowZoom();
    }

    /**
     * Lines stays null until reload() is called, so a view built here draws only its icons at
     * first.
     */
    public MetroMapView(Context context) {
        super(context);
        this.label_n = 0;
        this.scale = 1.0f;
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new TextPaint();
        this.tintFactor = 0.8f;
        this.zooming = false;
        // The application context must be a MyApplication, otherwise this cast throws
        // ClassCastException.
        this.app = (MyApplication) context.getApplicationContext();
        // The view is given the full map size so the zoom layout can scale and pan the whole
        // drawing; reload() repeats this when the size changes.
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight);
        this.setLayoutParams(rlp);
        this.setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
    }

    /**
     * Invalidates only when the mode flips. For example, a scale of 0.25 sets lowZoom and redraws,
     * further updates at 0.2 cause no redraw, and a scale of 0.5 clears it and redraws again.
     */
    private void updateLowZoom() {
        if (this.scale < 0.3) {
            if (!this.lowZoom) {
                this.lowZoom = true;
                this.invalidate();
            }
        } else if (this.lowZoom) {
            this.lowZoom = false;
            this.invalidate();
        }
    }


    /**
     * Picks one of eight label colors from three choices (dim, the "sub" flag, lowZoom), sets the
     * text size from "fs", then draws either the text "t" or a filled box. The try block sits
     * inside the loop, so a label with a missing key is skipped and the later labels are still
     * drawn.
     */
    int drawLabels(JSONArray labels, Canvas canvas, boolean dim) {
        for (int i = 0; i < labels.length(); ++i) {
            try {
                final JSONObject label = labels.getJSONObject(i);
                if (dim) {
                    // getBoolean throws JSONException when "sub" is absent, which skips this
                    // label.
                    if (label.getBoolean("sub")) {
                        if (this.lowZoom) {
                            this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_sublabel_dim_low));
                        } else {
                            this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_sublabel_dim));
                        }
                    } else if (this.lowZoom) {
                        this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_label_dim_low));
                    } else {
                        this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_label_dim));
                    }
                } else if (label.getBoolean("sub")) {
                    if (this.lowZoom) {
                        this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_sublabel_low));
                    } else {
                        this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_sublabel));
                    }
                } else if (this.lowZoom) {
                    this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_label_low));
                } else {
                    this.textPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.map_label));
                }
                this.textPaint.setTextSize((float) label.getDouble("fs"));
                // An angle of 0 draws straight onto the canvas with no save, translate or restore.
                final int angle = label.getInt("a");
                // Rotated labels are drawn in a frame moved to ("tx", "ty") and turned by "a"
                // degrees; save/restore keeps the canvas unchanged for the next label, also when a
                // key is missing.
                if (angle != 0) {
                    canvas.save();
                    try {
                        canvas.translate((float) label.getInt("tx"), (float) label.getInt("ty"));
                        canvas.rotate((float) angle);
                        if (this.lowZoom) {
                            // At low zoom the label's box is filled in the text color in place of
                            // its text; for example x=10, y=20, w=40, h=8 gives Rect(10, 20, 50,
                            // 28).
                            canvas.drawRect(new Rect(label.getInt("x"), label.getInt("y"), label.getInt("x") + label.getInt("w"), label.getInt("y") + label.getInt("h")), this.textPaint);
                        } else {
                            // In the rotated frame, x and y are offsets from the ("tx", "ty")
                            // origin, and y is the text baseline.
                            canvas.drawText(label.getString("t"), (float) label.getInt("x"), (float) label.getInt("y"), this.textPaint);
                        }
                    } finally {
                        canvas.restore();
                    }
                } else if (this.lowZoom) {
                    canvas.drawRect(new Rect(label.getInt("x"), label.getInt("y"), label.getInt("x") + label.getInt("w"), label.getInt("y") + label.getInt("h")), this.textPaint);
                } else {
                    canvas.drawText(label.getString("t"), (float) label.getInt("x"), (float) label.getInt("y"), this.textPaint);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return android.R.attr.y;
    }

    @Override
    public void draw(Canvas canvas) {
        // The three icons and captions are loaded again on every frame; the icon field of the data
        // is used as an index into these arrays.
        super.draw(canvas);
        final Drawable[] svgs = {
                this.getResources().getDrawable(R.drawable.map_icon_0, null),
                this.getResources().getDrawable(R.drawable.map_icon_1, null),
                this.getResources().getDrawable(R.drawable.map_icon_2, null)
        };
        final String[] iconCaptions = {
                this.getResources().getString(R.string.map_icon_0_caption),
                this.getResources().getString(R.string.map_icon_1_caption),
                this.getResources().getString(R.string.map_icon_2_caption)
        };
        // 8 px is the default width; the lines section later switches to 4 px for lines whose
        // "line_icon" is 2.
        this.linePaint.setStrokeWidth(8.0f);
        if (this.lowZoom) {
            this.linePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        this.linePaint.setAntiAlias(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setSubpixelText(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        // These sizes are in dp, so they follow screen density, e.g. 22 dp is 66 px at density 3.0.
        final float l_h_margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, this.getResources().getDisplayMetrics()) * 1.5f;
        final float l_icon_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22.0f, this.getResources().getDisplayMetrics());
        final float l_y_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0f, this.getResources().getDisplayMetrics());
        final float l_icon_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, this.getResources().getDisplayMetrics());
        final float l_x_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, this.getResources().getDisplayMetrics());

        // These are declared outside the try block so that a failure partway through still leaves
        // l_h_margin and the pen state set for the later sections.
        int start_x = 0, start_y = 0;
        double columns_n = 1.0;
        double items_n = 0.0;
        String l_name = "";
        int xloc = 0, yloc = 0;
        float l_max_h = 0.0f;
        float l_max_w = 0.0f;
        int l_item_n = 0;
        int former_x = 0, former_y = 0;
        try {
            // The legend origin comes from the first entry of metro.metro. The +100 and +50 shifts
            // match those used for badges and map icons, whose centers sit at x+100, y+50.
            start_x = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_x");
            yloc = start_y = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_y") + 50;
            columns_n = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getDouble("legend_n");
            xloc = start_x + 100;
            // Lines with a positive "line_link" get no legend entry; this count and the drawing
            // loop below use the same test, so the column split matches what is drawn.
            for (int i = 0; i < this.lines.length(); ++i) {
                if (this.lines.getJSONObject(i).getInt("line_link") <= 0) {
                    items_n++;
                }
            }
            // One more legend item for each distinct icon type placed at positive x and y with an
            // index below 3, using the same filter as the icon legend loop further down.
            if (MyApplication.metroData.getJSONObject("metro").has("icons")) {
                boolean[] icons = new boolean[3];
                final JSONArray icons_lst = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < icons_lst.length(); ++i) {
                    final JSONObject obj = icons_lst.getJSONObject(i);
                    final int x = obj.getInt("x");
                    final int y = obj.getInt("y");
                    final int icon = obj.getInt("icon");
                    if (x > 0 && y > 0 && icon < 3) {
                        if (!icons[icon]) {
                            icons[icon] = true;
                            ++items_n;
                        }
                    }
                }
            }
            // Items per column, rounded up: e.g. 7 items in 2 columns gives 4, so the first column
            // holds 4 and the second 3. A legend_n of 0 makes the quotient infinite, so no column
            // break ever happens.
            double items_per_column = Math.ceil(items_n / columns_n);
            linePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < lines.length(); ++i) {
                final JSONObject line = lines.getJSONObject(i);
                if (line.getInt("line_link") > 0) {
                    continue;
                }
                // Colors are stored as hex without '#'. A bad value makes parseColor throw
                // IllegalArgumentException, which the catch at the end ends this whole section
                // with.
                int color = Color.parseColor("#" + line.getString("line_color"));
                linePaint.setColor(color);
                linePaint.setStyle(Paint.Style.STROKE);
                // The swatch imitates a map station: a 22 dp stroke of the line color, then a 13
                // px disc and a 5 px inner disc at its middle.
                canvas.drawLine((float) xloc, (float) yloc, xloc + l_icon_size, yloc, linePaint);
                linePaint.setStyle(Paint.Style.FILL);
                float l_item_center = xloc + l_icon_size / 2.0f;
                canvas.drawCircle(l_item_center, (float) yloc, 13, linePaint);
                linePaint.setColor(ContextCompat.getColor(getContext(), R.color.map_station_inner));
                canvas.drawCircle(l_item_center, (float) yloc, 5, linePaint);
                textPaint.setTextSize(24);
                textPaint.setColor(ContextCompat.getColor(getContext(), R.color.map_label));
                Rect r = new Rect();
                l_name = app.getLocalized(line, "line_name");
                textPaint.getTextBounds(l_name, 0, l_name.length(), r);
                // Only the first measured entry sets the row height, so every row, including the
                // icon rows, advances by that height plus 7 dp.
                if (l_max_h == 0) {
                    l_max_h = r.height();
                }
                // Placing the baseline half the text height below the swatch row centers the text
                // near the swatch.
                canvas.drawText(l_name, xloc + l_icon_size + l_icon_padding, yloc + (r.height() / 2), textPaint);
                yloc = (int)(yloc + (l_max_h + l_y_padding));
                // The widest text in the current column decides how far the next column moves
                // right.
                if (l_max_w < r.width()) {
                    l_max_w = r.width();
                }
                l_item_n++;
                // When a column is full, xloc moves by the widest text plus icon size, icon
                // padding and 24 dp, yloc goes back to start_y, and the width is reset for the new
                // column.
                if (l_item_n < items_per_column) {
                    continue;
                }
                xloc = (int)(xloc + (l_max_w + l_icon_size + l_icon_padding + l_x_padding));
                yloc = start_y;
                l_item_n = 0;
                l_max_w = 0.0f;
            }

            // one legend entry per icon type present on the map
            if (MyApplication.metroData.getJSONObject("metro").has("icons")) {
                final boolean[] icons = new boolean[3];
                final JSONArray icons_lst = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < icons_lst.length(); ++i) {
                    final JSONObject obj = icons_lst.getJSONObject(i);
                    final int x = obj.getInt("x");
                    final int y = obj.getInt("y");
                    final int icon = obj.getInt("icon");
                    if (x > 0 && y > 0 && icon < 3) {
                        if (!icons[icon]) {
                            icons[icon] = true;
                            // Icons reuse the same 22 dp slot and the same column counters, so
                            // they follow straight on from the line entries; each is drawn 32 px
                            // square around the slot's center.
                            int l_item_center = (int) l_icon_size / 2 + xloc;
                            svgs[icon].setBounds(l_item_center - 16, yloc - 16, l_item_center + 16, yloc + 16);
                            svgs[icon].draw(canvas);
                            textPaint.setTextSize(24);
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.map_label));
                            Rect r = new Rect();
                            l_name = iconCaptions[icon];
                            textPaint.getTextBounds(l_name, 0, l_name.length(), r);
                            if (l_max_h == 0) {
                                l_max_h = r.height();
                            }
                            canvas.drawText(l_name, xloc + l_icon_size + l_icon_padding, yloc + (r.height() / 2), textPaint);
                            yloc = (int)(yloc + (l_max_h + l_y_padding));
                            if (l_max_w < r.width()) {
                                l_max_w = r.width();
                            }
                            l_item_n++;
                            if (l_item_n >= items_per_column) {
                                xloc = (int)(xloc + (l_max_w + l_icon_size + l_icon_padding + l_x_padding));
                                yloc = start_y;
                                l_item_n = 0;
                                l_max_w = 0.0f;
                            }
                        }
                    }
                }
            }

            // LINES
            linePaint.setStyle(Paint.Style.STROKE);
            // Every line is drawn in full here; while a route is selected these colors are faded,
            // so the route layer drawn later stands out.
            for (int line_n = 0; line_n < lines.length(); line_n++) {
                JSONObject m_line = lines.getJSONObject(line_n);
                int line_color = Color.parseColor("#" + m_line.getString("line_color"));

                float line_red, line_green, line_blue;
                // Channels are scaled to 0..1 so the tint below can be applied as a fraction.
                line_red = Color.red(line_color) / 255.f;
                line_green = Color.green(line_color) / 255.f;
                line_blue = Color.blue(line_color) / 255.f;

                // A "line_icon" of 2 gets a thinner 4 px stroke, all other values 8 px.
                if (m_line.getInt("line_icon") == 2) {
                    linePaint.setStrokeWidth(4);
                } else {
                    linePaint.setStrokeWidth(8);
                }

                // At tint 0.8 a channel of 0.5 becomes 0.5 - 0.4 = 0.1 (about 25 of 255) at night
                // and 0.5 + 0.4 = 0.9 (about 229) by day; the int casts below truncate.
                if (isNightMode()) {
                    line_red -= line_red * tintFactor;
                    line_green -= line_green * tintFactor;
                    line_blue -= line_blue * tintFactor;
                } else {
                    line_red += (1.0f - line_red) * tintFactor;
                    line_green += (1.0f - line_green) * tintFactor;
                    line_blue += (1.0f - line_blue) * tintFactor;}

                int modified_color = Color.rgb((int)(255 * line_red), (int)(255 * line_green), (int)(255 * line_blue));

                // Only a selected route (index 0 or more) makes the faded color apply; otherwise
                // the raw line color is used.
                if (MyApplication.selectedRoute >= 0) {
                    linePaint.setColor(modified_color);
                } else {
                    linePaint.setColor(line_color);
                }
                // (0, 0) means no previous point, so resetting here keeps one line from joining
                // the last station of the previous line; the first station of a line only places
                // the pen.
                former_x = 0;
                former_y = 0;

                for (int station_n = 0; station_n < m_line.getJSONArray("stations").length(); station_n++) {
                    JSONObject station = m_line.getJSONArray("stations").getJSONObject(station_n);
                    int x_z = station.getInt("x_z");
                    int y_z = station.getInt("y_z");
                    int x_p = station.getInt("x_p");
                    int y_p = station.getInt("y_p");

                    if (former_x == 0 && former_y == 0) {
                        former_x = x_p;
                        former_y = y_p;
                        continue;
                    }

                    // When "c" is nonzero and a control point is set, a quadratic curve runs from
                    // the previous point through (x_z, y_z) to the station. rMoveTo on a new Path
                    // is relative to (0, 0), so it acts as an absolute move.
                    if (station.getInt("c") != 0 && (x_z > 0 || y_z > 0)) {
                        Path path = new Path();
                        path.rMoveTo(former_x, former_y);
                        path.quadTo(x_z, y_z, x_p, y_p);

                        former_x = x_p;
                        former_y = y_p;

                        canvas.drawPath(path, linePaint);
                    } else {

                        // Otherwise the segment is a straight polyline through the optional bend
                        // (x_z, y_z) to the station; a pair that is zero in both coordinates is
                        // skipped and the pen stays where it was.
                        if (x_z > 0 || y_z > 0) {
                            canvas.drawLine((float) former_x, (float) former_y, (float) x_z, (float) y_z, linePaint);
                            former_x = x_z;
                            former_y = y_z;
                        }

                        if (x_p > 0 || y_p > 0) {
                            canvas.drawLine((float) former_x, (float) former_y, (float) x_p, (float) y_p, linePaint);
                            former_x = x_p;
                            former_y = y_p;
                        }
                    }
                }
            }

            // STATIONS
            linePaint.setStyle(Paint.Style.FILL);
            // Stations are drawn after all segments so their circles sit over every line.
            for (int line_n = 0; line_n < lines.length(); line_n++) {
                JSONObject m_line = lines.getJSONObject(line_n);
                int line_color = Color.parseColor("#" + m_line.getString("line_color"));

                float line_red, line_green, line_blue;
                line_red = Color.red(line_color) / 255.f;
                line_green = Color.green(line_color) / 255.f;
                line_blue = Color.blue(line_color) / 255.f;

                if (isNightMode()) {
                    line_red -= line_red * tintFactor;
                    line_green -= line_green * tintFactor;
                    line_blue -= line_blue * tintFactor;
                } else {
                    line_red += (1.0f - line_red) * tintFactor;
                    line_green += (1.0f - line_green) * tintFactor;
                    line_blue += (1.0f - line_blue) * tintFactor;}

                int modified_color = Color.rgb((int)(255 * line_red), (int)(255 * line_green), (int)(255 * line_blue));

                for (int station_n = 0; station_n < m_line.getJSONArray("stations").length(); station_n++) {
                    JSONObject station = m_line.getJSONArray("stations").getJSONObject(station_n);

                    // read only so that a station without these keys aborts drawing
                    station.getInt("x_t");
                    station.getInt("y_t");

                    int x_station = station.getInt("x_p");
                    int y_station = station.getInt("y_p");
                    String s_name = station.getString("station_name");

                    // Only points with positive coordinates and a non-empty name get a circle and
                    // labels; unnamed points serve only as path vertices in the sections above.
                    if (x_station > 0 && y_station > 0) {
                        if (s_name.length() > 0) {

                            // A "d" of 1 draws the outer ring in fixed gray, whatever the line or
                            // route state.
                            if (station.getInt("d") == 1) {
                                linePaint.setColor(Color.parseColor("#888888"));
                            } else {
                                if (MyApplication.selectedRoute >= 0) {
                                    linePaint.setColor(modified_color);
                                } else {
                                    linePaint.setColor(line_color);
                                }
                            }

                            canvas.drawCircle((float) x_station, (float) y_station, 13, linePaint);
                            linePaint.setColor(ContextCompat.getColor(getContext(), R.color.map_station_inner));

                            canvas.drawCircle((float) x_station, (float) y_station, 5, linePaint);

                            // Like x_t and y_t, "r" is only read, so a station without it throws
                            // and stops this section.
                            station.getInt("r");
                            textPaint.setTextSize(12.8f);

                            boolean station_dimmed = false;

                            // With a route selected, a station whose "station_id" is not in that
                            // route's rawRouteLabels gets its labels dimmed; its circle keeps the
                            // faded line color.
                            if(MyApplication.selectedRoute >= 0) {
                                if (!MyApplication.routes.get(MyApplication.selectedRoute).rawRouteLabels.contains(station.getString("station_id"))) {
                                    station_dimmed = true;
                                }
                            }

                            // Non-English mode draws both "t" and "t2"; English mode draws "tn"
                            // and falls back to "t" only when "tn" is absent.
                            if (!app.isEnglish()) {
                                if (station.has("t")) {
                                    drawLabels(station.getJSONArray("t"), canvas, station_dimmed);
                                }
                                if (station.has("t2")) {
                                    drawLabels(station.getJSONArray("t2"), canvas, station_dimmed);
                                }
                            }
                            else {
                                if (station.has("tn")) {
                                    drawLabels(station.getJSONArray("tn"), canvas, station_dimmed);
                                }
                                else
                                if(station.has("t")){
                                    this.drawLabels(station.getJSONArray("t"), canvas, station_dimmed);
                                }

                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure ends the legend, lines and stations for this frame, while the route,
            // badges and icons still run because each has its own try block.
            e.printStackTrace();
        }

        linePaint.setStyle(Paint.Style.STROKE);
        // ROUTE
            if (MyApplication.selectedRoute >= 0) {
                try {
                    for (int line_n = 0; line_n < lines.length(); line_n++) {
                        JSONObject m_line = lines.getJSONObject(line_n);
                        int line_color = Color.parseColor("#" + m_line.getString("line_color"));
                        linePaint.setColor(line_color);
                        if (m_line.getInt("line_icon") == 2) {
                            linePaint.setStrokeWidth(4);
                        } else {
                            linePaint.setStrokeWidth(8);
                        }
                        former_x = 0;
                        former_y = 0;

                        for (int station_n = 0; station_n < m_line.getJSONArray("stations").length(); station_n++) {
                            JSONObject station = m_line.getJSONArray("stations").getJSONObject(station_n);
                            boolean in_route = false;
                            // A station outside the route clears the pen, so separate stretches of
                            // the route on one line are not joined across stations outside it.
                            if (MyApplication.routes.get(MyApplication.selectedRoute).routeSet.contains(station.getString("station_id"))) {
                                in_route = true;
                            } else {
                                in_route = false;
                                former_x = 0;
                                former_y = 0;
                            }

                            if (in_route) {
                                int x_z = station.getInt("x_z");
                                int y_z = station.getInt("y_z");
                                int x_p = station.getInt("x_p");
                                int y_p = station.getInt("y_p");

                                // The first route station after a gap only places the pen, as in
                                // the full-line pass.
                                if (former_x == 0 && former_y == 0) {
                                    former_x = x_p;
                                    former_y = y_p;
                                    continue;
                                }

                                if (station.getInt("c") != 0 && (x_z > 0 || y_z > 0)) {
                                    Path path = new Path();
                                    path.rMoveTo(former_x, former_y);
                                    path.quadTo(x_z, y_z, x_p, y_p);

                                    former_x = x_p;
                                    former_y = y_p;

                                    canvas.drawPath(path, linePaint);
                                } else {

                                    if (x_z > 0 || y_z > 0) {
                                        canvas.drawLine((float) former_x, (float) former_y, (float) x_z, (float) y_z, linePaint);
                                        former_x = x_z;
                                        former_y = y_z;
                                    }

                                    if (x_p > 0 || y_p > 0) {
                                        canvas.drawLine((float) former_x, (float) former_y, (float) x_p, (float) y_p, linePaint);
                                        former_x = x_p;
                                        former_y = y_p;
                                    }
                                }
                            }

                        }

                    }

                    linePaint.setStyle(Paint.Style.FILL);
                    // Route stations get their circles again so they sit over the route strokes
                    // just drawn.
                    for (int line_n = 0; line_n < lines.length(); line_n++) {
                        JSONObject m_line = lines.getJSONObject(line_n);
                        int line_color = Color.parseColor("#" + m_line.getString("line_color"));

                        for (int station_n = 0; station_n < m_line.getJSONArray("stations").length(); station_n++) {
                            JSONObject station = m_line.getJSONArray("stations").getJSONObject(station_n);
                            boolean in_route = false;
                            if (MyApplication.routes.get(MyApplication.selectedRoute).routeSet.contains(station.getString("station_id"))) {
                                in_route = true;
                            } else {
                                in_route = false;
                            }

                            if(in_route) {
                                int x_p = station.getInt("x_p");
                                int y_p = station.getInt("y_p");
                                String s_name = station.getString("station_name");

                                if (x_p > 0 && y_p > 0) {
                                    // The "loop" key is read only when the name is empty, because
                                    // || short-circuits; unnamed route stations with "loop" 1
                                    // still get a circle.
                                    if (s_name.length() > 0 || station.getInt("loop") == 1) {

                                        linePaint.setColor(line_color);
                                        canvas.drawCircle((float) x_p, (float) y_p, 13, linePaint);
                                        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.map_station_inner));

                                        canvas.drawCircle((float) x_p, (float) y_p, 5, linePaint);

                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        // TEXT
        try {
            // Each line gets a badge with its "line_mark" text at its start point and its end
            // point, shifted by the same +100, +50 as the icons; lines with empty text get none.
            for (int line_n = 0; line_n < lines.length(); line_n++) {
                JSONObject m_line = lines.getJSONObject(line_n);
                int line_color = Color.parseColor("#" + m_line.getString("line_color"));
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(12.8f);

                String text = m_line.getString("line_mark");
                Rect r = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), r);

                int x_p = m_line.getInt("line_start_x");
                int y_p = m_line.getInt("line_start_y");

                if (x_p > 0 && y_p > 0) {
                    if (text.length() > 0) {
                        // The text bounds are relative to the baseline (top negative), moved to
                        // the drawText position and grown by a negative inset; at density 3.0 that
                        // adds 9 px on the left and right and 4.5 px on the top and bottom.
                        final RectF rf = new RectF(r);
                        rf.offset(x_p + 100, r.height() / 2 + y_p + 50);
                        rf.inset(-l_h_margin * 2.0f, -l_h_margin);
                        linePaint.setStyle(Paint.Style.FILL);
                        linePaint.setColor(line_color);
                        canvas.drawRoundRect(rf, 10.0f, 10.0f, linePaint);
                        canvas.drawText(text, (float) (x_p + 100), (float) (y_p + 50 + r.height() / 2), textPaint);
                    }
                }

                x_p = m_line.getInt("line_end_x");
                y_p = m_line.getInt("line_end_y");

                if (x_p > 0 && y_p > 0) {
                    if (text.length() > 0) {
                        final RectF rf2 = new RectF(r);
                        rf2.offset(x_p + 100, r.height() / 2 + y_p + 50);
                        rf2.inset(-l_h_margin * 2.0f, -l_h_margin);
                        linePaint.setStyle(Paint.Style.FILL);
                        linePaint.setColor(line_color);
                        canvas.drawRoundRect(rf2, 10.0f, 10.0f, linePaint);
                        canvas.drawText(text, (float) (x_p + 100), (float) (y_p + 50 + r.height() / 2), textPaint);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Each icon is drawn 32 px square around (x+100, y+50), e.g. x=200, y=300 gives bounds
            // (284, 334) to (316, 366); entries with a zero x or y are skipped.
            if (MyApplication.metroData.getJSONObject("metro").has("icons")) {
                final JSONArray icons = MyApplication.metroData.getJSONObject("metro").getJSONArray("icons");
                for (int i = 0; i < icons.length(); ++i) {
                    final JSONObject obj = icons.getJSONObject(i);
                    final int x = obj.getInt("x");
                    final int y = obj.getInt("y");
                    final int icon = obj.getInt("icon");
                    if (x > 0 && y > 0 && icon < 3) {

                        svgs[icon].setBounds(x + 84, y + 34, x + 116, y + 66);
                        svgs[icon].draw(canvas);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Configuration.UI_MODE_NIGHT_YES counts as night; any other value, including undefined,
     * counts as day mode.
     */
    boolean isNightMode() {
        // The mask keeps only the night bits of uiMode, so other UI mode flags cannot affect the
        // result.
        int nightModeFlags =
                this.getContext().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads "jlines" from the top level of metroData, whereas draw reads the legend and icons
     * under "metro". On JSONException the old lines are kept, but the size is still refreshed from
     * mapWidth and mapHeight and a redraw is requested.
     */
    public void reload() {
        try {
            this.lines = MyApplication.metroData.getJSONArray("jlines");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight);
        this.setLayoutParams(rlp);
        this.setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
        this.invalidate();
    }
}
