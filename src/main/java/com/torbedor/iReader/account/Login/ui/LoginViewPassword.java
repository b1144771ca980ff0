/*
 * Holds a single phone EditText in a LinearLayout with the default horizontal orientation.
 * setPhoneNum only prefills that field, and no password field is built here.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A phone + password login form; only its phone field is set from outside. */
public class LoginViewPassword extends LinearLayout {

    private final EditText phone;

    public LoginViewPassword(Context context) {
        super(context);
        phone = new EditText(context);
        addView(phone);
    }

    public void setPhoneNum(String number) {
        phone.setText(number);
    }
}
