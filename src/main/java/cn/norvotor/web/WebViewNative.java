/*
 * Routes calls from a web page's JavaScript bridge to native Android actions and returns a JSON
 * reply to the page. registerHandlerDefault binds one handler name, "JsToAppHandler", on the
 * BridgeWebView, and that handler passes every message to registerHandler. registerHandler parses
 * {"method", "data"}, matches the method name against a fixed set of YC_ names and calls the
 * matching method with the raw "data" string. Most methods act at once (open activities, change
 * header views, read static user or location state) and return a reply that registerHandler passes
 * to the page's callback. HTTP, share, payment, image and series-picker methods instead return
 * null and reply later through a captured or stored CallBackFunction. Static fields here,
 * T2DataContainer.selectedMaps and WebBridgeActivity.dataMapList4Map carry state between this
 * object and other activities.
 */
package cn.norvotor.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.SplashActivity;
import cn.norvotor.T2.dealer.T2DealerListActivity;
import cn.norvotor.T2.index.basePriceQueryCar.T2BasePriceQueryCarActivity;
import cn.norvotor.T2.index.basePriceQueryCar.T2ChooseCarActivity;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.T2.index.repairUpkeep.T2ChooseCar4FepairUpkeepActivity;
import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.T2.myinfo.T2MyCarListActivity;
import cn.norvotor.index.around.AroundMapActivity;
import cn.norvotor.myInfo.AboutUsActivity;
import cn.norvotor.myInfo.FindPasswordOrRegisterActivity;
import cn.norvotor.myInfo.LoginActivity;
import cn.norvotor.myInfo.MessageActivity;
import cn.norvotor.myInfo.MessageActivityChat;
import cn.norvotor.myInfo.MessageActivityYuncar;
import cn.norvotor.myInfo.MyInfoActivity;
import cn.norvotor.myInfo.MyTicketActivity;
import cn.norvotor.myInfo.MyTicketDetailsActivity;
import cn.norvotor.myInfo.PasswordUpdateActivity;
import cn.norvotor.myInfo.ViolationQueryActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.utils.ShareSDKShow;
import cn.norvotor.wxapi.WXPayEntryActivity;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyErrorHelper;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chatuidemo.ui.ChatActivity;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.utils.MyActivity;
import com.utils.MyFragmentActivity;
import com.utils.MyTabActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one host activity and its web view; the host must be a WebBridgeActivity for
 * the methods that use webBridgeActivity, because that field is set only in that case.
 */
public class WebViewNative {
    private String TAG = "WebViewNative";
    private BridgeWebView bridgeWebView;
    private Activity activity;
    private CommonUtils commonUtils;
    private WebBridgeActivity webBridgeActivity;
    private ImageUtils imageUtils;
    /**
     * WeChat API handle; the constructor creates it only for a WebBridgeActivity host, and
     * YC_WeixiPay replaces it with one registered under the app id from the payment payload.
     */
    private IWXAPI api = null;
    /**
     * Static, so it is shared by all instances: YC_WeixiPay overwrites it with the payload's
     * appid, and any instance constructed afterwards registers with that id rather than the
     * initial value.
     */
    public static String weixinAppid = "YOUR_WECHAT_APP_ID";
    /**
     * Set while a share sheet was opened less than 1500 ms ago; YC_Share checks it to ignore
     * repeated calls in that window.
     */
    boolean is_YC_Share_Opened = false;
    /**
     * Set by YC_WeixiPay from the payload's "redirectURL"; being static, it holds the value from
     * the latest WeChat payment across all instances.
     */
    public static String redirectURL_WeixiPay = "";
    /**
     * Set by YC_AliPay from "query.redirectURL"; unlike the WeChat one it belongs to this
     * instance.
     */
    public String redirectURL_AliPay = "";
    /**
     * Holds the callback of the most recent YC_OpenSeries call; being static, a later call from
     * any instance replaces it.
     */
    public static CallBackFunction functionOpenSeries;
    /**
     * Both payment callbacks are stored by registerHandler just before the payment method runs, so
     * each new payment request replaces the previous callback.
     */
    public CallBackFunction functionWxPay;
    public CallBackFunction functionAlipay;

    /**
     * Keeps the web view and host, and only for a WebBridgeActivity host also casts it into
     * webBridgeActivity and registers the WeChat API; with any other host webBridgeActivity stays
     * null, so YC_SetHeader, YC_GetLocation and YC_GotoMap throw, and registerHandler turns that
     * into a failure reply.
     */
    public WebViewNative(BridgeWebView bridgeWebView, Activity activity, CommonUtils commonUtils) {
        this.bridgeWebView = bridgeWebView;
        this.activity = activity;
        if (activity instanceof WebBridgeActivity) {
            this.webBridgeActivity = (WebBridgeActivity) activity;
            api = WXAPIFactory.createWXAPI(this.webBridgeActivity, weixinAppid);
            api.registerApp(weixinAppid);
        }
        this.commonUtils = commonUtils;
        // A null web view is accepted; no default handler is set then, and registerHandlerDefault
        // would throw because it calls registerHandler on the web view.
        if (null != bridgeWebView) {
            bridgeWebView.setDefaultHandler(new DefaultHandler());
        }
    }

    /**
     * Use this constructor when the page needs images: YC_ChooseImage does nothing without
     * imageUtils, and YC_UploadImage dereferences it directly.
     */
    public WebViewNative(BridgeWebView bridgeWebView, Activity activity, CommonUtils commonUtils, ImageUtils imageUtils) {
        this(bridgeWebView, activity, commonUtils);
        this.imageUtils = imageUtils;
    }

