/*
 * Builds a vertical form of one masked text field and a "提交" button. A tap checks the raw password
 * length, and only a length of 6 to 16 reaches the SubmitPwdListener.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The new-password form: a password field (6 to 16 characters) and "提交". */
public class LoginViewSetPwd extends LinearLayout {

    /** Gets the password the user submitted. */
    public interface SubmitPwdListener {
        void onSubmitPwd(String pwd);
    }

    private final EditText password;
    private SubmitPwdListener listener;

    public LoginViewSetPwd(Context context) {
        this(context, null);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        password = new EditText(context);
        password.setHint("请输入6-16位新密码");
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(password);
        TextView submit = new TextView(context);
        submit.setText("提交");
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so spaces count toward the length: "  abcd" is 6
                // characters and passes.
                String pwd = password.getText().toString();
                if (pwd.length() < 6 || pwd.length() > 16) {
                    // A rejected length, such as 5 or 17 characters, shows the error on the field
                    // itself, and the listener is not called.
                    password.setError("密码为6-16位");
                    return;
                }
                if (listener != null) {
                    listener.onSubmitPwd(pwd);
                }
            }
        });
        addView(submit);
    }

    public void setOnClickSubmitPwdListener(SubmitPwdListener listener) {
        // With no listener set, a valid password is dropped.
        this.listener = listener;
    }
}
