// Part of the stand-in for the Maps SDK v3 written for this app (not the library itself):
// the view of SupportMapFragment. It draws no map tiles, only a Web-Mercator grid, the markers
// and their titles; a drag pans the map or moves a draggable marker, and +/- buttons zoom when
// zoom controls are enabled.
package com.google.android.libraries.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;

final class MapCanvasView extends FrameLayout {
    private final GoogleMap mMap;
    private final float mDensity;
    private final Paint mGridPaint = new Paint();
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout mZoomControls;

    private Marker mDragged;
    private float mLastX;
    private float mLastY;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mDensity = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(232, 236, 226));
        mGridPaint.setColor(Color.rgb(200, 204, 196));
        mGridPaint.setStrokeWidth(mDensity);
        mMarkerPaint.setColor(Color.rgb(219, 68, 55));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(14 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mZoomControls = new LinearLayout(context);
        mZoomControls.setOrientation(LinearLayout.VERTICAL);
        Button zoomIn = new Button(context);
        zoomIn.setText("+");
        zoomIn.setOnClickListener(v -> mMap.setZoom(mMap.getZoom() + 1));
        Button zoomOut = new Button(context);
        zoomOut.setText("\u2212");
        zoomOut.setOnClickListener(v -> mMap.setZoom(mMap.getZoom() - 1));
        mZoomControls.addView(zoomIn);
        mZoomControls.addView(zoomOut);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        addView(mZoomControls, lp);
        onMapChanged();
    }

    void onMapChanged() {
        mZoomControls.setVisibility(mMap.getUiSettings().isZoomControlsEnabled() ? VISIBLE : GONE);
        invalidate();
    }

    // ---- Web Mercator projection: world pixels at the current zoom ----------------------------

    private double worldSize() {
        return 256.0 * mDensity * Math.pow(2.0, mMap.getZoom());
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0 * worldSize();
    }

    private double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private float screenX(LatLng p) {
        return (float) (worldX(p) - worldX(mMap.getTarget()) + getWidth() / 2.0);
    }

    private float screenY(LatLng p) {
        return (float) (worldY(p) - worldY(mMap.getTarget()) + getHeight() / 2.0);
    }

    private LatLng toLatLng(float x, float y) {
        double size = worldSize();
        double wx = worldX(mMap.getTarget()) + x - getWidth() / 2.0;
        double wy = worldY(mMap.getTarget()) + y - getHeight() / 2.0;
        double lng = wx / size * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * wy / size);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = 64 * mDensity;
        double originX = worldX(mMap.getTarget()) - getWidth() / 2.0;
        double originY = worldY(mMap.getTarget()) - getHeight() / 2.0;
        float startX = (float) -(((originX % step) + step) % step);
        float startY = (float) -(((originY % step) + step) % step);
        for (float x = startX; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
        }
        for (float y = startY; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, mGridPaint);
        }
        float radius = 10 * mDensity;
        for (Marker m : mMap.getMarkers()) {
            float x = screenX(m.getPosition());
            float y = screenY(m.getPosition());
            // A pin whose tip is the marker's position.
            canvas.drawLine(x, y, x, y - 2 * radius, mMarkerPaint);
            canvas.drawCircle(x, y - 2 * radius, radius, mMarkerPaint);
            // Titles are painted above every pin at all times, whereas the library shows a
            // marker's title only in its info window.
            if (m.getTitle() != null) {
                canvas.drawText(m.getTitle(), x, y - 3.5f * radius, mTextPaint);
            }
        }
    }

    private Marker findDraggable(float x, float y) {
        float slop = 24 * mDensity;
        for (int i = mMap.getMarkers().size() - 1; i >= 0; i--) {
            Marker m = mMap.getMarkers().get(i);
            if (!m.isDraggable()) {
                continue;
            }
            float mx = screenX(m.getPosition());
            float my = screenY(m.getPosition()) - 20 * mDensity;
            if (Math.abs(x - mx) <= slop && Math.abs(y - my) <= slop + 10 * mDensity) {
                return m;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        GoogleMap.OnMarkerDragListener listener = mMap.getDragListener();
        // Only one-finger pans and marker drags are handled here; the library's map also zooms on
        // pinch and double tap, which this view ignores.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A drag starts at once on touch-down over a draggable pin, whereas the library
                // starts a marker drag only after a long press.
                mDragged = findDraggable(x, y);
                if (mDragged != null && listener != null) {
                    listener.onMarkerDragStart(mDragged);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != null) {
                    mDragged.setPosition(toLatLng(x, y));
                    if (listener != null) {
                        listener.onMarkerDrag(mDragged);
                    }
                } else {
                    LatLng target = toLatLng(getWidth() / 2f - (x - mLastX), getHeight() / 2f - (y - mLastY));
                    mMap.setTarget(target);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragged != null) {
                    mDragged.setPosition(toLatLng(x, y));
                    if (listener != null) {
                        listener.onMarkerDragEnd(mDragged);
                    }
                    mDragged = null;
                    invalidate();
                }
                break;
            default:
                break;
        }
        mLastX = x;
        mLastY = y;
        return true;
    }
}
