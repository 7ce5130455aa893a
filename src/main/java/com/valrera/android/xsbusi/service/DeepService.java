/*
 * Reports level and ad-price milestones as JSON events through UnityNative's log-backed event
 * calls.
 */
package com.valrera.android.xsbusi.service;

import com.valrera.android.sdk.utils.UnityNative;

import org.json.JSONObject;

/**
 * Key events of a player's depth: levels passed and the ad prices seen.
 */
public class DeepService {
    public void onKeyLevel(int gate) {
        // Any failure while building the JSON drops the event without a trace.
        try {
            JSONObject obj = new JSONObject();
            obj.put("gate", gate);
            UnityNative.OnEventString("key_level", obj.toString());
        } catch (Exception e) {
        }
    }

    /**
     * count goes into the JSON as an integer and avg as a float.
     */
    public void onKeyCPM(int count, float avg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("count", count);
            obj.put("avg", avg);
            UnityNative.OnEventString("key_cpm", obj.toString());
        } catch (Exception e) {
        }
    }
}
