// Stand-in for the maker's SDK sign-in screen, which can't be had: a field for the account id
// and a button that hands it back as the extra "uid" (RESULT_OK); back leaves RESULT_CANCELED.
package com.norviria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class F1Main extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText uid = new EditText(this);
        uid.setHint("uid");
        Button login = new Button(this);
        login.setText("登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("uid", uid.getText().toString()));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(uid);
        layout.addView(login);
        setContentView(layout);
    }
}
