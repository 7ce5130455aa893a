package com.valrera.android.xsbusi.module;

/**
 * The server's answer envelope: code 0 is success, msg a text for the user.
 */
public class BaseRespBean {
    /**
     * Compared with XSHttp.CODE_SUCCESS; any other value takes the server-error path.
     */
    public int code;
    public String msg;
}
