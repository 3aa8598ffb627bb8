/*
 * Builds and sends the XML for a WeChat Pay unified order and reads the XML reply. getProductArgs
 * fills in the fixed order fields and a random nonce, signs them with genAppSign, and writes them
 * as flat child elements of <xml>. httpPost sends a body like that and returns the raw reply
 * bytes, and decodeXml turns a reply back into a map from element name to text. md5 gives
 * lowercase hex, used for the nonce and, uppercased, for the signature.
 */
package com.galdaro.gxdj.wxapi;

import android.util.Xml;

import com.galdaro.gxdj.modol.constans.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

/**
 * 微信支付工具：统一下单参数、签名、请求与 XML 解析
 */
public class Util {

    /** 统一下单的 XML 参数，含签名 */
    public static String getProductArgs(String body, String outTradeNo, String totalFee) {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("appid", Constant.APP_ID));
        params.add(new BasicNameValuePair("body", body));
        params.add(new BasicNameValuePair("mch_id", Constant.MCH_ID));
        params.add(new BasicNameValuePair("nonce_str", getNonceStr()));
        params.add(new BasicNameValuePair("out_trade_no", outTradeNo));
        params.add(new BasicNameValuePair("spbill_create_ip", "127.0.0.1"));
        params.add(new BasicNameValuePair("total_fee", totalFee));
        params.add(new BasicNameValuePair("trade_type", "APP"));
        // The signature covers the other parameters, so genAppSign sees the list before sign is
        // added, and sign ends up last in the XML.
        params.add(new BasicNameValuePair("sign", genAppSign(params)));
        StringBuilder xml = new StringBuilder("<xml>");
        for (NameValuePair pair : params) {
            xml.append('<').append(pair.getName()).append('>').append(pair.getValue())
                    .append("</").append(pair.getName()).append('>');
        }
        return xml.append("</xml>").toString();
    }

    /** 微信支付 MD5 签名：参数按名排序，k=v&amp; 连接（空值不参与），末尾 key=API_KEY，转大写 */
    public static String genAppSign(List<NameValuePair> params) {
        // Sorts a copy, so the caller's list keeps its order for the XML.
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
        Collections.sort(sorted, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                // Plain String order by character code, so any uppercase name would come before
                // every lowercase one.
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : sorted) {
            // Null or empty values are left out; e.g. appid=a, body empty, mch_id=m gives
            // "appid=a&mch_id=m&" before the key part.
            if (pair.getValue() != null && pair.getValue().length() > 0) {
                sb.append(pair.getName()).append('=').append(pair.getValue()).append('&');
            }
        }
        sb.append("key=").append(Constant.API_KEY);
        // md5 returns 32 lowercase hex characters; the signature is the same text in uppercase.
        return md5(sb.toString()).toUpperCase();
    }

    /** POST 请求，失败时返回空数组 */
    public static byte[] httpPost(String url, String entity) {
        // Any failure, including an HTTP error status that makes getInputStream throw, returns an
        // empty array instead of throwing, so callers must treat length zero as failure.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Connecting and reading are each limited to six seconds.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(entity.getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /** 解析 &lt;xml&gt; 下的子节点，不是这样的 XML 时返回 null */
    public static Map<String, String> decodeXml(String content) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            Map<String, String> xml = new HashMap<String, String>();
            boolean root = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getDepth() == 1) {
                        // The root start tag decides: any root other than <xml> returns null at
                        // once.
                        root = "xml".equals(parser.getName());
                        if (!root) {
                            return null;
                        }
                    } else if (parser.getDepth() == 2) {
                        // nextText leaves the parser on the child's end tag, so the loop goes on
                        // with the next sibling. A child that contains elements makes nextText
                        // throw, and the method then returns null. A later child with the same
                        // name overwrites an earlier one.
                        xml.put(parser.getName(), parser.nextText());
                    }
                }
            }
            // A document with no elements never sets root, so it gives null instead of an empty
            // map.
            return root ? xml : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getNonceStr() {
        // Hashing a random long gives a 32-character lowercase hex nonce.
        return md5(String.valueOf(new Random().nextLong()));
    }

    public static long genTimeStamp() {
        // Seconds since the epoch, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff stops negative bytes from being sign-extended, and %02x keeps the leading
                // zero, e.g. byte 0x0a becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are both required on every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