    /**
     * Must be called once after construction with a non-null web view; every method from the page
     * arrives through this single handler name, and the method is chosen by the JSON payload
     * rather than by handler name.
     */
    public void registerHandlerDefault() {
        bridgeWebView.registerHandler("JsToAppHandler", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                registerHandler(data, function);
            }
        });
    }

    /**
     * The reply starts as success and is replaced by the matching method's result; each check is a
     * separate if, and method names differ, so at most one branch runs, except that "YC_IMEI" and
     * "YC_IDFA" share one. Example: {"method":"YC_Back","data":""} finishes the host and sends the
     * success string; {"method":"Nope"} sends the invalid-method message naming "Nope".
     */
    public void registerHandler(String data, CallBackFunction function) {
        String result = JsonUtils.getJsonStr4ResponseSuccess();
        boolean hasMethod;
        try {
            Log.i(TAG, "handler = submitFromWeb, data from web = " + data);
            // Null or non-JSON input throws here, and the catch below replies with the failure
            // string.
            JSONObject jsonObject = new JSONObject(data);

            String method = jsonObject.optString("method");
            // optString yields "" when "data" is absent, and a nested object or array comes back
            // as its JSON text, so each YC_ method parses this string again itself.
            String dataStr = jsonObject.optString("data");

            // Records whether any branch matched, so an unknown name gets its own reply instead of
            // the default success.
            hasMethod = false;
/**
 * YC_ReplaceWindow 用当前链接的页面替换当前页面
 */
            if (true == "YC_ReplaceWindow".equals(method)) {
                hasMethod = true;
                result = YC_ReplaceWindow(dataStr);
            }
/**
 * YC_OpenWindow 打开一个新窗口（跳转到一个新页面)
 */
            if (true == "YC_OpenWindow".equals(method)) {
                hasMethod = true;
                result = YC_OpenWindow(dataStr);
            }
/**
 * YC_OpenBrowser 打开一个新窗口（跳转到一个新页面)
 */
            if (true == "YC_OpenBrowser".equals(method)) {
                hasMethod = true;
                result = YC_OpenBrowser(dataStr);
            }
/**
 * YC_ReplaceBrowser 关闭当前窗口并打开一个新窗口（跳转到一个新页面)
 */
            if (true == "YC_ReplaceBrowser".equals(method)) {
                hasMethod = true;
                result = YC_ReplaceBrowser(dataStr);
            }
/**
 * YC_OpenWindows 打开多个窗口（跳转到一个新页面)
 */
            if (true == "YC_OpenWindows".equals(method)) {
                hasMethod = true;
                result = YC_OpenWindows(dataStr);
            }
/**
 * YC_SetHeader 设置标题栏
 */
            if (true == "YC_SetHeader".equals(method)) {
                hasMethod = true;
                result = YC_SetHeader(dataStr);
            }
/**
 * YC_GetWindowsList返回已打开的页面名称列表
 */
            if (true == "YC_GetWindowsList".equals(method)) {
                hasMethod = true;
                result = YC_GetWindowsList(dataStr);
            }
            /**
             * YC_Back 返回上一级页面
             */
            if (true == "YC_Back".equals(method)) {
                hasMethod = true;
                result = YC_Back(dataStr);
            }
            /**
             * YC_BackToRoot 返回顶级页面(调用后退到TabBar页面)
             */
            if (true == "YC_BackToRoot".equals(method)) {
                hasMethod = true;
                result = YC_BackToRoot(dataStr);
            }
            /**
             * YC_BackToName后退到指定的页面
             */
            if (true == "YC_BackToName".equals(method)) {
                hasMethod = true;
                result = YC_BackToName(dataStr);
            }
            /**
             * 打开地图 （name, addr, latitude, longitude)
             */
            if (true == "YC_GotoMap".equals(method)) {
                hasMethod = true;
                result = YC_GotoMap(dataStr);
            }
            /**
             * 获取用户信息
             */
            if (true == "YC_GetUserInfo".equals(method)) {
                hasMethod = true;
                result = YC_GetUserInfo(dataStr);
            }
            /**
             * 发起一个HTTP请求
             */
            if (true == "YC_HTTPRequest".equals(method)) {
                hasMethod = true;
                // Returns null, so nothing is sent below; the Volley listeners call this same
                // function once the request ends.
                result = YC_HTTPRequest(dataStr, function);
            }
            /**
             * 跳转到登录页面
             */
            if (true == "YC_GotoLoginPage".equals(method)) {
                hasMethod = true;
                result = YC_GotoLoginPage(dataStr);
            }
            /**
             * 获取寻车列表
             */
            if (true == "YC_GetSeekCars".equals(method)) {
                hasMethod = true;
                result = YC_GetSeekCars(dataStr);
            }
            /**
             * 清空寻车列表
             */
            if (true == "YC_ClearSeekCars".equals(method)) {
                hasMethod = true;
                result = YC_ClearSeekCars(dataStr);
            }
            /**
             * 联系客服
             */
            if (true == "YC_ContactService".equals(method)) {
                hasMethod = true;
                result = YC_ContactService(dataStr);
            }
            /**
             * 联系经销商
             */
            if (true == "YC_ContactDealer".equals(method)) {
                hasMethod = true;
                result = YC_ContactDealer(dataStr);
            }
            /**
             * 添加车辆
             */
            if (true == "YC_GotoAddCar".equals(method)) {
                hasMethod = true;
                result = YC_GotoAddCar(dataStr);
            }
            /**
             * 分享
             */
            if (true == "YC_Share".equals(method)) {
                hasMethod = true;
                // Returns null as well; the share listener, not this dispatcher, answers the page.
                result = YC_Share(dataStr,function);
            }
            /**
             * 打开车辆详情
             */
            if (true == "YC_GotoCarDetail".equals(method)) {
                hasMethod = true;
                result = YC_GotoCarDetail(dataStr);
            }
            /**
             * 拨打电话
             */
            if (true == "YC_callNumber".equals(method)) {
                hasMethod = true;
                result = YC_CallNumber(dataStr);
            }
            /**
             * 微信支付签名
             */
            if (true == "YC_WeixiPay".equals(method)) {
                hasMethod = true;
                // Stored before the call so the asynchronous payment result can reach the page
                // later; YC_WeixiPay itself returns null.
                functionWxPay = function;
                result = YC_WeixiPay(dataStr);
            }
            /**
             * 支付宝支付签名
             */
            if (true == "YC_AliPay".equals(method)) {
                hasMethod = true;
                // Same pattern as WeChat pay: the callback is kept in a field because the reply
                // comes after the payment thread finishes.
                functionAlipay = function;
                result = YC_AliPay(dataStr);
            }
            /**
             * 进入指定服务网点
             */
            if (true == "YC_GotoServiceNet".equals(method)) {
                hasMethod = true;
                result = YC_GotoServiceNet(dataStr);
            }
            /**
             * 打开优惠券详情
             */
            if (true == "YC_TicketDetail".equals(method)) {
                hasMethod = true;
                result = YC_TicketDetail(dataStr);
            }
            /**
             * 获取当前用户位置
             */
            if (true == "YC_GetLocation".equals(method)) {
                hasMethod = true;
                result = YC_GetLocation(dataStr);
            }
            /**
             * 打开图片，选择图片
             */
            if (true == "YC_ChooseImage".equals(method)) {
                hasMethod = true;
                // Returns null; imageUtils receives the callback and answers once images are
                // chosen.
                result = YC_ChooseImage(dataStr, function);
            }
            /**
             * YC_UploadImage上传图片
             */
            if (true == "YC_UploadImage".equals(method)) {
                hasMethod = true;
                result = YC_UploadImage(dataStr, function);
            }
            /**
             * 打开原生页面
             */
            if (true == "YC_OpenAppWindow".equals(method)) {
                hasMethod = true;
                result = YC_OpenAppWindow(dataStr);
            }
            /**
             * YC_OpenSeries选择车系
             */
            if (true == "YC_OpenSeries".equals(method)) {
                hasMethod = true;
                // The callback is saved in the static functionOpenSeries so the result of the
                // picker activity can be delivered later.
                result = YC_OpenSeries(dataStr, function);
            }
            /**
             * 未读信息数
             */
            if (true == "YC_GetUnreadmsg".equals(method)) {
                hasMethod = true;
                result = YC_GetUnreadmsg(dataStr, function);
            }
            /**
             * 获取设备标识
             */
            if (true == "YC_IMEI".equals(method) || true == "YC_IDFA".equals(method)) {
                // Both device-id method names produce the same reply with an "IMEI" key.
                hasMethod = true;
                result = YC_IMEI(dataStr);
            }

            /**
             * 清空缓存
             */
            if (true == "YC_RemoveAllCache".equals(method)) {
                hasMethod = true;
                result = YC_RemoveAllCache(dataStr, function);
            }
            // The error reply includes the method name as received, or an empty name when "method"
            // was missing.
            if (!hasMethod) {
                result = JsonUtils.getJsonStr4Response("传入方法名无效，methodName:" + method);
            }
        } catch (Exception e) {
            // Covers parse errors and any exception a YC_ method throws, even after part of its
            // work (for example finishing an activity) has already happened.
            result = JsonUtils.getJsonStr4ResponseFailure();
            e.printStackTrace();
        }
        // A null result marks an asynchronous method that replies on its own, so calling the
        // callback here would answer the page twice.
        if (null != result) {
            function.onCallBack(result);
        }
    }

