package com.valrera.android.xsbusi.service;

import com.valrera.android.sdk.utils.UnityNative;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A service whose config T (the server's whole answer) loads from the action "config/" plus T's
 * simple name. It loads at start and again, once something finds it missing, while isExpired().
 */
public abstract class BaseService<T> implements XSHttp {
    /**
     * volatile: set on XSHttp's worker thread and read from any thread.
     */
    protected volatile T config;
    private volatile boolean updating;

    protected boolean isExpired() {
        // A loaded config never expires here; a subclass overrides this to reload.
        return config == null;
    }

    /**
     * True: while one update is on its way, further updates are dropped.
     */
    protected boolean isUpdateBlocked() {
        // Off by default, so a second call while the first is in flight sends a second request.
        return false;
    }

    protected void onUpdateConfigSuccess() {
        UnityNative.OnEvent("CONFIG_UPDATED:" + getClass().getSimpleName());
    }

    /**
     * Reports a missing config and asks for it again.
     */
    protected void reportConfigError() {
        UnityNative.OnEvent("CONFIG_ERROR:" + getClass().getSimpleName());
        // Asks again only while isExpired(), so a config that has arrived since is left as is.
        updateConfig();
    }

    public void updateConfig() {
        if (!isExpired() || (isUpdateBlocked() && updating)) {
            return;
        }
        // Set even when updates are not blocked; only the isUpdateBlocked check reads it.
        updating = true;
        // Reads T from the direct superclass, so a service must extend BaseService<X> with X a
        // concrete class. Example: InitConfigService posts to "config/InitConfig".
        final Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        XSHttp.post("config/" + ((Class<?>) type).getSimpleName(), new HashMap<String, Object>(), type, new RequestHandler<T>() {
            @Override
            public void onPostRequestSuccess(String action, T respData, String msg) {
                // Only success replaces config. Failures keep the old one until the next
                // updateConfig.
                config = respData;
                updating = false;
                onUpdateConfigSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                updating = false;
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                updating = false;
            }
        });
    }

    protected <R> void postRequest(String action, Map<String, Object> data, RequestHandler<R> handler) {
        XSHttp.post(action, data, handler);
    }
}
