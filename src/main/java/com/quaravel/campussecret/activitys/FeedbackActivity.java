/*
 * Sends the text typed by the user to the server as feedback. send checks the text, posts it as
 * "content", and on success shows a toast and closes the screen.
 */
package com.quaravel.campussecret.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.utils.Verification;

import java.util.HashMap;
import java.util.Map;

/**
 * A text box and a send button; the text goes to the server as feedback.
 */
public class FeedbackActivity extends AbstractSecretActivity implements View.OnClickListener {
	private EditText contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		View customNav = setActionBarTitle(R.string.feedback_title);
		TextView submitBtn = (TextView) customNav.findViewById(R.id.submitBtn);
		submitBtn.setText(R.string.feedback_send);
		submitBtn.setVisibility(View.VISIBLE);
		// The action bar's submit button, not a button in the layout, triggers the send.
		submitBtn.setOnClickListener(this);

		contentView = (EditText) findViewById(R.id.feedback_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submitBtn:
			send();
			break;
		default:
			break;
		}
	}

	private void send() {
		String content = contentView.getText().toString();
		// Empty or white-space text is not sent; a toast asks for content instead.
		if (Verification.isBlank(content)) {
			Utils.showToast(this, R.string.feedback_empty);
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		// progressDialog is passed along with the request so it can show while the request runs.
		new AQWork(this).postNetWork(AQWork.FEED_BACK, params, new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				// Only error code 0 counts as sent; any other code keeps the screen open with the
				// text.
				if (mentity.errorCode == 0) {
					Utils.showToast(FeedbackActivity.this, R.string.feedback_sent);
					finish();
				} else {
					Utils.showToast(FeedbackActivity.this, R.string.system_error);
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {
				Utils.showToast(FeedbackActivity.this, R.string.system_error);
			}
		}, progressDialog);
	}
}