/**
 * YC_ReplaceWindow 用当前链接的页面替换当前页面
 */
    public String YC_ReplaceWindow(String data) throws Exception {
        // Finishes the host and then opens the URL as a new bridge page; finish() only schedules
        // the close, so the host can still start activities and set transitions afterwards. Both
        // overridePendingTransition calls use the same slide pair, one after finish and one after
        // the new page starts.
        Log.d("Tag", data);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_right_in,
                R.anim.slide_left_out);
        JSONObject jsonObject = new JSONObject(data);
        // A missing "url" is passed on as an empty string.
        commonUtils.openWebBridge(jsonObject.optString("url"), "");
        activity.overridePendingTransition(R.anim.slide_right_in,
                R.anim.slide_left_out);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * YC_OpenWindow 打开一个新窗口（跳转到一个新页面)
     */
    public String YC_OpenWindow(String data) throws Exception {
        // When called from the splash screen, the flag is set before next() runs so the splash
        // knows the ad page is being opened, and the splash is finished; the URL is then opened as
        // a bridge page in every case.
        Log.d("Tag", data);
        if (activity instanceof SplashActivity) {
            Log.d(TAG, "from SplashActivity");
            ((SplashActivity) activity).gotoAdvH5Page = true;
            activity.finish();
            ((SplashActivity) activity).next();
        }
        JSONObject jsonObject = new JSONObject(data);
        commonUtils.openWebBridge(jsonObject.optString("url"), "");
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * YC_OpenBrowser 打开一个新窗口（跳转到一个新页面)
     */
    public String YC_OpenBrowser(String data) throws Exception {
        // Same splash handling as YC_OpenWindow, but the URL is opened through openWebBridgeShop
        // instead of openWebBridge.
        Log.d(TAG, data);
        if (activity instanceof SplashActivity) {
            Log.d(TAG, "from SplashActivity");
            ((SplashActivity) activity).gotoAdvH5Page = true;
            activity.finish();
            ((SplashActivity) activity).next();
        }

        JSONObject jsonObject = new JSONObject(data);
        commonUtils.openWebBridgeShop(jsonObject.optString("url"), "");
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * YC_ReplaceBrowser 关闭当前窗口并打开一个新窗口（跳转到一个新页面)
     */
    public String YC_ReplaceBrowser(String data) throws Exception {
        // Finishes the host first; for the splash screen it also sets the flag, finishes again and
        // runs next() before the shop page opens, and the slide transition is applied both after
        // finishing and after opening.
        Log.d(TAG, data);
        activity.finish();
        activity.overridePendingTransition(R.anim.slide_right_in,
                R.anim.slide_left_out);
        if (activity instanceof SplashActivity) {
            Log.d(TAG, "from SplashActivity");
            ((SplashActivity) activity).gotoAdvH5Page = true;
            activity.finish();
            ((SplashActivity) activity).next();
        }
        JSONObject jsonObject = new JSONObject(data);
        commonUtils.openWebBridgeShop(jsonObject.optString("url"), "");
        activity.overridePendingTransition(R.anim.slide_right_in,
                R.anim.slide_left_out);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 打开原生页面
     */
    public String YC_OpenAppWindow(String data) throws Exception {
        // Maps a "name" from the payload to one native screen; an unknown or missing name opens
        // nothing and still returns success.
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String name = jsonObject.optString("name");
        // 寻车
        if ("SeekCars".equals(name)) {
            // Both intents are built up front; the chooser intent is used only when no cars are
            // selected yet.
            Intent basePriceQueryCarIntent = new Intent(activity, T2BasePriceQueryCarActivity.class);
            Intent t2ChooseCarIntent = new Intent(activity, T2ChooseCarActivity.class);
            // When T2DataContainer already holds selections, only the price-query page opens;
            // otherwise the chooser is started right after it, so the chooser sits on top and the
            // user picks a car first.
            if (T2DataContainer.selectedMaps.keySet().size() > 0) {
                // 如果已有询价单
                CommonUtils.putExtra(basePriceQueryCarIntent, "type", "1");
                activity.startActivity(basePriceQueryCarIntent);
            } else {
                // 如果无询价单
                CommonUtils.putExtra(basePriceQueryCarIntent, "type", "1");
                activity.startActivity(basePriceQueryCarIntent);
                activity.startActivity(t2ChooseCarIntent);
            }

        }
        // 品牌寻车
        if ("BrandSeekCars".equals(name)) {
            Intent t2ChooseCarIntent = new Intent(activity, T2ChooseCarActivity.class);
            activity.startActivity(t2ChooseCarIntent);

        }
        // 售后服务
        if ("Maintenance".equals(name)) {
            Intent repairUpkeepIntent = new Intent(activity, T2ChooseCar4FepairUpkeepActivity.class);
            CommonUtils.putExtra(repairUpkeepIntent, "type", "2");
            activity.startActivity(repairUpkeepIntent);
        }
        // 服务网点
        if ("ServiceNet".equals(name)) {
            Intent ServiceNetIntent = new Intent(activity, T2DealerListActivity.class);
            activity.startActivity(ServiceNetIntent);

        }
        // 优惠券列表
        if ("myTicketList".equals(name)) {
            // Pages behind login return success without opening anything when isLoginSuccess is
            // false, so the page cannot tell from the reply whether the screen opened.
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }

            Intent myTicket = new Intent(activity, MyTicketActivity.class);
            activity.startActivity(myTicket);

        }
        // 我的车辆
        if ("myCarList".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            Intent mycarListIntent = new Intent(activity, T2MyCarListActivity.class);
            activity.startActivity(mycarListIntent);
        }
        // 违章查询
        if ("trafficViolationList".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            Intent violationQuery = new Intent(activity, ViolationQueryActivity.class);
            activity.startActivity(violationQuery);
        }
        // password 修改密码
        if ("changePassword".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            Intent passwordUpdate = new Intent(activity, PasswordUpdateActivity.class);
            activity.startActivity(passwordUpdate);

        }
        // 消息列表
        if ("MessageTabBarController".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            activity.startActivity(new Intent(activity, MessageActivity.class));
        }
        // 关于我们
        if ("AboutMe".equals(name)) {
            activity.startActivity(new Intent(activity, AboutUsActivity.class));
        }
        // 登录页
        if ("LoginPage".equals(name)) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
        // 注册页
        if ("RegisterPage".equals(name)) {
            Intent findPwd_register = new Intent(activity,
                    FindPasswordOrRegisterActivity.class);
            // This extra is put as an int directly, unlike the string "type" extras set through
            // CommonUtils.putExtra elsewhere, so the receiver must read an int.
            findPwd_register.putExtra("type", 1);
            activity.startActivity(findPwd_register);
        }
        // 添加爱车
        if ("AddMyCar".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            // Opens the car detail page in add mode with no preset series, unlike YC_GotoAddCar,
            // which presets one and expects a result.
            Intent intent = new Intent(activity, T2MyCarDetailActivity.class);
            CommonUtils.putExtra(intent, "pagetype", "add");
            activity.startActivity(intent);
        }
        // 我的信息
        if ("MyInformation".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            activity.startActivity(new Intent(activity, MyInfoActivity.class));
        }
        // 系统消息
        if ("norvotorMessage".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            activity.startActivity(new Intent(activity, MessageActivityYuncar.class));
        }
        // 聊天列表
        if ("ConversationListController".equals(name)) {
            if (!CommonUtils.isLoginSuccess(activity)) {
                return JsonUtils.getJsonStr4ResponseSuccess();
            }
            activity.startActivity(new Intent(activity, MessageActivityChat.class));
        }
        return JsonUtils.getJsonStr4ResponseSuccess();
    }


    /**
     * YC_OpenWindows 打开多个窗口（跳转到一个新页面)
     */
    public String YC_OpenWindows(String data) throws Exception {
        // Here the payload is a JSON array of objects, each with a "url"; pages open in array
        // order, so the last one ends up on top. If an element is not an object, getJSONObject
        // throws after the earlier pages have opened, and the page gets a failure reply.
        Log.d("Tag", data);
        JSONArray jsonArray = new JSONArray(data);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            commonUtils.openWebBridge(jsonObject.optString("url"), "");
        }
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * YC_SetHeader
     参数说明：
     show:1；//开启
     left:{
     title:'首页',
     icon:'返回',
     event:1,
     data:'' //事件之后携带的数据,可为空
     },
     right:{
     title:'首页',
     icon:'返回',
     event:1,
     data:'' //事件之后携带的数据,可为空
     count:'' //右上角显示的红点数量
     },
     title:'首页'
     */
    public String YC_SetHeader(String data) throws Exception {
        // Reads the whole header config at once; a missing "left" or "right" block turns all of
        // its fields into empty strings, which hides that side.
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);

        // show
        String show = jsonObject.optString("show", "1");
        // left
        String leftTitle = jsonObject.optJSONObject("left") == null ? "" : jsonObject.optJSONObject("left").optString("title");
        String leftIcon = jsonObject.optJSONObject("left") == null ? "" : jsonObject.optJSONObject("left").optString("icon");
        String leftEvent = jsonObject.optJSONObject("left") == null ? "" : jsonObject.optJSONObject("left").optString("event");
        String leftData = jsonObject.optJSONObject("left") == null ? "" : jsonObject.optJSONObject("left").optString("data");
        // right
        String rightTitle = jsonObject.optJSONObject("right") == null ? "" : jsonObject.optJSONObject("right").optString("title");
        String rightIcon = jsonObject.optJSONObject("right") == null ? "" : jsonObject.optJSONObject("right").optString("icon");
        String rightEvent = jsonObject.optJSONObject("right") == null ? "" : jsonObject.optJSONObject("right").optString("event");
        String rightData = jsonObject.optJSONObject("right") == null ? "" : jsonObject.optJSONObject("right").optString("data");
        String rightCount = jsonObject.optJSONObject("right") == null ? "" : jsonObject.optJSONObject("right").optString("count");
        // title
        String title = jsonObject.optString("title");

        if (!"1".equals(show)) {
            webBridgeActivity.headerItem.setVisibility(View.GONE);
        }
        // An empty icon and an empty title hide both views of the left button; the click listener
        // set by an earlier call stays on leftLayout.
        if (leftIcon.equals("") && leftTitle.equals("")) {
            webBridgeActivity.leftIV.setVisibility(View.GONE);
            webBridgeActivity.leftTV.setVisibility(View.GONE);
        }
        if (!leftIcon.equals("") || !leftTitle.equals("")) {
            // The icon takes precedence over the title: {"icon":"icon_back","title":"Home"} shows
            // only the image. An icon name that setIcon does not know still makes the view visible
            // but leaves its earlier image.
            if (!leftIcon.equals("")) {
                webBridgeActivity.leftIV.setVisibility(View.VISIBLE);
                webBridgeActivity.leftTV.setVisibility(View.GONE);
                setIcon(webBridgeActivity.leftIV, leftIcon);
            } else {
                webBridgeActivity.leftIV.setVisibility(View.GONE);
                webBridgeActivity.leftTV.setVisibility(View.VISIBLE);
                webBridgeActivity.leftTV.setText(leftTitle);
            }

            // leftListen
            WebBridgeActivity.WebBridgeListen webBridgeListen = Objects.requireNonNull(webBridgeActivity).new WebBridgeListen() {
                @Override
                public void onBackPressedListen(String type, Activity activity) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // 发送给前端的参数名data
                        try {
                            // "data" must itself be a JSON object string; an empty or non-object
                            // value fails to parse, and the message is sent without the "data"
                            // key.
                            jsonObject.put("data", new JSONObject(leftData));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        jsonObject.put("title", leftTitle);
                        jsonObject.put("icon", leftIcon);
                        jsonObject.put("event", leftEvent);
                        // Sends title, icon, event and data to the page's "AppToJsHandler" with no
                        // reply callback; the values are the ones captured when YC_SetHeader ran.
                        WebViewNative.this.bridgeWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(jsonObject), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            webBridgeActivity.setWebBridgeListen(webBridgeListen);
            webBridgeActivity.leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webBridgeListen.onBackPressedListen(null, activity);
                }
            });
        }

        if (rightIcon.equals("") && rightTitle.equals("")) {
            webBridgeActivity.rightIV.setVisibility(View.GONE);
            webBridgeActivity.rightTV.setVisibility(View.GONE);
        }
        if (!rightIcon.equals("") || !rightTitle.equals("")) {
            if (!rightIcon.equals("")) {
                webBridgeActivity.rightIV.setVisibility(View.VISIBLE);
                webBridgeActivity.rightTV.setVisibility(View.GONE);
                // The right side also has a red-dot counter, so it uses the overload that also
                // updates dianTV; with a title only, the dot keeps its previous state.
                setIcon(webBridgeActivity.rightIV, rightIcon, rightCount, webBridgeActivity.dianTV);
            } else {
                webBridgeActivity.rightIV.setVisibility(View.GONE);
                webBridgeActivity.rightTV.setVisibility(View.VISIBLE);
                webBridgeActivity.rightTV.setText(rightTitle);
            }
            // rightListen
            webBridgeActivity.rightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // 发送给前端的参数名data
                        try {
                            // Same rule as on the left: a non-object "data" leaves the key out of
                            // the message, and "count" is echoed back as well.
                            jsonObject.put("data", new JSONObject(rightData));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jsonObject.put("title", rightTitle);
                        jsonObject.put("icon", rightIcon);
                        jsonObject.put("event", rightEvent);
                        jsonObject.put("count", rightCount);
                        bridgeWebView.callHandler("AppToJsHandler", JsonUtils.getJsonStr4Response(jsonObject), null);
                        Log.d("==========YC_SetHeader:", JsonUtils.getJsonStr4Response(jsonObject));
                        Log.d("==========YC_SetHeader:", rightData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // An empty "title" keeps the current title text rather than clearing it.
        if (null != title && false == title.equals("")) {
            webBridgeActivity.titleTV.setText(title);
        }
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    // 设置红点
    private void setIcon(ImageView iconIV, String iconString, String count, TextView dianIV) {
        setIcon(iconIV, iconString);
        try {
            if (null != count) {
                if (!count.equals("0") && !count.equals("")) {  // 显示红点
                    dianIV.setVisibility(View.VISIBLE);
                    dianIV.setText(count);
                } else {
                    dianIV.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置图片为icon图片
    private void setIcon(ImageView iconIV, String iconString) {
        // Maps eight fixed icon names to drawables; any other name leaves the image view
        // unchanged. The checks are not else-if, but since the names differ, at most one matches.
        if (iconString.equals("icon_add")) {
            iconIV.setImageResource(R.drawable.icon_add);
        }
        if (iconString.equals("icon_back")) {
            iconIV.setImageResource(R.drawable.icon_back);
        }
        if (iconString.equals("icon_close")) {
            iconIV.setImageResource(R.drawable.icon_close);
        }
        if (iconString.equals("icon_share")) {
            iconIV.setImageResource(R.drawable.icon_share);
        }
        if (iconString.equals("icon_fresh")) {
            iconIV.setImageResource(R.drawable.icon_fresh);
        }
        if (iconString.equals("icon_home")) {
            iconIV.setImageResource(R.drawable.icon_home);
        }
        if (iconString.equals("icon_cart")) {
            iconIV.setImageResource(R.drawable.icon_cart);
        }
        if (iconString.equals("icon_search")) {
            iconIV.setImageResource(R.drawable.icon_search);
        }
    }

    /**
     * YC_GetWindowsList返回已打开的页面名称列表
     */
    private String YC_GetWindowsList(String data) throws Exception {
        // Returns a JSON array with the names of the active activities, in the order
        // getActiveActivityList gives them; an activity that extends none of the three named base
        // classes is left out.
        Log.d("-----------End", "--------------END");
        List<String> nameList = new ArrayList<String>();
        for (Activity activity : CommonUtils.getActiveActivityList()) {
            String nameFromAct = getActivityName(activity);
            if (nameFromAct != null)
                nameList.add(nameFromAct);
        }
        return JsonUtils.getJsonStr4Response(new JSONArray(nameList));
    }

    /**
     * YC_Back 返回上一级页面
     */
    private String YC_Back(String data) throws Exception {
        Log.d("Tag", data);
        // Only finishes the host; the page below it becomes visible through the normal back stack.
        activity.finish();
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * YC_BackToRoot 返回顶级页面(调用后退到TabBar页面)
     */
    private String YC_BackToRoot(String data) throws Exception {
        Log.d("Tag", data);
        // Starts MainTabActivity without intent flags, so this method finishes nothing itself;
        // whether other pages close is up to that activity's launch setup.
        activity.startActivity(new Intent(activity, MainTabActivity.class));
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * YC_BackToName后退到指定的页面
     */
    private String YC_BackToName(String data) throws Exception {
        // First checks that an active activity reports the requested name, then finishes
        // activities in list order until it reaches that name. Example: names [A, B, C] with name
        // "C" finishes A and B and stops at C; names [A, unnamed, C] finish only A and still
        // return success.
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String name = jsonObject.optString("name");

        // 是否存在此activity 判断依据getName
        boolean exist = false;
        // This first pass finishes nothing, so an unknown name leaves every page open and returns
        // the 400 reply below.
        for (Activity activity : CommonUtils.getActiveActivityList()) {
            String nameFromAct = getActivityName(activity);
            if (nameFromAct != null)
                if (nameFromAct.equals(name)) {
                    exist = true;
                    break;
                }
        }

        if (exist) {
            for (Activity activity : CommonUtils.getActiveActivityList()) {
                String nameFromAct = getActivityName(activity);
                Log.d("nameFromAct", String.valueOf(nameFromAct));
                // An activity with no name stops the walk just like the target does, so pages
                // behind it are never finished.
                if (nameFromAct != null) {
                    if (!nameFromAct.equals(name))
                        activity.finish();
                    else
                        break;
                } else
                    break;
            }
            return JsonUtils.getJsonStr4ResponseSuccess();
        } else {
            return JsonUtils.getJsonStr4Response("name不存在", 400);
        }
    }

    /**
     * 打开地图 （name, addr, latitude, longitude)
     */
    private String YC_GotoMap(String data) throws Exception {
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String name = jsonObject.optString("name");
        String addr = jsonObject.optString("addr");
        String deslongitude = jsonObject.optString("longitude");
        String deslatitude = jsonObject.optString("latitude");
        // While the map screen is in the foreground, a second request is refused with a failure
        // reply, so no duplicate map opens.
        if (true == AroundMapActivity.isForeground) {
            return JsonUtils.getJsonStr4ResponseFailure();
        }
        try {
            // Only name and address are URL-decoded ("%20" or "+" become spaces); the coordinates
            // go on as the raw strings from the payload, without numeric checks.
            name = URLDecoder.decode(name, "UTF-8");
            addr = URLDecoder.decode(addr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("name", name);
        Log.d("addr", addr);
        Log.d("deslatitude", deslatitude);
        Log.d("deslongitude", deslongitude);
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("address", addr);
        map.put("lng", deslongitude);
        map.put("lat", deslatitude);
        // The static list is cleared first so it holds exactly this one place; the intent itself
        // carries only the "WebBridgeActivity" type marker and the title.
        WebBridgeActivity.dataMapList4Map.clear();
        WebBridgeActivity.dataMapList4Map.add(map);
        Intent intent = new Intent(activity, AroundMapActivity.class);
        CommonUtils.putExtra(intent, "type", "WebBridgeActivity");
        CommonUtils.putExtra(intent, "titleIn", name);
        // Starts through webBridgeActivity, not activity, so a host that is not a
        // WebBridgeActivity throws here and the page gets a failure reply.
        webBridgeActivity.startActivity(intent);
        return JsonUtils.getJsonStr4ResponseSuccess();

    }

    /**
     * 获取用户信息
     */
    private String YC_GetUserInfo(String data) throws Exception {
        Log.d("Tag", data);
        // Copies the static UserInfo fields into one object; org.json's put removes a key when the
        // value is null, so unset fields are missing from the reply rather than null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gender", UserInfo.T2_User_gender);
        jsonObject.put("phone", UserInfo.T2_User_phone);
        jsonObject.put("displayName", UserInfo.T2_User_displayName);
        jsonObject.put("id", UserInfo.T2_User_id);
        jsonObject.put("realName", UserInfo.T2_User_realName);
        jsonObject.put("jpushAlias", UserInfo.T2_User_jpushAlias);
        jsonObject.put("avatarUrl", UserInfo.T2_User_avatarUrl);
        jsonObject.put("birthday", UserInfo.T2_User_birthday);
        return JsonUtils.getJsonStr4Response(jsonObject);
    }

    /**
     * 发起一个HTTP请求
     */
    public String YC_HTTPRequest(String data, final CallBackFunction function) throws Exception {
        // Sends the page's request through the shared Volley queue and returns null, so the reply
        // comes only from the listeners below. "type" is compared case-insensitively with "POST";
        // every other value, including empty, makes a GET, which ignores "data".
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String url = jsonObject.optString("url");
        String type = jsonObject.optString("type");
        if (type.toUpperCase().equals("POST")) {
            // The body is the "data" object; if it is missing, optJSONObject gives null and the
            // request is built with no JSON body.
            JSONObject paramsJson = jsonObject.optJSONObject("data");

            JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, url,
                    paramsJson,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A successful response is wrapped by JsonUtils before it goes
                                // back to the page that started the request.
                                String json = JsonUtils.getJsonStr4Response(response);
                                Log.d("===postjson", json);
                                function.onCallBack(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        error.printStackTrace();
                        VolleyErrorHelper volleyErrorHelper = new VolleyErrorHelper().init(error);
                        int code = volleyErrorHelper.getCode();
                        String errorMessage = volleyErrorHelper.getMessage();
                        Log.d("errorMessage1", "sss:"+ error.getMessage());
                        Log.d("errorMessage2", "sss:"+ errorMessage);
                        String bodyNoAuth = "";
                        int statusCode;
                        // HttpURLConnection reports a 401 without an authentication challenge as
                        // this IOException, with no networkResponse; it is mapped to status 401
                        // with code 0, so the reply falls through to the body branch below.
                        if ("java.io.IOException: No authentication challenges found".equals(error.getMessage())) {
                            statusCode = 401;
                            code = 0;
                            bodyNoAuth = "No authentication challenges found";
                        }else {
                            // For every other error the status comes from networkResponse; if that
                            // is null, the exception goes to the outer catch, which replies with
                            // 502.
                            statusCode = error.networkResponse.statusCode;
                        }
                        Log.d("statusCode", "sss:" + statusCode);
                        Log.d("code", "sss:" + code);
                        // Codes 1 and 3 from VolleyErrorHelper are answered with the helper's
                        // message and status 502, without reading the response body.
                        if (1 == code || 3 == code) {
                            function.onCallBack(JsonUtils.getJsonStr4Response(errorMessage, 502));
                        } else {
                            String body;
                            try {
                                // The body is decoded as UTF-8, falling back to the platform
                                // charset; in the no-challenge case networkResponse is null, so
                                // the generic catch uses the fixed text set above.
                                body = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                body = new String(error.networkResponse.data);
                            } catch (Exception e) {
                                body = bodyNoAuth;
                            }
                            function.onCallBack(JsonUtils.getJsonStr4Response(body, statusCode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while building the error reply still answers the page once,
                        // with a fixed message and status 502.
                        function.onCallBack(JsonUtils.getJsonStr4Response("网络错误", 502));
                    }
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers come from the shared JSON header map, filtered by headersFor
                    // according to the target URL.
                    return headersFor(url, VolleyUtils1.getHeaders4Json);
                }
            };
            // Disables Volley's response cache so each bridge request reaches the network.
            stringRequest.setShouldCache(false);// 控制台没有缓存
            VolleyUtils1.getInstance().add(stringRequest);
        } else {
            // The GET branch has the same error handling as POST; only the body type (String) and
            // the header map (getHeaders4String) differ.
            Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Log.d("===getjson", response);
                        function.onCallBack(JsonUtils.getJsonStr4Response(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        error.printStackTrace();
                        VolleyErrorHelper volleyErrorHelper = new VolleyErrorHelper().init(error);
                        int code = volleyErrorHelper.getCode();
                        String errorMessage = volleyErrorHelper.getMessage();
                        Log.d("errorMessage1", "sss:"+ error.getMessage());
                        Log.d("errorMessage2", "sss:"+ errorMessage);
                        String bodyNoAuth = "";
                        int statusCode;
                        // Same 401 mapping as in the POST branch: no networkResponse, so the
                        // status and body are fixed here.
                        if ("java.io.IOException: No authentication challenges found".equals(error.getMessage())) {
                            statusCode = 401;
                            code = 0;
                            bodyNoAuth = "No authentication challenges found";
                        }else {
                            statusCode = error.networkResponse.statusCode;
                        }
                        Log.d("statusCode", "sss:" + statusCode);
                        Log.d("code", "sss:" + code);
                        if (1 == code || 3 == code) {
                            function.onCallBack(JsonUtils.getJsonStr4Response(errorMessage, 502));
                        } else {
                            String body;
                            try {
                                body = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                body = new String(error.networkResponse.data);
                            } catch (Exception e) {
                                body = bodyNoAuth;
                            }
                            function.onCallBack(JsonUtils.getJsonStr4Response(body, statusCode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // As in POST, a failure while building the error reply still sends one 502
                        // reply.
                        function.onCallBack(JsonUtils.getJsonStr4Response("网络错误", 502));
                    }
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headersFor(url, VolleyUtils1.getHeaders4String);
                }
            };
            stringRequestByGet.setShouldCache(false);// 控制台没有缓存
            // Calling getHeaders here already runs headersFor, so for an app URL the token is
            // written into the shared map before the request is queued.
            Log.d("----heads-", String.valueOf(stringRequestByGet.getHeaders()));
            VolleyUtils1.getInstance().add(stringRequestByGet);

        }
        return null;
    }

    /**
     * The headers of a page's request to url: the shared map with the user's token for the app's
     * own API; for any other host a copy without the token.
     */
    private static Map<String, String> headersFor(String url, Map<String, String> map) {
        // Only a prefix check on the raw URL string; for example Config.URLNew + "/user" gets the
        // token, while any URL not starting with Config.URLNew does not.
        if (!url.startsWith(Config.URLNew)) {
            // Copies the map before removing the token, so the shared header map used by other
            // requests keeps its entry.
            map = new HashMap<String, String>(map);
            map.remove("USER-ACCESS-TOKEN");
            return map;
        }
        // Writes the current token into the shared map itself, so every later request that uses
        // this map carries the same value until the next update.
        map.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
        return map;
    }

    /**
     * 分享
     */
    public String YC_Share(String data, final CallBackFunction function) throws Exception {
        // A second call within 1500 ms returns null without opening a share sheet, and this
        // dispatch gets no reply.
        if (is_YC_Share_Opened) {
            return null;
        }
        is_YC_Share_Opened = true;
        // Runs on commonUtils' handler; once the delay passes the flag is cleared, whether or not
        // the share finished.
        commonUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                is_YC_Share_Opened = false;
            }
        }, 1500);

        JSONObject jsonObject = new JSONObject(data);
        String title = jsonObject.optString("title");
        String description = jsonObject.optString("description");
        String imgurl = jsonObject.optString("imgurl");
        String weburl = jsonObject.optString("weburl");
        int activePlatforms = jsonObject.optInt("activePlatforms");
        // 22 微信， 23朋友圈
        String platform = null;
        // Any other activePlatforms value leaves platform null, and showShare receives it
        // unchanged.
        if (activePlatforms == 22) {
            platform = Wechat.NAME;
        }
        if (activePlatforms == 23) {
            platform = WechatMoments.NAME;
        }
        JSONObject smsJO = jsonObject.optJSONObject("sms");
        String smsText = null;
        // The "sms" block is optional; a non-empty description turns on the text-message option
        // with that text.
        if (null != smsJO) {
            smsText = smsJO.optString("description");
        }

        try {
            // Title and description are URL-decoded, while imgurl and weburl are passed on as
            // given; weburl is used both as the title link and as the shared link.
            title = URLDecoder.decode(title, "UTF-8");
            description = URLDecoder.decode(description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ShareSDKShow share = new ShareSDKShow(activity);

        share.hidden();
        share.setTitle(title);
        share.setText(description);
        share.setImageUrl(imgurl);
        share.setTitleUrl(weburl);
        share.setUrl(weburl);
        if (smsText != null && false == smsText.equals("")) {
            share.showShortMessage(true);
            share.setTextShortmessage(smsText);
        } else {
            share.showShortMessage(false);
        }
        // Exactly one of these three callbacks answers the page: success with the default status,
        // failure and cancel with 400.
        share.setCallback(new PlatformActionListener() {
            // 分享回调
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.d("YC_Share", "分享成功");
                if (null != function) {
                    function.onCallBack(JsonUtils.getJsonStr4Response("分享成功"));
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.d("YC_Share", "分享失败");
                if (null != function) {
                    function.onCallBack(JsonUtils.getJsonStr4Response("分享失败", 400));
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.d("YC_Share", "分享取消");
                if (null != function) {
                    function.onCallBack(JsonUtils.getJsonStr4Response("分享取消", 400));
                }
            }
        });
        share.showShare(false, platform, false);
        return null;
    }

    /**
     * 跳转到登录页面
     */
    private String YC_GotoLoginPage(String data) throws Exception {
        Log.d("Tag", data);
        // Started for a result with the YC_GotoLoginPage request code, so the login outcome
        // arrives in the host's onActivityResult; the extra tells the login page it was opened
        // from a bridge page.
        Intent intent = new Intent(activity, LoginActivity.class);
        CommonUtils.putExtraBoolean(intent, "fromWebBridgeActivity", true);
        activity.startActivityForResult(intent, WebBridgeActivity.YC_GotoLoginPage);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 获取寻车列表
     */
    private String YC_GetSeekCars(String data) throws Exception {
        // Builds [{"modelId":..., "dealers":[...]}] from the shared selection map, with one entry
        // per selected car.
        Log.d("Tag", data);
        JSONArray seekCars = new JSONArray();

        if (null != T2DataContainer.selectedMaps && T2DataContainer.selectedMaps.size() > 0) {
            for (String key : T2DataContainer.selectedMaps.keySet()) {
                Map<String, String> map = T2DataContainer.selectedMaps.get(key);
                String carId = map.get("carId");
                String dealers = map.get("dealers");
                // Each entry's "dealers" value is stored as a JSON fragment without braces, for
                // example "\"dealers\":[5,7]"; wrapping it gives {"dealers":[5,7]}, whose array is
                // copied. A malformed fragment throws and the whole reply becomes a failure.
                String dealersJsonObjectStr = "{" + dealers + "}";
                JSONObject jsonObject = new JSONObject(dealersJsonObjectStr);
                JSONArray jsonArray = jsonObject.optJSONArray("dealers");
                JSONObject seekCar = new JSONObject();
                seekCar.put("modelId", carId);
                seekCar.put("dealers", jsonArray);
                seekCars.put(seekCar);
            }
        }

        return JsonUtils.getJsonStr4Response(seekCars);
    }

    /**
     * 清空寻车列表
     */
    private String YC_ClearSeekCars(String data) throws Exception {
        Log.d("Tag", data);
        // Clears the shared selection; YC_OpenAppWindow's "SeekCars" branch then also opens the
        // car chooser.
        T2DataContainer.selectedMaps.clear();
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 联系客服
     */
    public String YC_ContactService(String data) throws Exception {
        Log.d("Tag", data);
        // Not being logged in gives a failure reply before the payload is even parsed.
        if (!CommonUtils.isLoginSuccess(activity)) {
            return JsonUtils.getJsonStr4ResponseFailure();
        }
        JSONObject jsonObject = new JSONObject(data);
        String queueName = jsonObject.optString("queueName");
        String msgtype = jsonObject.optString("msgtype");

        // queueName and msgtype are passed through unchanged, empty when absent.
        commonUtils.contactYuncarServicer(queueName, msgtype);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 联系经销商
     */
    private String YC_ContactDealer(String data) throws Exception {
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String jpushAlias = jsonObject.optString("jpushAlias");
        String dealerId = jsonObject.optString("dealerId");
        String dealerName = jsonObject.optString("dealerName");
        String displayName = jsonObject.optString("displayName");
        String avatarUrl = jsonObject.optString("avatarUrl");
        // Unlike YC_ContactService, the payload is parsed before the login check, so invalid JSON
        // fails even when the user is logged out.
        if (!CommonUtils.isLoginSuccess(activity)) {
            return JsonUtils.getJsonStr4ResponseFailure();
        }
        // The chat target is the payload's jpushAlias with its displayName as nickname; the user's
        // own avatar, phone and names come from the static UserInfo.
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("userId", jpushAlias);
        intent.putExtra("toChatNickname", displayName);
        intent.putExtra("mp", UserInfo.T2_User_avatarUrl);
        intent.putExtra("phone", UserInfo.T2_User_phone);
        intent.putExtra("trueName", UserInfo.T2_User_realName);
        intent.putExtra("userNickname", UserInfo.T2_User_displayName);
        activity.startActivity(intent);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 添加车辆
     */
    private String YC_GotoAddCar(String data) throws Exception {
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String seriesId = jsonObject.optString("seriesId");
        String seriesName = jsonObject.optString("seriesName");
        try {
            // The parsed value is not kept; the check only rejects a seriesId that is not an
            // integer, so "12" passes, while "" or "abc" gets a failure reply before anything
            // opens.
            Integer.parseInt(seriesId);
        } catch (Exception e) {
            e.printStackTrace();
            return JsonUtils.getJsonStr4ResponseFailure();
        }
        Intent intent = new Intent(activity, T2MyCarDetailActivity.class);
        CommonUtils.putExtra(intent, "cxId", seriesId);
        CommonUtils.putExtra(intent, "cxName", seriesName);
        // The preset series cannot be changed on the detail page, and the page is started for a
        // result with the YC_GotoAddCar request code.
        CommonUtils.putExtraBoolean(intent, "canOpenCX", false);
        CommonUtils.putExtraBoolean(intent, "fromWebBridgeActivity", true);
        CommonUtils.putExtra(intent, "pagetype", "add");
        activity.startActivityForResult(intent, WebBridgeActivity.YC_GotoAddCar);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * Returns the name reported by the activity's base class, or null when it extends none of
     * MyActivity, MyTabActivity and MyFragmentActivity; if more than one applied, the last check
     * would win.
     */
    private String getActivityName(Activity activity) {
        String nameFromAct = null;
        if (activity instanceof MyActivity) {
            nameFromAct = ((MyActivity) activity).getName();
        }
        if (activity instanceof MyTabActivity) {
            nameFromAct = ((MyTabActivity) activity).getName();
        }
        if (activity instanceof MyFragmentActivity) {
            nameFromAct = ((MyFragmentActivity) activity).getName();
        }
        return nameFromAct;
    }

    /**
     * 打开车辆详情
     */
    private String YC_GotoCarDetail(String data) throws Exception {
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        // The page's "id" is sent as the "carId" extra; no "pagetype" is set, unlike the add
        // flows.
        String carId = jsonObject.optString("id");
        Intent intent = new Intent(activity, T2MyCarDetailActivity.class);
        CommonUtils.putExtra(intent, "carId", carId);
        activity.startActivity(intent);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 拨打电话
     */
    private String YC_CallNumber(String data) throws Exception {
        Log.d("Tag", data);
        JSONObject jsonObject = new JSONObject(data);
        String number = jsonObject.optString("number");
        // The number string goes to call1 as given, empty when "number" is missing.
        commonUtils.call1(number);

        return JsonUtils.getJsonStr4ResponseSuccess();
    }



    /**
     * 微信支付
     */
    public String YC_WeixiPay(String data) throws Exception {
        Log.d("YC_WeixiPay_data", data);
        // redirectURL is stored before "result" is read, so it is updated even when getJSONObject
        // throws for a missing result and the page gets a failure reply.
        redirectURL_WeixiPay = new JSONObject(data).optString("redirectURL");
        Log.d("YC_WeixiPay_redirectURL", redirectURL_WeixiPay);
        JSONObject jsonObject = new JSONObject(data).getJSONObject("result");
        Log.d("YC_WeixiPay_data", jsonObject.toString());

        String appid = jsonObject.optString("appid");
        String partnerid = jsonObject.optString("partnerid");
        String prepayid = jsonObject.optString("prepayid");
        String packageValue = jsonObject.optString("package");
        String noncestr = jsonObject.optString("noncestr");
        String timestamp = jsonObject.optString("timestamp");
        String sign = jsonObject.optString("sign");
        Log.d("YC_WeixiPay_packValue0", packageValue);
        // The payload's appid replaces the static id and the API handle, so later calls and later
        // instances use this id.
        weixinAppid = appid;
        api = WXAPIFactory.createWXAPI(activity, appid);
        api.registerApp(appid);
        boolean isWXAppInstalledAndSupported = isWXAppInstalledAndSupported(weixinAppid);
        Log.d("YC_WeixiPay_data", "" + isWXAppInstalledAndSupported);
        // Without an installed and supported WeChat client only a toast is shown; the method still
        // returns null, so registerHandler sends no reply.
        if (!isWXAppInstalledAndSupported) {
            commonUtils.showLong("请先安装微信客户端");
        } else {
            PayReq req = new PayReq();    //客户端接起微信支付
            req.appId = appid;
            req.partnerId = partnerid;
            req.prepayId = prepayid;
            req.packageValue = packageValue;
            req.nonceStr = noncestr;
            req.timeStamp = timestamp;
            req.sign = sign;
            //用于微信回调更新页面数据的引用
            WXPayEntryActivity.payHandler = payHandler();
            api.sendReq(req);
            Log.d("YC_WeixiPay_appid", (appid));
            Log.d("YC_WeixiPay_partnerid", (partnerid));
            Log.d("YC_WeixiPay_prepayid", (prepayid));
            Log.d("YC_WeixiPay_packValue", (packageValue));
            Log.d("YC_WeixiPay_noncestr", (noncestr));
            Log.d("YC_WeixiPay_timestamp", (timestamp));
            Log.d("YC_WeixiPay_sign", (sign));
        }

        return null;
    }

    // the paying page's result handler: WebBridgeShopActivity has its own mHandler
    private android.os.Handler payHandler() {
        // If the host is neither a WebBridgeShopActivity nor a WebBridgeActivity,
        // webBridgeActivity is null and this throws.
        return activity instanceof WebBridgeShopActivity ? ((WebBridgeShopActivity) activity).mHandler : webBridgeActivity.mHandler;
    }

    //判断微信客户端是否已安装
    private boolean isWXAppInstalledAndSupported(String weixinAppid) {
        // A separate API instance created with a null app id and then registered with the given
        // one is used only for the install and API-support checks.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, null);
        msgApi.registerApp(weixinAppid);

        return msgApi.isWXAppInstalled()
                && msgApi.isWXAppSupportAPI();
    }

    /**
     * 支付宝支付
     */
    public String YC_AliPay(String data) throws Exception {
        Log.d("YC_AliPay_data", data);
        // Expects {"query": {"redirectURL": ..., "result": {...}}}; a missing "query" makes
        // optJSONObject return null, the chained call throws, and the page gets a failure reply.
        redirectURL_AliPay = new JSONObject(data).optJSONObject("query").optString("redirectURL");
        Log.d("YC_AliPay_redirectURL", "-:" + redirectURL_AliPay);
        JSONObject jsonObject = new JSONObject(data).getJSONObject("query").getJSONObject("result");

        // Builds the order string as query&sign="<URL-encoded sign>"&sign_type="<type>"; for
        // example query "a=1", sign "x+y" and type "RSA" give a=1&sign="x%2By"&sign_type="RSA".
        final StringBuilder sb = new StringBuilder();
        String query = jsonObject.optString("query");
        sb.append("").append(query).append("&");
        String sign = jsonObject.optString("sign");
        sb.append("sign=\"").append(URLEncoder.encode(sign, "utf-8")).append("\"&");
        String sign_type = jsonObject.optString("sign_type");
        sb.append("sign_type=\"").append(sign_type).append("\"");
        final String payInfo = sb.toString();
        Log.d("payInfo", payInfo);
        // PayTask.pay blocks until the payment ends, so it runs on a new thread; the result string
        // goes to the host's handler with SDK_AliPAY_FLAG as the message code.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = WebBridgeActivity.SDK_AliPAY_FLAG;
                msg.obj = result;
                // payHandler() is evaluated on the worker thread when the payment finishes, and it
                // picks the host's handler at that moment.
                payHandler().sendMessage(msg);
            }
        };

        // 在子线程中调用支付接口
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        return null;
    }

    /**
     * 进入指定服务网点
     */
    public String YC_GotoServiceNet(String data) throws Exception {
        Log.d("YC_GotoServiceNet", data);
        // The parse only makes invalid JSON fail before the list opens; the raw data string itself
        // is passed on as the filter extra.
        JSONObject jsonObject = new JSONObject(data);
        Intent intent = new Intent(activity, T2DealerListActivity.class);
        CommonUtils.putExtra(intent, "filterFromMyTicketDetails", data);
        CommonUtils.putExtra(intent, "from", "indexh5");
        activity.startActivity(intent);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     *  打开优惠券详情
     */
    public String YC_TicketDetail(String data) throws Exception {
        Log.d("YC_TicketDetail", data);
        JSONObject jsonObject = new JSONObject(data);
        // "id" is passed on as a string extra, empty when absent.
        String id = jsonObject.optString("id");
        Intent intent = new Intent(activity, MyTicketDetailsActivity.class);
        CommonUtils.putExtra(intent, "id", id);
        activity.startActivity(intent);
        return JsonUtils.getJsonStr4ResponseSuccess();
    }

    /**
     * 获取当前位置
     */
    public String YC_GetLocation(String data) throws Exception {
        Log.d("YC_GetLocation", data);
        // Location is read as strings from the application; a null or non-numeric latitude throws
        // in parseDouble, which registerHandler turns into a failure reply.
        String longitude = webBridgeActivity.myApplication.getLng();
        String latitude = webBridgeActivity.myApplication.getLat();
        double v = Double.parseDouble(latitude);
        // A latitude of exactly 0 counts as no location fix, and the reply is status 422 with a
        // field/message list; only the latitude is checked, so "0" with longitude "116.4" still
        // gives 422.
        if (v == 0) {
            Log.d("titude) == 0","dd");
            JSONArray ja = new JSONArray();
            JSONObject jo = new JSONObject();
            jo.put("field","data");
            jo.put("message","请在\"设置-稳私和安全-定位服务\"选项中，开启本应用访问您的位置");
            ja.put(jo);
            return JsonUtils.getJsonStr4Response(ja, 422);
        } else {
            JSONObject jsonObject = new JSONObject();
            // Coordinates are returned as the strings read from the application, not as numbers.
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);

            return JsonUtils.getJsonStr4Response(jsonObject);
        }
    }



    /**
     * 选择图片
     */
    public String YC_ChooseImage(final String data, final CallBackFunction function) throws Exception {
        // Without imageUtils nothing happens and null is returned, so the page never gets a reply.
        if (null != imageUtils) {
            Log.d("YC_ChooseImage", data);
            JSONObject jsonObject = new JSONObject(data);
            String maxCount = jsonObject.optString("count");
            String sourceType = jsonObject.optString("sourceType");
            // One slot per entry of the "sourceType" array; a missing array throws here. The text
            // of the array is then searched, so camera always comes first whatever the array
            // order, and entries other than "camera" and "album" fill no slot.
            String[] menuArr = new String[jsonObject.optJSONArray("sourceType").length()];
            int index = 0;
            if (sourceType.contains("camera")) {
                menuArr[index++] = "拍照";
            }
            if (sourceType.contains("album")) {
                menuArr[index++] = "从相册中选取";
            }
            // "count" must be an integer string; missing or non-numeric values throw, and the page
            // gets a failure reply.
            imageUtils.openImgDialog(menuArr, Integer.parseInt(maxCount), function);
        }
        return null;
    }

    /**
     * YC_OpenSeries打开车系选择器
     */
    public String YC_OpenSeries(final String data, final CallBackFunction function) throws Exception {
        Log.d("YC_OpenSeries", data);

        functionOpenSeries = function;

        Intent t2ChooseCarIntent = new Intent(activity, T2ChooseCarActivity.class);
        CommonUtils.putExtra(t2ChooseCarIntent, "type", "3");
        CommonUtils.putExtra(t2ChooseCarIntent, "fromH5", "1");
        // Type "3" and fromH5 "1" start the chooser for a result with the YC_OpenSeries request
        // code; the chosen series is expected to come back through functionOpenSeries.
        activity.startActivityForResult(t2ChooseCarIntent, WebBridgeActivity.YC_OpenSeries);

        return null;
    }
    /**
     * YC_UploadImage上传图片
     */
    public String YC_UploadImage(String data, final CallBackFunction function) throws Exception {
        // The payload is a JSON array of path strings; each has every occurrence of
        // Config.localresource removed, so Config.localresource + "/sdcard/a.jpg" becomes
        // "/sdcard/a.jpg".
        JSONArray jsonArray = new JSONArray(data);
        List<String> imgPathStringList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String imgPath = jsonArray.getString(i);
            imgPath = imgPath.replace(Config.localresource, "");
            imgPathStringList.add(imgPath);
            Log.d("--YC_Upload-imgPath", imgPath);
        }
        // imageUtils must be set through the four-argument constructor; with it null this throws
        // and the page gets a failure reply instead of an upload result.
        imageUtils.executeVolley4UploadImg(imgPathStringList, function);
        return null;
    }

    /**
     * 未读信息数
     */
    public String YC_GetUnreadmsg(String data, final CallBackFunction function) throws Exception {
        JSONObject json = new JSONObject();
        // Only the count from getUnreadMsgCountTotal is returned; data and function are not used.
        json.put("count", getUnreadMsgCountTotal());
        String result = JsonUtils.getJsonStr4Response(json);
        Log.d("YC_GetUnreadmsg", result);
        return result;
    }

    /**
     * 获取设备标识
     */
    public String YC_IMEI(String data) throws Exception {
        Log.d(TAG, data);
        JSONObject json = new JSONObject();
        // The same reply serves both the YC_IMEI and YC_IDFA method names.
        json.put("IMEI", commonUtils.getIMEI());
        String result = JsonUtils.getJsonStr4Response(json);
        Log.d("IMEI", result);
        return result;
    }

    /**
     * 清空缓存
     */
    public String YC_RemoveAllCache(String data, final CallBackFunction function) throws Exception {
        Log.d(TAG, data);
        // The cache sizes before and after are only logged; the reply is fixed and does not depend
        // on them.
        String cacheSizeBefore = CacheUtils.getTotalCacheSize(activity);
        Log.d(TAG, "====>cacheSizeBefore:" + cacheSizeBefore);
        CacheUtils.clearAllCache(activity);
        String cacheSizeAfter = CacheUtils.getTotalCacheSize(activity);
        Log.d(TAG, "====>cacheSizeAfter:" + cacheSizeAfter);
        JSONObject json = new JSONObject();
        json.put("success", "1");
        // The "url" key carries the confirmation text rather than a URL.
        json.put("url", "清除缓存成功");
        return JsonUtils.getJsonStr4Response(json);
    }

    /**
     * 获取未读消息总数（不含聊天室消息）
     */
    public int getUnreadMsgCountTotal() {
        // Subtracts the unread messages of chat-room conversations from the chat manager's overall
        // unread total; for example 10 unread in all, with 3 of them in chat rooms, gives 7.
        int unreadMsgCountTotal = 0;
        int chatroomUnreadMsgCount = 0;
        unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
            }
        }
        return unreadMsgCountTotal - chatroomUnreadMsgCount;
    }
}
