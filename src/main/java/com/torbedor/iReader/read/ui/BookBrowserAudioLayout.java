/*
 * Builds a pill-shaped horizontal bar in code whose play button image and turning icon follow an
 * audio book's playing flag. setData binds the audio and clears any pause, and every change of
 * state then goes through updatePlayState, which picks the button image and starts or stops the
 * icon's rotation. While attached, the bar is registered with the VoiceMediaManager singleton. The
 * singleton's callbacks are posted to the view's queue and applied only when their book id matches
 * the bound audio. pause and resumePlay change only this bar's state; starting the sound is left
 * to the caller.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoiceMediaListener;
import com.torbedor.iReader.voice.media.VoiceMediaManager;

/**
 * The bar offering the audio edition of the open book, over the first page: an icon (turning while
 * the audio plays), "listen: name" and a play/pause button. A tap on the bar and a tap on the button
 * go to their own listeners. While attached it follows the voice player, so the button and the
 * audio's playing flag show whether a chapter of this audio book plays.
 */
public class BookBrowserAudioLayout extends LinearLayout implements VoiceMediaListener {

    /**
     * The only player state treated as playing; any other state reported to onPlayerStateChanged
     * clears the playing flag.
     */
    private static final int STATE_PLAYING = 3;

    private final ImageView iconView;
    private final TextView nameView;
    private final ImageView playButton;
    /**
     * Created on the first start and reused afterwards; stopping cancels it and keeps the object.
     */
    private ObjectAnimator iconAnimator;
    private BookBrowserAudioBean audio;
    /**
     * Set only by pause and cleared by setData, resumePlay, stop and a playing callback; the
     * button image never reads it, because updatePlayState goes by audio.isPlaying().
     */
    private boolean paused;

    public BookBrowserAudioLayout(Context context) {
        this(context, null);
    }

    public BookBrowserAudioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6333333);
        background.setCornerRadius(dp(24));
        setBackground(background);
        setPadding(dp(8), dp(6), dp(8), dp(6));

        iconView = new ImageView(context);
        iconView.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        addView(iconView, new LayoutParams(dp(32), dp(32)));

        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setPadding(dp(8), 0, dp(8), 0);
        // Zero width with weight 1 lets the name take whatever space the icon and button leave,
        // and it is cut with an ellipsis at the end.
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        playButton = new ImageView(context);
        playButton.setScaleType(ImageView.ScaleType.CENTER);
        addView(playButton, new LayoutParams(dp(36), dp(36)));
        // audio is still null here, so this shows the play image with the icon at rest.
        updatePlayState();
    }

    public void setData(BookBrowserAudioBean audio) {
        this.audio = audio;
        // A newly bound audio starts with no pause held, even if the previous one was paused.
        paused = false;
        // "听书：" (listen:)
        nameView.setText(audio == null ? "" : "\u542c\u4e66\uff1a" + (audio.bookName == null ? "" : audio.bookName));
        updatePlayState();
    }

    public void setOnPlayBtnClickListener(View.OnClickListener listener) {
        playButton.setOnClickListener(listener);
    }

    /**
     * The audio is held: the bar shows it paused until it plays again. (The voice player has no
     * pause call yet; the bar only shows the state.)
     */
    public void pause() {
        if (audio == null) {
            return;
        }
        // The flag is cleared directly, so the play image shows at once without waiting for a
        // player callback.
        audio.playing = false;
        paused = true;
        updatePlayState();
    }

    /**
     * Plays again, for the reader's presenter, an audio this bar has paused. The voice player
     * offers no way to resume a held chapter, so the pause is let go and false is returned: the
     * caller then starts the audio itself. False too when nothing is paused or the presenter has
     * no screen any more.
     */
    public boolean resumePlay(FragmentPresenter<?> presenter) {
        if (!paused || audio == null || presenter == null || !presenter.isViewAttached()) {
            return false;
        }
        // The pause is dropped only in this branch; with a detached presenter the bar stays
        // paused.
        paused = false;
        updatePlayState();
        return false;
    }

    /** The bar leaves: its turning icon stops and a pause is forgotten. */
    public void stop() {
        paused = false;
        stopIconAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeListener in onDetachedFromWindow. The call after it catches up on
        // changes missed while detached, and it can now start the animation because
        // isAttachedToWindow is true.
        VoiceMediaManager.getInstance().addListener(this);
        updatePlayState();
    }

    @Override
    protected void onDetachedFromWindow() {
        VoiceMediaManager.getInstance().removeListener(this);
        // Stops the animator so it doesn't keep turning a view that is off screen.
        stopIconAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPlayerStateChanged(final ChapterBean chapter, String message, final int state) {
        // The update is posted to the view's message queue, so the views are changed on the UI
        // thread whatever thread the player calls from. audio is read inside run, so a setData
        // made in between is respected.
        post(new Runnable() {
            @Override
            public void run() {
                // Chapters of other books are ignored: with audio.bookId "123", a chapter of book
                // 456 changes nothing.
                if (audio == null || chapter == null || !isThisAudio(chapter.mBookId)) {
                    return;
                }
                audio.playing = state == STATE_PLAYING;
                // A real play clears any pause the bar held; a state that is not playing leaves
                // paused as it was.
                if (audio.playing) {
                    paused = false;
                }
                updatePlayState();
            }
        });
    }

    @Override
    public void onMediaError(final int bookId, int chapterId, Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                // An error only clears the playing flag and leaves paused as it is.
                if (audio != null && isThisAudio(bookId)) {
                    audio.playing = false;
                    updatePlayState();
                }
            }
        });
    }

    @Override
    public void cancel(int userType, int bookId) {
        // A cancel for a book is handled exactly like a media error for that book, so the bar
        // shows the play image again.
        onMediaError(bookId, 0, null);
    }

    private boolean isThisAudio(int bookId) {
        // The bound audio keeps its id as a string while the player reports an int, so they are
        // compared as text: "42" matches 42, but "042" does not. Every caller checks that audio is
        // non-null first.
        return audio.bookId != null && audio.bookId.equals(String.valueOf(bookId));
    }

    private void updatePlayState() {
        // A null audio counts as not playing.
        boolean playing = audio != null && audio.isPlaying();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The rotation runs only while attached, so calls from the constructor or from setData
        // before attachment leave the icon still.
        if (playing && isAttachedToWindow()) {
            startIconAnimation();
        } else {
            stopIconAnimation();
        }
    }

    private void startIconAnimation() {
        if (iconAnimator == null) {
            // One full turn every 4000 ms, repeated without end at a constant speed.
            iconAnimator = ObjectAnimator.ofFloat(iconView, "rotation", 0f, 360f);
            iconAnimator.setDuration(4000);
            iconAnimator.setRepeatCount(ValueAnimator.INFINITE);
            iconAnimator.setInterpolator(new LinearInterpolator());
        }
        // Keeps repeated updates from restarting the turn at 0 degrees.
        if (!iconAnimator.isRunning()) {
            iconAnimator.start();
        }
    }

    private void stopIconAnimation() {
        if (iconAnimator != null) {
            iconAnimator.cancel();
        }
        // cancel leaves the icon at its last angle, so it is set upright here.
        iconView.setRotation(0f);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
