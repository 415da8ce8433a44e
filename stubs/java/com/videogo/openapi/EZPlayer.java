// Stand-in for the EZVIZ open SDK's EZPlayer, written for this app (not the SDK itself).
// It plays no real stream: it keeps the play / sound / talk / record state, reports it through
// the Handler given to setHandler (the `what` codes below, which the live view switches on),
// paints a placeholder frame on the surface, counts a stream flow while playing, writes a JPEG
// for capturePicture and creates the file of a local recording.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EZPlayer {
    /** Handler message codes. */
    public static final int MSG_PLAY_SUCCESS = 102;
    public static final int MSG_PLAY_FAIL = 103;
    public static final int MSG_TALK_SUCCESS = 113;
    public static final int MSG_TALK_FAIL = 114;
    public static final int MSG_TALK_STOPPED = 115;
    public static final int MSG_PTZ_FAIL = 124;

    /** Error returned by capturePicture when nothing is playing or the file cannot be written. */
    public static final int CAPTURE_ERROR = -1;

    private final EZGlobalSDK mSdk;
    private final String mSerial;
    private final int mCameraNo;

    private Handler mHandler;
    private SurfaceHolder mSurface;
    private String mVerifyCode;
    private boolean mReleased;
    private boolean mPlaying;
    private long mPlayStartedAt;
    private long mFlowBefore;
    private boolean mSoundOn;
    private boolean mTalking;
    private boolean mMicOn;
    private String mRecordPath;

    EZPlayer(EZGlobalSDK sdk, String serial, int cameraNo) {
        mSdk = sdk;
        mSerial = serial;
        mCameraNo = cameraNo;
    }

    String getSerial() {
        return mSerial;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Null detaches the surface. */
    public synchronized void setSurfaceHold(SurfaceHolder holder) {
        mSurface = holder;
        if (mPlaying) {
            paintFrame();
        }
    }

    public synchronized void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    /** Reports 102 when the camera is online, 103 otherwise. */
    public synchronized boolean startRealPlay() {
        if (mReleased) {
            return false;
        }
        if (!mSdk.isOnline(mSerial)) {
            report(MSG_PLAY_FAIL);
            return true;
        }
        if (!mPlaying) {
            mPlaying = true;
            mPlayStartedAt = SystemClock.uptimeMillis();
        }
        paintFrame();
        report(MSG_PLAY_SUCCESS);
        return true;
    }

    public synchronized boolean stopRealPlay() {
        if (!mPlaying) {
            return false;
        }
        stopVoiceTalk();
        stopLocalRecord();
        mFlowBefore = getStreamFlow();
        mPlaying = false;
        mSoundOn = false;
        return true;
    }

    /** Bytes received since the player was created: 16 KB/s per video level step while playing. */
    public synchronized long getStreamFlow() {
        long flow = mFlowBefore;
        if (mPlaying) {
            long bytesPerSecond = 16L * 1024 * (mSdk.videoLevel(mSerial) + 1);
            flow += (SystemClock.uptimeMillis() - mPlayStartedAt) * bytesPerSecond / 1000;
        }
        return flow;
    }

    public synchronized boolean openSound() {
        mSoundOn = mPlaying;
        return mSoundOn;
    }

    public synchronized boolean closeSound() {
        mSoundOn = false;
        return true;
    }

    /** Reports 113 when talk starts, 114 when the camera cannot talk or nothing plays. */
    public synchronized boolean startVoiceTalk() {
        if (mReleased || !mPlaying
                || mSdk.talkCapability(mSerial) == EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) {
            report(MSG_TALK_FAIL);
            return false;
        }
        mTalking = true;
        // Full duplex talks at once; half duplex waits for setVoiceTalkStatus(true).
        mMicOn = mSdk.talkCapability(mSerial) == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex;
        report(MSG_TALK_SUCCESS);
        return true;
    }

    /** Reports 115 when a talk was going on. */
    public synchronized boolean stopVoiceTalk() {
        if (!mTalking) {
            return false;
        }
        mTalking = false;
        mMicOn = false;
        report(MSG_TALK_STOPPED);
        return true;
    }

    /** Opens (true) or closes the microphone during a talk. */
    public synchronized void setVoiceTalkStatus(boolean talking) {
        mMicOn = mTalking && talking;
    }

    public synchronized boolean isSoundOn() {
        return mSoundOn;
    }

    public synchronized boolean isTalking() {
        return mTalking;
    }

    /** Whether the phone's microphone reaches the camera (during a talk). */
    public synchronized boolean isMicOn() {
        return mMicOn;
    }

    public synchronized boolean isRecording() {
        return mRecordPath != null;
    }

    /** Writes a JPEG placeholder frame to path; 0 on success. */
    public int capturePicture(String path) {
        synchronized (this) {
            if (!mPlaying) {
                return CAPTURE_ERROR;
            }
        }
        Bitmap frame = drawFrame(640, 360);
        OutputStream out = null;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return CAPTURE_ERROR;
            }
            return 0;
        } catch (IOException e) {
            return CAPTURE_ERROR;
        } finally {
            frame.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Creates the file of a local recording; false when nothing plays or one is running. */
    public synchronized boolean startLocalRecordWithFile(String path) {
        if (!mPlaying || mRecordPath != null || path == null) {
            return false;
        }
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            if (!file.exists() && !file.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        mRecordPath = path;
        return true;
    }

    public synchronized boolean stopLocalRecord() {
        if (mRecordPath == null) {
            return false;
        }
        mRecordPath = null;
        return true;
    }

    /** Stops everything and drops pending reports; the player cannot be used afterwards. */
    public synchronized void release() {
        stopRealPlay();
        Handler handler = mHandler;
        if (handler != null) {
            for (int what : new int[]{MSG_PLAY_SUCCESS, MSG_PLAY_FAIL, MSG_TALK_SUCCESS,
                    MSG_TALK_FAIL, MSG_TALK_STOPPED, MSG_PTZ_FAIL}) {
                handler.removeMessages(what);
            }
        }
        mHandler = null;
        mSurface = null;
        mReleased = true;
        mSdk.removePlayer(this);
    }

    synchronized void report(int what) {
        if (mHandler != null && !mReleased) {
            mHandler.sendEmptyMessage(what);
        }
    }

    private Bitmap drawFrame(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawFrameOn(canvas, width, height);
        return bitmap;
    }

    private void drawFrameOn(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(40, 44, 52));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(12, height / 12f));
        canvas.drawText(mSdk.deviceName(mSerial) + " #" + mCameraNo, width / 20f, height / 2f, paint);
    }

    private void paintFrame() {
        SurfaceHolder holder = mSurface;
        if (holder == null) {
            return;
        }
        try {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    drawFrameOn(canvas, canvas.getWidth(), canvas.getHeight());
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        } catch (RuntimeException ignored) {
            // The surface may be gone or not ready; the next setSurfaceHold paints again.
        }
    }
}
