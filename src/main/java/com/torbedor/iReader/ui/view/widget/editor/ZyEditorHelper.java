/*
 * Static helpers shared by the editor widgets. Emoticons go through the saved text as tags:
 * EmotSaveFormat.toHtml writes an img tag whose alt holds the emoticon's text, and
 * fromHtmlOnlyHandleEmot later swaps each such tag back to that text before Html.fromHtml styles
 * the rest. The keyboard height is stored through SPHelper under one key, so getKeyboardHeight
 * returns what setKeyboardHeight last stored, or the emoticon panel's default before anything is
 * stored. The remaining helpers read orientation and network state from the application context.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutConfig;
import com.vellelor.iReader.dj.zhdu.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the editor's saved text (HTML) back into styled text, and keeps what the editor shares
 * between its uses: the keyboard height last measured, the screen's orientation and network.
 * An emoticon is saved as {@code <img class="emot" src="emot://pack/id" alt="[name]">}.
 */
public final class ZyEditorHelper {
	private ZyEditorHelper() {
	}

	/**
	 * Renaming this key makes stored heights unreachable, so getKeyboardHeight falls back to the
	 * default.
	 */
	private static final String KEY_KEYBOARD_HEIGHT = "zyeditor_keyboard_height";
	/**
	 * Matches only tags where class="emot" comes right after img, as toHtml writes them; group 1
	 * is the alt value, still escaped.
	 */
	private static final Pattern EMOT_TAG = Pattern.compile("<img\\s+class=\"emot\"[^>]*?alt=\"([^\"]*)\"[^>]*>");

	/** What the editor hands its owner: the text to submit, and the requests to insert a picture or books. */
	public interface IInteractListener {
		void submit(ZyEditorView view, String text);

		void insertImg(ZyEditorView view);

		void insertBook(ZyEditorView view, ArrayList<Integer> bookIds);
	}

	/** Told when the editor comes up (the visible height above it and the keyboard's) and when it goes. */
	public interface IUIListener {
		void show(int visibleHeight, int keyboardHeight);

		void hide();
	}

	/** An emoticon as the editor saves it into its text. */
	public static class EmotSaveFormat {
		public String emotId;
		public String packId;
		public String name;
		public int width;
		public int height;
		public int type;
		/** Text that stands for the emoticon where no picture can be shown. */
		public String strChar;

		/** The emoticon's saved form. */
		public String toHtml() {
			// Example: name smile with no strChar gives the alt [smile].
			String alt = strChar != null && strChar.length() > 0 ? strChar : "[" + name + "]";
			// The alt is escaped so markup characters in it cannot end the attribute early;
			// fromHtmlOnlyHandleEmot unescapes it with Html.fromHtml.
			return "<img class=\"emot\" src=\"emot://" + packId + "/" + emotId + "\" width=\"" + width + "\" height=\""
					+ height + "\" alt=\"" + Html.escapeHtml(alt) + "\">";
		}
	}

	public static CharSequence fromHtml(String html) {
		// Emoticon tags become their alt text first, so Html.fromHtml never handles them as
		// images.
		return html == null ? "" : Html.fromHtml(fromHtmlOnlyHandleEmot(html));
	}

	/** The saved text with each emoticon replaced by the text it stands for; the rest stays as saved. */
	public static String fromHtmlOnlyHandleEmot(String html) {
		if (html == null) {
			return null;
		}
		Matcher m = EMOT_TAG.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(Html.fromHtml(m.group(1)).toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The keyboard height last measured, else the emoticon panel's default height. */
	public static int getKeyboardHeight() {
		return SPHelper.getInstance().getInt(KEY_KEYBOARD_HEIGHT, EmotLayoutConfig.defaultHeight);
	}

	public static void setKeyboardHeight(int height) {
		SPHelper.getInstance().setInt(KEY_KEYBOARD_HEIGHT, height);
	}

	/** The navigation bar's height on this device (0 without one). */
	public static int getNavigationHeight(Context context) {
		// A context that is not an Activity, such as the application context, always gives 0.
		return context instanceof android.app.Activity ? DeviceInfor.getNavigationBarHeight((android.app.Activity) context) : 0;
	}

	public static boolean isLandscape() {
		// Reads the application's configuration, not that of a particular view or activity.
		return APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** True when the network is up; else says so and answers false. */
	public static boolean checkNet() {
		// A net type of -1 is taken as no network.
		if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
			APP.showToast(R.string.share_note_network_disconnect_tips);
			return false;
		}
		return true;
	}

	/** Whether the emoticon may be put into the text: it must belong to the pack it was picked from. */
	public static boolean checkItemClick(EmotPackInfo packInfo, EmotInfo emotInfo, String sourceId, String sourceName, int entrance) {
		// EmotInfo does not override equals, so contains matches only the very object the pack
		// holds; a copy with the same id is refused.
		return packInfo != null && emotInfo != null && packInfo.emots.contains(emotInfo);
	}
}
