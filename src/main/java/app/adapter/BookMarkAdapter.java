/*
 * Builds one list row per bookmark, showing its summary, its formatted date and how far into the
 * book it sits. Recycled rows are reused through a holder kept in the view tag. When a text colour
 * is set, the row's colours are derived from it.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import java.util.List;

public class BookMarkAdapter extends BaseListAdapter {

	public BookMarkAdapter(List items, int textColor) {
		super(items, textColor);
	}

	@SuppressLint( { "DefaultLocale", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The holder caches the three text views and the divider, so findViewById runs only when a
		// row is first inflated.
		BookMarkViewHolder ch = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
			TextView content = (TextView) convertView.findViewById(R.id.item_content_id);
			TextView date = (TextView) convertView.findViewById(R.id.item_content_date_id);
			TextView p = (TextView) convertView.findViewById(R.id.item_content_p_id);
			ImageView divider = (ImageView) convertView.findViewById(R.id.item_div);

			ch = new BookMarkViewHolder();
			ch.title = content;
			ch.date = date;
			ch.summary = p;
			ch.divider = divider;
		} else {
			// Every call to getView stores the holder in the tag below, so a recycled row always
			// carries one.
			ch = (BookMarkViewHolder) convertView.getTag();
		}

		BookMark mark = (BookMark) this.getItem(position);

		if (mark != null) {

			// Util.mDate and Util.mDateFormatter are shared static objects, so this formatting
			// must stay on the thread that binds views.
			Util.mDate.setTime(mark.mDate);
			String date = Util.mDateFormatter.format(Util.mDate);
			String desc = mark.mSummary;
			if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
				// 1: simplified to traditional
				desc = core.convertStrFanJian(desc, 1);
			}

			ch.title.setText(desc);
			ch.date.setText(date);
			// mPercent is a fraction, so 0.4567 is shown as "45.67%".
			ch.summary.setText(String.format("%.2f%%", mark.mPercent * 100));

		}

		// A text colour of 0 keeps the colours from the layout. For 0xFF333333, alpha 255 × 0.1 =
		// 25 gives the divider colour 0x19333333.
		if (textColor != 0) {

			float alpha = textColor >>> 24;
			int color = (int) (alpha * 0.1f);
			int lineColor = (color << 24) + (textColor & 0xffffff);

			// The date and percent use half alpha: 255 × 0.5 = 127, giving 0x7F333333.
			alpha = textColor >>> 24;
			alpha *= 0.5f;
			color = (int) alpha;
			int textLowAlpha = (color << 24) + (int) (textColor & 0xffffff);

			ch.divider.setBackgroundColor(lineColor);
			ch.title.setTextColor(textColor);
			ch.date.setTextColor(textLowAlpha);
			ch.summary.setTextColor(textLowAlpha);
		}

		// The tag is set again even for reused rows, which keeps a newly inflated row and a
		// recycled one the same.
		convertView.setTag(ch);
		return convertView;
	}

	class BookMarkViewHolder {
		TextView title;
		TextView date;
		TextView summary;
		ImageView divider;
	}

}
