/*
 * Runs the whole app start against a local AppServer on a free port and saves an image of the main
 * screen it reaches. After the host is set and DebugConfig reloaded, StartTest.startToMainScreen
 * returns the ActivityBookShelf, and StartTest reads its tab names. The decor view is then sized
 * by hand and drawn into a bitmap. The NATIVE graphics mode is what makes the drawing produce real
 * pixels in the PNG.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.AppServer;

/**
 * The start command (see README): starts the server replacement (stubs/server/AppServer) and
 * points the app at it as the debug screen does (its custom host), runs the app as a launcher
 * would, agrees to the privacy dialog, follows the start to the main screen, prints the tab names
 * and writes a screenshot of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(0);
        // commit stores the host synchronously so the reload right after it sees the server's
        // port.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        System.out.println("Server: http://127.0.0.1:" + server.getPort());
        ActivityBookShelf main = StartTest.startToMainScreen();
        System.out.println("Main screen tabs: " + StartTest.tabNames(StartTest.tabs(main)));
        View decor = main.getWindow().getDecorView();
        // Measuring at exactly 1080 by 1920, then laying out at the same bounds, gives every view
        // a size and position before draw. The bitmap has the same size, so the whole screen fits.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if target/ doesn't
        // exist there.
        File out = new File("target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        server.stop();
    }
}
