/*
 * Small replacement for TileView 2's TileView (com.qozix.tileview), which no registry here serves. Written
 * from the app's callers: a zooming, panning map of a given size drawn from 256 px tiles of the detail level
 * that best matches the scale (tiles come from a BitmapProvider off the UI thread; by default from the
 * assets, the level's data being a path pattern that takes column and row), with markers and callouts at
 * map points, view groups laid out in map coordinates and scaled with the map, and tappable hot spots.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.hotspots.HotSpotManager;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TileView extends ZoomPanLayout {

    private static final int TILE_SIZE = 256;

    private final TreeMap<Float, Object> detailLevels = new TreeMap<>();
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private final HotSpotManager hotSpotManager = new HotSpotManager();
    private final MarkerLayout markerLayout;
    private final MarkerLayout calloutLayout;
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tileRect = new RectF();
    private boolean shouldRenderWhilePanning;
    private ExecutorService executor;
    private BitmapProvider bitmapProvider = new BitmapProvider() {
        @Override
        public Bitmap getBitmap(Tile tile, Context context) {
            String path = String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow());
            try (InputStream in = context.getAssets().open(path)) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
    };

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
        calloutLayout = new MarkerLayout(context);
        addView(calloutLayout);
    }

    /** Adds a set of tiles made for the given scale; data tells the BitmapProvider where they are. */
    public void addDetailLevel(float scale, Object data) {
        detailLevels.put(scale, data);
        invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
    }

    /** When false, new tiles are only asked for once a drag, fling or pinch has ended. */
    public void setShouldRenderWhilePanning(boolean shouldRenderWhilePanning) {
        this.shouldRenderWhilePanning = shouldRenderWhilePanning;
    }

    /** Default anchors of markers, as fractions of their size (-0.5, -1: bottom centre on the point). */
    public void setMarkerAnchorPoints(float anchorX, float anchorY) {
        markerLayout.setAnchors(anchorX, anchorY);
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    /** A callout is a marker above the others that goes away on the next tap on the map. */
    public View addCallout(View view, double x, double y, Float anchorX, Float anchorY) {
        return calloutLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void removeCallout(View view) {
        calloutLayout.removeView(view);
    }

    public HotSpotManager getHotSpotManager() {
        return hotSpotManager;
    }

    /** The hot spot's region is in map coordinates. */
    public HotSpot addHotSpot(HotSpot hotSpot) {
        hotSpotManager.addHotSpot(hotSpot);
        return hotSpot;
    }

    /** The group is laid out at the map's size, its children in map coordinates, and drawn at the map's scale. */
    public void addScalingViewGroup(ViewGroup viewGroup) {
        viewGroup.setPivotX(0);
        viewGroup.setPivotY(0);
        viewGroup.setScaleX(getScale());
        viewGroup.setScaleY(getScale());
        addView(viewGroup, indexOfChild(markerLayout));
    }

    @Override
    protected void onScaleChanged(float scale) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MarkerLayout) {
                ((MarkerLayout) child).setScale(scale);
            } else {
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }
    }

    /** A tap closes the callouts, then goes to the marker under it or else to the hot spot under it. */
    @Override
    protected void onTap(int x, int y) {
        calloutLayout.removeAllViews();
        int contentX = x + getScrollX();
        int contentY = y + getScrollY();
        if (!markerLayout.processTap(contentX, contentY) && getScale() > 0) {
            hotSpotManager.processHit((int) (contentX / getScale()), (int) (contentY / getScale()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MarkerLayout) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(getBaseWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getBaseHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MarkerLayout) {
                child.layout(0, 0, getScaledWidth(), getScaledHeight());
            } else {
                child.layout(0, 0, getBaseWidth(), getBaseHeight());
            }
        }
    }

    @Override
    protected void onPanFinished() {
        invalidate();
    }

    /** Draws the visible tiles of the detail level for the scale, asking for those not loaded yet. */
    @Override
    protected void onDraw(Canvas canvas) {
        float scale = getScale();
        if (detailLevels.isEmpty() || scale <= 0) {
            return;
        }
        Map.Entry<Float, Object> level = detailLevels.ceilingEntry(scale);
        if (level == null) {
            level = detailLevels.lastEntry();
        }
        float levelScale = level.getKey();
        float ratio = scale / levelScale;
        float tileSize = TILE_SIZE * ratio;
        int columns = (int) Math.ceil(getBaseWidth() * levelScale / TILE_SIZE);
        int rows = (int) Math.ceil(getBaseHeight() * levelScale / TILE_SIZE);
        int firstColumn = Math.max(0, (int) (getScrollX() / tileSize));
        int lastColumn = Math.min(columns - 1, (int) ((getScrollX() + getWidth()) / tileSize));
        int firstRow = Math.max(0, (int) (getScrollY() / tileSize));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / tileSize));
        boolean mayLoad = shouldRenderWhilePanning || !isPanning();
        canvas.save();
        canvas.clipRect(0, 0, getScaledWidth(), getScaledHeight());
        Set<String> visible = new HashSet<>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                String key = levelScale + ":" + column + ":" + row;
                Tile tile = tiles.get(key);
                if (tile == null && mayLoad) {
                    tile = new Tile(column, row, level.getValue());
                    tiles.put(key, tile);
                    load(key, tile);
                }
                if (tile != null) {
                    visible.add(key);
                    Bitmap bitmap = tile.getBitmap();
                    if (bitmap != null) {
                        tileRect.set(column * tileSize, row * tileSize,
                                (column * TILE_SIZE + bitmap.getWidth()) * ratio, (row * TILE_SIZE + bitmap.getHeight()) * ratio);
                        // Tiles show at full opacity as soon as they load here, whereas TileView 2
                        // fades new tiles in by default.
                        canvas.drawBitmap(bitmap, null, tileRect, tilePaint);
                    }
                }
            }
        }
        canvas.restore();
        tiles.keySet().retainAll(visible);
    }

    private void load(final String key, final Tile tile) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "TileView tiles");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (tiles.get(key) != tile) {
                    return;
                }
                final Bitmap bitmap = provider.getBitmap(tile, context);
                post(new Runnable() {
                    @Override
                    public void run() {
                        tile.setBitmap(bitmap);
                        invalidate();
                    }
                });
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        tiles.clear();
    }
}
