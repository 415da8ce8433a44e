/*
 * Binds each row of a clips cursor into a RecyclerView item that shows the start time, length, a
 * readable size, the event type and a still thumbnail or animated GIF, and tapping the item opens
 * VideoPlayerActivity for that clip. The constructor queries the cameras provider once for the
 * device's hardware id and key code and derives the doorbell flag from them. Every bind and every
 * thumbnail load reuses those values. Thumbnails load off the UI thread through GetThumbTask on
 * the supplied executor, first from App.sBitmapLruCache and then from the network. Each image
 * view's tag names its newest task, so a recycled view shows only its current row's image.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.adapters.viewholders.ClipViewHolder;
import com.telvilix.content.CamerasTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ClipCursorAdapter extends CursorRecyclerViewAdapter<ClipViewHolder> {

    /**
     * Decimal units, so 1 KB is 1000 bytes, not 1024. They are floats so the divisions in
     * onBindViewHolder keep their fractions.
     */
    private static final float GB = 1000000000;
    private static final float MB = 1000000;
    private static final float KB = 1000;

    private final Context mContext;
    /**
     * One instance is shared by every bind. Only the instant it holds matters, because printing
     * goes through mFormatter's own time zone.
     */
    private final Calendar mCalendar;
    private final LayoutInflater mInflater;
    private final ThreadPoolExecutor mTaskExecutor;

    /**
     * Prints in the camera time zone given to the constructor, and "zzz" appends that zone's short
     * name.
     */
    private final SimpleDateFormat mFormatter = new SimpleDateFormat(
        "h:mm:ss a zzz");

    private String mDeviceName;
    private final String mDeviceId;
    private final String mSerialNumber;

    /**
     * These are filled by the constructor lookup and stay null or false if the provider returns no
     * row for the device.
     */
    private String mHardwareId;
    private boolean mIsDBCam;
    private String mKeyCode;

    public ClipCursorAdapter(Context context, String deviceId, String serialNumber, TimeZone timeZone, ThreadPoolExecutor taskExecutor) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDeviceId = deviceId;
        mSerialNumber = serialNumber;
        mFormatter.setTimeZone(timeZone);
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        mTaskExecutor = taskExecutor;

        // Only the first matching row is read, and the cursor is closed before the constructor
        // returns.
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId),
                new String[]{"hardware_id", "key_code"},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mHardwareId = cursor.getString(cursor.getColumnIndex("hardware_id"));
                mIsDBCam = CameraUtils.isDoorbell(mHardwareId);
                mKeyCode = cursor.getString(cursor.getColumnIndex("key_code"));
            }
            cursor.close();
        }
    }

    @Override
    public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_item_camera_clip, parent, false);

        return new ClipViewHolder(view, null, null);
    }

    @Override
    public void onBindViewHolder(ClipViewHolder holder, Cursor cursor) {
        // start_time is taken as epoch milliseconds.
        mCalendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("start_time")));
        holder.mStart.setText(mFormatter.format(mCalendar.getTime()));

        int length = cursor.getInt(cursor.getColumnIndex("length"));
        holder.mDuration.setText(mContext.getString(R.string.clip_length, length));

        long size = cursor.getLong(cursor.getColumnIndex("size"));
        // The first threshold reached picks the unit. For example, 2,500,000 bytes is at least MB,
        // so "2.50" goes to size_mb, while 999 bytes falls through to size_b with the raw long.
        float fSize = size;
        if (fSize >= GB) {
            // String.format uses the default locale, so the decimal separator can be a comma.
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
        // Event types that start with "motion" or "pir" both show as motion. Null or any other
        // value shows as unknown.
        if (eventType != null && (eventType.startsWith("motion") || eventType.startsWith("pir"))) {
            holder.mType.setText(R.string.motion);
        } else {
            holder.mType.setText(R.string.unknown_type);
        }

        // The holder may be recycled, so the previous row's still and GIF are cleared before the
        // new loads start.
        holder.mImage.setImageDrawable(null);
        holder.mGIFView.clear();

        String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb"));
        final GetThumbTask thumbTask = new GetThumbTask(holder.mImage, thumbUrl);
        // The tag marks this task as the newest for the view. onPostExecute compares against it,
        // so a slower task from an earlier bind cannot overwrite this row.
        holder.mImage.setTag(thumbTask);
        thumbTask.execute(mTaskExecutor, true);

        // Apply the GIF as the image if it's available
        String gifName = cursor.getString(cursor.getColumnIndex("gif"));
        if (TextUtils.isEmpty(gifName)) {
            holder.mGIFView.setVisibility(View.GONE);
            holder.mImage.setVisibility(View.VISIBLE);
        } else {
            // A name without "://" is treated as relative and prefixed with the content host, and
            // the result then passes through SharedHttpClient.mapToEnvironment.
            String movieUrl = SharedHttpClient.mapToEnvironment(gifName.contains("://") ? gifName : "https://content.example/" + gifName);
            holder.mGIFView.setGifResource(movieUrl);

            holder.mGIFView.setVisibility(View.VISIBLE);
            holder.mImage.setVisibility(View.GONE);
        }

        // The URL is resolved now because the cursor moves on after binding. The listener captures
        // only this string.
        final String clipUrl = CameraUtils.getClipUrl(mContext, cursor);
        holder.mImage.setOnClickListener(view -> {
            // The same relative-path rule as the GIF applies here, but it runs at tap time.
            String videoUrl = SharedHttpClient.mapToEnvironment(clipUrl.contains("://") ? clipUrl : "https://content.example/" + clipUrl);
            Intent videoIntent = new Intent(mContext, VideoPlayerActivity.class);
            videoIntent.putExtra("extra_camera_name", mDeviceName);
            videoIntent.putExtra("extra_video_url", videoUrl);

            videoIntent.putExtra("extra_device_id", mDeviceId);
            videoIntent.putExtra("extra_camera_serial_number", mSerialNumber);
            videoIntent.putExtra("extra_camera_key_code", mKeyCode);
            videoIntent.putExtra("extra_doorbell", mIsDBCam);

            videoIntent.putExtra("extra_hardware_id", mHardwareId);
            mContext.startActivity(videoIntent);
        });
        // A row with a GIF shows it in place of the still, so a tap on it plays the clip too.
        holder.mGIFView.setOnClickListener(view -> holder.mImage.performClick());
    }

    @Override
    public void onViewRecycled(ClipViewHolder holder) {
        // Clears the GIF of a holder that is leaving the screen, before the base class handles
        // recycling.
        holder.mGIFView.clear();
        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes whenever rows before it are added or
        // removed.
        return position;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * Loads one thumbnail in the background and returns it as a rounded drawable, or null when the
     * URL is empty or the fetch returns no bitmap.
     */
    private class GetThumbTask extends AsyncTask<Void, Void, Drawable> {
        final ImageView mImageView;
        final String mThumbUrl;

        GetThumbTask(ImageView imageView, String thumbUrl) {
            mImageView = imageView;
            mThumbUrl = thumbUrl;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            // Returning null makes onPostExecute set a null drawable, which leaves the view blank.
            if (TextUtils.isEmpty(mThumbUrl)) {
                return null;
            }

            Bitmap image;
            RoundedBitmapDrawable drawable = null;
            // The cache key is the raw thumb string, not the prefixed URL, and the put below uses
            // the same key.
            CacheableBitmapDrawable wrapper = App.sBitmapLruCache.get(mThumbUrl);
            if (wrapper != null) {
                image = wrapper.getBitmap();
                drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), image);
                // The radius is one sixteenth of the longer side, so a 640x480 bitmap gets 40 px
                // corners.
                float cornerRadius = Math.max(image.getWidth(), image.getHeight()) / 16.0F;
                drawable.setCornerRadius(cornerRadius);
            } else {
                String url = mThumbUrl.contains("://") ? mThumbUrl :
                    "https://content.example/" + mThumbUrl;
                image = CameraRequest.getThumbnail(mContext, url, mIsDBCam);
                if (image != null) {
                    if (mIsDBCam) {
                        // Doorbell images are zoomed and cropped before they are cached, so a
                        // cache hit needs no further cropping.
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
            // A result is applied only if this task is still the view's tag.
            if (mImageView.getTag() == this) {
                mImageView.setImageDrawable(result);
            }
        }
    }

}
