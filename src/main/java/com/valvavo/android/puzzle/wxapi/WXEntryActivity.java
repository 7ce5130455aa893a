/*
 * Reuses XSWXEntryActivity unchanged, only placing it in this wxapi package.
 */
package com.valvavo.android.puzzle.wxapi;

import com.valrera.android.sdk.XSWXEntryActivity;

public class WXEntryActivity extends XSWXEntryActivity {

}
