/*
 * Plays one recorded camera clip. The clip is streamed over HTTP or HLS, or read from a copy the
 * system download manager has already saved, and the user can save it to the public Movies folder.
 * The launching intent supplies the camera and clip details. onNewIntent copies them into fields
 * and calls setupMedia, which looks up the clip's start time in the clips content provider,
 * derives the local file path from it and picks the source. getLocalFile is shared by the download
 * request and the saved-copy check, so both use one path. A receiver registered in onCreate offers
 * to open finished downloads, and setupUI sizes and zooms the video surface for the current
 * orientation.
 */
package com.telvilix.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.material.snackbar.Snackbar;
import com.otaliastudios.zoom.ZoomSurfaceView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.io.File;
import java.util.Date;

public class VideoPlayerActivity extends BasePlayerActivity implements View.OnClickListener
{
	public static final String EXTRA_VIDEO_URL     = "extra_video_url";
	/**
	 * Clip start time in milliseconds, read from the clips table by setupMedia. It names the local
	 * file, so it stays 0 when no clip row matches.
	 */
	private              long   mStart              = 0x00;
	private              String mVideoUrl;
	private SimpleExoPlayer  mExoPlayer;
	private ZoomSurfaceView  mPlayerView;
	private ImageView        mDownload;
	private DownloadManager  mDlMan;
	/**
	 * Registered in onCreate and unregistered in onDestroy. When a download completes, it shows a
	 * snackbar whose action opens the saved clip.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (TextUtils.isEmpty(action))
			{
				return;
			}

			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
			{
				// 0 is the fallback when the extra is absent, so such a broadcast has no download
				// to look up.
				final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
				if (downloadId == 0L)
				{
					return;
				}

				final Uri    uri      = mDlMan.getUriForDownloadedFile(downloadId);
				final String mimeType = mDlMan.getMimeTypeForDownloadedFile(downloadId);
				// A null URI means the download did not succeed, so there is no clip to open.
				if (uri == null)
				{
					return;
				}

				// LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or replaced.
				Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.video_clip_download_success, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(R.string.view_clip, view ->
				{
					Intent rulesIntent = new Intent(Intent.ACTION_VIEW);
					rulesIntent.setDataAndType(uri, mimeType);
					// The receiving viewer needs this grant to read the download manager's content
					// URI.
					rulesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					// The chooser lets the user pick which installed app opens the clip.
					Intent sendIntent = Intent.createChooser(rulesIntent, getString(R.string.view_clip));
					startActivity(sendIntent);
				});
				snackbar.show();
			}
		}
	};

	/**
	 * Queues mVideoUrl with the system download manager at the Movies-relative path from
	 * getLocalFile, which is the same path setupMedia checks later. onClick calls this only once
	 * storage write permission is held.
	 */
	private void downloadFile()
	{
		final Uri  uri  = Uri.parse(mVideoUrl);
		final File file = getLocalFile();

		final DownloadManager.Request req = new DownloadManager.Request(uri);
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		// Mobile data or Wi-Fi is allowed, but not while roaming.
		req.setAllowedOverRoaming(false);
		req.setTitle(mCameraName);
		req.setDescription(file.getName());
		req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, file.getPath());
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		req.setMimeType("video/mp4");
		req.allowScanningByMediaScanner();
		// Uses the same user agent as the HTTP data source in setupMedia.
		req.addRequestHeader("User-Agent", App.sUserAgent);

		mDlMan.enqueue(req);

