/* Stand-in for the WeChat OpenSDK (a sign-in service; it needs the WeChat app): only what the SDK calls. */
package com.tencent.mm.opensdk.modelbase;

/**
 * Empty in this stub, unlike the SDK's class, which declares getType and checkArgs.
 */
public abstract class BaseReq {
}
