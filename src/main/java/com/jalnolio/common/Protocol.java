/*
 * Builds a signed API request. Callers chain add and addFile to fill a parameter map and a file
 * list, then call toURL. toURL adds fixed client fields, fills in city and session values from App
 * unless the caller set a city, signs the map into a token, and returns the server address with
 * the method. The parameters stay in the public map and fileParams rather than being encoded into
 * the returned URL.
 */
package com.jalnolio.common;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.MD5Util;
import com.sunny.net.SHttpClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Protocol {

    private static final String FORMAT = "UTF-8";
    public HashMap<String, String> map = new HashMap<String, String>();
    public ArrayList<SHttpClient.FileParam> fileParams = new ArrayList<SHttpClient.FileParam>();
    protected String url;

    public Protocol(String url) {
        this.url = url;
    }

    public static Protocol create(String url) {
        return new Protocol(url);
    }

    public Protocol add(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            map.put(key, value);
        }
        return this;
    }

    public Protocol add(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            map.put(key, String.valueOf(value));
        }
        return this;
    }

    public Protocol addFile(String key, File value) {
        return addFile(key, "application/octet-stream", value);
    }

    public Protocol addFile(String key, String type, File value) {
        if (!TextUtils.isEmpty(key)) {
            try {
                // Only the field name is URL-encoded; UTF-8 is always supported, so the catch is
                // not reached in practice.
                fileParams.add(SHttpClient.file(URLEncoder.encode(key, FORMAT), value, type));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return this;
    }

    public String toURL() {
        map.put("plat", "2");
        // os 设备操作系统, Android4.2 = Android17  iOS7.0 = iOS70
        map.put("os", "Android" + android.os.Build.VERSION.SDK_INT);
        //当前渠道号
        map.put("channel", AndroidUtil.getChannel());
        //整型，如：10，11
        map.put("cver", String.valueOf(App.getVersionCode()));
        //ccc | worker
        map.put("ctype", App.getClientType().equalsIgnoreCase("ccc") ? "1" : "2");
        // cspec	该属性描述不同机器型号，默认空
        map.put("cspec", "");

        String cityCode = App.getCityCode();
        String cityName = App.getCityName();
        String session = App.getSession();
        // If the caller already set either city field, neither city value from App is added, so
        // the two never mix.
        boolean ownCity = !TextUtils.isEmpty(map.get("city_name")) || !TextUtils.isEmpty(map.get("city_code"));
        if(!ownCity && !TextUtils.isEmpty(cityName))
            map.put("city_name", cityName);
        if(!ownCity && !TextUtils.isEmpty(cityCode))
            map.put("city_code", cityCode);
        if(!TextUtils.isEmpty(session))
            map.put("unique_cart", session);

        // The token must be computed after the other fields are in place because it signs every
        // key and value present; app_key is added afterwards and so is not part of this signature.
        map.put("token", getToken());
        map.put("app_key", App.getAppKey());
        // A url that already contains method= is used as given; otherwise, for example,
        // app.upload.im becomes SERVER_IP followed by ?method=app.upload.im.
        return Config.SERVER_IP
                + (url.contains("method=") ? url : "?method=" + url);
    }

    private String getToken() {
        ArrayList<String> keyList = new ArrayList<String>(map.keySet());
        // Keys are sorted so the signature does not depend on HashMap order: for a=1 and b=2 the
        // hashed input is a1b2 followed by the secret.
        Collections.sort(keyList);

        StringBuilder builder = new StringBuilder();
        for (String item : keyList) {
            builder.append(item).append(map.get(item));
        }
        builder.append(getSecret());
        return MD5Util.toMD5(builder.toString()).toUpperCase();
    }

    private String getSecret() {
        final String appkey = App.getAppKey();
        StringBuilder builder = new StringBuilder(appkey);
        builder.append(new String(Base64.encode(appkey.getBytes(), Base64.NO_WRAP)));
        builder.append(appkey).reverse();
        // The secret is appkey, its Base64 form and appkey again, reversed as a whole and hashed;
        // indexes 9 to 24 keep 16 of the 32 hex characters.
        return MD5Util.toMD5(builder.toString()).substring(9, 25);
    }

}
