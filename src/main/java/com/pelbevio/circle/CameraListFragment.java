/*
 * Runs a circle's camera screen: one list shows either the prices for buying camera access or the
 * cameras themselves, depending on the "type" the list request returns. Choosing a price and a
 * payment method and pressing pay makes a new order code, registers the purchase with the server,
 * then starts either an Alipay order on a worker thread or a WeChat Pay flow that fetches a prepay
 * id in an AsyncTask and signs a request for the WeChat app. Alipay results come back through
 * payHandler; success, pending results and "back" broadcasts reload the list. Tapping a camera
 * works out a play state from its schedule fields and opens CameraPlayActivity.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ByteEncoder;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.NetworkStateManager;
import com.pelbevio.common.util.pay.AlipayOrderUtil;
import com.pelbevio.common.util.pay.OrderNoUtil;
import com.pelbevio.common.util.pay.PayResult;
import com.pelbevio.common.util.wxpay.WechatPayUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraListFragment extends BaseFragment implements XRecyclerView.LoadingListener {

    private String tag2 = getClass().getSimpleName();
    /**
     * Both values are read from UserSession once, when the class is initialised, so later changes
     * in UserSession are not seen here.
     */
    public static final String alipayAppId = UserSession.getZhiFuBaoAppId();
    public static final String rsaPrivateKey = UserSession.getRsaPrivateKey();
    /**
     * Internal codes for the chosen method; selectedPayType holds one of them, and onPayClick maps
     * it to alipayTypeKey or wechatTypeKey for the server.
     */
    private static int ALIPAY_TYPE = 1;
    private static int WECHAT_TYPE = 2;
    private View rootView;
    private TextView alipayIcon;
    private TextView wechatIcon;
    private int pageNumber;
    private XRecyclerView recyclerView;
    private CameraAdapter cameraAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private CameraPriceAdapter priceAdapter;
    /**
     * Starts equal to ALIPAY_TYPE, matching the Alipay highlight that initViews applies.
     */
    private int selectedPayType = 1;
    private String alipayTypeKey = "zhifubao";
    private String wechatTypeKey = "wechat";
    /**
     * Reply of the WeChat unified-order call, parsed to a map; buildWechatPayRequest reads
     * "prepay_id" from it.
     */
    private Map<String, String> prepayResult;
    /**
     * One request object reused for every WeChat payment; buildWechatPayRequest overwrites all its
     * fields each time.
     */
    private com.tencent.mm.opensdk.modelpay.PayReq payRequest = new com.tencent.mm.opensdk.modelpay.PayReq();
    private String orderCode;
    private TextView priceText;
    private JSONObject selectedPrice;
    private TextView payTypeText;
    private com.tencent.mm.opensdk.openapi.IWXAPI wxPayApi;
    /**
     * Collects the sign strings, signatures and prepay ids of each WeChat attempt; it is only
     * appended to here.
     */
    private StringBuffer debugLog = new StringBuffer();
    private ItemClickListener itemClickListener = new CameraItemListener();
    /**
     * Set in onAttach and used as context for every toast, dialog, request callback and receiver
     * call.
     */
    private ChattingAndCameraListActivity activity;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the host is any other activity; getCircleName
        // and the intent extras depend on it.
        this.activity = (ChattingAndCameraListActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cameralist, container, false);
    }

    @Override
    public void initUser() {
        super.initUser();
        //注册广播
        IntentFilter filter = new IntentFilter("back");
        // Any broadcast with action "back" reloads the list through refreshReceiver; onDestroy
        // removes the registration.
        activity.registerReceiver(refreshReceiver, filter);
        wxPayApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(activity, null);
        wxPayApi.registerApp(UserSession.getWechatAppId());
        try {
            // The circle JSON from the launching intent supplies shopsId and circleId, which then
            // go out with every request built from getAuthParams; bad JSON is only logged.
            JSONObject circle = new JSONObject(activity.getIntent().getExtras().getString("circleJsonStr"));
            getAuthParams().put("shopsId", circle.optString("shopsId"));
            getAuthParams().put("circleId", circle.optString("circleId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initViews() {
        rootView = getView();
        alipayIcon = (TextView) rootView.findViewById(R.id.id_fa_c1);
        wechatIcon = (TextView) rootView.findViewById(R.id.id_fa_c2);
        payTypeText = (TextView) rootView.findViewById(R.id.id_text_paytype);
        priceText = (TextView) rootView.findViewById(R.id.id_text_price);
        // All four clickable views route to this fragment's onClick, which switches on the view
        // id.
        rootView.findViewById(R.id.pay).setOnClickListener(this);
        rootView.findViewById(R.id.id_linearlayout_zhifubao).setOnClickListener(this);
        rootView.findViewById(R.id.id_linearLayout_wechat).setOnClickListener(this);
        rootView.findViewById(R.id.errorTips).setOnClickListener(this);
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.xrecyclerView);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setHasFixedSize(true);
        // The price adapter starts empty; onRefresh fills it, or replaces it with a CameraAdapter
        // if the server answers with cameras.
        priceAdapter = new CameraPriceAdapter(new JSONArray(), activity, itemClickListener);
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(priceAdapter);
        // Loads the first page right away, then highlights Alipay as the default method.
        onRefresh();
        updatePayTypeUi(R.id.id_fa_c1);
    }

    @Override
    public void initData() {
        IconFontUtil.applyFont(activity, rootView.findViewById(R.id.id_fa_c1), "iconfont_pelbevio.ttf");
        IconFontUtil.applyFont(activity, rootView.findViewById(R.id.id_fa_c2), "iconfont_pelbevio.ttf");
    }

    @Override
    public void releaseResources() {
    }

    /**
     * Adds the price id, method key, current order code and result=false to the auth params and
     * posts them to cameraBuy; only a reply with status 0 goes on to the actual payment. Returns
     * at once if no price is selected.
     */
    private void requestPay(final String payType) {
        try {
            if (selectedPrice == null) {
                return;
            }
            getAuthParams().put("priceId", selectedPrice.optString("id"));
            getAuthParams().put("payType", payType);
            getAuthParams().put("orderCode", getOrderCode());
            getAuthParams().put("result", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/circle/cameraBuy.jspx", getAuthParams(), new HttpClient.HttpCallback(activity) {
            @Override
            public void onResponse(Object data) {
                handleResponse((JSONObject) data);
            }

            public void handleResponse(JSONObject jsonData) {
                if (jsonData != null && jsonData.has("status")) {
                    // A reply without "status", or with any non-zero status, shows the same
                    // purchase-error toast.
                    if (jsonData.optInt("status") == 0) {
                        handlePayResult(payType);
                    } else {
                        Toast.makeText(activity, R.string.camera_service_buy_error,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.camera_service_buy_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                // A failed purchase call swaps the list for the error view; tapping errorTips then
                // calls onRefresh.
                toggleErrorView(true, recyclerView, e);
            }
        });
    }

    @Override
    public void onRefresh() {
        try {
            // Resets paging to page 1, so a pull-to-refresh discards any pages fetched by
            // onLoadMore.
            getAuthParams().put("page", "1");
            pageNumber = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/circle/cameraList.jspx", getAuthParams(), new HttpClient.HttpCallback(activity) {
            @Override
            public void onResponse(Object data) {
                handleResponse((JSONObject) data);
            }

            public void handleResponse(JSONObject jsonData) {
                if (recyclerView != null) {
                    toggleErrorView(false, recyclerView);
                    if (jsonData != null) {
                        String type = jsonData.optString("type");
                        // A "priceList" reply means the circle has no access yet: the payment bar
                        // is shown and the first price's money is shown with the 元 suffix, e.g.
                        // money "30" shows "30元".
                        if (type.equalsIgnoreCase("priceList")) {
                            if (jsonData.has("result")) {
                                JSONArray prices = jsonData.optJSONArray("result");
                                if (prices != null && prices.length() > 0) {
                                    rootView.findViewById(R.id.paymentLayout).setVisibility(View.VISIBLE);
                                    priceAdapter.setData(prices);
                                    // This shows the first item's price even if nothing is
                                    // selected yet; selectedPrice stays null until the user taps a
                                    // price.
                                    priceText.setText(((JSONObject) priceAdapter.getItem(0)).optString("money") + "元");
                                } else {
                                    toggleErrorView(true, recyclerView);
                                }
                            }
                        } else if (type.equalsIgnoreCase("cameraList")) {
                            if (jsonData.has("result")) {
                                JSONArray cameraList = jsonData.optJSONArray("result");
                                if (cameraList != null && cameraList.length() > 0) {
                                    recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                                    recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    cameraAdapter = new CameraAdapter(activity, cameraList, itemClickListener);
                                    recyclerView.setAdapter(cameraAdapter);
                                    cameraAdapter.notifyDataSetChanged();
                                    rootView.findViewById(R.id.paymentLayout).setVisibility(View.GONE);
                                } else {
                                    toggleErrorView(true, recyclerView);
                                }
                            }
                        } else {
                            // Any other type hides the payment bar but leaves the current list as
                            // it was.
                            rootView.findViewById(R.id.paymentLayout).setVisibility(View.GONE);
                        }
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                }
                // Ends the pull-to-refresh animation on every response path, including the error
                // ones.
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                recyclerView.refreshComplete();
                toggleErrorView(true, recyclerView, e);
            }
        });
    }

    @Override
    public void onLoadMore() {
        try {
            // The page counter is raised before the request; onError lowers it again, so a retry
            // asks for the same page.
            getAuthParams().put("page", ++pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Loads the next page from shops.jspx and appends prices to the price adapter.
        HttpClient.send("https://server.example/circle/shops.jspx", getAuthParams(), new HttpClient.HttpCallback(activity) {
            @Override
            public void onResponse(Object data) {
                handleResponse((JSONObject) data);
            }

            public void handleResponse(JSONObject jsonData) {
                if (jsonData != null) {
                    String type = jsonData.optString("type");
                    // New prices are appended to the existing ones, and the price text is reset to
                    // the first item's money.
                    if (type.equalsIgnoreCase("priceList")) {
                        if (jsonData.has("result")) {
                            JSONArray prices = jsonData.optJSONArray("result");
                            if (prices != null && prices.length() > 0) {
                                priceAdapter.appendData(prices);
                                priceText.setText(((JSONObject) priceAdapter.getItem(0)).optString("money") + "元");
                            } else {
                                toggleErrorView(true, recyclerView);
                            }
                        }
                    } else if (!type.equalsIgnoreCase("cameraList")) {
                        toggleErrorView(true, recyclerView);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
                recyclerView.loadMoreComplete();
            }

            @Override
            public void handleError(Request request, JSONObject data) {
                super.handleError(request, data);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                pageNumber--;
                recyclerView.loadMoreComplete();
                toggleErrorView(true, recyclerView, e);
            }
        });
    }

    /**
     * Takes the icon id of the chosen method: id_fa_c1 highlights Alipay and id_fa_c2 highlights
     * WeChat, greying the other icon, updating the label and price text and storing the matching
     * type code. Any other id changes nothing.
     */
    private void updatePayTypeUi(int tag) {
        if (tag == R.id.id_fa_c1) {
            alipayIcon.setTextColor(getResources().getColor(R.color.colorControlNormal));
            wechatIcon.setTextColor(getResources().getColor(R.color.lightgrey));
            payTypeText.setText("使用支付宝支付");
            if (priceAdapter.getSelectedItem() != null) {
                priceText.setText(priceAdapter.getSelectedItem().optString("money") + "元");
            }
            selectedPayType = ALIPAY_TYPE;
        } else if (tag == R.id.id_fa_c2) {
            wechatIcon.setTextColor(getResources().getColor(R.color.colorControlNormal));
            alipayIcon.setTextColor(getResources().getColor(R.color.lightgrey));
            payTypeText.setText("使用微信支付");
            if (priceAdapter.getSelectedItem() != null) {
                priceText.setText(priceAdapter.getSelectedItem().optString("money") + "元");
            }
            selectedPayType = WECHAT_TYPE;
        }
    }

    public String getOrderCode() {
        return orderCode;
    }

    /**
     * Called before each payment, so every pay tap gets a new code that is sent to the server,
     * used as the Alipay order number and sent as WeChat's out_trade_no.
     */
    public void refreshOrderCode() {
        orderCode = OrderNoUtil.generate();
    }

    /**
     * Takes the selected price from the adapter, not from earlier taps, and does nothing without
     * one; the order code is renewed even then.
     */
    private void onPayClick() {
        selectedPrice = priceAdapter.getSelectedItem();
        refreshOrderCode();
        if (selectedPrice != null) {
            if (selectedPayType == ALIPAY_TYPE) {
                requestPay(alipayTypeKey);
            } else if (selectedPayType == WECHAT_TYPE) {
                requestPay(wechatTypeKey);
            }
        }
    }

    /**
     * Runs only after the server has accepted the purchase; WeChat also needs an installed, recent
     * enough app before the prepay task starts.
     */
    private void handlePayResult(String payType) {
        if (payType.equals(alipayTypeKey)) {
            payByAlipay();
        } else if (payType.equals(wechatTypeKey)) {
            if (checkWechatPay()) {
                PrepayIdTask getPrepayId = new PrepayIdTask();
                getPrepayId.execute();
            }
        }
    }

    /**
     * Builds and signs an Alipay order from the app id, order code and selected price, then runs
     * the Alipay SDK off the main thread.
     */
    private void payByAlipay() {
        // With no app id or private key, a warning dialog is shown and no order is made.
        if (TextUtils.isEmpty(alipayAppId) || (TextUtils.isEmpty(rsaPrivateKey) && TextUtils.isEmpty(""))) {
            new AlertDialog.Builder(activity).setTitle("警告").setMessage("支付功能升级中,暂时不可用!").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            return;
        }
        // Past the guard the key is non-empty, so rsa2 is true here and the private key is used
        // for signing.
        boolean rsa2 = (rsaPrivateKey.length() > 0);
        Map<String, String> params = AlipayOrderUtil.buildOrderParamMap(alipayAppId, orderCode, selectedPrice, rsa2);
        String orderParam = AlipayOrderUtil.buildOrderParam(params);
        String sign = AlipayOrderUtil.getSign(params, rsa2 ? rsaPrivateKey : "", rsa2);
        // The signed string is the encoded order parameters, an ampersand, then the sign part
        // returned by getSign.
        final String orderInfo = orderParam + "&" + sign;
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 blocks until the user finishes in Alipay, which is why this runs on its
                // own thread; the result map is handed to payHandler as message 1.
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Returns true only if the WeChat app is installed, meets the SDK's minimum level, and meets
     * the payment level below; otherwise it shows one of two toasts and returns false.
     */
    private boolean checkWechatPay() {
        boolean canPay = false;
        boolean installedAndSupported;
        if (wxPayApi.isWXAppInstalled() && wxPayApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT) {
            installedAndSupported = true;
        } else {
            installedAndSupported = false;
        }
        boolean payApiSupported;
        // 支持支付接口的最低 SDK 版本
        if (wxPayApi.getWXAppSupportAPI() >= 570425345) {
            payApiSupported = true;
        } else {
            payApiSupported = false;
        }

        // A missing or too-old app shows "not installed"; an app that passes the first check but
        // not the payment level shows "not supported".
        if (installedAndSupported) {
            if (payApiSupported) {
                canPay = true;
            } else {
                Toast.makeText(getActivity(), R.string.wxpay_not_support, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.wxpay_not_install, Toast.LENGTH_SHORT).show();
        }
        return canPay;
    }

    /**
     * 签名参数。
     */
    private String signParams(List<ContentValues> signParams) {
        // Each ContentValues holds one key, so this builds "key=value&" per entry in list order,
        // then appends "key=" and the merchant API key, e.g.
        // "appid=A&noncestr=N&package=Sign=WXPay&partnerid=P&prepayid=Y&timestamp=T&key=K". The
        // callers must pass the entries in the order the signature expects.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < signParams.size(); i++) {
            Set<String> keySet = signParams.get(i).keySet();
            for (String key : keySet) {
                stringBuilder.append(key).append('=').append(signParams.get(i).getAsString(key));
            }
            stringBuilder.append('&');
        }
        stringBuilder.append("key=").append(UserSession.getMchApiKey());
        debugLog.append("sign str\n").append(stringBuilder.toString()).append("\n\n");
        // The full string is encoded by ByteEncoder and upper-cased to form the request's sign.
        String appSign = ByteEncoder.encode(stringBuilder.toString().getBytes()).toUpperCase();
        return appSign;
    }

    /**
     * 构建预支付订单参数。
     */
    private String buildUnifiedOrderParams() {
        // A TreeMap keeps the keys in ascending order, which is the order genSign and toXml see
        // them in.
        SortedMap<String, String> params = new TreeMap<>();
        params.put("appid", UserSession.getWechatAppId());
        params.put("body", selectedPrice.optString("name"));
        params.put("detail", activity.getCircleName() + "_" + selectedPrice.optString("name"));
        params.put("mch_id", UserSession.getMchId());
        params.put("device_info", "what001");
        params.put("nonce_str", WechatPayUtil.genNonceStr());
        params.put("notify_url", "http://notify.example/weixinNotice.jspx");
        params.put("out_trade_no", getOrderCode());
        params.put("spbill_create_ip", "127.0.0.1");
        // The money string gets "00" appended as text, so a price with money "12" is sent as
        // total_fee "1200".
        params.put("total_fee", selectedPrice.optString("money") + "00");
        params.put("trade_type", "APP");

        // The signature is computed over all other fields before "sign" itself is added, so it is
        // never signed over itself.
        params.put("sign", WechatPayUtil.genSign(params));

        // The XML built here is the body that PrepayIdTask posts to the unified-order endpoint.
        return WechatPayUtil.toXml(params);
    }

    /**
     * Fills the shared payRequest from the prepay result, signs it with signParams and sends it to
     * the WeChat app.
     */
    private void buildWechatPayRequest() {
        payRequest.appId = UserSession.getWechatAppId();
        payRequest.partnerId = UserSession.getMchId();
        payRequest.prepayId = prepayResult.get("prepay_id");
        payRequest.packageValue = "Sign=WXPay";
        payRequest.nonceStr = WechatPayUtil.genNonceStr();
        // WeChat wants seconds, so milliseconds are divided by 1000, e.g. 12345678 ms becomes
        // "12345".
        payRequest.timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

        // The entries are added in alphabetical key order: appid, noncestr, package, partnerid,
        // prepayid, timestamp.
        List<ContentValues> signParams = new ArrayList<>();

        ContentValues appIdv = new ContentValues();
        appIdv.put("appid", payRequest.appId);
        signParams.add(appIdv);

        ContentValues noncestrv = new ContentValues();
        noncestrv.put("noncestr", payRequest.nonceStr);
        signParams.add(noncestrv);

        ContentValues packagev = new ContentValues();
        packagev.put("package", payRequest.packageValue);
        signParams.add(packagev);

        ContentValues partneridv = new ContentValues();
        partneridv.put("partnerid", payRequest.partnerId);
        signParams.add(partneridv);

        ContentValues prepayidv = new ContentValues();
        prepayidv.put("prepayid", payRequest.prepayId);
        signParams.add(prepayidv);

        ContentValues timestampv = new ContentValues();
        timestampv.put("timestamp", payRequest.timeStamp);
        signParams.add(timestampv);

        payRequest.sign = signParams(signParams);
        debugLog.append("sign\n").append(payRequest.sign).append("\n\n");

        if (payRequest != null) {
            sendWechatPay();
        }
    }

    /**
     * Registers the app id again, then hands the signed request to the WeChat app.
     */
    private void sendWechatPay() {
        wxPayApi.registerApp(UserSession.getWechatAppId());
        wxPayApi.sendReq(payRequest);
    }

    /**
     * The two method rows pass their icon ids to updatePayTypeUi; the error tip retries the list
     * load.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_linearlayout_zhifubao:
                updatePayTypeUi(R.id.id_fa_c1);
                break;
            case R.id.id_linearLayout_wechat:
                updatePayTypeUi(R.id.id_fa_c2);
                break;
            case R.id.pay:
                onPayClick();
                break;
            case R.id.errorTips:
                onRefresh();
                break;
        }
    }


    /**
     * Handles results posted from the Alipay thread; message 1 carries the payV2 result map and
     * message 2 carries a Boolean.
     */
    class PayResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // PayResult wraps the raw map; only its resultStatus code is used here.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(activity, R.string.pay_result_success,
                                Toast.LENGTH_SHORT).show();
                        // After a successful payment the list is reloaded, so the server can now
                        // answer with the camera list.
                        onRefresh();
                    } else {
                        // “8000”表示支付结果待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(activity, R.string.pay_result_checking,
                                    Toast.LENGTH_SHORT).show();
                            onRefresh();
                        }
                        // 其他值视为支付失败
                        else {
                            Toast.makeText(activity, R.string.pay_result_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case 2: {
                    // Message 2 shows the "Alipay not installed" toast only when its Boolean is
                    // false.
                    if (!(Boolean) msg.obj) {
                        Toast.makeText(activity, "您还没有安装支付宝", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, and
     * handleMessage runs there.
     */
    private Handler payHandler = new PayResultHandler();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initUser.
        activity.unregisterReceiver(refreshReceiver);
    }

    /**
     * Handles taps from both adapters: a price row selects that price, and a camera row checks the
     * schedule and the network before opening playback.
     */
    class CameraItemListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.cameraPrice_item:
                    // Reported positions include the list's header views, so the header count is
                    // subtracted to index the adapter's data.
                    selectPrice(position - recyclerView.getHeaderViewsCount());
                    break;
                case R.id.camera_item:
                    final JSONObject cameraInfo = (JSONObject) cameraAdapter.getItem(position - recyclerView.getHeaderViewsCount());
                    int cameraPalyState = getCameraPlayState(cameraInfo);
                    // State 4 is getCameraPlayState's default, meaning none of its checks passed;
                    // playback is refused with a toast.
                    if (cameraPalyState == 4) {
                        Toast.makeText(activity, R.string.notInCameraPlaySlots, Toast.LENGTH_SHORT).show();
                    } else {
                        NetworkInfo networkInfo = NetworkStateManager.fetchActiveNetworkInfo();
                        if (networkInfo != null) {
                            // On any connection other than Wi-Fi, a dialog asks before starting
                            // playback; "continue" starts the same intent as the Wi-Fi branch.
                            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                                CustomExitDialog.Builder alert = new CustomExitDialog.Builder(activity);
                                alert.setTitle("提示");
                                alert.setMessage("当前不在WIFI网络下,是否继续？");
                                alert.setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(activity, CameraPlayActivity.class);
                                        intent.putExtra("CAMERAPLAY_STATUS", cameraPalyState);
                                        intent.putExtra("cameraInfo", cameraInfo.toString());
                                        activity.startActivity(intent);
                                    }
                                });
                                alert.setNegativeButton("取消播放", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.create().show();
                            } else {
                                // The play state and the camera's JSON are passed as extras for
                                // CameraPlayActivity to read.
                                Intent intent = new Intent(activity, CameraPlayActivity.class);
                                intent.putExtra("CAMERAPLAY_STATUS", cameraPalyState);
                                intent.putExtra("cameraInfo", cameraInfo.toString());
                                activity.startActivity(intent);
                            }
                        } else {
                            // With no active network, no playback is started.
                            Toast.makeText(activity, R.string.noNetwork, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }

        /**
         * Marks the tapped price in the adapter, reads it back as selectedPrice and shows its
         * money; an empty money value leaves the old price text.
         */
        private void selectPrice(int position) {
            priceAdapter.selectPosition(position);
            selectedPrice = priceAdapter.getSelectedItem();
            if (selectedPrice != null) {
                String priceMoney = selectedPrice.optString("money");
                if (!TextUtils.isEmpty(priceMoney)) {
                    priceText.setText(priceMoney + "元");
                }
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }

    }

    /**
     * Fetches a WeChat prepay id: shows a progress dialog, posts the order XML on a background
     * thread, then on the main thread stores the parsed reply and builds the pay request.
     */
    private class PrepayIdTask extends AsyncTask<Void, Void, Map<String, String>> {
        private ProgressDialog progressDialog;

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // Runs off the main thread, so the blocking HTTPS post is allowed here.
            return requestPrepayId(params);
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            onPrepayResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; onPrepayResult dismisses the dialog.
            progressDialog = ProgressDialog.show(activity, "提示", "正在获取预支付订单...");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected Map<String, String> requestPrepayId(Void... params) {
            // postXml returns null on any error or non-200 reply, and that null is what parseXml
            // then gets.
            String xmlResp = postXml("https://api.mch.weixin.qq.com/pay/unifiedorder", buildUnifiedOrderParams());
            return WechatPayUtil.parseXml(xmlResp);
        }

        /**
         * Only a reply containing "prepay_id" leads on to buildWechatPayRequest; any other reply
         * just closes the dialog.
         */
        protected void onPrepayResult(Map<String, String> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            debugLog.append("prepay_id\n").append(result.get("prepay_id")).append("\n\n");
            prepayResult = result;
            if (prepayResult != null && prepayResult.containsKey("prepay_id")) {
                buildWechatPayRequest();
            }
        }

        // 发送数据给server
        private String postXml(String api, String xml) {
            // Posts the XML over HTTPS and returns the reply body, or null if any exception is
            // caught or the status is not 200.
            String data = null;
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // 使用系统默认的证书校验
                sslcontext.init(null, null, null);
                URL console = new URL(api);
                HttpsURLConnection conn = (HttpsURLConnection) console.openConnection();
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                conn.setSSLSocketFactory(sslcontext.getSocketFactory());
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is written and the stream closed before reading the reply, since
                // getInputStream sends the request.
                PrintWriter pw = new PrintWriter(conn.getOutputStream());
                pw.print(xml);
                pw.flush();
                pw.close();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                int responseCode = conn.getResponseCode();
                if (200 == responseCode) {
                    String line = in.readLine();
                    while (line != null) {
                        // Lines are joined without separators, so line breaks in the reply are
                        // dropped.
                        if (data != null) {
                            data += line;
                        } else {
                            data = line;
                        }
                        line = in.readLine();
                    }
                }
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }

    }

    /**
     * Returns 1 on a work day inside the adapter's time range, 2 on a work day outside it but
     * inside the replay window, 3 on a non-work day inside the replay window, and 4 otherwise.
     */
    public int getCameraPlayState(JSONObject cameraInfo) {
        int cameraPlayState = 4;
        // Calendar's DAY_OF_WEEK is passed raw; isWorkDay converts it before comparing.
        boolean isWorkDay = isWorkDay(cameraInfo, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        if (isWorkDay) {
            if (cameraAdapter.isInTimeRange(cameraInfo)) {
                cameraPlayState = 1;
            } else if (isInBackTime(cameraInfo)) {
                cameraPlayState = 2;
            }
        } else {
            if (isInBackTime(cameraInfo)) {
                cameraPlayState = 3;
            }
        }
        return cameraPlayState;
    }

    /**
     * "workDate" is a comma-separated list of day numbers; the converted weekday is compared as
     * text, e.g. "1,2,3,4,5" matches only if the converted value is one of those strings. A
     * missing or empty field returns false.
     */
    public boolean isWorkDay(JSONObject cameraInfo, int weekday) {
        boolean isWorkDate = false;
        if (cameraInfo != null && cameraInfo.has("workDate")) {
            String workDateStr = cameraInfo.optString("workDate");
            if (!TextUtils.isEmpty(workDateStr)) {
                // Items are compared exactly, so a list with spaces such as "1, 2" would not match
                // " 2" to "2".
                List<String> workDate = Arrays.asList(workDateStr.split(","));
                isWorkDate = workDate.contains(String.valueOf(FriendlyDateUtils.toIsoWeekday(weekday)));
            }
        }
        return isWorkDate;
    }


    /**
     * 是否有回放时间
     */
    private boolean isInBackTime(JSONObject cameraInfo) {
        // A missing or zero backTime means no replay window, so this is false without checking the
        // times.
        int backTime = 0;
        if (cameraInfo.has("backTime")) {
            backTime = cameraInfo.optInt("backTime");
        }
        return backTime != 0 && isInPlayTime(cameraInfo) ? true : false;
    }

    /**
     * Checks whether the last backTime hours overlap the camera's playing hours on a day listed in
     * workDate. All times are compared as "HH:mm" parsed onto one fixed day, so only the time of
     * day counts.
     */
    public boolean isInPlayTime(JSONObject cameraInfo) {
        String amBeginTime = cameraInfo.optString("amBeginTime");
        String amEndTime = cameraInfo.optString("amEndTime");
        String pmBeginTime = cameraInfo.optString("pmBeginTime");
        String pmEndTime = cameraInfo.optString("pmEndTime");
        int backTime = cameraInfo.optInt("backTime");
        boolean isamEndTimeNULL = TextUtils.isEmpty(amEndTime);
        boolean ispmBeginTimeNULL = TextUtils.isEmpty(pmBeginTime);
        Calendar now = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        boolean result = false;
        try {
            // backBegin is the current time of day; formatting and parsing back drops the date and
            // seconds.
            long backBegin = simpleDateFormat.parse(simpleDateFormat.format(now.getTime())).getTime();
            boolean todayIsInWorkDate = isWorkDay(cameraInfo, now.get(Calendar.DAY_OF_WEEK));
            // Calendar is lenient by default, so a negative hour rolls back to the previous day,
            // e.g. 01:00 with backTime 3 becomes 22:00 the day before, and the weekday check below
            // sees that day.
            now.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) - backTime);
            boolean backDayIsInWorkDate = isWorkDay(cameraInfo, now.get(Calendar.DAY_OF_WEEK));
            if (todayIsInWorkDate || backDayIsInWorkDate) {
                // backEnd is the time of day backTime hours ago. An empty or unparsable
                // amBeginTime or pmEndTime throws ParseException, which leaves result false.
                long backEnd = simpleDateFormat.parse(simpleDateFormat.format(now.getTime())).getTime();
                long amBeginPlayTime = simpleDateFormat.parse(amBeginTime).getTime();
                long amEndPlayTime = isamEndTimeNULL ? 0 : simpleDateFormat.parse(amEndTime).getTime();
                long pmBeginPlayTime = ispmBeginTimeNULL ? 0 : simpleDateFormat.parse(pmBeginTime).getTime();
                long pmEndPlayTime = simpleDateFormat.parse(pmEndTime).getTime();
                // When backEnd <= backBegin the window stays within one day and misses the hours
                // if it lies wholly after pmEnd or wholly before amBegin; when it wraps past
                // midnight it misses them only if it starts after pmEnd and ends before amBegin.
                if (backEnd <= backBegin
                        ? (backEnd >= pmEndPlayTime || backBegin <= amBeginPlayTime)
                        : (backEnd >= pmEndPlayTime && backBegin <= amBeginPlayTime)) {
                    result = false;
                } else {
                    // With no midday break set, any overlap with the am-to-pm span counts.
                    if (isamEndTimeNULL || ispmBeginTimeNULL) {
                        result = true;
                    } else {
                        // With a break, the window must reach before amEnd or after pmBegin.
                        // Example: backTime 2, now 14:30, hours 08:00-12:00 and 13:00-18:00 gives
                        // backEnd 12:30, which is not before 12:00, but 14:30 is after 13:00, so
                        // true.
                        if (backEnd < amEndPlayTime || backBegin > pmBeginPlayTime) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            }
        } catch (ParseException e) {

        }
        return result;
    }

    /**
     * Anonymous receiver for the "back" action registered in initUser; each broadcast triggers a
     * full reload from page 1.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

}
