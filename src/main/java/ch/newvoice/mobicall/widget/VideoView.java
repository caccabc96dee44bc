/*
 * Rebuilds the player for every URI: setVideoURI releases the old player and opens a new
 * AndroidMediaPlayer that prepares asynchronously. The surface callbacks keep the current holder
 * and attach it to, or detach it from, any live player, so the surface and the URI may arrive in
 * either order. mPrepared and mStartWhenPrepared together decide whether start() plays at once or
 * waits for the prepared callback.
 */
package ch.newvoice.mobicall.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays a video URI (file or stream) on a surface through an {@link IMediaPlayer}. Listeners may be set
 * before or after the URI; {@link #start()} before the player is prepared starts it once prepared. An
 * optional buffering indicator is shown while the player prepares or buffers.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

    private Uri mUri;
    private IMediaPlayer mPlayer;
    private SurfaceHolder mHolder;
    /**
     * Set only by the prepared callback and cleared by stopPlayback. start, isPlaying and the stop
     * in stopPlayback check it.
     */
    private boolean mPrepared;
    private boolean mStartWhenPrepared;
    private View mBufferingIndicator;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A pending start from an earlier URI is dropped, so the new video waits for its own
        // start() call.
        mStartWhenPrepared = false;
        openVideo();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setMediaBufferingIndicator(View indicator) {
        if (mBufferingIndicator != null) {
            mBufferingIndicator.setVisibility(View.GONE);
        }
        mBufferingIndicator = indicator;
        // The new indicator shows at once when a player exists but is not yet prepared. The old
        // indicator is hidden so it cannot stay visible.
        showBuffering(mPlayer != null && !mPrepared);
    }

    public void start() {
        if (mPlayer != null && mPrepared) {
            mPlayer.start();
        } else {
            // Without a prepared player the request is remembered and carried out in the prepared
            // callback, after the user's listener. stopPlayback or a new URI clears it.
            mStartWhenPrepared = true;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            if (mPrepared) {
                // The player is stopped only when prepared, but released in every case, and the
                // reference is dropped so later calls see no player.
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mStartWhenPrepared = false;
        showBuffering(false);
    }

    private void openVideo() {
        // Any earlier player is released first, so at most one player exists per view.
        stopPlayback();
        if (mUri == null) {
            return;
        }
        IMediaPlayer player = new AndroidMediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            showBuffering(false);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mStartWhenPrepared) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            showBuffering(false);
            // The error counts as handled only when a listener exists and returns true.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                showBuffering(true);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                showBuffering(false);
            }
            return false;
        });
        try {
            player.setDataSource(getContext(), mUri);
            // A surface created before the URI is attached here; otherwise surfaceCreated attaches
            // it later.
            if (mHolder != null) {
                player.setDisplay(mHolder);
            }
            player.prepareAsync();
            showBuffering(true);
        } catch (Exception e) {
            // The error listener hears of a source that can't be opened.
            stopPlayback();
            // The listener receives the released player with MEDIA_ERROR_UNKNOWN and extra 0.
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void showBuffering(boolean show) {
        if (mBufferingIndicator != null) {
            mBufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder is forgotten and the player detached, so a later openVideo or surfaceCreated
        // attaches only a surface that exists.
        mHolder = null;
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
        }
    }
}
