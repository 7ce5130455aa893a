/*
 * Static helpers post a request, and the handler receives one of three outcomes. onPostRequestFail
 * covers a failed connection, a non-200 status or an unreadable answer; onPostRequestServerError
 * covers a nonzero code; onPostRequestSuccess gets the whole answer parsed into the handler's
 * type. Each call starts its own thread, so handlers must switch to the UI thread for view work.
 * Each HTTP 200 answer also corrects TimeService from its Date header.
 */
package com.valrera.android.xsbusi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The requests to the game's server: the map goes as JSON, with this device's user id, to the
 * server's base address (setting xs_server_url) plus the action, on a background thread. The
 * answer {code, msg, data} is parsed into the handler's type, and the handler is called on that
 * thread. Classes that post implement this to reach RequestHandler by its simple name.
 */
public interface XSHttp {
    int CODE_SUCCESS = 0;

    interface RequestHandler<T> {
        void onPostRequestSuccess(String action, T respData, String msg);

        /**
         * The server was not reached, or its answer was not readable.
         */
        void onPostRequestFail(String action, int code, String msg);

        /**
         * The server answered with an error code.
         */
        void onPostRequestServerError(String action, String code, String msg);
    }

    static <T> void post(String action, Map<String, Object> data, RequestHandler<T> handler) {
        Type type = Object.class;
        // The answer type comes from the RequestHandler<X> that the handler's class implements
        // directly; with none it stays Object, and a later match wins.
        for (Type t : handler.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == RequestHandler.class) {
                type = ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        post(action, data, type, handler);
    }

    static <T> void post(final String action, Map<String, Object> data, final Type type, final RequestHandler<T> handler) {
        // Copied so the caller's map is untouched; userId overwrites any key of that name in data.
        final Map<String, Object> body = new HashMap<>(data);
        body.put("userId", UnityNative.getPhoneID());
        // The action is appended as is, so BaseService's config/InitConfig lands at the base
        // address plus that path.
        final String url = XSBusi.context.getString(R.string.xs_server_url) + action;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject resp;
                String text;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
                    }
                    int status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        handler.onPostRequestFail(action, status, "网络异常(" + status + ")，请稍后重试。");
                        return;
                    }
                    // getDate returns 0 when there is no Date header, and onServerTime ignores
                    // that.
                    ServiceManager.getService(TimeService.class).onServerTime(conn.getDate());
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] b = new byte[4096];
                        // read returns -1 at end of stream, which ends the loop.
                        for (int n; (n = in.read(b)) > 0; ) {
                            buf.write(b, 0, n);
                        }
                    }
                    text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                    resp = JSON.parseObject(text);
                } catch (Exception e) {
                    // Any exception, from connecting through parsing, becomes code -1.
                    handler.onPostRequestFail(action, -1, "网络异常，请稍后重试。");
                    return;
                }
                // A missing code reads as 0 and counts as success.
                if (resp.getIntValue("code") != CODE_SUCCESS) {
                    handler.onPostRequestServerError(action, "" + resp.getIntValue("code"), resp.getString("msg"));
                } else {
                    // The whole envelope, not just data, is parsed into T, which is why answer
                    // beans extend BaseRespBean and carry data as a field.
                    handler.onPostRequestSuccess(action, (T) JSON.parseObject(text, type), resp.getString("msg"));
                }
            }
        }).start();
    }
}
