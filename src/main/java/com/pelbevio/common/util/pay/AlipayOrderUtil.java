package com.pelbevio.common.util.pay;

import com.pelbevio.common.util.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the order string handed to the Alipay SDK (app payment, alipay.trade.app.pay): the order
 * parameters, each value URL-encoded, followed by their RSA signature.
 */
public class AlipayOrderUtil {

    /**
     * Order parameters for one price item (keys "money" in yuan and "name").
     */
    public static Map<String, String> buildOrderParamMap(String appId, String orderCode, JSONObject price, boolean rsa2) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_id", appId);

        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("timeout_express", "30m");
            bizContent.put("product_code", "QUICK_MSECURITY_PAY");
            bizContent.put("total_amount", price.optString("money"));
            bizContent.put("subject", price.optString("name"));
            bizContent.put("body", price.optString("name"));
            bizContent.put("out_trade_no", orderCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("biz_content", bizContent.toString());

        params.put("charset", "utf-8");
        params.put("method", "alipay.trade.app.pay");
        params.put("sign_type", rsa2 ? "RSA2" : "RSA");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        params.put("version", "1.0");
        return params;
    }

    /**
     * "key=value" pairs joined by "&", each value URL-encoded as UTF-8.
     */
    public static String buildOrderParam(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) builder.append('&');
            builder.append(entry.getKey()).append('=').append(urlEncode(entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * "sign=" and the URL-encoded Base64 signature of the parameters sorted by key and joined as
     * "key=value&...", made with the PKCS#8 private key (SHA256withRSA for RSA2, else
     * SHA1withRSA). The signature is empty if signing fails.
     */
    public static String getSign(Map<String, String> params, String rsaKey, boolean rsa2) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (String key : keys) {
            if (content.length() > 0) content.append('&');
            content.append(key).append('=').append(params.get(key));
        }
        String sign = "";
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64Codec.decode(rsaKey)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(content.toString().getBytes("UTF-8"));
            sign = Base64Codec.encode(signature.sign());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "sign=" + urlEncode(sign);
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
