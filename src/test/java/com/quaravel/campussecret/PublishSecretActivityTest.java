/*
 * Drives publishing end to end in Robolectric. openPublish seeds one post, signs in, opens the
 * feed and starts the publish screen from the feed's publish action. views then picks up the
 * screen's text field and submit button and waits for the default template picture. publish types,
 * submits, waits for the screen to finish with RESULT_OK, passes that result to the feed, checks
 * that the reloaded feed lists the new post first, and returns the newest post as the server
 * stores it. Both tests share these fields, so openPublish must run first, and views must run
 * again whenever the screen is recreated.
 */
package com.quaravel.campussecret;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.quaravel.campussecret.activitys.CropImageActivity;
import com.quaravel.campussecret.activitys.PublishSecretActivity;
import com.quaravel.campussecret.adapters.FeedAdapter;
import com.quaravel.campussecret.entitys.Secret;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/** Publishing from the feed: on a template, on an own photo through the crop screen. */
public class PublishSecretActivityTest extends AppTest {
	/**
	 * Set by openPublish and views and read by publish; publishIntent is kept so the same intent
	 * can be replayed to the feed as a result and used to build a second publish screen.
	 */
	FeedActivity feed;
	FeedAdapter adapter;
	Intent publishIntent;
	ActivityController<PublishSecretActivity> screen;
	PublishSecretActivity pub;
	EditText content;
	View submit;

