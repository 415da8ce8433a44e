/*
 * Binds each row of a clips cursor into a ListView item that shows the start time, length, a
 * readable size, the event type and a still thumbnail or animated GIF. The adapter registers a
 * content observer, so the list refreshes when the cursor's data changes. A ClipViewHolder stored
 * in each row view's tag caches the view lookups. The image view's tag holds the newest thumbnail
 * task, so late results from recycled rows are dropped. The doorbell flag and time zone come from
 * setters and are read at load and bind time.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.ImageUtils;
import com.whygraphics.gifview.gif.GIFView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Display the each clip columns from cursor to each entry in listView
 */

public class ClipStackCursorAdapter extends CursorAdapter {

    /**
     * Decimal units, so 1 MB is 1,000,000 bytes. They are floats so the divisions in bindView keep
     * their fractions.
     */
    private static final float GB = 1000000000;
    private static final float MB = 1000000;
    private static final float KB = 1000;

    private final Context mContext;
    private final ThreadPoolExecutor mTaskExecutor;

    /**
     * The pattern has no zone field. The zone is whatever setTimeZone last applied, and the JVM
     * default if it was never called.
     */
    private final SimpleDateFormat mFormatter = new SimpleDateFormat("h:mm:ss a");

    /**
     * Set only through setDBCam and read inside doInBackground, so each task uses the value in
     * effect when it runs.
     */
    private boolean mIsDBCam;


    public ClipStackCursorAdapter(Context context, Cursor cursor, ThreadPoolExecutor taskExecutor) {
        // This flag makes the adapter watch the cursor's content and refresh itself on changes.
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);

        mContext = context;
        mTaskExecutor = taskExecutor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ClipViewHolder holder;

