/*
 * Checks three ways into FeedbackActivity: the settings entry, the profile screen's feedback view
 * and the no-match row under the school field. Each path must start FeedbackActivity, which
 * feedback() checks on the next started intent. The intent from settings is then used to build the
 * screen itself, which must refuse whitespace-only text and finish after sending real text.
 */
package com.quaravel.campussecret.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.AppTest;
import com.quaravel.campussecret.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTest {

	@Test
	public void feedbackOpensFromSettingsProfileAndSchoolListRefusesBlankAndSends() throws Exception {
		user("13800000031", "2", "21", "2020");
		signInApp("13800000031");
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivityTest.click(s, "feedback_settings");
		// This intent is kept and later builds the feedback screen under test.
		Intent open = feedback(s);

		PersonalInfoActivity p = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		p.findViewById(R.id.feedback).performClick();
		feedback(p);
		// unlock the profile, then type a school the list does not know
		submit(p);
		// The negative button of the warning unlocks the profile, so the school field can be typed
		// into.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AutoCompleteTextView school = (AutoCompleteTextView) p.findViewById(R.id.edit_collage);
		school.setText("火星大学");
		// An unknown school leaves only the no-match row at position 0; clicking that row opens
		// feedback.
		school.getAdapter().getView(0, null, (ViewGroup) school.getParent()).performClick();
		feedback(p);

		final FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
		EditText content = (EditText) f.findViewById(R.id.feedback_content);
		// Whitespace only is treated as empty: a toast, and the screen stays open.
		content.setText("  ");
		submit(f);
		settle();
		assertEquals(f.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		content.setText("希望能按学院筛选");
		submit(f);
		waitFor("the feedback to be sent", () -> f.isFinishing());
		assertEquals(f.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Consumes the next started intent and checks that it targets FeedbackActivity.
	 */
	private static Intent feedback(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * The submit button sits in the custom action bar view of both screen types used here.
	 */
	private static void submit(AbstractSecretActivity screen) {
		screen.getSupportActionBar().getCustomView().findViewById(R.id.submitBtn).performClick();
	}
}
