/*
 * Hosts the H5 game in a full-screen WebView and links it to the login and payment SDK. onCreate
 * loads the game page and starts the SDK login activity with request code 0. onActivityResult
 * turns the returned uid into a JSON string kept in loginParamStr. The page calls in through the
 * "androidMethod" bridge, and reqInitEnd sets h5Init. Because rspLogin is only sent once h5Init is
 * set and a login result is stored, whichever of page start-up and SDK login finishes last
 * delivers it. Purchases go from reqPay through pay to PurchaseControl, which also receives every
 * activity result except a successful request 0.
 */
package com.norviria.snul;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norviria.sdk.F1Main;
import com.norviria.sdk.util.CheckService;
import com.norviria.sdk.util.PurchaseControl;
import com.norviria.snul.common.Constant;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends Activity{
    public static final String TAG = MainActivity.class.getName(); // 日志TAG

    /**
     * JSON login result such as {"userId":"123"}, filled by onLoginRsp; while it keeps this
     * initial empty value loginSendH5 sends nothing.
     */
    public String loginParamStr = "";

    /**
     * Uid from the SDK login result Intent, passed to every purchase; null until a login result
     * arrives.
     */
    private String sdkUID;
    /**
     * loginSDK sets -1 so that rspShowLogin asks the page to show its login UI once h5Init is
     * true; no shown code sets it back.
     */
    public int h5LoginSuc = 0; //-1 表示需要通知H5显示登录

    /**
     * Set in onCreate to the newest instance so code outside this class can reach it.
     */
    public static MainActivity ins; //外部调用本activity

    /**
     * Same object as this, used from inner classes and bridge methods.
     */
    private MainActivity instance;//弹窗调用
    private AlertDialog dialog;// 退出游戏，取消,确定

    private Boolean first_run;//是否第一次启动SDK

    private boolean sdkIsInitialized;//SDK是否初始化完成

    private WebView mWebview;//webView载入游戏
    private String randoms; //随机数部分
    private String mRandom; //防缓存随机数

    public PurchaseControl mPurchaseControl;

    /**
     * Set only by init(); rspShowLogin and loginSendH5 do nothing while it is false, so no
     * javascript: call reaches the page before it reports it is ready.
     */
    private boolean h5Init = false; //控制SDK登录完成后CallBack顺序。
    private boolean isInitSDK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getRandom();

        ins = this;
        instance = MainActivity.this;//外部调用
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮


        // WebView初始化
        setContentView(R.layout.activity_main);
        // Must follow setContentView, since findViewById needs the inflated layout and loadGame
        // uses mWebview.
        initViews();

        //开启常驻service
        startService(new Intent(this, CheckService.class));

        mPurchaseControl = new PurchaseControl(this);

        loadGame();
        // Runs after the page load has been started, so the game loads behind the SDK login
        // screen; h5Init is still false here, so only the -1 flag from loginSDK takes effect,
        // later in init().
        sdkInit();

        // Logs the Base64 SHA-1 of the signing certificate, or an empty string if it can't be
        // read.
        Log.d("[微端][key]", getKeyHash(this));
    }

    // WebView初始化
    @SuppressLint("JavascriptInterface")
    protected void initViews() {
        mWebview = findViewById(R.id.wv_game);
        // Exposes the @JavascriptInterface methods reqLogin, reqPay, reqInitEnd and reqUpInfo to
        // page scripts.
        mWebview.addJavascriptInterface(this, "androidMethod");//命名，并加入当前activity
        // Needed both for the bridge and for the javascript: URLs used to call rspLogin and
        // rspShowLogin.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setSaveFormData(false);
        mWebview.getSettings().setSavePassword(false);
        mWebview.getSettings().setSupportZoom(true);
        mWebview.getSettings().setDomStorageEnabled(true);//缓存启动
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setLoadWithOverviewMode(true);
    }

    private void loadGame() {
        // WebView calls must run on the UI thread.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebview.setVisibility(View.VISIBLE);
                loadGameUrl();
            }
        });

    }

    //加载H5
    private void loadGameUrl() {
        Date day = new Date();
        // Date fields are joined without padding or separators (hours 9 and minutes 7 add "97"),
        // so the query value changes every minute and the page isn't served from cache.
        String Time = day.getYear() + "" + day.getMonth() + "" + day.getDate() + "" + day.getHours() + "" + day.getMinutes();
        String strUrl = Constant.TMCQ_H5_URL + "?v=" + Time;

        mWebview.loadUrl(strUrl); //加载游戏、防缓存参数
        // Keeps links on the game host inside this WebView and sends others to another app.
        mWebview.setWebViewClient(new GameWebViewClient());
    }

    /**
     * 初始化SDK
     */
    private void sdkInit() {
        Log.d("[微端][安卓]", "初始化开始");

        int screenDirection = getResources().getConfiguration().orientation;
        // Login starts as soon as the activity is created, without waiting for the page.
        loginSDK();
    }

    /**
     * H5初始化
     */
    public synchronized void init() {
        // Set first because both calls below check it; synchronized with onLoginRsp so the flag
        // and loginParamStr are seen together when called from the bridge thread.
        h5Init = true;
        // Shows the login UI now if loginSDK ran before the page was ready.
        rspShowLogin();
        loginSendH5();
    }

    //收到SDK登录结果   发送到H5
    public synchronized void onLoginRsp(String params) {
        // Kept so that init() can deliver it later if the page is not ready yet.
        loginParamStr = params; //把数据储存起来
        loginSendH5();

        if (h5Init == false) {
            Log.d("[微端][安卓]重点","sdk登录完成，但H5没初始化");
        }
    }

    private void loginSendH5() {
        // runOnUiThread is needed because init() is reached from the JavaScript bridge thread.
        if (h5Init && loginParamStr != "") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("[微端][安卓]", "发送到h5> " + loginParamStr);
                    // The JSON is placed inside a single-quoted JS string, e.g.
                    // rspLogin('{"userId":"123"}').
                    mWebview.loadUrl("javascript:rspLogin('" + loginParamStr + "')");
                }
            });
        }
    }

    /**
     * SDK登录
     */
    public void loginSDK() {
        // Set before rspShowLogin so that a login started by the page via reqLogin, with h5Init
        // already true, shows the login UI at once.
        h5LoginSuc = -1; //发送显示登录UI开关
        rspShowLogin();

        Intent intent = new Intent();
        intent.setClass(MainActivity.this, F1Main.class);

        // onActivityResult treats only request code 0 with RESULT_OK as a login result.
        startActivityForResult(intent, 0);//此处requestCode传0表示进行sdk登录操作
    }

    /**
     * 执行购买
     *
     * @param ItemID   道具id
     * @param ServerID 区服id
     * @param RoleID   角色id
     * @param Params   透传信息
     */
    public void pay(String ItemID, String ServerID, String RoleID, String Params) {
        // Uses the uid from the last successful login.
        mPurchaseControl.PurchaseFlow(ItemID, sdkUID, ServerID, RoleID, Params);
    }

    private void rspShowLogin() {
        if(h5Init) {
            // Shows login when a login was requested (-1) or when the SDK is ready on a first run.
            if ( h5LoginSuc==-1 || (sdkIsInitialized && first_run)) { //SDK初始化完成了并且第一次运行程序。
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("[微端][登录]", "通知h5显示登录");
                        mWebview.loadUrl("javascript:rspShowLogin()");
                    }
                });
            }
        }
    }

    //计算签名的SHA-1 KeyHash
    public String getKeyHash(Context context)  {
        try {
            // Only the first signature is hashed; with no signatures or on either caught exception
            // the method returns "".
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];

                //SHA-1 hash
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());

                // Base64.DEFAULT wraps lines, so the result ends with a newline.
                return Base64.encodeToString(messageDigest.digest() ,Base64.DEFAULT );
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        return "";

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy。。。。。");
        if (mWebview != null) {
            // The page is blanked and the view detached from its parent before destroy(), and the
            // field is cleared so nothing uses the destroyed view.
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();
            ((ViewGroup) mWebview.getParent()).removeView(mWebview);
            mWebview.destroy();
            mWebview = null;
        }
        // Stops the service started in onCreate.
        stopService(new Intent(this, CheckService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause。。。。。");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume。。。。。");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop。。。。。");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, including a cancelled login with request code 0, goes to
        // PurchaseControl instead.
        if (resultCode == RESULT_OK && requestCode == 0) {
            //从F1Main返回到本activity时，requestCode为0，resultCode为-1

            Bundle bundle = data.getExtras();
            sdkUID = bundle.getString("uid");//接收uid
            Log.d("[微端][安卓]UID:", sdkUID);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("userId", sdkUID);
            // The map becomes {"userId":"<uid>"} and is passed on to the page.
            this.onLoginRsp(new JSONObject(map).toString());

        } else {

            Log.d("[微端][安卓]requestCode:", requestCode + " resultCode:" + resultCode);
            mPurchaseControl.getHasActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Closes an earlier exit dialog so repeated Back presses don't stack dialogs.
            if (dialog != null) {// 取消弹出的确定框
                dialog.cancel();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("         您确定退出游戏?       ");

            // 取消
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // 确定退出游戏
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    instance.finish();
                }
            });
            dialog = builder.create();
            dialog.show();
        }
        // Returns false for every key, so no key event is reported as consumed.
        return false;
    }

    // 计算防缓存随机数
    private void getRandom() {

        //当前日期去掉分隔符后作为防缓存参数的前半部分
        String time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()).replaceAll("[[\\s-:punct:]]", "");

        Log.e("日期格式：", time);

        // Six random digits are appended because two launches within the same second give the same
        // timestamp.
        Random rd = new Random(); //解决日期格式可能重复。

        randoms = "";
        for(int i = 0; i < 6;i++){
            // Each digit is 0-9 and is added as text, so leading zeros stay, e.g. "042917".
            randoms +=rd.nextInt(10);
        }
        Log.e("随机数：", randoms);

        mRandom = time + randoms; //日期 + 6位随机数
        Log.e(TAG, "mRandom:" + mRandom);
    }

    //H5 调用登录SDK
    @JavascriptInterface
    public void reqLogin(String params) {
        // Runs on the JavaScript bridge thread; params is ignored and a fresh SDK login is
        // started.
        instance.loginSDK();
        Log.d("[微端][安卓]: ", "h5调起登录");
    }

    //H5调用时传参数
    @JavascriptInterface
    public void reqPay(String jsonParams) {
        try {
            // optString gives "" for missing keys, so pay gets empty strings rather than nulls;
            // bad JSON throws and is caught below, and no purchase starts.
            JSONObject param = new JSONObject(jsonParams);
            String Goods = param.optString("payItemId");
            String ServerID = param.optString("serverId");
            String RoleID = param.optString("roleId");
            String PayParams = param.optString("callBackStr");//回调串值

            Log.d("[微端][安卓]reqPay: ", "===================");
            Log.d("[微端][安卓] ", "ItemID: " + Goods);
            Log.d("[微端][安卓] ", "ServerID: " + ServerID);
            Log.d("[微端][安卓] ", "RoleID: " + RoleID);
            Log.d("[微端][安卓] ", "Params: " + PayParams);

            Log.d("[微端][安卓]支付: ", "调用sdk支付");
            instance.pay(Goods, ServerID, RoleID, PayParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //H5通知初始化完成
    @JavascriptInterface
    public void reqInitEnd(String jsonParams) {
        Log.d("[微端][安卓]init: ", "h5初始化完成");
        // Marks the page ready and sends any stored login result.
        instance.init();
    }

    //H5上传数据，目前不做处理
    @JavascriptInterface
    public void reqUpInfo(String jsonParams) {

    }

    //重写加载Webview函数，否则在页面上跳转，页面不加载
    class GameWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A URL with no host, or with another host, is opened in another app through
            // ACTION_VIEW.
            if (!Uri.parse(Constant.TMCQ_H5_URL).getHost().equals(request.getUrl().getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); //游戏以外的网页交给浏览器，不给它androidMethod
                return true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Same-host pages load in this WebView, and true is returned so the WebView
                // doesn't load the URL a second time.
                view.loadUrl(request.getUrl().toString());
            } else {
                view.loadUrl(request.toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Log.d("WebView", "开始访问网页");

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