		// Hide the download button.
		mDownload.setVisibility(View.GONE);
	}

	/**
	 * Builds the relative path app name / serial number / formatted mStart + ".mp4". downloadFile
	 * and setupMedia both resolve it against the Movies directory. If mStart was never loaded, the
	 * name is formatted from time 0.
	 */
	private File getLocalFile()
	{
		final String     filename = sFormatter.format(new Date(mStart)) + ".mp4";
		final File       root         = new File(getString(R.string.app_name));
		final File       path     = new File(root, mSerialNumber);
		return new File(path, filename);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.download:
				// Without the permission, maybeGetSdCardPermission is called instead. A grant for
				// request code 100 re-enters this method through onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					downloadFile();
				} else
				{
					maybeGetSdCardPermission();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The base class can finish the activity in its own onCreate. When that happens nothing
		// below is set up, which the null check in onDestroy relies on.
		if (isFinishing())
		{
			return;
		}

		setContentView(R.layout.activity_video_player);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mPlayerArea = findViewById(R.id.player_area);

		mPlayerView = findViewById(R.id.player);

		mControlsArea = findViewById(R.id.controls_area);

		mDownload = findViewById(R.id.download);
		mDownload.setOnClickListener(this);

		mDlMan = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

		mExoPlayer = new SimpleExoPlayer.Builder(this).build();
		mExoPlayer.addVideoListener(new VideoListener() {
			@Override
			public void onVideoSizeChanged(int w, int h, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
				// Gives the zoom view the decoded frame size so it can scale the content within
				// the surface.
				mPlayerView.setContentSize(w, h);
			}
		});
		mPlayerView.addCallback(new ZoomSurfaceView.Callback() {
			@Override
			public void onZoomSurfaceCreated(@NonNull ZoomSurfaceView view) {
				// Video is rendered only once the zoom view's surface exists.
				mExoPlayer.setVideoSurface(view.getSurface());
			}

			@Override
			public void onZoomSurfaceDestroyed(@NonNull ZoomSurfaceView view) {
			}
		});

		final PlayerControlView pcv = findViewById(R.id.player_options);
		pcv.setPlayer(mExoPlayer);
		// A negative timeout keeps the controls visible instead of hiding them automatically.
		pcv.setShowTimeoutMs(-1);

		// onNewIntent(getIntent()) below reloads every field, mVideoUrl included, from the
		// launching intent.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("url")) {
				mVideoUrl = savedInstanceState.getString("url");
			}
			getSupportActionBar().setTitle(mCameraName);
		}

		registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Sends the launching intent through the same path as later intents, so fields,
		// notifications and media are set up in one place.
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.video_clip_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Both are set up in onCreate only when the base class did not finish the activity.
		if (mExoPlayer != null)
		{
			mExoPlayer.release();

			unregisterReceiver(mReceiver);
		}

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// String concatenation turns a missing extra into the text "null" rather than a null
		// reference. mDeviceId is read without it and may stay null.
		mCameraName = "" + intent.getStringExtra("extra_camera_name");
		mSerialNumber = "" + intent.getStringExtra("extra_camera_serial_number");
		mDeviceId = intent.getStringExtra("extra_device_id");
		mVideoUrl = "" + intent.getStringExtra(EXTRA_VIDEO_URL);
		mKeyCode = "" + intent.getStringExtra("extra_camera_key_code");
		mHardwareId = "" + intent.getStringExtra("extra_hardware_id");

		final boolean isDoorbell = intent.getBooleanExtra("extra_doorbell", false);

		// remove the notification for this clip
		final NotificationManager notificationManager = (NotificationManager)getSystemService(
				NOTIFICATION_SERVICE);
		// setupUI treats the aspect as height divided by width.
		mAspect = CameraUtils.getAspect(mHardwareId);

		// Cancels the notification tagged with the device id whose id is the doorbell or the video
		// group resource id.
		if (isDoorbell)
		{
			notificationManager.cancel(mDeviceId, R.string.notif_channel_group_id_doorbell);
		}
		else
		{
			notificationManager.cancel(mDeviceId, R.string.notif_channel_group_id_video);
		}

		getSupportActionBar().setTitle(mCameraName);

		setupMedia();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.live_view)
		{
			Intent intent = new Intent(VideoPlayerActivity.this,
			                           EzVizLivePlayerActivity.class);
			// Hands every extra of the launching intent to the live player, then finishes so Back
			// does not return to the clip.
			intent.putExtras(getIntent());
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// stop() leaves the player idle. retry() in onResume prepares the last source again.
		mExoPlayer.stop();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		// Only a grant for request code 100 re-runs the download click. Any other result just goes
		// on to the base class.
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			onClick(mDownload);
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// Re-prepares the source that onPause stopped, so playback resumes when the screen
		// returns.
		mExoPlayer.retry();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the clip URL under the key that onCreate reads back.
		outState.putString("url", mVideoUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// When the validate-on-resume setting is on, leaving the screen closes it instead of
		// keeping it in the back stack.
		if (Persistence.getValidateOnResume(this))
		{
			finish();
		}
	}

	/**
	 * Loads the clip's start time, then plays a confirmed local copy if there is one and streams
	 * mVideoUrl otherwise, and starts playback as soon as the player is ready.
	 */
	private void setupMedia()
	{
		final Uri    uri = Uri.parse(mVideoUrl);
		final String path = uri.getLastPathSegment();
		// Matches this device's clips whose url or mediumUrl ends with the URL's last path
		// segment. For example, a URL ending in clip7.mp4 matches any stored URL ending that way.
		// Only the first row is used.
		Cursor c = getContentResolver().query(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, mDeviceId),
		                                  null,
		                                        "url LIKE ? OR mediumUrl LIKE ?",
		                                  new String[] { "%" + path, "%" + path },
		                                  null);
		if (c != null) {
			if (c.moveToFirst()) {
				mStart = c.getLong(c.getColumnIndex("start_time"));
			}
			c.close();
		}

		boolean  downloaded  = false;
		Uri fileUri = null;

		// Without storage permission the saved copy is not checked and the clip streams.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			File hc     = new File(sdcard, getLocalFile().getPath());
			if (hc.exists())
			{
				fileUri = Uri.fromFile(hc);

				// A file that merely exists does not count. The download manager must also list a
				// successful download whose local URI string equals this file URI.
				final String fileString = fileUri.toString();
				final DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				Cursor cursor = mDlMan.query(query);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							if (fileString.equals(localUri))
							{
								downloaded = true;
								break;
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		}

		BaseMediaSource source = null;
		if (downloaded) {
			DataSource.Factory factory = new FileDataSourceFactory();
			source = new ProgressiveMediaSource.Factory(factory).createMediaSource(fileUri);

			// A saved copy is already present, so the download button is hidden.
			mDownload.setVisibility(View.GONE);
		} else {
			// HTTP with the app's user agent, 8000 ms connect and read timeouts, and redirects
			// allowed between http and https.
			DataSource.Factory factory = new DefaultHttpDataSourceFactory(App.sUserAgent, null, 8000, 8000, true);
			// The .m3u8 extension selects HLS. Chunkless preparation takes track formats from the
			// playlist rather than loading media chunks first.
			if (mVideoUrl.endsWith(".m3u8")) {
				source = new HlsMediaSource.Factory(factory).setAllowChunklessPreparation(true).createMediaSource(uri);
			} else {
				source = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
			}
		}
		mExoPlayer.prepare(source);
		mExoPlayer.setPlayWhenReady(true);
	}

	/**
	 * Sizes the player area and the surface for the current orientation. In portrait the bars and
	 * controls show; in landscape they are hidden and the video gets the height above the
	 * controls. For example, in portrait a 1080 px width with aspect 0.5625 gives height
	 * (int)(1080 × 0.5625) = 607 px.
	 */
	@Override
	void setupUI() {
		final DisplayMetrics dm            = getResources().getDisplayMetrics();
		// Reserves 86 dp for the controls, converted to pixels; at density 2.625 that is 225 px.
		final int            controlHeight = (int)(86f * dm.density);
		int                  mediaWidth;
		int                  mediaHeight;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			show();
			// For the 4:3 value, the height is whatever the screen has left after the status bar,
			// action bar, a 156 dp margin and the controls, and the width is derived from that
			// height.
			if (mAspect == 4f / 3f)
			{
				final int margin = (int)(156f * dm.density);
				mediaHeight = dm.heightPixels - mStatusBarHeight - mActionBarHeight - margin - controlHeight;
				mediaWidth = (int)(mediaHeight / mAspect);
			}
			else
			{
				mediaWidth = dm.widthPixels;
				mediaHeight = (int)(mediaWidth * mAspect);
			}
			mControlsArea.setVisibility(View.VISIBLE);
		}
		else
		{
			hide();
			mediaHeight = (dm.heightPixels - controlHeight);
			mediaWidth = (int)(mediaHeight / mAspect);
			// If the width from the full height overflows the screen, the loop lowers the width
			// one pixel at a time from the screen width until width × aspect fits. For example,
			// 855 px of height with aspect 0.3 gives width 2850; on a 2000 px screen the loop
			// starts at 2000, where 600 px already fits.
			if (mediaWidth > dm.widthPixels)
			{
				// shrink the width until the resulting height fits above the controls
				for (mediaWidth = dm.widthPixels; (int)(mediaWidth * mAspect) > dm.heightPixels - controlHeight; mediaWidth--)
				{
				}

				mediaHeight = (int)(mediaWidth * mAspect);
			}

			mControlsArea.setVisibility(View.GONE);
		}

		final LinearLayout.LayoutParams outerParams = (LinearLayout.LayoutParams)mPlayerArea.getLayoutParams();
		// The outer area always spans the screen width, while the inner surface takes the computed
		// media size.
		outerParams.width = dm.widthPixels;
		outerParams.height = mediaHeight;

		final RelativeLayout.LayoutParams innerParams = (RelativeLayout.LayoutParams)mPlayerView.getLayoutParams();
		innerParams.width = mediaWidth;
		innerParams.height = mediaHeight;

		// Requests a new layout pass so the changed parameters of both views take effect.
		mPlayerArea.requestLayout();

		// Starts at a low zoom, animates to the final zoom after 500, and raises the minimum to
		// that zoom after 1000, so the user cannot zoom out past it afterward. The 4:3 value uses
		// 0.75 to 1.25; other aspects use 0.9 to 1.
		if (mAspect == 4f / 3f) {
			mPlayerView.setMinZoom(0.75f, 0);
			mPlayerView.zoomTo(0.75f, false);
			new HandledRunnable() {
				@Override
				public void run() {
					mPlayerView.zoomTo(1.25f, true);
				}
			}.executeDelayed(500);
			new HandledRunnable() {
				@Override
				public void run() {
					mPlayerView.setMinZoom(1.25f, 0);
				}
			}.executeDelayed(1000);
		} else {
			mPlayerView.setMinZoom(0.9f, 0);
			mPlayerView.zoomTo(0.9f, false);
			new HandledRunnable() {
				@Override
				public void run() {
					mPlayerView.zoomTo(1f, true);
				}
			}.executeDelayed(500);
			new HandledRunnable() {
				@Override
				public void run() {
					mPlayerView.setMinZoom(1f, 0);
				}
			}.executeDelayed(1000);
		}
	}
}
