package com.norviria.snul;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.webkit.WebView;

import com.norviria.sdk.F1Main;
import com.norviria.sdk.util.CheckService;
import com.norviria.snul.app.SscqApplication;
import com.norviria.snul.common.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The host's part: a signed package, then the manifest's launcher activity started.
    private Activity launch() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d")};
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private WebView webView(Activity activity) {
        return activity.findViewById(R.id.wv_game);
    }

    @Test
    public void launch_loadsGameAndStartsSignIn() throws Exception {
        Activity activity = launch();
        assertTrue(app instanceof SscqApplication);
        assertTrue(activity instanceof MainActivity);
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        assertTrue(url.startsWith(Constant.TMCQ_H5_URL + "?v="));
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Started for result " + signIn.requestCode + ": " + signIn.intent.getComponent().getClassName());
        assertEquals(0, signIn.requestCode);
        assertEquals(F1Main.class.getName(), signIn.intent.getComponent().getClassName());
    }
}
