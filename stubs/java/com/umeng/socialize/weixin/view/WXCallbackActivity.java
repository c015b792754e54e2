/*
 * Stand-in for a share and sign-in service's SDK: the screen a chat app returns to after a share.
 * With no chat app behind it, it has nothing to hand on and just closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
