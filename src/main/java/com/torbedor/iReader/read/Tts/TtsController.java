/*
 * Drives a text-to-speech engine over the reader's layout core. speakPage takes the current page's
 * text and speaks it as one utterance. The engine's done callback, moved onto the main thread,
 * calls onPageSpoken, which turns the page through the core and speaks again, so reading runs as a
 * loop until the core cannot turn, stop is called or the timer fires. The engine is made lazily
 * and may not be ready when asked to speak; speakWhenReady bridges that gap. Status changes go to
 * the TtsListener, muted by notifyEnabled and pauseFlag, and while a chapter is fetched setWaiting
 * holds the loop at the page end until continueAfterNavigation restarts it.
 */
package com.torbedor.iReader.read.Tts;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.Config_Read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Reads the book aloud with the device's text-to-speech engine, page by page: it speaks the
 * current page, then turns to the next one, until the book ends, it is stopped or its timer runs
 * out. The reader forwards page messages and touches to it and hears back through
 * {@link TtsListener}.
 */
public class TtsController {

    /** Minutes of the stop-timer choices (position 0: no timer). */
    static final int[] TIMEOUT_MINUTES = {0, 15, 30, 60, 90};

    /**
     * Prefix of utterance ids; the suffix is utteranceSeq, so only the latest utterance's id
     * matches in onPageSpoken.
     */
    private static final String UTTERANCE_PAGE = "tts_page_";

    private final Context context;
    private final ReadBook book;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LayoutCore layoutCore;
    private TextToSpeech tts;
    private boolean engineReady;
    private TtsListener listener;

