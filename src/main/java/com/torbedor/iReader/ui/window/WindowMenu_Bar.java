package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 菜单栏窗口的基类（阅读菜单等）：菜单按钮的红点询问，以及可选的护眼按钮图标，
 * 护眼设置在别处改变后由 {@link #refreshEyeProtectImage()} 刷新。
 */
public class WindowMenu_Bar extends WindowBase {

    /**
     * 菜单栏创建按钮时询问是否显示红点，redDot 为按钮上的红点视图，由实现方决定显示或隐藏
     */
    public interface IRedPointListener {
        public void onViewShow(int menuId, View redDot);
    }

    /** 护眼按钮的图标，子类创建；选中状态表示护眼开启 */
    protected ImageView mEyeProtectView;

    public WindowMenu_Bar(Context context) {
        super(context);
    }

    public WindowMenu_Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowMenu_Bar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 按当前的护眼设置刷新护眼按钮 */
    public void refreshEyeProtectImage() {
        if (mEyeProtectView != null) {
            mEyeProtectView.setSelected(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
            mEyeProtectView.invalidate();
        }
    }
}
