/*
 * Checks the app-wide CrashHandler in three ways. It must be the default uncaught-exception
 * handler once the application has started. It must write a log file containing the stack trace of
 * an exception handed to it. throwCustomCrash must log a Throwable with the given message and the
 * passed exception as its cause, without throwing. logs() joins the text of every file in the log
 * directory and reads a missing directory as empty.
 */
package com.torbedor.iReader.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.PATH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private static String logs() throws Exception {
		StringBuilder text = new StringBuilder();
		File[] files = new File(PATH.getLogDir()).listFiles();
		for (File file : files == null ? new File[0] : files) {
			text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	@Test
	public void theAppsCrashHandlerWritesACrashLogAndCustomCrashesDoNotThrow() throws Exception {
		// the application installed it at start
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		Thread worker = new Thread("reader-worker");
		CrashHandler.getInstance().wrapIgnoreThread(worker);
		// The worker thread is never started; the exception is handed to the handler directly.
		CrashHandler.getInstance().uncaughtException(worker, new IllegalStateException("page cache broken"));
		assertTrue(logs(), logs().contains("java.lang.IllegalStateException: page cache broken"));

		CrashHandler.throwCustomCrash("privacy dialog", new RuntimeException("no window"));
		String logs = logs();
		assertTrue(logs, logs.contains("java.lang.Throwable: privacy dialog"));
		assertTrue(logs, logs.contains("Caused by: java.lang.RuntimeException: no window"));
		// Exactly two files exist after two crashes, so each crash gets its own log file.
		assertEquals(2, new File(PATH.getLogDir()).listFiles().length);
	}
}
