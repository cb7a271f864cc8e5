// Stand-in for the maker's SDK resident service, which can't be had: a plain Service that does nothing.
package com.norviria.sdk.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CheckService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
