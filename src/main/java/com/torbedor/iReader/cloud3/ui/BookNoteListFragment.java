/*
 * Shows a book's highlights and position-based ideas in a list backed by NoteListAdapter, with
 * BookNotePresenter holding the book item, the note data, the book id and the title. Row actions
 * reach itemActionListener. Delete goes to the presenter. Edit opens a plugin comment editor, and
 * its result is written back to the row, to DBAdapter or IdeaStore, and to DeviceStatsReporter.
 * Share sends a note share request. Deletion is animated: the row slides out, the rows below slide
 * up, and when the animation ends the note leaves the adapter, the book's counters drop, and the
 * fragment finishes if the list is empty. The toolbar menu exports all notes to a UTF-8 text file
 * or sends them through the system share chooser, and row actions also report a click event.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.cloud3.vo.NoteActionListener;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import dt.DeviceStatsReporter;
import dt.DownloadHelper;
import ideastore.IdeaStore;

public class BookNoteListFragment extends BaseFragment<BookNotePresenter> {

    /**
     * The presenter is attached in the constructor, so mPresenter exists before any lifecycle
     * callback or toolbar setup reads it.
     */
    public BookNoteListFragment() {
        setPresenter(new BookNotePresenter(this));
    }

    protected View rootView;
    private ListView listView;

    /**
     * The adapter starts with no data and is filled later through setNoteData, so setNoteData must
     * not run before this method has created the adapter.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cloud_note_book_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.cloudNoteBookList);
        View shadowView = rootView.findViewById(R.id.top_shadow_view);
        shadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        shadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);

        setupAdapter();
        return rootView;
    }

    /**
     * Releases the presenter on the explicit finish path; onDestroy releases it too, so both ways
     * of ending the fragment reach release.
     */
    @Override public void finish() {
        mPresenter.release();
        super.finish();
    }

    @Override public void onDestroy() {
        mPresenter.release();
        super.onDestroy();
    }

    /**
     * Finishes the fragment, releasing the presenter, before the base class handles the back
     * press.
     */
    @Override public boolean onBackPress() {
        finish();
        return super.onBackPress();
    }

    /**
     * The editor may answer either as an activity result or as a fragment result, so both
     * callbacks go to the same handler.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleEditResult(resultCode, data);
    }

    @Override protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleEditResult(resultCode, data);
    }

    /**
     * Applies only result code 8455, the request code used when case 2 opens the editor, and only
     * when a non-empty remark comes back. The target row is read from selectedPosition, which case
     * 2 stored before launching the editor.
     */
    private void handleEditResult(int resultCode, Intent data) {
        if (resultCode == 8455 && data != null && data.getExtras() != null) {
            String remark = data.getExtras().getString("remark");
            boolean isEssence = data.getExtras().getBoolean("noteType");
            if (!TextUtils.isEmpty(remark)) {
                LocalIdeaBean it = (LocalIdeaBean) adapter.getItem(selectedPosition);
                boolean isHl = it instanceof BookHighLight;

                if (isHl) {
                    BookHighLight nbl = (BookHighLight) it;
                    if (nbl.mIdea != null) {
                        // The boolean extra maps to a numeric type: true gives 1 and false gives
                        // 2; for highlights it is set only when an idea object is attached.
                        nbl.mIdea.noteType = isEssence ? 1 : 2;
                    }
                } else {
                    if (it instanceof PercentIdeaBean) {
                        PercentIdeaBean pi = (PercentIdeaBean) it;
                        pi.noteType = isEssence ? 1 : 2;
                    }
                }

                // style doubles as the note's timestamp, because buildNotesText sorts on it and
                // prints it as yyyy-MM-dd, so an edit moves the note to the current time.
                it.style = System.currentTimeMillis();
                it.remark = remark;
                // The in-memory row is updated and the list is redrawn and scrolled to the edited
                // row before anything is persisted.
                adapter.setItem(selectedPosition, it);
                adapter.notifyDataSetChanged();
                listView.setSelection(selectedPosition);

                // Highlights first get their note id looked up by start and end position and are
                // then updated through DBAdapter; every other note is cast to PercentIdeaBean and
                // saved to IdeaStore.
                if (isHl) {
                    BookHighLight nbl = (BookHighLight) it;
                    if (nbl.mIdea != null) {
                        nbl.mIdea.notesId = DBAdapter.getInstance().queryNoteIdByUnique(nbl.positionS, nbl.positionE);
                    }
                    DBAdapter.getInstance().updateHighLightByPostion(nbl, false);
                } else {
                    IdeaStore.getInstance().update((PercentIdeaBean) it);
                }

                // The device string is brand and model number joined with no separator.
                DeviceStatsReporter.getInstance().report(mPresenter.bookItem, it, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            }
        }
    }

    /**
     * Set when the edit action opens the editor and read when its result returns; this is the only
     * link between an edit result and its row.
     */
    private int selectedPosition;

    private NoteListAdapter adapter;

    private void setupAdapter() {
        adapter = new NoteListAdapter(getContext(), null);
        listView.setAdapter(adapter);
        adapter.setActionListener(itemActionListener);
    }

    /**
     * Dispatches row actions by type: 1 deletes, 2 opens the editor, 3 shares; each branch ends
     * with a click event for the same note.
     */
    private NoteActionListener itemActionListener = new NoteActionListener() {

        @Override public void onAction(LocalIdeaBean note, int type) {
            final String KEY_BID = "bid";
            final String KEY_NAME = "name";
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put(KEY_BID, mPresenter.bookItem.mUnique);
            params.put(KEY_NAME, mPresenter.bookItem.mBookName);

            boolean isHighLight = note instanceof BookHighLight;
            // Highlights get an id built from the book path and their start and end positions, and
            // other notes use their own unique value; this id is the resource id in the click
            // event.
            String noteUnique = isHighLight ?
                DownloadHelper.buildUnique(mPresenter.noteData.bookPath, note.positionS, note.positionE) :
                note.getUnique();
            switch (type) {
                case 1:
                    // Deletion is delegated to the presenter; the row itself leaves the adapter
                    // only when a delete animation started by animateDeleteItem ends.
                    mPresenter.deleteNote(note);
                    sendNoteClickEvent(VALUE_NOTE_LIST, mPresenter.bookItem.mBookName, mPresenter.bookItem.mUnique, ACTION_DELETE,
                        noteUnique);
                    break;
                case 2:
                    // The position is stored before launching so handleEditResult can find the
                    // row. The editor gets the current formatted remark, a 500 limit under
                    // maxCount and request code 8455.
                    selectedPosition = adapter.getPosition(note);
                    Bundle bundle = new Bundle();
                    bundle.putInt("supportEntrance", 4);
                    bundle.putInt("maxCount", 500);
                    bundle.putCharSequence("remark", note.remarkFormat);
                    bundle.putString("unique", note.unique);
                    DyncPlugin.startFragment(getActivity(), DyncPlugin.getPluginPath("pluginwebdiff_djbookdetail") + "/BookCommentFragmentNew",
                        bundle, 8455, false);
                    sendNoteClickEvent(VALUE_NOTE_LIST, mPresenter.bookItem.mBookName, mPresenter.bookItem.mUnique, ACTION_EDIT,
                        noteUnique);

                    break;
                case 3:
                    // A network type of -1 shows a toast and returns, so neither the share nor its
                    // click event happens.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(R.string.share_note_network_disconnect_tips);
                        return;
                    }

                    BookHighLight nbl = null;
                    MessageReqNote messageReq;
                    // The share card icon is expected at the cover directory plus the book name
                    // plus .jpg.
                    String iconPath = PATH.getCoverDir() + mPresenter.bookItem.mBookName + ".jpg";
                    JSONObject jsonObject;
                    // A JSON failure here is swallowed so that the share still proceeds.
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("pos", ShareUtil.getPosCloudnote());
                        BEvent.event("share", jsonObject.toString());
                    } catch (Exception e) {
                    }
                    messageReq = new MessageReqNote(getString(R.string.share_note_remark), note.summary, note.remark,
                        ShareUtil.getPosCloudnote(), ShareUtil.getTypeNote(), "");
                    messageReq.mIconPath = iconPath;
                    messageReq.isHideEdit = false;
                    messageReq.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                    messageReq.mBookName = mPresenter.bookItem.mBookName;
                    messageReq.mBookId = mPresenter.bookId;
                    // Only highlights that carry an idea pass their note type on to the share
                    // request.
                    if (isHighLight) {
                        nbl = (BookHighLight) note;
                        if (nbl.mIdea != null) {
                            messageReq.mNoteType = nbl.mIdea.noteType;
                        }
                    }
                    // Attaches the book unique and whether the note has a non-blank remark; a
                    // failure again leaves the share untouched.
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("id", String.valueOf(mPresenter.bookItem.mUnique));
                        jsonObject.put("remark", !StringUtils.isBlank(note.remark));
                        messageReq.add(jsonObject.toString());
                    } catch (Exception e) {
                    }
                    Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, messageReq, new ShareStatus());

                    sendNoteClickEvent(VALUE_NOTE_LIST, mPresenter.bookItem.mBookName, mPresenter.bookItem.mUnique, ACTION_SHARE,
                        noteUnique);

                    break;
            }
        }
    };

    private static final int ANIMATION_DURATION = 300;

    /**
     * Runs through the handler so the lookup happens on the UI thread against the current child
     * views. It scans the visible children for a row whose note is equal and has the same start
     * and end positions, and index stays 0 if none matches. Example: visible children are [group,
     * A, B] and A is deleted; index is 1, B at index 2 is not a group, so B slides up by A's
     * measured height.
     */
    public void animateDeleteItem(final LocalIdeaBean note) {
        getHandler().post(new Runnable() {
            @Override public void run() {
                int childCount = listView.getChildCount();
                int index = 0;

                for (int i = 0; i < childCount; i++) {
                    Object obj = listView.getChildAt(i).getTag();
                    if (obj instanceof NoteListAdapter.NoteItemHolder) {
                        NoteListAdapter.NoteItemHolder holder = (NoteListAdapter.NoteItemHolder) obj;
                        if (holder.note.equals(note) && holder.note.positionS.equals(note.positionS) &&
                            holder.note.positionE.equals(note.positionE)) {
                            index = i;
                            break;
                        }
                    }
                }

                View deleteItem = listView.getChildAt(index);
                int nextIdx = index + 1;
                View nextItem = listView.getChildAt(nextIdx);

                // With no visible child after the deleted row, removal is attached to the
                // slide-out animation. Otherwise it is attached to the collapse animation, so each
                // path removes the note once.
                boolean isLast = nextItem == null;
                slideOutItem(deleteItem, isLast, note);

                if (!isLast) {
                    if (nextItem.getTag() instanceof NoteListAdapter.NoteGroupHolder) {
                        View nextItem2 = listView.getChildAt(nextIdx + 1);
                        if (nextItem2 == null) {
                            // A group header that is the last visible child slides up on its own.
                            animateCollapseItem(nextItem, null, deleteItem.getMeasuredHeight(), note);
                        } else {
                            // When a group header follows, the row after it slides up together
                            // with it.
                            animateCollapseItem(nextItem2, nextItem, deleteItem.getMeasuredHeight(), note);
                        }
                    } else {
                        animateCollapseItem(nextItem, null, deleteItem.getMeasuredHeight(), note);
                    }
                }
            }
        });
    }

    /**
     * Slides the row right by its own width over 300 ms; the end listener is added only when the
     * row is last, because the collapse animation handles removal otherwise.
     */
    private void slideOutItem(View deleteItem, boolean isLast, final LocalIdeaBean note) {
        if (deleteItem == null) {
            return;
        }

        TranslateAnimation animation = new TranslateAnimation(0, deleteItem.getMeasuredWidth(), 0, 0);
        animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        animation.setDuration(ANIMATION_DURATION);
        deleteItem.startAnimation(animation);

        if (isLast) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    adapter.removeItem(note);
                    decreaseNoteCount(note);
                    adapter.notifyDataSetChanged();

                    // Finishes the fragment once the last note is gone.
                    if (adapter.getCount() == 0) {
                        finish();
                        return;
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Highlights count against mNotenums and other notes against mScaleNotenums; only the total is
     * clamped at 0.
     */
    private void decreaseNoteCount(LocalIdeaBean nbl) {
        if (nbl instanceof BookHighLight) {
            mPresenter.bookItem.mNotenums--;
        } else {
            mPresenter.bookItem.mScaleNotenums--;
        }

        mPresenter.bookItem.mTotalNoteNum--;
        if (mPresenter.bookItem.mTotalNoteNum < 0) {
            mPresenter.bookItem.mTotalNoteNum = 0;
        }
    }

    /**
     * Both views move up by the deleted row's height over 300 ms. Only nextItem's animation
     * carries the listener, so the note is removed once; when that empties the adapter, the
     * fragment finishes without a redraw.
     */
    private void animateCollapseItem(View nextItem, View nextNextItem, int deleteItemHeight, final LocalIdeaBean note) {
        if (nextItem == null) {
            return;
        }

        if (nextNextItem != null) {
            // animation nextNextItem
            TranslateAnimation nextNextItemAnim = new TranslateAnimation(0, 0, 0, -deleteItemHeight);
            nextNextItemAnim.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            nextNextItemAnim.setDuration(ANIMATION_DURATION);

            nextNextItem.startAnimation(nextNextItemAnim);
        }

        // animation nextItem, collapse
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -deleteItemHeight);
        animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        animation.setDuration(ANIMATION_DURATION);
        nextItem.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            @Override public void onAnimationEnd(Animation animation) {
                adapter.removeItem(note);
                decreaseNoteCount(note);

                if (adapter.getCount() == 0) {
                    finish();
                    return;
                }
                adapter.notifyDataSetChanged();
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private ListDialogHelper mListDialogHelper;

    /**
     * && binds tighter than ||, so the toast shows when progress is null or when both lists are
     * null or empty. The LinkedHashMap keeps export before share in the dialog.
     */
    private void showExportOptions(final CloudReadProgress progress) {
        if (progress == null || (progress.highlightList == null || progress.highlightList.size() == 0)
            && (progress.ideaList == null || progress.ideaList.size() == 0)) {
            APP.showToast(R.string.cloud_tip_note_none);
            return;
        }
        final Map<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(5, APP.getResources().getString(R.string.cloud_my_notebook_daochu_local));
        items.put(6, APP.getResources().getString(R.string.cloud_my_notebook_daochu_other));

        mListDialogHelper = new ListDialogHelper(getActivity(), items);

        OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
            @Override public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int position,
                long id) {
                mListDialogHelper.updateView(position);
                // Dispatches on the clicked item's id: 5 exports to a file and 6 shares.
                int value = (int) id;
                switch (value) {
                    // 导出
                    case 5:
                        exportToFile(progress);
                        break;
                    // 分享
                    case 6:
                        shareNotes(progress);
                        break;
                }
            }
        };

        ZYDialog zyDialog = mListDialogHelper.buildDialogSys(getActivity(), itemClickListener);
        zyDialog.show();
    }

    /**
     * Writes to the notebook directory, creating it if needed, as the book name, a hyphen and the
     * read_bz string, plus .txt. Any failure returns without a message, and the stream is closed
     * in finally.
     */
    private void exportToFile(CloudReadProgress progress) {
        if (progress == null) return;
        FileOutputStream fos = null;
        try {
            if ((progress.highlightList == null || progress.highlightList.size() == 0)
                && (progress.ideaList == null || progress.ideaList.size() == 0)) {
                return;
            }
            String path = PATH.getNoteBook();
            String filename;
            if (!FILE.isDirExist(path)) {
                FILE.createDir(path);
            }
            filename = progress.bookName + "-" + APP.getString(R.string.read_bz);
            path += filename + ".txt";
            File file = new File(path);
            // createNewFile does nothing if the file already exists, and FileOutputStream then
            // truncates it, so an earlier export of the same book is overwritten.
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(buildNotesText(progress).getBytes("UTF-8"));

            String message = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), path);
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), message, null, null);
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void shareNotes(CloudReadProgress progress) {
        // Uses the same title as the export file name without .txt; shareText drops the request
        // when the built text is empty.
        shareText(progress.bookName + "-" + APP.getString(R.string.read_bz), buildNotesText(progress));
    }

    /**
     * Merges highlights and ideas and sorts them by style descending, then walks backwards so the
     * output runs oldest first. Example: styles 300, 100, 200 sort to 300, 200, 100 and are
     * written as 100, 200, 300. Notes with an empty positionS are skipped. Any exception returns
     * whatever text was built so far.
     */
    private String buildNotesText(CloudReadProgress progress) {
        StringBuilder sb = new StringBuilder();
        try {
            if (progress == null || (progress.highlightList == null || progress.highlightList.size() == 0)
                && (progress.ideaList == null || progress.ideaList.size() == 0)) {
                return sb.toString();
            }
            ArrayList<LocalIdeaBean> list = new ArrayList<LocalIdeaBean>();
            if (progress.highlightList != null) {
                list.addAll(progress.highlightList);
            }
            if (progress.ideaList != null) {
                list.addAll(progress.ideaList);
            }
            Collections.sort(list, new Comparator() {
                @Override public int compare(Object object1, Object object2) {
                    return compare2((LocalIdeaBean) object1, (LocalIdeaBean) object2);
                }

                public int compare2(LocalIdeaBean object1, LocalIdeaBean object2) {
                    return object1.style > object2.style ? -1 : 1;
                }
            });
            for (int i = list.size() - 1; i >= 0; i--) {
                LocalIdeaBean n = list.get(i);
                String pastContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(n.remark);
                if (!StringUtils.isEmpty(n.positionS)) {
                    // Each entry is a date line, a labelled summary line, a labelled remark line
                    // with only emoticon HTML converted, then a blank line, all ending in CRLF.
                    sb.append(String.valueOf(DateFormat.format("yyyy-MM-dd", n.style)));
                    sb.append("\r\n");
                    sb.append("原文：");
                    sb.append(n.summary);
                    sb.append("\r\n");
                    sb.append("想法：");
                    sb.append(StringUtils.isEmpty(pastContent) ? "" : pastContent);
                    sb.append("\r\n");
                    sb.append("\r\n");
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    // 分享文字
    private void shareText(String title, String text) {
        // Sends plain text through a chooser started from the app's current activity; failures to
        // start it are only printed.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        Intent localIntent = new Intent(Intent.ACTION_SEND);
        localIntent.setType("text/plain");
        localIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null) {
            localIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
            APP.getCurrActivity().startActivity(Intent.createChooser(localIntent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys and values for sendNoteClickEvent.
     */
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_DELETE = "delete";
    public static final String VALUE_NOTE_LIST = "note_list";
    public static final String VALUE_BOOK = "bk";
    public static final String KEY_PAGE_TYPE = "page_type";
    public static final String KEY_PAGE_NAME = "page_name";
    public static final String KEY_PAGE_KEY = "page_key";
    public static final String KEY_CLI_RES_TYPE = "cli_res_type";
    public static final String KEY_CLI_RES_ID = "cli_res_id";

    @Override public void assembleToolbar() {
        // Uses the presenter's title when it is non-empty and falls back to the default note title
        // otherwise.
        if(TextUtils.isEmpty(mPresenter.title)){
            mToolbar.setTitle(R.string.high_line_note);
        }else {
            mToolbar.setTitle(mPresenter.title);
        }
        mToolbar.inflateMenu(R.menu.menu_booknote);
    }

    @Override public boolean onToolMenuItemClick(MenuItem item) {
        // Any toolbar menu item opens the export options for the presenter's note data.
        showExportOptions(mPresenter.noteData);
        return super.onToolMenuItemClick(item);
    }

    /**************************************** 插码统计 ****************************************/
    public static void sendNoteClickEvent(String pageType, String pageName, String pageKey, String resType,
        String resId) {
        // page_type is always sent, and each other field is added only when non-null.
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(KEY_PAGE_TYPE, pageType);
        if (pageName != null) {
            params.put(KEY_PAGE_NAME, pageName);
        }
        if (pageKey != null) {
            params.put(KEY_PAGE_KEY, pageKey);
        }
        if (resType != null) {
            params.put(KEY_CLI_RES_TYPE, resType);
        }
        if (resId != null) {
            params.put(KEY_CLI_RES_ID, resId);
        }
        PluginRely.clickEvent(params, true, null);
    }

    /**
     * Replaces the adapter's data and redraws; requires onCreateView to have run first.
     */
    public void setNoteData(CloudReadProgress progress) {
        adapter.setData(progress);
        adapter.notifyDataSetChanged();
    }
}
