package com.pelbevio.common.util.wxpay;

import android.text.TextUtils;
import android.util.Xml;

import com.pelbevio.common.util.ByteEncoder;
import com.pelbevio.common.util.manager.UserSession;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers for the WeChat Pay unified order: nonce, MD5 sign with the merchant API key, and the
 * flat XML the order API sends and answers.
 */
public class WechatPayUtil {

    private static final Random random = new Random();

    /**
     * A random 32-character hex string.
     */
    public static String genNonceStr() {
        return ByteEncoder.encode(String.valueOf(random.nextLong()).getBytes());
    }

    /**
     * Upper-case MD5 of "key=value&..." over the non-empty values in the map's order (sorted for a
     * SortedMap), leaving out "sign", followed by "key=" and the merchant API key.
     */
    public static String genSign(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if ("sign".equals(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) continue;
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        builder.append("key=").append(UserSession.getMchApiKey());
        return ByteEncoder.encode(builder.toString().getBytes()).toUpperCase();
    }

    /**
     * "<xml><key>value</key>...</xml>" in the map's order.
     */
    public static String toXml(Map<String, String> params) {
        StringBuilder builder = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append('<').append(entry.getKey()).append('>');
            builder.append(entry.getValue());
            builder.append("</").append(entry.getKey()).append('>');
        }
        builder.append("</xml>");
        return builder.toString();
    }

    /**
     * The child elements of the root as name to text (e.g. "prepay_id"); empty when the text is
     * null or not XML.
     */
    public static Map<String, String> parseXml(String xml) {
        Map<String, String> result = new HashMap<>();
        if (xml == null) return result;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    String name = parser.getName();
                    result.put(name, parser.nextText());
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