        // A freshly inflated view has no tag yet, so its holder is built once here and reused on
        // later binds.
        if (view.getTag() == null) {
            holder = new ClipViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ClipViewHolder) view.getTag();
        }

        // The view may be recycled, so any GIF from the previous row is cleared first.
        holder.mGif.clear();


        //create a new async task to get thumbs
        String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb"));
        // The frame is passed along so the task can reveal it once the thumbnail is ready.
        final GetThumbThread thumbTask = new GetThumbThread(holder.mImageFrame, holder.mImage, thumbUrl);
        holder.mImage.setImageDrawable(null);
        // The tag marks the newest task for this image view, and onPostExecute checks it before
        // applying a result.
        holder.mImage.setTag(thumbTask);
        thumbTask.execute(mTaskExecutor, true);


        // Apply the GIF as the image if it's available
        String movieUrl;
        String gifName = cursor.getString(cursor.getColumnIndex("gif"));
        if (TextUtils.isEmpty(gifName)) {
            holder.mGif.setVisibility(View.GONE);
            holder.mImage.setVisibility(View.VISIBLE);

        } else {
            // Names without "://" get the content host prefix before
            // SharedHttpClient.mapToEnvironment.
            movieUrl = SharedHttpClient.mapToEnvironment(gifName.contains("://") ? gifName : "https://content.example/" + gifName);
            holder.mGif.setGifResource(movieUrl);

            holder.mGif.setVisibility(View.VISIBLE);
            holder.mImage.setVisibility(View.GONE);
            // GIF rows show the frame at once, while still rows reveal it only in onPostExecute.
            holder.mImageFrame.setVisibility(View.VISIBLE);
        }


        // A new GMT calendar is made on each bind. Only its instant matters, since mFormatter
        // supplies the displayed zone.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("start_time")));
        holder.mStartTime.setText(mFormatter.format(calendar.getTime()));

        int length = cursor.getInt(cursor.getColumnIndex("length"));
        holder.mLength.setText(mContext.getString(R.string.clip_length, length));

        long size = cursor.getLong(cursor.getColumnIndex("size"));
        float fSize = size;
        // For example, 1,500,000,000 bytes is at least GB, so "1.500" goes to size_gb. A value
        // under 1000 uses size_b with the raw long.
        if (fSize >= GB) {
            String gbSize = String.format("%.3f", fSize / GB);
            holder.mSize.setText(mContext.getString(R.string.size_gb, gbSize));
        } else if (fSize >= MB) {
            String mbSize = String.format("%.2f", fSize / MB);
            holder.mSize.setText(mContext.getString(R.string.size_mb, mbSize));
        } else if (fSize >= KB) {
            String kbSize = String.format("%.1f", fSize / KB);
            holder.mSize.setText(mContext.getString(R.string.size_kb, kbSize));
        } else {
            holder.mSize.setText(mContext.getString(R.string.size_b, size));
        }

        String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
        // Both "motion" and "pir" prefixes show as motion, and null or anything else shows as
        // unknown.
        if (eventType != null && (eventType.startsWith("motion") || eventType.startsWith("pir"))) {
            holder.mType.setText(R.string.motion);
        } else {
            holder.mType.setText(R.string.unknown_type);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_stack_camera_clip, parent, false);
    }

    public void setDBCam(boolean isDBCam) {
        mIsDBCam = isDBCam;
    }

    /**
     * This affects only rows bound after the call, since the time text is set in bindView.
     */
    public void setTimeZone(TimeZone timeZone) {
        mFormatter.setTimeZone(timeZone);
    }

    /**
     * Loads one thumbnail in the background, using the app bitmap cache before the network, and
     * returns a rounded drawable or null.
     */
    private class GetThumbThread extends AsyncTask<Void, Void, Drawable> {
        final LinearLayout mFrame;
        final ImageView mImageView;
        final String mThumbUrl;

        GetThumbThread(LinearLayout frame, ImageView imageView, String thumbUrl) {
            mFrame = frame;
            mImageView = imageView;
            mThumbUrl = thumbUrl;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            if (TextUtils.isEmpty(mThumbUrl)) {
                return null;
            }

            Bitmap image;
            RoundedBitmapDrawable drawable = null;
            CacheableBitmapDrawable wrapper = App.sBitmapLruCache.get(mThumbUrl);
            if (wrapper != null) {
                image = wrapper.getBitmap();
                drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), image);
                // The radius is one sixteenth of the longer side, so a 320x240 bitmap gets 20 px
                // corners.
                float cornerRadius = Math.max(image.getWidth(), image.getHeight()) / 16.0F;
                drawable.setCornerRadius(cornerRadius);
            } else {
                image = CameraRequest.getThumbnail(mContext, mThumbUrl, mIsDBCam);
                if (image != null) {
                    if (mIsDBCam) {
                        // The crop happens before caching, so cache hits return the already
                        // cropped bitmap.
                        image = ImageUtils.zoomAndCrop(image);
                    }
                    App.sBitmapLruCache.put(mThumbUrl, image);
                    drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), image);
                    float cornerRadius = Math.max(image.getWidth(), image.getHeight()) / 16.0F;
                    drawable.setCornerRadius(cornerRadius);
                }
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // This drops the result of a task whose view has since been rebound. A current task
            // shows the frame even when its result is null.
            if (mImageView.getTag() != this) {
                return;
            }
            mImageView.setImageDrawable(result);
            mFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the row's child views so bindView avoids repeated findViewById calls.
     */
    private static class ClipViewHolder {
        final GIFView mGif;
        final ImageView mImage;
        final LinearLayout mImageFrame;
        final TextView mLength;
        final TextView mSize;
        final TextView mStartTime;
        final TextView mType;

        ClipViewHolder(View view) {
            mGif = view.findViewById(R.id.gif_image);
            mImage = view.findViewById(R.id.clip_image);
            mImageFrame = view.findViewById(R.id.image_frame);
            mLength = view.findViewById(R.id.length);
            mSize = view.findViewById(R.id.size);
            mStartTime = view.findViewById(R.id.start_time);
            mType = view.findViewById(R.id.type);
        }
    }
}
