/*
 * One user listed for the daily bonus, as the server sends it.
 */
package com.valrera.android.sdk.bean;

public class BonusUser {
    public long id;
    public String imgUrl;
    public String nickName;
    public String ctimeStr;
}