    private TTSStatus status = TTSStatus.Stop;
    /** In read-aloud mode (from start() until stopped with exit). */
    private boolean running;
    /** Speak the page once the engine is ready. */
    private boolean speakWhenReady;
    /**
     * 0 or 1, matching the values setMode and onModeChanged use; the constructor maps any nonzero
     * saved mode to 1.
     */
    private int mode;
    private int speed = 50;
    private String voice;
    /**
     * Index into TIMEOUT_MINUTES; 0 means no timer is posted.
     */
    private int timeoutPosition;
    private boolean notifyEnabled = true;
    /**
     * When false, pause() changes the status without telling the listener.
     */
    private boolean pauseFlag = true;
    /**
     * Lets resume() go on even while waiting for a chapter.
     */
    private boolean resumeFlag;
    private boolean waiting;
    /**
     * Set when a page finished while waiting, so the caller knows reading is held at the page end.
     */
    private boolean pendingNavigation;
    /** The page turn under way is our own (the next page to read). */
    private boolean turningPage;
    /**
     * Bumped before each real utterance; done or error callbacks carrying an older id are ignored,
     * which drops callbacks from speech flushed by a later speak or stop.
     */
    private int utteranceSeq;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The timer has fired, so the position is cleared and reported before reading stops
            // and read-aloud mode is left.
            timeoutPosition = 0;
            if (listener != null) {
                listener.onTimeoutChanged(0);
            }
            stop(BID.TTSStopBy.notRecord, true);
        }
    };

    public TtsController(Context context, LayoutCore layoutCore, ReadBook book) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.layoutCore = layoutCore;
        this.book = book;
        // the read-aloud settings saved last time
        Config_Read config = Config_Read.current();
        mode = config.mTTSMode == 0 ? 0 : 1;
        speed = Math.max(0, Math.min(100, config.mTTSSpeed));
        // The saved voice is kept per mode, so the one for the chosen mode is taken.
        voice = mode == 0 ? config.mTTSVoiceL : config.mTTSVoiceO;
    }

    public void setLayoutCore(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void setTtsListener(TtsListener listener) {
        this.listener = listener;
    }

    // ---- the engine

    private void ensureEngine() {
        if (tts != null) {
            return;
        }
        // Stays false until onInit reports success; speakPage waits on it.
        engineReady = false;
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int result) {
                // Engine callbacks are posted to the main-looper handler so all state changes
                // happen on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEngineInit(result == TextToSpeech.SUCCESS);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(final String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageSpoken(utteranceId);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSpeakError();
                    }
                });
            }
        });
    }

    private void onEngineInit(boolean ok) {
        // release() may have dropped the engine before its init came back; the late result is then
        // ignored.
        if (tts == null) {
            return;
        }
        engineReady = ok;
        if (!ok) {
            // A failed init ends read-aloud and drops the engine, so the next start tries a fresh
            // one.
            stop(BID.TTSStopBy.notRecord, true);
            release();
            return;
        }
        // Settings chosen before the engine was ready are applied now; both methods do nothing
        // until engineReady is true.
        applySpeed();
        applyVoice();
        if (speakWhenReady) {
            speakWhenReady = false;
            speakPage();
        }
    }

    private void applySpeed() {
        if (tts != null && engineReady) {
            // speed 0..50 gives a rate of 0.5..1 (normal), 50..100 a rate of 1..2.5
            tts.setSpeechRate(speed <= 50 ? 0.5f + speed / 100f : 1f + (speed - 50) / 50f * 1.5f);
        }
    }

    private void applyVoice() {
        // Named voices need API 21; below it, or with no voice saved, the engine keeps its
        // default.
        if (tts == null || !engineReady || TextUtils.isEmpty(voice) || Build.VERSION.SDK_INT < 21) {
            return;
        }
        Set<Voice> voices = tts.getVoices();
        if (voices == null) {
            return;
        }
        // Matches by the voice's name; a name the engine no longer has leaves the current voice in
        // place.
        for (Voice v : voices) {
            if (voice.equals(v.getName())) {
                tts.setVoice(v);
                return;
            }
        }
    }

    /** Speaks the current page; at an empty page, goes on to the next one. */
    private void speakPage() {
        // With no open book there is nothing to read, so read-aloud ends.
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            stop(BID.TTSStopBy.notRecord, true);
            return;
        }
        if (!engineReady) {
            // The page is spoken from onEngineInit once the engine is ready.
            speakWhenReady = true;
            ensureEngine();
            return;
        }
        String text = layoutCore.getPageContent();
        if (TextUtils.isEmpty(text) || text.trim().length() == 0) {
            // A blank page is passed on with the current id, which matches, so onPageSpoken turns
            // straight to the next page.
            onPageSpoken(UTTERANCE_PAGE + utteranceSeq);
            return;
        }
        // The new id makes any pending callback for the previous utterance stale.
        utteranceSeq++;
        String id = UTTERANCE_PAGE + utteranceSeq;
        if (Build.VERSION.SDK_INT >= 21) {
            // QUEUE_FLUSH drops whatever the engine was still saying, so each call speaks only
            // this page.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), id);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    /** The page is read: turns to the next one and reads it, or stops at the book's end. */
    private void onPageSpoken(String utteranceId) {
        // Ignores callbacks after pause or stop and those for utterances already replaced.
        if (status != TTSStatus.Play || !(UTTERANCE_PAGE + utteranceSeq).equals(utteranceId)) {
            return;
        }
        if (waiting) {
            // The turn is deferred; continueAfterNavigation speaks again once the chapter is
            // there.
            pendingNavigation = true;
            return;
        }
        // onPageMessage ignores page messages while this is set, so the turn made here is not
        // taken for a user's turn.
        turningPage = true;
        boolean turned = layoutCore != null && layoutCore.onNextPage(0, 0);
        turningPage = false;
        if (!turned) {
            // The core could not turn, which is treated as the book's end.
            stop(BID.TTSStopBy.reachEnd, true);
            return;
        }
        speakPage();
    }

    private void onSpeakError() {
        // Only an online-mode error while playing falls back; any other error ends read-aloud.
        if (status == TTSStatus.Play && mode == 1) {
            // the online voice failed: go on with the local engine
            setMode(0);
            if (listener != null) {
                listener.onModeChanged(0);
            }
            speakPage();
            return;
        }
        stop(BID.TTSStopBy.notRecord, true);
    }

    private void setStatus(TTSStatus newStatus) {
        // Repeated statuses are not reported; refreshState reports the status unconditionally.
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        if (notifyEnabled && listener != null) {
            listener.onStatusChanged(newStatus);
        }
    }

    // ---- control

    /** Starts reading aloud at the current page. */
    public void start() {
        // A book that disallows read-aloud leaves everything untouched.
        if (book != null && !book.isTtsEnabled()) {
            return;
        }
        // onTtsEnter fires only on entering the mode, not on a restart while already running.
        if (!running) {
            running = true;
            if (listener != null) {
                listener.onTtsEnter();
            }
        }
        // A fresh start drops any chapter wait left from before.
        waiting = false;
        pendingNavigation = false;
        setStatus(TTSStatus.Play);
        speakPage();
    }

    /** Pauses; with the pause flag cleared the pause is a passing one (a window over the page) and is not reported. */
    public void pause() {
        if (status != TTSStatus.Play) {
            return;
        }
        if (tts != null) {
            // stop() flushes the utterance; since its done callback will not match a playing
            // status, the loop halts here.
            tts.stop();
        }
        boolean notify = notifyEnabled;
        // Notifications are muted for this one status change when pauseFlag is cleared, then
        // restored.
        notifyEnabled = notify && pauseFlag;
        setStatus(TTSStatus.Pause);
        notifyEnabled = notify;
    }

    /** Pauses whatever the flags say, and reports it. */
    public void forcePause() {
        // Both flags are forced on for the call and put back afterwards, so the caller's settings
        // survive.
        boolean notify = notifyEnabled;
        boolean flag = pauseFlag;
        notifyEnabled = true;
        pauseFlag = true;
        pause();
        notifyEnabled = notify;
        pauseFlag = flag;
    }

    /** Reads on from the start of the current page; while waiting for a chapter only a forced resume goes on. */
    public void resume() {
        // Does nothing outside read-aloud mode, while already playing, or while waiting for a
        // chapter unless resumeFlag is set.
        if (!running || status == TTSStatus.Play || (waiting && !resumeFlag)) {
            return;
        }
        waiting = false;
        setStatus(TTSStatus.Play);
        speakPage();
    }

    /** Reads the current page again from its start. */
    public void replay() {
        if (!running) {
            return;
        }
        setStatus(TTSStatus.Play);
        speakPage();
    }

    /** Goes on to the next page and reads it. */
    public void next() {
        if (!running) {
            return;
        }
        setStatus(TTSStatus.Play);
        // The bump makes the id match in onPageSpoken and invalidates the callback of the page
        // being spoken, so the page turns once.
        utteranceSeq++;
        onPageSpoken(UTTERANCE_PAGE + utteranceSeq);
    }

    /** Stops; {@code exit} also leaves read-aloud mode. {@code by} is why it stopped. */
    public void stop(BID.TTSStopBy by, boolean exit) {
        // Prevents a pending engine init from starting speech after the stop.
        speakWhenReady = false;
        if (tts != null) {
            tts.stop();
        }
        setStatus(TTSStatus.Stop);
        // Without exit the mode stays on and resume or replay can continue; with exit the timer
        // and chapter wait are cleared too.
        if (exit) {
            handler.removeCallbacks(timeoutTask);
            waiting = false;
            pendingNavigation = false;
            // onTtsExit fires only once per entry into the mode.
            if (running) {
                running = false;
                if (listener != null) {
                    listener.onTtsExit();
                }
            }
        }
    }

    public void stopTts(BID.TTSStopBy by, boolean exit) {
        stop(by, exit);
    }

    /** The next chapter is being fetched: reading waits at the page's end until it is there. */
    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isPendingNavigation() {
        return pendingNavigation;
    }

    /** The chapter came: reading goes on with it. */
    public void continueAfterNavigation() {
        pendingNavigation = false;
        waiting = false;
        // Reading goes on only if still playing; a pause made during the wait is kept.
        if (running && status == TTSStatus.Play) {
            speakPage();
        }
    }

    /** The chapter to read next could not be fetched: reading ends. */
    public void onChapterLoadFailed() {
        if (running) {
            stop(BID.TTSStopBy.notRecord, true);
        }
    }

    /** The core's page message: a page turned by the user while reading is read from its start. */
    public void onPageMessage(JNIMessageStrs msg, int currentPage, int pageCount) {
        // Own page turns are skipped here because onPageSpoken speaks the new page itself.
        if (running && status == TTSStatus.Play && !turningPage) {
            speakPage();
        }
    }

    /** A touch on the page while reading aloud asks for the read-aloud window. */
    public void onScreenTouched() {
        if (running && listener != null) {
            listener.onRequestShowWindow();
        }
    }

    /** Tells the listener the status again (e.g. after the reader came back to the front). */
    public void refreshState() {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    /**
     * Shows a fixed message through the app's toast.
     */
    public void onPluginTooOld() {
        APP.showToast("朗读插件版本过低，请更新后再使用");
    }

    /** A newer engine is out: the old one is dropped so the next start uses the new one. */
    public void onPluginUpdate() {
        // release() drops the engine; the next speakPage builds it again.
        release();
        APP.showToast("朗读插件有新版本，更新后再使用");
    }

    // ---- state

    public TTSStatus getStatus() {
        return status;
    }

    public boolean isStatus(TTSStatus s) {
        return status == s;
    }

    public boolean isInStatus(TTSStatus s) {
        // Unlike isStatus, it is false outside read-aloud mode, even if a status lingers.
        return running && status == s;
    }

    public boolean isPlaying() {
        return status == TTSStatus.Play;
    }

    public boolean isRunning() {
        return running;
    }

    public void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    public void setPauseFlag(boolean flag) {
        pauseFlag = flag;
    }

    public void setResumeFlag(boolean flag) {
        resumeFlag = flag;
    }

    // ---- settings

    /** 0 the local engine, 1 an online voice; a voice of that kind is taken if the one in use is not. */
    public void setMode(int mode) {
        // The mode is stored even when the engine is not ready; the voice check then waits for a
        // later call.
        this.mode = mode;
        if (Build.VERSION.SDK_INT < 21 || tts == null || !engineReady) {
            return;
        }
        Voice current = tts.getVoice();
        boolean online = mode == 1;
        // A voice of the other kind, or none, is replaced by the first voice of the wanted kind
        // the engine's set yields.
        if (current == null || current.isNetworkConnectionRequired() != online) {
            String[] voices = voices(online, false);
            if (voices.length > 0) {
                setVoice(voices[0]);
            }
        }
    }

    /** Speed 0..100, 50 normal. */
    public void setSpeed(int speed) {
        // Clamped, so -5 becomes 0 and 120 becomes 100.
        this.speed = Math.max(0, Math.min(100, speed));
        applySpeed();
    }

    public void setVoice(String voice) {
        this.voice = voice;
        applyVoice();
    }

    public String getCurrentVoice() {
        // Prefers the engine's actual voice; otherwise the saved name, or an empty string when
        // none is saved.
        if (Build.VERSION.SDK_INT >= 21 && tts != null && engineReady && tts.getVoice() != null) {
            return tts.getVoice().getName();
        }
        return voice == null ? "" : voice;
    }

    /** The stop timer's position in {@link #TIMEOUT_MINUTES}. */
    public int getTimeout() {
        return timeoutPosition;
    }

    public void setTimeout(int position) {
        // Out-of-range positions fall back to 0, no timer; any earlier timer is cancelled before a
        // new one is posted.
        timeoutPosition = position < 0 || position >= TIMEOUT_MINUTES.length ? 0 : position;
        handler.removeCallbacks(timeoutTask);
        if (timeoutPosition > 0) {
            // Example: position 2 is 30 minutes, posted as 30 × 60000 = 1,800,000 ms.
            handler.postDelayed(timeoutTask, TIMEOUT_MINUTES[timeoutPosition] * 60000L);
        }
        if (listener != null) {
            listener.onTimeoutChanged(timeoutPosition);
        }
    }

    public String[] getLocalVoiceList() {
        return voices(false, false);
    }

    public String[] getOnlineVoiceList() {
        return voices(true, false);
    }

    public String[] getLocalVoiceNames() {
        return voices(false, true);
    }

    public String[] getOnlineVoiceNames() {
        return voices(true, true);
    }

    /** The engine's voices that need the network ({@code online}) or not: their ids, or shown names. */
    private String[] voices(boolean online, boolean shownNames) {
        ArrayList<String> list = new ArrayList<String>();
        // Below API 21 or before the engine is ready the list is empty.
        Set<Voice> voices = Build.VERSION.SDK_INT >= 21 && tts != null && engineReady ? tts.getVoices() : null;
        if (voices != null) {
            for (Voice v : voices) {
                if (v.isNetworkConnectionRequired() == online) {
                    // Shown names are the locale's display name, a space, then the voice id.
                    list.add(shownNames ? v.getLocale().getDisplayName() + " " + v.getName() : v.getName());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    // ---- end

    /** Drops the engine (a later start makes a new one). */
    public void release() {
        speakWhenReady = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            // Clearing the field makes ensureEngine build a new engine next time.
            tts = null;
        }
        engineReady = false;
    }

    public void destroy() {
        handler.removeCallbacks(timeoutTask);
        // Stops before the listener is cleared, so onTtsExit still reaches it.
        stop(BID.TTSStopBy.notRecord, true);
        release();
        listener = null;
    }
}
