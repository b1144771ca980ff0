/*
 * Prints one message to logcat as several lines, all with the same priority and tag. The lines are
 * an optional top border, the thread name, a slice of the caller's stack, a divider, each message
 * line and a bottom border. Builder fields are copied once into final fields, so a built formatter
 * never changes, and each log call reads the current thread and stack itself.
 */
package com.alberia.logging;

import android.util.Log;

/**
 * Writes a message to logcat, optionally framed by a border, with the calling thread and the
 * calling stack frames above it. Built through Builder.
 */
public final class LogFormatter {

	private static final String TOP = "┌────────────────────────────────────────────────────────";
	private static final String MIDDLE = "├┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄┄";
	private static final String BOTTOM = "└────────────────────────────────────────────────────────";
	private static final String SIDE = "│ ";
	private static final String DEFAULT_TAG = "Logger";

	private final int stackOffset;
	private final int stackDepth;
	private final boolean showThread;
	private final boolean showBorder;
	private final String tag;

	private LogFormatter(Builder builder) {
		stackOffset = builder.stackOffset;
		stackDepth = builder.stackDepth;
		showThread = builder.showThread;
		showBorder = builder.showBorder;
		// A per-call tag passed to log takes precedence over this one.
		tag = builder.tag == null ? DEFAULT_TAG : builder.tag;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public final void log(int priority, String onceTag, String message) {
		String logTag = onceTag == null ? tag : onceTag;
		String side = showBorder ? SIDE : "";
		if (showBorder) {
			Log.println(priority, logTag, TOP);
		}
		if (showThread) {
			Log.println(priority, logTag, side + "Thread: " + Thread.currentThread().getName());
		}
		// A stackDepth of 0 or less skips the stack slice and the stack walk entirely.
		if (stackDepth > 0) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			// Printing starts at the first caller outside this package, shifted by stackOffset.
			// Frames are printed deepest first, each indented three more spaces, so the nearest
			// caller comes last and is the most indented.
			int first = callerIndex(trace) + stackOffset;
			String indent = "";
			// The start index is capped at the last frame. For example, with first at 5 and
			// stackDepth 2, frame 6 is printed and then frame 5.
			for (int i = Math.min(trace.length - 1, first + stackDepth - 1); i >= first; i--) {
				StackTraceElement e = trace[i];
				Log.println(priority, logTag, side + indent + e.getClassName() + "." + e.getMethodName()
						+ " (" + e.getFileName() + ":" + e.getLineNumber() + ")");
				indent += "   ";
			}
		}
		// The divider appears only when a thread line or a stack line was printed above the
		// message.
		if ((showThread || stackDepth > 0) && showBorder) {
			Log.println(priority, logTag, MIDDLE);
		}
		// Each message line gets its own println, so the side border prefixes every line of a
		// multi-line message.
		for (String line : message.split("\n")) {
			Log.println(priority, logTag, side + line);
		}
		if (showBorder) {
			Log.println(priority, logTag, BOTTOM);
		}
	}

	/** The first frame outside the logging package. */
	private static int callerIndex(StackTraceElement[] trace) {
		String pkg = LogFormatter.class.getPackage().getName() + ".";
		// The scan begins at index 3. If every later frame lies in this package, the last frame is
		// used.
		for (int i = 3; i < trace.length; i++) {
			if (!trace[i].getClassName().startsWith(pkg)) {
				return i;
			}
		}
		return trace.length - 1;
	}

	/**
	 * Public defaults are no offset, two frames, thread and border shown, and a null tag that
	 * becomes the default tag.
	 */
	public static final class Builder {
		public int stackOffset;
		public int stackDepth = 2;
		public boolean showThread = true;
		public boolean showBorder = true;
		public String tag;

		private Builder() {
		}

		public final LogFormatter build() {
			return new LogFormatter(this);
		}
	}
}
