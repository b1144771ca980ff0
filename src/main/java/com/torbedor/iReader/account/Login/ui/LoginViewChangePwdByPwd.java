/*
 * Builds a vertical form in code: a phone field, a numeric code field and a text button whose tap
 * hands both values to the ChangePwdListener.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The second page of the password change: phone and verification code, then "确定". */
public class LoginViewChangePwdByPwd extends LinearLayout {

    private final EditText phone;
    private final EditText code;
    private ChangePwdListener listener;

    public LoginViewChangePwdByPwd(Context context) {
        super(context);
        setOrientation(VERTICAL);
        phone = new EditText(context);
        // The phone and number input types only pick the soft keyboard; nothing here checks the
        // text that is entered.
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(phone);
        code = new EditText(context);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(code);
        TextView ok = new TextView(context);
        ok.setText("确定");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both values are trimmed, so " 1234 " arrives as "1234"; with no listener
                    // set, the tap does nothing.
                    listener.onChangePwd(phone.getText().toString().trim(), code.getText().toString().trim());
                }
            }
        });
        addView(ok);
    }

    public void setListener(ChangePwdListener listener) {
        this.listener = listener;
    }
}
