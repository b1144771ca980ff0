package com.torbedor.iReader.ui.view.widget.editor;

import android.text.Html;

/** Turns the editor's saved text (HTML) back into styled text. */
public final class ZyEditorHelper {
	private ZyEditorHelper() {
	}

	public static CharSequence fromHtml(String html) {
		return html == null ? "" : Html.fromHtml(html);
	}
}
