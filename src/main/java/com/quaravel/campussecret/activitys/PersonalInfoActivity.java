/*
 * Lets a user choose a school, academy and grade and send them to the server, either to finish
 * registration or to change an existing profile. On first use, school rows are copied from an
 * asset JSON file into a local SQLite table, and typing in the school field runs a substring
 * search over that table to fill the suggestion list. Picking a school fetches its academies from
 * the server and opens a chooser, and the grade comes from a list of recent years. Each field's
 * view tag holds the chosen value, and editing the school text clears all three tags. Submitting
 * needs all three tags and caches the result in shared preferences.
 */
package com.quaravel.campussecret.activitys;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.FeedActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.SharedPrefStore;
import com.quaravel.campussecret.adapters.NoMatchAdapter;
import com.quaravel.campussecret.db.DBHelper;
import com.quaravel.campussecret.entitys.Academys;
import com.quaravel.campussecret.entitys.LoginEntity;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.network.UMeng;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.utils.Verification;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

/**
 * A null tag on the school, academy or grade view means nothing has been picked yet; the displayed
 * text alone does not count as a choice.
 */
public class PersonalInfoActivity extends AbstractSecretActivity implements
		View.OnClickListener {

	private TextView date;
	private TextView academy;
	private AutoCompleteTextView collage;
	private View customNav;
	private TextView submitBtn;
	private ImageView closeBtn;
	private TextView alertTv;
	/**
	 * Holds the latest academy response, in the same order as the chooser's items, so a clicked
	 * index maps straight to an academy id.
	 */
	List<Academys.Academy> academyList;
	private DBHelper helper;
	/**
	 * True when started with the "noclose" extra: the close button is hidden, the registration
	 * endpoint is used and the modification counter is left alone.
	 */
	private boolean noClose;
	private SharedPrefStore prefStore;
	private String userId;
	/**
	 * Set only in edit mode before any earlier change; it selects the alternate confirmation
	 * message.
	 */
	private boolean secondTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		this.noClose = getIntent().getBooleanExtra("noclose", false);
		userId = getIntent().getStringExtra("userid");
		// Without a "userid" extra, the id of the logged-in user from SecretClient is used; it
		// also keys the per-user modification counter.
		if (userId == null)
			userId = SecretClient.get(this.getApplicationContext())
					.getUserInfo().user_id;
		prefStore = SharedPrefStore.load(this.getApplicationContext());
		collage = (AutoCompleteTextView) findViewById(R.id.edit_collage);
		// A threshold of 1 shows suggestions after the first typed character.
		collage.setThreshold(1);
		academy = (TextView) findViewById(R.id.edit_academy);
		date = (TextView) findViewById(R.id.edit_date);
		customNav = LayoutInflater.from(this).inflate(
				R.layout.action_bar_post, null);
		TextView title = (TextView) customNav.findViewById(R.id.title);
		title.setText(R.string.settings_title_personal);
		submitBtn = (TextView) customNav.findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
		submitBtn.setVisibility(View.VISIBLE);
		closeBtn = (ImageView) customNav.findViewById(R.id.closeBtn);
		alertTv = (TextView) findViewById(R.id.alert);
		alertTv.setText(Utils.getSpanString(this,
				R.string.prompt_input_personal_info, 8, 2));
		if (noClose) {
			closeBtn.setVisibility(View.INVISIBLE);
			submitBtn.setText(R.string.save);
		} else {
			// 如果内置首选项里面，次数大于0，说明已经修改过一次
			int i = prefStore.getInt("modified" + userId);
			// The counter counts successful changes; once it is 1 or more, the fields stay
			// read-only, submit is hidden and the feedback tip is shown instead.
			if (i > 0) {
				closeBtn.setOnClickListener(this);
				closeBtn.setVisibility(View.VISIBLE);
				submitBtn.setVisibility(View.INVISIBLE);
				setEnabled(false);
				// 把下面文字修改
				alertTv.setVisibility(View.GONE);
				findViewById(R.id.tip).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.feedback))
						.setText(R.string.feedback2);
			} else {
				closeBtn.setOnClickListener(this);
				closeBtn.setVisibility(View.VISIBLE);
				closeBtn.setImageResource(R.drawable.arrow_left);
				submitBtn.setText(R.string.modify);
				setEnabled(false);
				secondTime = true;
			}

		}
		this.actionBar.setCustomView(customNav);
		this.actionBar.setDisplayShowCustomEnabled(true);
		helper = new DBHelper(PersonalInfoActivity.this);
		// Seeding happens only when the table is empty; it runs in the background, so searches
		// made before it finishes can find no rows.
		if (!isInited()) {
			initData();
		}
		// Runs before the text watcher is attached, so setting the school text here does not clear
		// the tags it sets.
		enterData();
		collage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Any edit to the school text drops the school, academy and grade choices, because
				// an academy belongs to one school and the grade is re-chosen with it.
				collage.setTag(null);
				academy.setTag(null);
				academy.setText(R.string.personal_check_please);
				date.setTag(null);
				date.setText(R.string.personal_check_please);
			}
			@Override
			public void afterTextChanged(Editable s) {
				submitBtn.setEnabled(true);
				Cursor cursor = query(s.toString());
				// the list that is replaced lets go of its rows
				if (collage.getAdapter() instanceof AcAdapter)
					((AcAdapter) collage.getAdapter()).changeCursor(null);
				// An empty cursor is closed at once and a no-match adapter is shown; a non-empty
				// one is handed to a new AcAdapter, which now owns it.
				if (cursor.getCount() > 0) {
					AcAdapter adapter = new AcAdapter(
							PersonalInfoActivity.this, cursor);
					collage.setAdapter(adapter);
				} else {
					cursor.close();
					NoMatchAdapter adapter = new NoMatchAdapter(
							PersonalInfoActivity.this);
					collage.setAdapter(adapter);
				}
			}

		});
		collage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Compares tag references; the clicked row's tag is the school id set in
				// AcAdapter.bindView, so a different id resets academy and grade and fetches the
				// new academy list.
				if (view.getTag() != collage.getTag()) {
					collage.setTag(view.getTag());
					academy.setTag(null);
					date.setTag(null);
					academy.setText(R.string.personal_check_please);
					date.setText(R.string.personal_check_please);
					getAcademyList();
					collage.clearFocus();
					academy.requestFocus();
					submitBtn.setEnabled(true);
					UMeng.getInstance().SendEvent(
							UMeng.UMengEvent.Profile_School);
				}
			}

		});
		date.setOnClickListener(this);
	}

	/**
	 * Editable fields are left-aligned and read-only ones right-aligned, so the alignment shows
	 * which mode the form is in.
	 */
	private void setEnabled(boolean b) {
		collage.setEnabled(b);
		academy.setEnabled(b);
		date.setEnabled(b);
		int gravity = b ? Gravity.LEFT : Gravity.RIGHT;
		collage.setGravity(gravity);
		academy.setGravity(gravity);
		date.setGravity(gravity);
	}

	/**
	 * Fills the fields from the cached login profile; a saved school with no academy starts an
	 * academy fetch, and grade is set only under a known school.
	 */
	private void enterData() {
		LoginEntity en = SecretClient.get(this.getApplicationContext())
				.getUserInfo();
		if (en != null) {
			if (!Verification.isBlank(en.school_id)) {
				collage.setText(en.school);
				collage.setTag(en.school_id);
				if (!Verification.isBlank(en.academy_id)) {
					academy.setText(en.academy);
					academy.setTag(en.academy_id);
				} else {
					academy.requestFocus();
					getAcademyList();
				}
				if (!Verification.isBlank(en.grade)) {
					date.setText(en.grade);
					date.setTag(en.grade);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeBtn:
			finish();
			break;
		case R.id.submitBtn:
			// While the fields are locked, submit acts as an "edit" button and opens the warning
			// that unlocks them; once they are enabled, it opens the confirmation.
			if (collage.isEnabled()) {
				showConfigDialog();
			} else {
				showWarningDialog();
			}
			break;
		case R.id.edit_date:
			showDateDialog();
			break;
		default:
			break;
		}

	}
    public void clickOnSuggestions(View v) {
    	startActivity(new Intent(this, FeedbackActivity.class));
    	UMeng.getInstance().SendEvent(UMeng.UMengEvent.Profile_Feedback);
    }
	private void showConfigDialog() {
		// Checks run in order school, academy, grade, and only the first missing one is reported.
		if (collage.getTag() == null) {
			Utils.showToast(this, R.string.personal_check_collage);
		} else if (academy.getTag() == null) {
			Utils.showToast(this, R.string.personal_choose_academy);
		} else if (date.getTag() == null) {
			Utils.showToast(this, R.string.personal_check_date);
		} else {
			MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(
					this, getResources().getDisplayMetrics());
			// The message is filled with the three displayed texts in the order school, academy,
			// grade.
			builder.setMessage(Utils.format(getString(secondTime ?R.string.dialog_check_personal_info2
					:R.string.dialog_check_personal_info), collage.getText(), academy.getText(),
					date.getText()));
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							netWork();
						}
					});
			builder.show();
		}
	}

	private void showWarningDialog() {
		MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(
				this, getResources().getDisplayMetrics());
		builder.setMessage(R.string.dialog_personal_info_warning);
		builder.setNegativeButton(R.string.i_see,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setEnabled(true);
						submitBtn.setText(R.string.save);
						// After unlocking, save stays disabled until a field changes; every
						// selection handler and text change enables it again.
						submitBtn.setEnabled(false);
						closeBtn.setImageResource(R.drawable.btn_close_grey);
					}
				});
		builder.show();
	}

	/**
	 * The asset is an array of objects, each with a string "p" and an array "s" of schools; every
	 * school becomes one row tagged with its parent's "p".
	 */
	public void initData() {
		new AsyncTask<Void, Void, String>() {
			long time = System.currentTimeMillis();

			@Override
			protected String doInBackground(Void... params) {
				String data = getStringFromAssets("schools/school.json");
				JsonArray array = new JsonParser().parse(data)
						.getAsJsonArray();
				int size = array.size();
				// its own connection, so closing it leaves the screen's queries open
				SQLiteDatabase db = new DBHelper(PersonalInfoActivity.this).getWritableDatabase();
				// All inserts share one transaction, so the rows are committed together when
				// setTransactionSuccessful is followed by endTransaction.
				db.beginTransaction();
				for (int i = 0; i < size; i++) {
					JsonObject o = array.get(i).getAsJsonObject();
					String p = o.get("p").getAsString();
					JsonArray schools = o.get("s").getAsJsonArray();
					int size2 = schools.size();
					for (int j = 0; j < size2; j++) {
						JsonObject school = schools.get(j).getAsJsonObject();
						insertData(db, school, p);
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * The dialog can't be cancelled, so the user must pick an academy; if no grade is chosen yet,
	 * the grade dialog opens right after.
	 */
	private void showChooseAcademyDialog() {
		final CharSequence[] items = getAcademyNames();
		 AlertDialog.Builder builder = new AlertDialog.Builder(
		 PersonalInfoActivity.this);
		 builder.setTitle(R.string.personal_check_department).
		 setCancelable(false).setItems(items, new DialogInterface.OnClickListener()
		 {
		 public void onClick(DialogInterface dialog, int which)
		 {
		 academy.setText(items[which]);
		 // The item index is used directly in academyList because getAcademyNames builds the names
		 // in list order.
		 academy.setTag(academyList.get(which).academy_id);
		 dialog.dismiss();
		 if (date.getTag() == null) {
			showDateDialog();
			}
		 submitBtn.setEnabled(true);
		 UMeng.getInstance().SendEvent(UMeng.UMengEvent.Profile_Academy);
		 }
		 });
		 AlertDialog dialog = builder.create();
		 dialog.show();
	}

	private void showDateDialog() {
		// A grade can only be chosen after a school, matching the reset in the school text
		// watcher.
		if (collage.getTag() == null) {
			Utils.showToast(this, R.string.personal_check_collage);
		} else {
			final CharSequence[] items = getGradeList();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalInfoActivity.this);
			builder.setTitle(R.string.personal_check_grade).setCancelable(false).setItems(items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							date.setText(items[which]);
							date.setTag(items[which]);
							dialog.dismiss();
							submitBtn.setEnabled(true);
							UMeng.getInstance().SendEvent(UMeng.UMengEvent.Profile_Time);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Returns the current year and the seven before it, newest first; for year Y the items are Y,
	 * Y-1, … Y-7.
	 */
	private CharSequence[] getGradeList() {
		CharSequence[] item = new CharSequence[8];
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < 8; i++) {
			item[i] = String.valueOf(year - i);
		}
		return item;
	}

	private CharSequence[] getAcademyNames() {
		CharSequence[] item = new CharSequence[academyList.size()];
		for (int i = 0; i < academyList.size(); i++) {
			item[i] = academyList.get(i).name;
		}
		return item;
	}

	public void clickOnCheckAcademy(View v) {

		getAcademyList();
	}

	/**
	 * Only a response with errorCode 0 and a non-empty list opens the chooser; any other result
	 * leaves the academy field as it was.
	 */
	private void getAcademyList() {
		Object school_id = collage.getTag();
		if (school_id == null) {
			Utils.showToast(this, R.string.personal_check_collage);
		} else {
			// The school id in the school field's tag is formatted into the request path.
			new AQWork(this).postNetWork(Utils.format("http://api.example/school/academy/%s/", school_id),
			new CallBack<String>() {
						@Override
						protected void callback_success(String object) {
							MainEntity mentity = getMEntity();
							if (mentity.errorCode == 0) {
								Academys entity = (Academys) getEntity(Academys.class);
								if (entity != null) {
									academyList = entity.results;
									if (academyList != null && academyList.size() > 0) {
										showChooseAcademyDialog();
									}
								}
							}
						}

						@Override
						protected void callback_error(AjaxStatus status) {
						}
					}, false);
		}
	}

	private void netWork() {
		String school_id = collage.getTag().toString();
		String academy_id = academy.getTag().toString();
		// Grade is read from the text rather than the tag; both are set to the same value in the
		// grade dialog and in enterData.
		String grade = date.getText().toString();
		if (school_id == null) {
			Utils.showToast(this, R.string.personal_check_collage);
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("school_id", school_id);
			params.put("academy_id", academy_id);
			params.put("grade", grade);

			// noClose selects the registration-finish endpoint; otherwise the profile-change
			// endpoint is used, and progressDialog is passed with the request.
			new AQWork(this).postNetWork(noClose ? "http://api.example/user/finishRegister/"
					: "http://api.example/user/changeInfo/", params, new CallBack<String>() {
				@Override
				protected void callback_success(String object) {
					MainEntity mentity = getMEntity();
					if (mentity.errorCode == 0) {
						// On success the new profile is cached under "userinfo" as JSON built from
						// the current tags and texts.
						JsonObject json = new JsonObject();
						json.addProperty("user_id", userId);
						json.addProperty("school_id", collage.getTag()
								.toString());
						json.addProperty("school", collage.getText().toString());
						json.addProperty("academy_id", academy.getTag()
								.toString());
						json.addProperty("academy", academy.getText().toString());
						json.addProperty("grade", date.getText().toString());												
						prefStore.put("userinfo", json.toString());
						if (!noClose) {
							// In edit mode the per-user counter goes up by one, so the next time
							// this screen opens it is locked.
							prefStore
									.put("modified" + userId, prefStore
											.getInt("modified" + userId) + 1);
							NotificationActivity.RELOAD = true;
						}
						// RESULT_OK and FeedActivity.needFresh let the caller and the feed know to
						// reload after the screen closes.
						setResult(RESULT_OK);
						FeedActivity.needFresh = true;
						//友盟统计
						if(noClose)
						{
							UMeng.getInstance().SendEvent(UMeng.UMengEvent.Reg_Submit_Profile_Timeline);
							UMeng.getInstance().SendEvent(UMeng.UMengEvent.Profile_Submit_1st);
						} else
						{
						    UMeng.getInstance().SendEvent(UMeng.UMengEvent.Profile_Submit_2nd);
						}
						finish();
						
					}
				}

				@Override
				protected void callback_error(AjaxStatus status) {
				}

			}, progressDialog);
		}
	}

	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8; any
	 * exception prints its stack trace and leaves the result as the empty string.
	 */
	public String getStringFromAssets(String fileName) {
		String result = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);
			try {
				int lenght = in.available();
				byte[] buffer = new byte[lenght];
				in.read(buffer);
				result = EncodingUtils.getString(buffer, "utf-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Column "a" is written only when the school object has that key; "id" and "n" are read from
	 * every school.
	 */
	public void insertData(SQLiteDatabase db, JsonObject school, String p) {
		ContentValues values = new ContentValues();
		values.put("id", school.get("id").getAsString());
		values.put("n", school.get("n").getAsString());
		values.put("p", p);
		if (school.has("a"))
			values.put("a", school.get("a").getAsString());
		db.insert("school", null, values);
	}

	/**
	 * Matches rows whose "n" contains q anywhere, e.g. "ab" matches any name with "ab" inside it;
	 * "_id" is selected because CursorAdapter needs that column, and the caller must close or hand
	 * off the cursor.
	 */
	public Cursor query(String q) {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.query("school", new String[] { "_id", "id", "n" },
				"n like ?", new String[] { "%" + q + "%" }, null, null, null);
	}

	/**
	 * Any row at all counts as seeded, so a partly filled table is never seeded again.
	 */
	public boolean isInited() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from school", null);
		try {
			if (cursor.getCount() >= 1)
				return true;
			return false;
		} finally {
			cursor.close();
		}

	}

	/**
	 * Each suggestion row shows column "n" and carries column "id" as its view tag, which the
	 * item-click handler copies to the school field.
	 */
	private class AcAdapter extends CursorAdapter {

		public AcAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String n = cursor.getString(cursor.getColumnIndex("n"));
			String id = cursor.getString(cursor.getColumnIndex("id"));
			((TextView) view).setText(n);
			((TextView) view).setTag(id);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor == null ? "" : cursor.getString(cursor
					.getColumnIndex("n"));
		}

	}
}