	/** The feed with one post, and the publish screen opened from its action item. */
	void openPublish() throws Exception {
		// Exactly one post exists before publishing, so publish can wait for a count of two.
		post(user("13800000001", "1", "11", "2021"), "旧的", 3);
		signInApp("13800000001");
		feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
		ListView list = (ListView) feed.findViewById(R.id.feed_list);
		adapter = (FeedAdapter) list.getAdapter();
		waitFor("the feed", () -> adapter.getCount() == 1);
		// A throwaway PopupMenu supplies an empty Menu for the feed to fill with its options, so
		// the publish item can be selected without a real action bar.
		Menu menu = new PopupMenu(feed, list).getMenu();
		feed.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		feed.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_publish));
		// Robolectric records the started activity instead of launching it; the recorded intent
		// builds the publish screen here and later carries the result back to the feed.
		publishIntent = shadowOf(feed).getNextStartedActivity();
		screen = Robolectric.buildActivity(PublishSecretActivity.class, publishIntent).setup();
		views();
	}

	/** The screen's views, and its first template once its picture is loaded. */
	void views() throws Exception {
		// Read again on each call, because recreate replaces the activity and all its views.
		pub = screen.get();
		content = (EditText) pub.findViewById(R.id.secret_content);
		submit = pub.getSupportActionBar().getCustomView().findViewById(R.id.submitBtn);
		// The field's background becomes a BitmapDrawable only once the template picture has
		// loaded; later background comparisons depend on this.
		waitFor("the template", () -> content.getBackground() instanceof BitmapDrawable);
	}

	/** Sends the post and hands the screen's result to the feed, which reloads. */
	JSONObject publish(String text) throws Exception {
		content.setText(text);
		submit.performClick();
		// Submission is asynchronous, and the screen finishing is the sign that the post went
		// through.
		waitFor("the post", pub::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pub).getResultCode());
		// Results are not delivered between activities here, so the feed gets the result by hand,
		// matched by the intent that started the screen.
		shadowOf(feed).receiveResult(publishIntent, Activity.RESULT_OK, null);
		// Two rows are the seeded post plus the new one; the new post must be item 0, so the
		// newest comes first.
		waitFor("the reload", () -> adapter.getCount() == 2);
		assertEquals(text, ((Secret) adapter.getItem(0)).content);
		// Read from the server with no session, so callers can check fields the feed does not
		// show, such as background.
		return call(null, "secret/latest").getJSONObject("results").getJSONArray("items").getJSONObject(0);
	}

	@Test
	public void publishesTextOnAPickedTemplateAfterTheTipAndTheDiscardQuestion() throws Exception {
		openPublish();
		// Lets pending delayed work run so the first-visit tip dialog is showing before it is
		// read.
		PostJobsTest.idle(600);
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pub.getString(R.string.publish_secret_tip_dialog_title), shadowOf(tip).getTitle());
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With the field still empty, submitting is disabled.
		assertFalse(submit.isEnabled());
		// The paste inserts characters 3 to 15, "3456789abcdef" (13 characters), and the field
		// keeps only the first 10, so over-long input is cut rather than refused.
		content.getText().replace(0, 0, "0123456789abcdef", 3, 16); // a paste from inside a text
		assertEquals("3456789abc", content.getText().toString());
		// The same 10-character cap applies to setText: 12 characters in, the first 10 kept.
		content.setText("0123456789ab");
		assertEquals("0123456789", content.getText().toString());

		content.setText("新秘密");
		assertTrue(submit.isEnabled());
		pub.findViewById(R.id.template).performClick();
		final ViewPager pager = (ViewPager) pub.findViewById(R.id.pager);
		// Cell 4 must exist, so this waits for the pager's first grid to hold more than four
		// cells.
		waitFor("the template pager", () -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getChildCount() > 4);
		// This cell's tag is later compared with the server's background field, so the tag holds
		// the template number that is sent.
		View cell = ((GridView) pager.getChildAt(0)).getChildAt(4);
		// Only identity is compared: picking a template must install a new drawable object.
		final Object before = content.getBackground();
		cell.performClick();
		waitFor("the picked template", () -> content.getBackground() != before);

		pub.onBackPressed(); // closes the pager
		// The second back press reaches the screen itself, which asks before discarding the typed
		// text.
		pub.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pub.getString(R.string.publish_secret_quit_dialog_message), shadowOf(quit).getMessage());
		// The negative button keeps the screen and its text.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(pub.isFinishing());

		JSONObject posted = publish("新秘密");
		assertEquals(cell.getTag(), posted.getInt("background"));

		// the tip is not shown again; leaving without text asks nothing
		int dialogs = ShadowDialog.getShownDialogs().size();
		PublishSecretActivity again = Robolectric.buildActivity(PublishSecretActivity.class, publishIntent).setup().get();
		PostJobsTest.idle(600);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// With no text typed, back finishes at once, without a question.
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void publishesOnAnOwnPhotoCroppedToASquareAndUploaded() throws Exception {
		openPublish();
		PostJobsTest.idle(600);
		// Dismisses the tip so the camera's choice dialog is the latest one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the camera: its photo goes to the crop screen
		pub.clickOnCamera(null);
		// Item 0 of the choice dialog is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(pub).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera runs, so the test writes a 200 by 300 JPEG itself to the path the screen told
		// the camera to use.
		String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		jpeg(new File(shot), 200, 300);
		screen.recreate(); // the system makes the screen anew while the camera app is open
		// recreate replaced pub, so its views must be looked up again.
		views();
		// Delivered with request code 1 and no data; the crop intent must still carry the shot's
		// path, so the screen keeps that path across recreation.
		shadowOf(pub).callOnActivityResult(1, Activity.RESULT_OK, null);
		Intent crop = shadowOf(pub).getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(shot, crop.getStringExtra("path"));
		// Cancelling the crop leaves the background unchanged; the gallery path below starts again
		// from the choice dialog.
		shadowOf(pub).receiveResult(crop, Activity.RESULT_CANCELED, null);

		// the gallery: the picked photo is cropped to its centre square
		File photo = jpeg(new File(pub.getCacheDir(), "photo.jpg"), 400, 300);
		pub.clickOnCamera(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(pub).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked photo comes back as a file Uri in the result's data.
		shadowOf(pub).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		crop = shadowOf(pub).getNextStartedActivity();
		// The crop screen is run for real on the intent the publish screen started.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropper.getSupportActionBar().getCustomView().findViewById(R.id.submitBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Intent cropped = shadowOf(cropper).getResultIntent();
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Only the bounds are decoded, so the cropped file's size is read without loading pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cropped.getStringExtra("path"), size);
		assertEquals(300, size.outWidth);
		assertEquals(300, size.outHeight);
		// Cleared so the later decode of the uploaded image cannot pass on values left from this
		// one.
		size.outWidth = size.outHeight = 0;
		shadowOf(pub).receiveResult(crop, Activity.RESULT_OK, cropped);
		waitFor("the cropped photo", () -> content.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) content.getBackground()).getBitmap().getWidth() == 300);

		// Port 1 makes the request fail, so the error toast and the dismissed progress dialog can
		// be checked.
		System.setProperty("http.proxyPort", "1"); // the network is down
		content.setText("照片上的秘密");
		submit.performClick();
		waitFor("the error", () -> pub.getString(R.string.system_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pub.progressDialog.isShowing());
		// Restores the test server's port before the real publish.
		System.setProperty("http.proxyPort", String.valueOf(port));
		JSONObject posted = publish("照片上的秘密");
		// An own photo is sent with background -1 and the picture in background_image.
		assertEquals(-1, posted.getInt("background"));
		assertTrue(posted.getString("background_image").startsWith("http://app-server.example/media/upload/"));
		// The uploaded file is fetched through an HTTP proxy on the local test port and decoded
		// for bounds only; it must still be the 300 by 300 crop.
		BitmapFactory.decodeStream(new URL(posted.getString("background_image"))
				.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port))).getInputStream(),
				null, size);
		assertEquals(300, size.outWidth);
		assertEquals(300, size.outHeight);
		assertTrue(((Secret) adapter.getItem(0)).hasImage());
	}

	/**
	 * Writes a blank ARGB bitmap of the given size as a quality-90 JPEG and returns the file; the
	 * tests rely only on its dimensions.
	 */
	static File jpeg(File file, int width, int height) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
