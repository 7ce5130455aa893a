/*
 * A server answer envelope with nothing beyond code and msg.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawBean extends BaseRespBean {
}
