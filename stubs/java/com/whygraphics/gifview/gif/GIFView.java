// Stand-in for the GIF view library's GIFView, written for this app (not the library itself).
// setGifResource(url) downloads the GIF off the main thread with HttpURLConnection (any URL
// scheme URLConnection knows also works, e.g. file:) and shows it animated with
// android.graphics.Movie, or its first frame through BitmapFactory when Movie cannot decode it.
// clear() drops the picture and any load in progress.
package com.whygraphics.gifview.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class GIFView extends View {
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final ExecutorService sLoader = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "GIFView-loader");
        t.setDaemon(true);
        return t;
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mGeneration;
    private String mUrl;
    private Movie mMovie;
    private Bitmap mFrame;
    private long mMovieStart;

    public GIFView(Context context) {
        super(context);
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GIFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Starts showing the GIF at url; the view is empty until it has loaded. */
    public void setGifResource(final String url) {
        clear();
        if (url == null || url.isEmpty()) {
            return;
        }
        mUrl = url;
        final int generation = mGeneration;
        sLoader.execute(() -> {
            byte[] data = download(url);
            Movie movie = null;
            Bitmap frame = null;
            if (data != null) {
                try {
                    movie = Movie.decodeByteArray(data, 0, data.length);
                } catch (Throwable ignored) {
                    movie = null;
                }
                if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                    movie = null;
                    frame = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            final Movie m = movie;
            final Bitmap f = frame;
            mMainHandler.post(() -> {
                if (generation != mGeneration) {
                    if (f != null) {
                        f.recycle();
                    }
                    return;
                }
                show(m, f);
            });
        });
    }

    /** The URL last given to setGifResource, or null after clear(). */
    public String getGifResource() {
        return mUrl;
    }

    public boolean isShowing() {
        return mMovie != null || mFrame != null;
    }

    public void clear() {
        mGeneration++;
        mUrl = null;
        mMovie = null;
        mFrame = null;
        requestLayout();
        invalidate();
    }

    private void show(Movie movie, Bitmap frame) {
        mMovie = movie;
        mFrame = frame;
        mMovieStart = SystemClock.uptimeMillis();
        if (movie != null) {
            // Movie draws through a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        requestLayout();
        invalidate();
    }

    private static byte[] download(String url) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_BYTES) {
                        return null;
                    }
                }
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private int contentWidth() {
        return mMovie != null ? mMovie.width() : mFrame != null ? mFrame.getWidth() : 0;
    }

    private int contentHeight() {
        return mMovie != null ? mMovie.height() : mFrame != null ? mFrame.getHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = contentWidth() + getPaddingLeft() + getPaddingRight();
        int h = contentHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cw = contentWidth();
        int ch = contentHeight();
        if (cw <= 0 || ch <= 0) {
            return;
        }
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(availW / cw, availH / ch);
        if (scale <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft() + (availW - cw * scale) / 2f, getPaddingTop() + (availH - ch * scale) / 2f);
        canvas.scale(scale, scale);
        if (mMovie != null) {
            int duration = mMovie.duration();
            int time = duration > 0 ? (int) ((SystemClock.uptimeMillis() - mMovieStart) % duration) : 0;
            mMovie.setTime(time);
            mMovie.draw(canvas, 0, 0);
        } else {
            canvas.drawBitmap(mFrame, 0, 0, null);
        }
        canvas.restore();
        if (mMovie != null && mMovie.duration() > 0 && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
