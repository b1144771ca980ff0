/*
 * Exercises HttpNetBinder's GET, POST, file download and HTTP error paths against a local
 * AppServer. Addresses on service.example reach the server once the custom host is set in the
 * debug prefs. Each request reports through an IHttpListener. Events records every event code with
 * its payload, and await idles the main looper until an end code arrives. Besides the end codes, 7
 * carries the target file, 4 the receive progress and 11 the error status.
 */
package com.torbedor.iReader.module.driver.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HttpNetBinderTest {

    /** Records a request's events until its end event (0 fail or 5 success). */
    static class Events implements IHttpListener {
        /**
         * codes and payloads are filled in step, so the index of a code in codes finds its payload
         * in payloads.
         */
        final List<Integer> codes = new ArrayList<>();
        final List<Object> payloads = new ArrayList<>();

        @Override
        public void onHttpEvent(int what, Object obj) {
            codes.add(what);
            payloads.add(obj);
        }

        Events await() throws InterruptedException {
            // Runs up to 500 rounds of 10 ms. It asserts nothing itself, so a request that never
            // ends shows up in the later assertions on codes.
            for (int i = 0; i < 500 && !(codes.contains(0) || codes.contains(5)); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }

        Object last() {
            // Gives the payload of the latest event, which after await is the end event's.
            return payloads.get(payloads.size() - 1);
        }
    }

    @Test
    public void getPostAndDownloadReachTheServerWithProgressAndErrorEvents() throws Exception {
        AppServer server = AppServer.start(0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                    .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
            DebugConfig.reload();
            HttpNetBinder binder = new HttpNetBinder();
            // addresses on the app's own host are moved onto the server by every entry point
            String upload = "https://service.example/api/event/upload";

            Events get = new Events();
            binder.getUrlString("https://service.example/api/client/addr", null, 0, get);
            assertEquals(Collections.singletonList(5), get.await().codes);
            assertEquals("127.0.0.1", new JSONObject((String) get.last()).getString("body"));

            Events post = new Events();
            // The body 1 and the upload the server stored under topic plugin show that the map was
            // sent as the form k=v.
            binder.onPost(upload + "?topic=plugin", Collections.singletonMap("k", "v"), post);
            assertEquals(Collections.singletonList(5), post.await().codes);
            assertEquals(1, new JSONObject((String) post.last()).getInt("body"));
            assertEquals(Collections.singletonList("k=v"), server.uploads("plugin"));

            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plugin/download.txt");
            Events download = new Events();
            // Downloading the same topic returns the stored k=v, which is 3 bytes. The events are
            // a 7 with the target path and size 3 first, then progress, and a 5 last.
            binder.getUrlFile(upload + "?topic=plugin", file.getPath(), download);
            download.await();
            assertEquals(Integer.valueOf(7), download.codes.get(0));
            assertEquals(file.getPath(), ((DATA_ON_FILE) download.payloads.get(0)).filePathName);
            assertEquals(3, ((DATA_ON_FILE) download.payloads.get(0)).fileSize);
            // lastIndexOf(4) picks the final progress event, which must report the whole body: 3
            // of 3.
            DATA_ON_RECV progress = (DATA_ON_RECV) download.payloads.get(download.codes.lastIndexOf(4));
            assertEquals(3, progress.recvLength);
            assertEquals(3, progress.contentLength);
            assertEquals(Integer.valueOf(5), download.codes.get(download.codes.size() - 1));
            assertEquals("k=v", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            // no topic: the server answers 400, the listener gets the status and body, then the failure
            Events error = new Events();
            binder.getUrlString(upload, null, 0, error);
            // The 400 arrives as an 11 carrying the status code and response body, followed by the
            // failure 0.
            assertEquals(Arrays.asList(11, 0), error.await().codes);
            DATA_ON_ERR_STATUS status = (DATA_ON_ERR_STATUS) error.payloads.get(0);
            assertEquals(400, status.statusCode);
            assertTrue(status.data, status.data.contains("no topic"));
        } finally {
            server.stop();
        }
    }
}
