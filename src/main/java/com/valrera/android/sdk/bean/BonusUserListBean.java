/*
 * Server answer listing daily-bonus users: nums, and the users themselves under
 * userDailyDividends.
 */
package com.valrera.android.sdk.bean;

import com.valrera.android.xsbusi.module.BaseRespBean;

import java.util.List;

public class BonusUserListBean extends BaseRespBean {
    public Data data;

    public static class Data {
        public int nums;
        public List<BonusUser> userDailyDividends;
    }
}
