/* Stand-in for the WeChat OpenSDK (a sign-in service; it needs the WeChat app): only what the SDK calls. */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /**
     * Only three of the SDK's error codes, with the SDK's values; the SDK defines more.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
}
