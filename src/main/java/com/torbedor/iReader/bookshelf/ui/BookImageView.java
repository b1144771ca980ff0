/*
 * Draws a shelf cell by hand: one cover or a two-by-two grid of up to four small covers, the name
 * below, an edit mark in the cover's top-right corner and, briefly, a "+n" overlay after books are
 * pushed into a folder. setBook and setFolder replace the book list and rebuild one BookItemView
 * slot per drawn cover; drawCover records each slot's rectangle as it draws, so slot bounds are
 * current only after a draw. Cover bitmaps come from a shared cache keyed by file path, and books
 * without a loadable cover get a colour taken from their name.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One cell of the shelf grid: the cover and name of a single book, or a folder showing up to four
 * small covers of its books. In edit mode a round mark in the cover corner shows whether the book
 * is selected; a folder shows how many of its books are selected.
 */
public class BookImageView extends View {

    /** Selection look of a cell: Normal outside edit mode, Edit (unselected) and Selected. */
    public enum ImageStatus {
        Normal, Edit, Selected
    }

    /** Sizes in pixels, computed once from the application context. */
    public static final int COVER_WIDTH = Util.dipToPixel2(APP.getAppContext(), 78);
    public static final int COVER_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 104);
    /** Left edge of the cover inside the cell. */
    public static final int LEFT_MARGIN = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int COVER_LEFT_PADDING = LEFT_MARGIN;
    /** Space above the cell content, then above the cover. */
    public static final int TOP_MARGIN = Util.dipToPixel2(APP.getAppContext(), 4);
    public static final int TOP_PADDING = Util.dipToPixel2(APP.getAppContext(), 8);
    public static final int COVER_TOP_OFFSET = TOP_MARGIN;
    public static final int COVER_TOP_PADDING = TOP_PADDING;
    public static final int TOP_GAP = TOP_MARGIN;
    public static final int BOTTOM_GAP = TOP_PADDING;
    /** Height of the name below the cover. */
    public static final int TEXT_HEIGHT = Util.dipToPixel2(APP.getAppContext(), 36);
    /**
     * A cell is always this tall (margin, padding, cover and the name strip), whatever height spec
     * onMeasure receives.
     */
    public static final int ITEM_HEIGHT = TOP_MARGIN + TOP_PADDING + COVER_HEIGHT + TEXT_HEIGHT;
    public static final int ROW_HEIGHT = ITEM_HEIGHT;
    /**
     * The cover plus one margin on each side.
     */
    public static final int ITEM_WIDTH = COVER_WIDTH + 2 * LEFT_MARGIN;

    /** Sizes under the names the drag code uses: half a cell's width, the cover's height and margins. */
    public static int coverHalfWidth = ITEM_WIDTH / 2;
    public static int coverHeight = COVER_HEIGHT;
    public static int coverPaddingLeft = LEFT_MARGIN;
    public static int coverPaddingRight = LEFT_MARGIN;
    /** Columns of the shelf grid as last laid out (3 until the grid has measured). */
    public static int booksPerRow = 3;

    private static final int MARK_RADIUS = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int COVER_BACKGROUND = 0xFFE8E4DC;
    /**
     * The limit is a sixteenth of the heap limit in kilobytes, and sizeOf counts each bitmap in
     * kilobytes to match: a 256 MB heap allows 16384 KB of covers, after which the least recently
     * used are dropped.
     */
    private static final LruCache<String, Bitmap> COVERS = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    /** Books shown by this cell: one for a book, the folder's books for a folder. */
    public CopyOnWriteArrayList<BookItem2> bookItems = new CopyOnWriteArrayList<>();
    public boolean isFolder;
    public String folderName;

    private ImageStatus imageStatus = ImageStatus.Normal;
    /**
     * -1 until a book or folder is bound.
     */
    private int position = -1;
    private boolean editIconShown = true;
    private boolean coverStateShown = true;
    /**
     * Shown in the folder's edit mark; any value above 0 draws the mark as selected.
     */
    private int folderSelectedCount;
    /**
     * Above 0 only while the "+n" overlay is showing.
     */
    private int pushCount;
    /** Scale and alpha (0–255) of the edit mark while it animates. */
    private float markScale = 1f;
    private int markAlpha = 255;
    private final List<BookItemView> bookViews = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BookImageView(Context context) {
        this(context, null);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(Util.dipToPixel2(context, 12));
        textPaint.setColor(0xFF4A4A4A);
    }

    /** Shows one book. */
    public void setBook(BookItem2 item, int position) {
        this.position = position;
        isFolder = false;
        folderName = null;
        // The list is cleared before filling, so a null item leaves the cell empty: fallback
        // colour and no name.
        bookItems.clear();
        if (item != null) {
            bookItems.add(item);
        }
        resetBookViews();
        invalidate();
    }

    /** Shows a folder with its books (at most four covers are drawn). */
    public void setFolder(String name, List<BookItem2> books, int position) {
        this.position = position;
        isFolder = true;
        folderName = name;
        bookItems.clear();
        if (books != null) {
            for (BookItem2 b : books) {
                // Null entries are skipped, so both the count in the name and the drawn covers
                // include only real books.
                if (b != null) {
                    bookItems.add(b);
                }
            }
        }
        resetBookViews();
        invalidate();
    }

    private void resetBookViews() {
        // Fresh slots each time, so any updated mark set on the old ones is dropped and their
        // bounds stay empty until the next draw.
        bookViews.clear();
        int n = isFolder ? Math.min(4, bookItems.size()) : bookItems.size();
        for (int i = 0; i < n; i++) {
            bookViews.add(new BookItemView(this));
        }
    }

    public int getPosition() {
        return position;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getBookCount() {
        return bookItems.size();
    }

    public BookItem2 getBookItem(int index) {
        return index >= 0 && index < bookItems.size() ? bookItems.get(index) : null;
    }

    public BookItem2 getItem(int index) {
        return getBookItem(index);
    }

    public BookItem2 getBook(int index) {
        return getBookItem(index);
    }

    /** The drawn slot of the book at index, or null if there is none. */
    public BookItemView getBookView(int index) {
        return index >= 0 && index < bookViews.size() ? bookViews.get(index) : null;
    }

    public ImageStatus getImageStatus() {
        return imageStatus;
    }

    public void setmImageStatus(ImageStatus status) {
        imageStatus = status == null ? ImageStatus.Normal : status;
        invalidate();
    }

    public void showEditIcon() {
        editIconShown = true;
    }

    public void hideEditIcon() {
        editIconShown = false;
    }

    /** Shows the download/update marks over the cover again. */
    public void showCoverState() {
        coverStateShown = true;
        invalidate();
    }

    /** Hides the download/update marks (the cover is used for the open-book animation). */
    public void hideCoverState() {
        coverStateShown = false;
        invalidate();
    }

    public void setFolderSelectedBookCounts(int count) {
        folderSelectedCount = count;
    }

    /**
     * Shows "+count" on the folder for a moment (books were just moved in), then runs onFinish.
     */
    public void setPushFolderBookCount(int count, final Runnable onFinish) {
        // Each call posts its own reset after 400 ms; when two overlap, the first reset already
        // clears the count and both onFinish callbacks still run.
        pushCount = count;
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                pushCount = 0;
                invalidate();
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }, 400);
    }

    /**
     * Animates the edit mark: its scale goes from fromScaleX to toScaleX (the Y pair is kept for
     * the callers and follows the same curve) and its alpha from fromAlpha to toAlpha (0–255).
     */
    public void animate(float fromScaleX, float toScaleX, float fromScaleY, float toScaleY,
                        final float fromAlpha, final float toAlpha, Animator.AnimatorListener listener) {
        // Runs for 200 ms; the int cast truncates, so alpha going from 255 to 0 is 127 at f 0.5.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        final float fx = fromScaleX;
        final float tx = toScaleX;
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                markScale = fx + (tx - fx) * f;
                markAlpha = (int) (fromAlpha + (toAlpha - fromAlpha) * f);
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /** Cover, background and frame as drawn now, for the open-book animation. */
    public BookImageDrawables getDrawables() {
        BookItem2 item = getBookItem(0);
        // Only the first book is used, so a folder gives its first cover; without a loadable file,
        // the name-based colour keeps the animation starting from what the cell showed.
        Bitmap cover = item == null ? null : loadCover(item.coverPath);
        Drawable coverDrawable = cover != null
                ? new BitmapDrawable(getResources(), cover) : new ColorDrawable(coverColor(item));
        return new BookImageDrawables(coverDrawable, new ColorDrawable(COVER_BACKGROUND),
                new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED carries no usable size, so the cell falls back to its natural width; AT_MOST
        // and EXACTLY both take the given size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = ITEM_WIDTH;
        }
        setMeasuredDimension(w, ITEM_HEIGHT);
    }

    /** Left edge of the cover, centred in the cell. */
    protected int coverLeft() {
        // Clamped at 0, so in a cell narrower than the cover, the cover starts at the left edge
        // and runs off the right.
        return Math.max(0, (getWidth() - COVER_WIDTH) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = coverLeft();
        int top = TOP_MARGIN + TOP_PADDING;
        if (isFolder) {
            drawFolder(canvas, left, top);
        } else {
            drawCover(canvas, getBookItem(0), left, top, COVER_WIDTH, COVER_HEIGHT, 0);
        }
        drawName(canvas, left, top + COVER_HEIGHT);
        drawEditMark(canvas, left + COVER_WIDTH, top);
        // Drawn last, so the overlay covers the cover and the edit mark in its corner.
        if (pushCount > 0) {
            paint.setColor(0xCC222222);
            rect.set(left, top, left + COVER_WIDTH, top + COVER_HEIGHT);
            canvas.drawRect(rect, paint);
            textPaint.setColor(Color.WHITE);
            String s = "+" + pushCount;
            canvas.drawText(s, left + (COVER_WIDTH - textPaint.measureText(s)) / 2,
                    top + COVER_HEIGHT / 2f, textPaint);
            textPaint.setColor(0xFF4A4A4A);
        }
    }

    private void drawFolder(Canvas canvas, int left, int top) {
        paint.setColor(0xFFDDD8CE);
        rect.set(left, top, left + COVER_WIDTH, top + COVER_HEIGHT);
        canvas.drawRoundRect(rect, 6, 6, paint);
        int gap = Util.dipToPixel2(getContext(), 4);
        // A gap on both outer edges and between the thumbnails makes three gaps across and three
        // down; the remaining space is split in half for each thumbnail.
        int w = (COVER_WIDTH - 3 * gap) / 2;
        int h = (COVER_HEIGHT - 3 * gap) / 2;
        int n = Math.min(4, bookItems.size());
        for (int i = 0; i < n; i++) {
            // i % 2 picks the column and i / 2 the row: index 3 lands in column 1, row 1, one
            // thumbnail plus one gap right of and below the first.
            int x = left + gap + (i % 2) * (w + gap);
            int y = top + gap + (i / 2) * (h + gap);
            drawCover(canvas, bookItems.get(i), x, y, w, h, i);
        }
    }

    private void drawCover(Canvas canvas, BookItem2 item, int x, int y, int w, int h, int index) {
        Bitmap bitmap = item == null ? null : loadCover(item.coverPath);
        rect.set(x, y, x + w, y + h);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, paint);
        } else {
            paint.setColor(coverColor(item));
            canvas.drawRect(rect, paint);
            // Folder thumbnails are narrower than half a cover, so only a full-size fallback cover
            // shows the book name, ellipsized to fit.
            if (item != null && !TextUtils.isEmpty(item.bookName) && w > COVER_WIDTH / 2) {
                textPaint.setColor(Color.WHITE);
                String name = TextUtils.ellipsize(item.bookName, textPaint, w - 8,
                        TextUtils.TruncateAt.END).toString();
                canvas.drawText(name, x + 4, y + h / 3f, textPaint);
                textPaint.setColor(0xFF4A4A4A);
            }
        }
        BookItemView slot = getBookView(index);
        if (slot != null) {
            // Refreshed on every draw, so the slot's rectangle always holds the place last drawn.
            slot.bounds.set(x, y, x + w, y + h);
            // The update dot stays hidden while hideCoverState is in effect.
            if (coverStateShown && slot.isUpdated()) {
                paint.setColor(0xFFE8554D);
                canvas.drawCircle(x + w - 6, y + 6, 5, paint);
            }
        }
    }

    private void drawName(Canvas canvas, int left, int y) {
        String name;
        if (isFolder) {
            // A folder shows its book count, e.g. "Novels (5)"; with no folder name, only " (5)"
            // is drawn.
            name = (folderName == null ? "" : folderName) + " (" + bookItems.size() + ")";
        } else {
            BookItem2 item = getBookItem(0);
            name = item == null || item.bookName == null ? "" : item.bookName;
        }
        CharSequence shown = TextUtils.ellipsize(name, textPaint, COVER_WIDTH, TextUtils.TruncateAt.END);
        // The baseline sits one text size plus 6 px below the cover's bottom edge.
        canvas.drawText(shown, 0, shown.length(), left, y + textPaint.getTextSize() + 6, textPaint);
    }

    private void drawEditMark(Canvas canvas, int right, int top) {
        if (imageStatus == ImageStatus.Normal || !editIconShown) {
            return;
        }
        float r = MARK_RADIUS * markScale;
        float cx = right - MARK_RADIUS - 4;
        float cy = top + MARK_RADIUS + 4;
        // A folder looks selected when any of its books is counted, whatever its own status.
        boolean selected = isFolder ? folderSelectedCount > 0 : imageStatus == ImageStatus.Selected;
        // setColor replaces the alpha as well, so the alpha is set again after each colour change.
        paint.setAlpha(markAlpha);
        if (selected) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE8554D);
            paint.setAlpha(markAlpha);
            canvas.drawCircle(cx, cy, r, paint);
            if (isFolder) {
                textPaint.setColor(Color.WHITE);
                String s = String.valueOf(folderSelectedCount);
                canvas.drawText(s, cx - textPaint.measureText(s) / 2, cy + textPaint.getTextSize() / 3, textPaint);
                textPaint.setColor(0xFF4A4A4A);
            } else {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(3);
                // Two strokes of a check mark sized by r, so the mark grows and shrinks with the
                // animation.
                canvas.drawLine(cx - r / 2, cy, cx - r / 8, cy + r / 3, paint);
                canvas.drawLine(cx - r / 8, cy + r / 3, cx + r / 2, cy - r / 3, paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(markAlpha);
            canvas.drawCircle(cx, cy, r, paint);
        }
        // The shared paint goes back to an opaque fill for the next drawing step.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    /** A stable colour per book, so covers that cannot be loaded still tell books apart. */
    private static int coverColor(BookItem2 item) {
        // The name's hash fixes the colour for a given name; % 360 can be negative, so abs folds
        // it into a hue from 0 to 359, e.g. -5 becomes hue 5. A missing name gives hue 0.
        int h = item == null || item.bookName == null ? 0 : item.bookName.hashCode();
        float[] hsv = {Math.abs(h % 360), 0.35f, 0.6f};
        return Color.HSVToColor(hsv);
    }

    /** The cover image stored at path (a local file), scaled down and cached; null if none. */
    static Bitmap loadCover(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // A cache hit skips the file check, so a cover stays in use until it is evicted, even if
        // its file is gone.
        Bitmap bitmap = COVERS.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        if (!new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's dimensions, not its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while the decoded width would still be at least a cover wide: a 1000
        // px file with a 234 px cover gives 2, then 4 (250 px), and stops before 8 (125 px).
        while (options.outWidth / (sample * 2) >= COVER_WIDTH) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeFile(path, options);
        // A file that fails to decode is not cached, so it is tried again on the next draw.
        if (bitmap != null) {
            COVERS.put(path, bitmap);
        }
        return bitmap;
    }
}
