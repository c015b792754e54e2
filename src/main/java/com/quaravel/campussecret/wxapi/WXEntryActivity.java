/*
 * Subclasses the Umeng WXCallbackActivity with no changes, so all callback handling is inherited
 * from it.
 */
package com.quaravel.campussecret.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
