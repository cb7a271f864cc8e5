// Stand-in for the maker's SDK billing, which can't be had: every order answers unpaid.
package com.norviria.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class PurchaseControl {
    private final Activity activity;

    public PurchaseControl(Activity activity) {
        this.activity = activity;
    }

    public void PurchaseFlow(String itemId, String uid, String serverId, String roleId, String params) {
        Log.d("[SDK][支付]", "item=" + itemId + " uid=" + uid + " server=" + serverId
                + " role=" + roleId + " params=" + params + ": 未支付");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "未支付", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // None of the results MainActivity hands on is a purchase of this stand-in's.
    public boolean getHasActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("[SDK][支付]", "requestCode=" + requestCode + " resultCode=" + resultCode + ": 非支付结果");
        return false;
    }
}
