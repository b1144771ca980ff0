/*
 * Lists a book's chapters as indented rows with a dot and a divider. Each row is coloured by
 * chapter state: missing chapters are dimmed and the current chapter is accented. The holder
 * remembers the chapter it shows so that applyColors can check it against the current chapter and
 * against the book's missing-chapter records.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class ChapterAdapter extends BaseListAdapter {

	/**
	 * The chapter to highlight, matched by getId(); null highlights none.
	 */
	private ChapterItem currentChapter;

	/**
	 * Indent per level below the top, 15 dp converted to pixels.
	 */
	private int indentPx = Util.dipToPixel(APP.getAppContext(), 15);

	private ReadBook book;

	/**
	 * Accent colour for the current chapter, passed through the night-colour conversion when the
	 * adapter is built.
	 */
	private int accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));

	public ChapterAdapter(List items, ChapterItem currentChapter, int textColor, ReadBook book) {
		super(items, textColor);
		this.currentChapter = currentChapter;
		this.book = book;
	}

	/**
	 * Only rows bound after this call use the new chapter; rows already on screen keep their
	 * colours until they are bound again.
	 */
	public void setCurrentChapter(ChapterItem currentChapter) {
		this.currentChapter = currentChapter;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterViewHolder ch = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_read_chap_item, null);
			TextView tv = (TextView) convertView.findViewById(R.id.item_content_id);
			ch = new ChapterViewHolder();
			ch.content = tv;

			DotImageView div = (DotImageView) convertView.findViewById(R.id.item_dot);
			ch.dot = div;

			ImageView divider = (ImageView) convertView.findViewById(R.id.item_div);
			ch.divider = divider;
		} else {
			ch = (ChapterViewHolder) convertView.getTag();
		}

		ChapterItem chapter = (ChapterItem) this.getItem(position);
		// The holder must hold this row's chapter before applyColors runs, because the colour
		// checks read it.
		ch.chapter = chapter;

		if (chapter != null) {
			String s = chapter.mName;
			if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
				// 1: simplified to traditional
				s = core.convertStrFanJian(s, 1);
			}
			ch.content.setText(s);

			// Level 1 gets no padding; level 3 gets 2 × indentPx, about 30 dp.
			convertView.setPadding((chapter.mLevel - 1) * indentPx, 0, 0, 0);
			// The dot marks top-level chapters only.
			if (chapter.mLevel > 1)
				ch.dot.setVisibility(View.GONE);
			else
				ch.dot.setVisibility(View.VISIBLE);

			ch.applyColors();
		}

		convertView.setTag(ch);
		return convertView;
	}

	class ChapterViewHolder {
		TextView content;
		DotImageView dot;
		ImageView divider;
		ChapterItem chapter;

		/**
		 * The first matching case wins: the chapter's own missing flag, then the current chapter,
		 * then the missing checks for a serial EPUB book and for a catalog book. Otherwise the
		 * plain text colour is used, if set. Dimmed text uses 30% alpha, so alpha 255 becomes 76
		 * (0x4C).
		 */
		public void applyColors() {

			// The divider gets 10% of the text colour's alpha; a text colour of 0 gives a
			// transparent divider.
			float alpha = textColor >>> 24;
			int color = (int) (alpha * 0.1f);
			int lineColor = (color << 24) + (textColor & 0xffffff);

			alpha = textColor >>> 24;
			alpha *= 0.3f;
			color = (int) alpha;
			int textLowAlpha = (color << 24) + (int) (textColor & 0xffffff);

			divider.setBackgroundColor(lineColor);

			// A chapter marked missing is dimmed even when it is the current chapter.
			if (chapter.mMissing) {
				content.setTextColor(textLowAlpha);
				dot.setDotColor(textLowAlpha);
			} else if (currentChapter != null && currentChapter.getId() == chapter.getId()) {
				content.setTextColor(accentColor);
				dot.setDotColor(accentColor);
			} else if (book instanceof SerialEpubBook && SerialEpubBook.isChapterMissing(book.getBookItem().mFile, chapter.getId())) {
				content.setTextColor(textLowAlpha);
				dot.setDotColor(textLowAlpha);
			} else if (book instanceof CatalogBook && ((CatalogBook) book).isChapterMissing(chapter.getId())) {
				content.setTextColor(textLowAlpha);
				dot.setDotColor(textLowAlpha);
			} else if (textColor != 0) {
				content.setTextColor(textColor);
				dot.setDotColor(textColor);
			}
		}
	}

}
