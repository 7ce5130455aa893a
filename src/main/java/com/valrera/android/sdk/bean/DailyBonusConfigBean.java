/*
 * Server answer envelope carrying the daily bonus settings in data.
 */
package com.valrera.android.sdk.bean;

import com.valrera.android.xsbusi.module.BaseRespBean;

public class DailyBonusConfigBean extends BaseRespBean {
    public DailyBonusConfig data;
}
