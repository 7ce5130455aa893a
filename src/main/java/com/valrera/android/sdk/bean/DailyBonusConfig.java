/*
 * Daily bonus settings as the server sends them, including the withdrawable amounts in
 * balanceConfigs.
 */
package com.valrera.android.sdk.bean;

import java.util.List;

public class DailyBonusConfig {
    public int times;
    public int baseTimes;
    public String ultimateAmount;
    public String ultimateInfo;
    public int userLimit;
    public int ultimateLimit;
    public List<BonusConfig> balanceConfigs;
    public String tabInfos;
    public String tabTips;
}
