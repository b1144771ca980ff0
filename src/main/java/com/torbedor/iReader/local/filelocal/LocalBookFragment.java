package com.torbedor.iReader.local.filelocal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.tools.UiUtil;

/**
 * Import of book files from this device, opened from the bookshelf's "+" menu. The file browser
 * is not in the build yet, so the page shows its title and that importing is not available.
 */
public class LocalBookFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return UiUtil.noticePage(inflater.getContext(), "本机导入", "暂时无法导入本机书籍");
    }
}
