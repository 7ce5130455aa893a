/* Stand-in for the WeChat OpenSDK (a sign-in service; it needs the WeChat app): only what the SDK calls. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

/**
 * The stand-in answers an auth request as WeChat does: it starts the app's
 * &lt;package&gt;.wxapi.WXEntryActivity with the answer, an auth code, or the error code that a run
 * set in nextErrCode (the user refusing, say).
 */
public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_CODE = "wx_auth_code";
    private static final String EXTRA_STATE = "wx_state";

    /** The error code of the next answer, taken once; ERR_OK gives an auth code. */
    public static int nextErrCode = BaseResp.ErrCode.ERR_OK;

    /**
     * Ignores appId and checkSignature, unlike the SDK, which checks WeChat's signature when
     * asked; sendReq answers by itself instead of handing the request to WeChat.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registeredAppId == null || !(req instanceof SendAuth.Req)) {
                    return false;
                }
                int errCode = nextErrCode;
                nextErrCode = BaseResp.ErrCode.ERR_OK;
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERR_CODE, errCode);
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                if (errCode == BaseResp.ErrCode.ERR_OK) {
                    intent.putExtra(EXTRA_CODE, UUID.randomUUID().toString().replace("-", ""));
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
