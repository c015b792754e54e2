/*
 * Base activity for the app's screens. onCreate hides the Sherlock action bar's home icon, creates
 * a progress dialog and loads the shared preference store. Resume and pause are reported to Umeng
 * analytics. Subclasses get a custom title bar with a back arrow, and receive non-home menu
 * selections as bare ids.
 */
package com.quaravel.campussecret;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.quaravel.campussecret.views.ProgressingDialog;

public abstract class AbstractSecretActivity extends SherlockActivity {
	public ProgressingDialog progressDialog;
	public SecretClient client;
	protected ActionBar actionBar;
	protected SharedPrefStore prefStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar is set up before super.onCreate. Subclasses must call this onCreate
		// before using actionBar, progressDialog or prefStore.
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressingDialog(this);
		prefStore = SharedPrefStore.load(getApplicationContext());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the report in onPause so Umeng can time each visit to the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void showProgressBar(boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	/**
	 * Puts action_bar_post in the action bar with this title and a back arrow that closes the
	 * screen; returns it for its other buttons.
	 */
	protected View setActionBarTitle(int titleResId) {
		// Inflated without a parent; the action bar becomes its container through setCustomView.
		View customNav = LayoutInflater.from(this).inflate(R.layout.action_bar_post, null);
		ImageView closeBtn = (ImageView) customNav.findViewById(R.id.closeBtn);
		closeBtn.setImageResource(R.drawable.arrow_left);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) customNav.findViewById(R.id.title)).setText(titleResId);
		actionBar.setCustomView(customNav);
		actionBar.setDisplayShowCustomEnabled(true);
		return customNav;
	}

	protected void tickle() {

		
	}

	/**
	 * Hook for subclasses: receives the id of each menu item except home, before the superclass
	 * handles it.
	 */
	public void onOptionsItemSelected(int itemId) {
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mRet;

		switch (item.getItemId()) {

		// Home closes the screen and is consumed. Other ids go to the int hook first, then to the
		// superclass, whose result is returned.
		case android.R.id.home:
			finish();
			mRet = true;
			break;
		default:
			onOptionsItemSelected(item.getItemId());
			mRet = super.onOptionsItemSelected(item);
		}

		return mRet;
	}
}
