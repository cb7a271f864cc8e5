/*
 * Drives the game's launcher activity under Robolectric as the host, the page and the player
 * would, and checks its WebView, sign-in, billing, back key and teardown, plus the SpUtil
 * preference helpers. Each test starts through launch(). Then page() calls the JavaScript bridge
 * from a worker thread, and signIn() works the F1Main screen and hands its result back. What the
 * bridge posts to the main looper waits until a test runs it with runOneTask or idle, so the order
 * of these steps decides which url the WebView saw last.
 */
package com.norviria.snul;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.norviria.sdk.F1Main;
import com.norviria.sdk.util.CheckService;
import com.norviria.snul.app.SscqApplication;
import com.norviria.snul.common.Constant;
import com.norviria.snul.utils.SpUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application for the run; the tests read the services it started or stopped and
     * the preferences stored through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // The host's part: a signed package, then the manifest's launcher activity started.
    private ActivityController<? extends Activity> launch() throws Exception {
        // Signatures must be in place before setup(), which runs onCreate and the rest of the
        // start-up in one call; the hex text is used as given.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d")};
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launch intent rather than being named here;
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate and resume, so whatever it
        // loads or starts there is already recorded when this returns.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private WebView webView(Activity activity) {
        return activity.findViewById(R.id.wv_game);
    }

    private String lastUrl(Activity activity) {
        // The WebView shadow records each loadUrl instead of loading it, so this is the last page
        // url or javascript: call handed to the WebView.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private ShadowLooper looper() {
        return shadowOf(Looper.getMainLooper());
    }

    // The page's part: it calls androidMethod by name, off the main thread as a WebView does.
    private void page(Activity activity, String method, final String arg) throws Exception {
        // The object registered under the name androidMethod; only methods taking one String and
        // marked @JavascriptInterface can be reached from a page.
        final Object bridge = shadowOf(webView(activity)).getJavascriptInterface("androidMethod");
        final Method m = bridge.getClass().getMethod(method, String.class);
        assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
        // A one-element array carries an exception out of the Runnable, because the locals it
        // captures must be final.
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    m.invoke(bridge, arg);
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        // join waits for the call to end, so anything it posted to the main looper is queued but
        // not yet run when page() returns; a failure inside the bridge is rethrown as an
        // InvocationTargetException.
        thread.join();
        if (error[0] != null) throw error[0];
    }

    // The player's part on F1Main (an id typed and the button pressed, or back for null), its result handed back.
    private void signIn(Activity activity, String uid) {
        // Each call takes the next pending startActivityForResult, so it consumes one sign-in
        // request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity f1 = Robolectric.buildActivity(F1Main.class, started.intent).setup().get();
        // F1Main's content is one vertical layout: child 0 is the id field and child 1 the button.
        ViewGroup form = (ViewGroup) ((ViewGroup) f1.findViewById(android.R.id.content)).getChildAt(0);
        if (uid == null) {
            f1.onBackPressed();
        } else {
            ((EditText) form.getChildAt(0)).setText(uid);
            form.getChildAt(1).performClick();
        }
        // Back leaves RESULT_CANCELED (0) and no intent; the button gives RESULT_OK with the extra
        // uid.
        shadowOf(activity).receiveResult(started.intent, shadowOf(f1).getResultCode(), shadowOf(f1).getResultIntent());
    }

    @Test
    public void launch_loadsGameAndStartsSignIn() throws Exception {
        Activity activity = launch().get();
        assertTrue(app instanceof SscqApplication);
        assertTrue(activity instanceof MainActivity);
        String url = lastUrl(activity);
        System.out.println("WebView loaded: " + url);
        // Only the prefix is checked, so any value after ?v= passes.
        assertTrue(url.startsWith(Constant.TMCQ_H5_URL + "?v="));
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("Started for result " + signIn.requestCode + ": " + signIn.intent.getComponent().getClassName());
        assertEquals(0, signIn.requestCode);
        assertEquals(F1Main.class.getName(), signIn.intent.getComponent().getClassName());
    }

    @Test
    public void signIn_reachesPageOnceItHasInitialised_inEitherOrder() throws Exception {
        Activity signedFirst = launch().get();
        signIn(signedFirst, "p42");
        // Sign-in alone sends no javascript call before the page reports init, so the last url is
        // still the game page.
        assertTrue(lastUrl(signedFirst).startsWith(Constant.TMCQ_H5_URL));
        page(signedFirst, "reqInitEnd", "{}");
        // With the user already signed in, reqInitEnd queues two tasks: the first sends
        // rspShowLogin, the second rspLogin with {"userId":"p42"}.
        looper().runOneTask();
        assertEquals("javascript:rspShowLogin()", lastUrl(signedFirst));
        looper().runOneTask();
        assertEquals("javascript:rspLogin('{\"userId\":\"p42\"}')", lastUrl(signedFirst));

        Activity pageFirst = launch().get();
        page(pageFirst, "reqInitEnd", "{}");
        // With no sign-in yet, idle runs everything and only rspShowLogin arrives; the later
        // rspLogin then comes straight from the result, with no looper step.
        looper().idle();
        assertEquals("javascript:rspShowLogin()", lastUrl(pageFirst));
        signIn(pageFirst, "p43");
        assertEquals("javascript:rspLogin('{\"userId\":\"p43\"}')", lastUrl(pageFirst));
    }

    @Test
    public void signInCancelled_sendsNoLoginAndHandsResultToBilling() throws Exception {
        Activity activity = launch().get();
        page(activity, "reqInitEnd", "{}");
        looper().idle();
        signIn(activity, null);
        assertEquals("javascript:rspShowLogin()", lastUrl(activity));
        // The cancelled result still reaches getHasActivityResult: request code 0, result code 0.
        assertEquals("requestCode=0 resultCode=0: 非支付结果", ShadowLog.getLogsForTag("[SDK][支付]").get(0).msg);
    }

    @Test
    public void pageAsksToSignIn_startsF1MainAgain() throws Exception {
        Activity activity = launch().get();
        // Discards the sign-in started at launch, so the next one read is the one reqLogin starts.
        shadowOf(activity).getNextStartedActivityForResult();
        page(activity, "reqLogin", "{}");
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, again.requestCode);
        assertEquals(F1Main.class.getName(), again.intent.getComponent().getClassName());
    }

    @Test
    public void pageAsksToPay_handsOrderWithUidToBilling_whichAnswersUnpaid() throws Exception {
        Activity activity = launch().get();
        signIn(activity, "p42");
        // A truncated order reaches no billing, with no log under the billing tag and no toast,
        // and no exception escapes page().
        page(activity, "reqPay", "{\"payItemId\":\"gem");
        looper().idle();
        assertTrue(ShadowLog.getLogsForTag("[SDK][支付]").isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());

        // The order's payItemId, serverId, roleId and callBackStr become item, server, role and
        // params, while uid p42 comes from the earlier sign-in, not from the JSON.
        page(activity, "reqPay", "{\"payItemId\":\"gem\",\"serverId\":\"s1\",\"roleId\":\"r7\",\"callBackStr\":\"cb\"}");
        // idle runs what was posted to the main thread, including the toast PurchaseFlow queues
        // with runOnUiThread.
        looper().idle();
        assertEquals("item=gem uid=p42 server=s1 role=r7 params=cb: 未支付",
                ShadowLog.getLogsForTag("[SDK][支付]").get(0).msg);
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKey_asksBeforeQuitting() throws Exception {
        Activity activity = launch().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("         您确定退出游戏?       ", shadowOf(dialog).getMessage().toString());
        // The positive button (取消) keeps the activity and the negative (确定) finishes it, so the
        // test presses buttons by role.
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper().idle();
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper().idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkInPage_loadsInSameWebView_foreignSiteGoesToBrowser() throws Exception {
        Activity activity = launch().get();
        // Drops the first activity start recorded during launch, so the next one read is the
        // browser intent.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(follow(webView(activity), "https://cdn.h5game.example/game/next.html"));
        assertEquals("https://cdn.h5game.example/game/next.html", lastUrl(activity));
        // A link off the game's host is also claimed (true) but not loaded: the last url stays
        // next.html and an ACTION_VIEW intent carries the link instead.
        assertTrue(follow(webView(activity), "https://other.example/pay.html"));
        assertEquals("https://cdn.h5game.example/game/next.html", lastUrl(activity));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/pay.html", browser.getDataString());
    }

    /**
     * Asks the activity's WebViewClient directly, with a main-frame GET that has a user gesture,
     * no redirect and no headers; true means the client handled the link itself.
     */
    private boolean follow(WebView webView, String url) {
        final Uri link = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void destroy_removesWebViewAndStopsService() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        WebView webView = webView(controller.get());
        // After the full pause, stop and destroy sequence the WebView must be detached from its
        // parent and CheckService stopped.
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void spUtil_storesReadsAndRemoves() {
        SpUtil.putString(Constant.SP_NAME_FBID, "fb1", app);
        SpUtil.putSet(Constant.SP_NAME, Collections.singleton("tag"), app);
        assertEquals("fb1", SpUtil.getString(Constant.SP_NAME_FBID, app));
        assertEquals(Collections.singleton("tag"), SpUtil.getSet(Constant.SP_NAME, app));
        SpUtil.removeData(Constant.SP_NAME_FBID, app);
        SpUtil.removeData(Constant.SP_NAME, app);
        // A removed string reads back as the empty string and a removed set as an empty set, not
        // null.
        assertEquals("", SpUtil.getString(Constant.SP_NAME_FBID, app));
        assertTrue(SpUtil.getSet(Constant.SP_NAME, app).isEmpty());
    }
}
