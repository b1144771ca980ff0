/*
 * Shows a centered dialog with a message, an obtain button, a close icon and a checkbox, and
 * reports clicks as analytics events. Each checkbox toggle is written at once to SPHelperTemp
 * under "key_idea_task_never_tip", so the stored flag follows the box however the dialog later
 * ends. Clicking obtain calls the listener first and then logs a "draw" event. Both buttons then
 * dismiss, and dismiss logs a "close" event only while the box is checked, so an obtain click with
 * the box checked sends both events.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class IdeaTaskDilaog extends BaseDialog implements View.OnClickListener {
    private CheckBox deleteSourceCheckBox;
    private TextView msgView;
    private TextView obtainView;
    private ImageView closeView;

    private String message;
    private IObtainListener obtainListener;
    /**
     * Stores the raw checked state, so unchecking writes false and clears a flag set earlier.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip", isChecked);
        }
    };

    public IdeaTaskDilaog(Context context, String msg,IObtainListener listener) {
        super(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        // Only the obtain and close controls end the dialog; a tap outside it is ignored.
        setCanceledOnTouchOutside(false);
        message = msg;
        obtainListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_idea_task);
        deleteSourceCheckBox = (CheckBox)findViewById(R.id.delete_source_checkbox);
        msgView = (TextView)findViewById(R.id.idea_task_msg);
        obtainView = (TextView)findViewById(R.id.idea_task_obtain);
        closeView = (ImageView)findViewById(R.id.idea_task_close);
        deleteSourceCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        msgView.setText(message);
        obtainView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    /**
     * Any click not on obtainView skips the listener and the event but still reaches dismiss;
     * closeView is the only other view wired here.
     */
    @Override
    public void onClick(View v) {
        if(v == obtainView) {
            // With no listener the click still logs and dismisses.
            if(obtainListener != null) {
                obtainListener.onObtain();
            }

            ArrayMap<String, String> event_data = new ArrayMap<>();
            event_data.put("page_type", "reading");
            event_data.put("page_name", "书籍阅读页");
            event_data.put("cli_res_type", "draw");
            event_data.put("block_type", "window");
            event_data.put("block_name", "想法任务弹窗");
            event_data.put("block_id", "");
            event_data.put("block_pos", "");
            BEvent.clickEvent(event_data, true, null);
        }
        dismiss();

    }

    /**
     * Reads deleteSourceCheckBox, which is assigned in onCreate.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (deleteSourceCheckBox.isChecked()) {
            ArrayMap<String, String> event_data = new ArrayMap<>();
            event_data.put("page_type", "reading");
            event_data.put("page_name", "书籍阅读页");
            event_data.put("cli_res_type", "close");
            event_data.put("block_type", "window");
            event_data.put("block_name", "想法任务弹窗");
            event_data.put("block_id", "");
            event_data.put("block_pos", "");
            BEvent.clickEvent(event_data, true, null);
        }
    }

    /**
     * Callback for the obtain button, invoked before the event is logged and the dialog dismissed.
     */
    public interface IObtainListener {
        void onObtain();
    }
}
