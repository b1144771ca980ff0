/*
 * Lists diagnostic text in a single column: a state dump from GDTActionHelper first, then entries
 * passed to the public addText and addManifest. Each entry is a padded TextView followed by a thin
 * divider. Long-pressing any entry copies its text to the clipboard, with a short vibration and a
 * toast.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgViewPresenter;

public class DgViewFragment extends BaseFragment<DgViewPresenter> implements View.OnLongClickListener
{
    private LinearLayout contentLayout;
    /**
     * Pixel sizes computed once in onCreate from 5 dp and 0.5 dp; they are still zero for any row
     * added before onCreate.
     */
    int padding;
    int dividerHeight;

    public DgViewFragment()
    {
        super();
        setPresenter(new DgViewPresenter(this));
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle("PluginInfo");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so the sizes are ready when onViewCreated adds the first
        // row.
        initDimens();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_dg_view, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        contentLayout = (LinearLayout) findViewById(R.id.dg_view_content_layout);
        // The state text is added before loadData is called, so it sits at the top of the column.
        addText(GDTActionHelper.describeState());
        mPresenter.loadData();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void initDimens()
    {
        padding = Util.dipToPixel(getActivity(), 5);
        dividerHeight = Util.dipToPixel(getActivity(), 0.5f);
    }

    public void addText(String content)
    {
        // Null or empty text adds nothing, not even a divider.
        if (TextUtils.isEmpty(content))
        {
            return;
        }
        TextView tv = new TextView(getActivity());
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(content);
        tv.setOnLongClickListener(this);
        contentLayout.addView(tv);

        View divider = new View(getActivity());
        divider.setBackgroundResource(R.drawable.drawable_common_divide_line);
        contentLayout.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
    }

    /**
     * Unlike addText there is no empty check; the row shows whatever the manifest's toString
     * returns.
     */
    public void addManifest(Plug_Manifest manifest)
    {
        TextView tv = new TextView(getActivity());
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(manifest.toString());
        tv.setOnLongClickListener(this);
        contentLayout.addView(tv);

        View divider = new View(getActivity());
        divider.setBackgroundResource(R.drawable.drawable_common_divide_line);
        contentLayout.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
    }

    @Override
    public boolean onLongClick(View v)
    {
        // The cast holds because this listener is only set on the TextViews built in addText and
        // addManifest. Returning true consumes the long press.
        String content = ((TextView) v).getText().toString();
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
        Vibrator vibrator = (Vibrator) APP.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 30 ms as feedback for the copy.
        vibrator.vibrate(30L);
        APP.showToast("文本已复制到粘贴板");
        return true;
    }
}
