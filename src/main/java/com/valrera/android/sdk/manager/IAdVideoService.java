package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk.OnAdShowListner;

/**
 * A video ad slot that AdVideoHelper can choose to play.
 */
public interface IAdVideoService {
    /**
     * The listener gets startPlay, adShow, reward and error, as XSAdSdk.showAd handles them.
     */
    void showVideo(Activity activity, AdData adData, OnAdShowListner listner);

    ATAdStatusInfo checkAdStatus();

    void clearPlay();

    void preLoad();

    String getVideoType();
}
