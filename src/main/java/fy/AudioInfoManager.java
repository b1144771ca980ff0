/*
 * Sends one request per call through an HttpChannel and answers on the callback: event 0 means the
 * request failed and event 5 carries the reply text. The shared instance holds no state, so
 * concurrent loads do not touch each other.
 */
package fy;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

/**
 * Asks the server which audio edition belongs to a book ({@link #AUDIO_URL}?bid=): the answer
 * {code: 0, body: {id, name, autoPlay}} becomes a {@link BookBrowserAudioBean}; any other answer,
 * a book without audio or a failed request reaches {@link AudioInfoCallback#onFailed()}.
 */
public class AudioInfoManager {

    public static final String AUDIO_URL = URL.URL_BASE_PHP + "/zybk/api/book/audio";

    private static final AudioInfoManager INSTANCE = new AudioInfoManager();

    public interface AudioInfoCallback {
        void onLoaded(BookBrowserAudioBean bookBrowserAudioBean);

        void onFailed();
    }

    private AudioInfoManager() {
    }

    public static AudioInfoManager getInstance() {
        return INSTANCE;
    }

    public void loadAudio(String bookId, final AudioInfoCallback callback) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int type, Object data) {
                // Events other than 0 and 5 never reach the callback.
                if (type == 0) {
                    callback.onFailed();
                } else if (type == 5) {
                    BookBrowserAudioBean bean = null;
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        // A code other than 0, or a missing code (read as -1), leaves bean null. A
                        // body that parse turns into null does the same, and both end at onFailed.
                        if (json.optInt("code", -1) == 0) {
                            bean = BookBrowserAudioBean.parse(json.optJSONObject("body"));
                        }
                    } catch (Exception e) {
                        // not JSON: handled as a failure below
                    }
                    if (bean != null) {
                        callback.onLoaded(bean);
                    } else {
                        callback.onFailed();
                    }
                }
            }
        });
        // The book id is appended exactly as given, without URL encoding, before the common
        // parameters are added.
        channel.getUrlString(URL.appendURLParam(AUDIO_URL + "?bid=" + bookId));
    }
}
