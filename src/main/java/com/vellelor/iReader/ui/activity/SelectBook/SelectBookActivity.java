/*
 * Builds a centred vertical screen in code, with a greeting text and a button, and finishes by
 * handing its start data back. Only the button sets RESULT_OK; leaving by Back finishes with the
 * activity's default cancelled result and no data.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * First-start guide for new users, opened by the bookshelf for a result. It greets the user and
 * returns to the shelf; the launch data URI it was given is handed back in the result.
 */
public class SelectBookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        TextView welcome = new TextView(this);
        welcome.setText("欢迎使用，开始阅读吧");
        welcome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        welcome.setGravity(Gravity.CENTER);
        root.addView(welcome);

        Button enter = new Button(this);
        enter.setText("进入书架");
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // getIntent().getData() is null when the launch had no URI, so the result then
                // carries no data and the shelf can receive a null.
                result.setData(getIntent().getData());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        root.addView(enter);
        setContentView(root);
    }
}
