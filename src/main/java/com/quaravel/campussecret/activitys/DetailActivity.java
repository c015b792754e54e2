/*
 * Shows one secret post as a square parallax header above its comment list and lets the user post,
 * like, delete and report comments through the server endpoints. The post arrives serialized in
 * the intent under "secret". When it is absent, it is fetched by the "secret_id" extra, and on
 * success the header is set up again and comments are loaded. The comment menu and report dialogs
 * are built once and then reused. Their buttons all route to onClick, which acts on currComment,
 * the row tapped last. The comment box is enabled only when the post's school id equals the one
 * FeedAdapter reports.
 */
package com.quaravel.campussecret.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.umeng.socialize.sso.UMSsoHandler;
import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.FeedActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.adapters.CommentListAdapter;
import com.quaravel.campussecret.adapters.FeedAdapter;
import com.quaravel.campussecret.adapters.GuidanceViewHolder;
import com.quaravel.campussecret.adapters.PostListItem;
import com.quaravel.campussecret.adapters.PostViewHolder;
import com.quaravel.campussecret.entitys.Comment;
import com.quaravel.campussecret.entitys.CommentList;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.network.UMeng;
import com.quaravel.campussecret.utils.AdvancedEditText;
import com.quaravel.campussecret.utils.Constants;
import com.quaravel.campussecret.utils.Utils;
import com.quaravel.campussecret.utils.Verification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements OnClickListener so the close icon and every button of both bottom dialogs share one
 * dispatch in onClick, keyed by view id.
 */
public class DetailActivity extends AbstractSecretActivity implements View.OnClickListener{
	private ParallaxListView commentsList;
	private View mHeaderView;
	private ImageView mCloseIcon;
	/**
	 * Bottom menu for a single comment, created on first use in showCommentMenuDialog and reused
	 * afterwards.
	 */
	private Dialog dialog;
	/**
	 * Report-reason dialog, likewise created once and reused.
	 */
	private Dialog reportDialog;
	private AQWork aqWork;
	/**
	 * The post shown here; null until read from the intent or fetched by getSecret, and most
	 * actions below dereference it.
	 */
	private Secret secret;
	/**
	 * Holder of the header view; its item.post is changed locally (comment count, like state) and
	 * redrawn through mFeedAdapter.resetState.
	 */
	private PostViewHolder holder;
	private CommentListAdapter mCommentsAdapter;
	private TextView mEmptyTv;
	private ProgressBar mProgressBar;

	/**
	 * Grey icon shown in place of the post button when commenting is not allowed.
	 */
	private ImageView mCommentDisabled;
	private AdvancedEditText mCommentEditText;
	private TextView mPostCommentButton;

	/**
	 * Screen size in pixels; the width also sizes the square header and places the empty-state
	 * layout.
	 */
	private int mScreenHeight;
	private int mScreenWidth;
	private Animation fadeIn;
	private Animation fadeOut;
	/**
	 * Used only to render and bind the header post and to read the current school id, never as the
	 * list's adapter.
	 */
	private FeedAdapter mFeedAdapter;
	/**
	 * Comment whose row was tapped last; the praise, delete and report actions use it, and a
	 * successful delete clears it.
	 */
	private Comment currComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		client = SecretClient.get(getApplicationContext());
		// The action bar is hidden; the close and share icons in the layout take its place.
		actionBar.hide();


		//Get Screen Height/Width
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		aqWork = new AQWork(this);
		// Null when the activity was started with only an id; setupHeader then falls back to
		// getSecret.
		secret = (Secret)getIntent().getSerializableExtra("secret");

		commentsList = (ParallaxListView)findViewById(R.id.commentList);
		commentsList.setActionBarHeight(FeedActivity.ACTIONBAR_HEIGHT);
		mCloseIcon = (ImageView)findViewById(R.id.post_close_icon);
		mCloseIcon.setOnClickListener(this);
		mHeaderView = getLayoutInflater().inflate(R.layout.feed_post, null);
		// The header is square, one screen width per side, e.g. 1080 × 1080 on a 1080-pixel-wide
		// screen.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(mScreenWidth, mScreenWidth));
		holder = new PostViewHolder(mHeaderView);
		holder.view = mHeaderView;
		holder.topBorder.setVisibility(View.GONE);
		// The field is always null in a fresh onCreate, so this always creates the adapter.
		if(mFeedAdapter == null){
			mFeedAdapter = new FeedAdapter(DetailActivity.this);
		}
		commentsList.addParallaxedHeaderView(mHeaderView);
		mCommentsAdapter = new CommentListAdapter(DetailActivity.this);
		commentsList.setAdapter(mCommentsAdapter);
		commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is resolved through the adapter the list actually uses rather than
				// mCommentsAdapter directly.
				currComment = (Comment)parent.getAdapter().getItem(position);
				showCommentMenuDialog();
			}
		});
		// Comments are requested only in onAnimationEnd, so the fetch starts once the slide to
		// translationY 0 finishes; when secret is still null here, getSecret loads the comments
		// itself after fetching the post.
		ViewPropertyAnimator.animate(commentsList).
				translationY(0).
				setInterpolator(new DecelerateInterpolator(1f))
				.setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(Animator animator) {}
					@Override public void onAnimationCancel(Animator animator) {}
					@Override
					public void onAnimationEnd(Animator animator) {
						/** fetch comments after animated */
						if(secret != null)
							getComment(secret.secret_id);
					}
					@Override public void onAnimationRepeat(Animator animator) {}
				})
				.start();
		
		/** empty-comments layout, placed below the header */
		ViewGroup mEmptyCommentLayout = (ViewGroup)findViewById(R.id.comments_empty);
		// Places the empty-state layout just below the square header, e.g. 1.1 × 1080 = 1188 px
		// from the top.
		ViewHelper.setY(mEmptyCommentLayout, (int) (1.1 * mScreenWidth));
		mEmptyTv = (TextView) findViewById(R.id.txt_empty);
		mProgressBar = (ProgressBar) mEmptyCommentLayout.findViewById(R.id.progress);
		
		mCommentDisabled = (ImageView) findViewById(R.id.comment_post_disabled);
		
		// Must run after mCommentDisabled is found, because setupHeader shows or hides it.
		setupHeader();
	}
	
	/**
	 * Scans the extras for the key "secret_id" and returns its string value, or "" when there are
	 * no extras or no such key. getSecret only sends a request when Verification.isBlank rejects
	 * the id.
	 */
	private String getSecretID(){
		Bundle bun = this.getIntent().getExtras();
		if(bun != null){
			Set<String> keys = bun.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (key.equals("secret_id")){
					return bun.getString(key);
				}
			}
		}
		return "";
	}
	
	/**
	 * Opens the share panel with the header view, post content and id; it does nothing until the
	 * post is loaded.
	 */
	public void clickOnShare(View view){
		if(secret != null)
			client.getUMSocialService(this, mHeaderView, secret.content, secret.secret_id).openShare(this, false);
	}

	/**
	 * Shows the reason picker for currComment; the four reasons and cancel are all handled in
	 * onClick.
	 */
	private void showCommentReportDialog(){
		if(currComment != null){
			if(reportDialog == null){
				reportDialog = new Dialog(this, R.style.DialogStyleBottom);
				reportDialog.getWindow().getAttributes().windowAnimations = R.style.AnimBottom;
				reportDialog.setContentView(R.layout.dialog_feed_item_report);
				
				reportDialog.findViewById(R.id.reason_1).setOnClickListener(this);
				reportDialog.findViewById(R.id.reason_2).setOnClickListener(this);
				reportDialog.findViewById(R.id.reason_3).setOnClickListener(this);
				reportDialog.findViewById(R.id.reason_4).setOnClickListener(this);
				reportDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
			}
			reportDialog.show();
		}
	}
	
	/**
	 * Labels are refreshed on every show because the dialog is reused. Praise toggles with the
	 * like state, delete appears for the user's own comments or any comment on the user's own
	 * post, and report is hidden for the user's own comments.
	 */
	private void showCommentMenuDialog(){
		if(currComment != null){
			if(dialog == null){
				dialog = new Dialog(this, R.style.DialogStyleBottom);
				dialog.getWindow().getAttributes().windowAnimations = R.style.AnimBottom;
				dialog.setContentView(R.layout.dialog_comment_item_menu_);
				
				dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
				dialog.findViewById(R.id.btn_praise).setOnClickListener(this);
				dialog.findViewById(R.id.btn_delete).setOnClickListener(this);
				dialog.findViewById(R.id.btn_report).setOnClickListener(this);
			}
			((TextView)dialog.findViewById(R.id.btn_praise)).setText(currComment.isLiked() ? R.string.praise_cancel : R.string.praise);
			if(currComment.isMyComment() || secret.isPubByMe()){
				dialog.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
			}else{
				dialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);
			}
			dialog.findViewById(R.id.btn_report).setVisibility(currComment.isMyComment() ? View.GONE : View.VISIBLE);
			dialog.show();
		}
	
	}
	
	/**
	 * Fetches the comments of post id. With error code 0 and at least one item, the adapter is
	 * filled and the empty text hidden. An empty list or a failed request shows the empty text.
	 * Code 2011 shows the deleted toast and closes the screen.
	 */
	private void getComment(String id){
		String url = "http://feedhost.example/comment/fetch/" + id;
		aqWork.postNetWork(url, new CallBack<String>() {

			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				if( mentity.errorCode == 0 ){
					CommentList entity = (CommentList)getEntity(CommentList.class);
					List<Comment> list= entity.results.items;
					if( list!= null && list.size() > 0 ){
						mCommentsAdapter.setCommentList(list);
						mEmptyTv.setVisibility(View.GONE);

						// Runs until "guidance_d" is stored by clickOnCloseGuidance. The 500 ms
						// delay lets the list lay out its rows before the avatar is measured.
						if(!prefStore.getBoolean("guidance_d")){
							commentsList.postDelayed(new Runnable() {
								@Override
								public void run() {

									if(!isFinishing()){
										// Child 0 is the header, so child 1 is the first comment
										// row while the list sits at the top.
										View firstItemView = commentsList.getChildAt(1);
										if(firstItemView != null){
									
											ImageView avatarView = (ImageView) firstItemView.findViewById(R.id.avatar);
	
											//Get absolute coordinates of element
											int[] location = new int[2];
											avatarView.getLocationOnScreen(location);
											int leftMargin = location[0];
											// Distance from the avatar's bottom edge to the screen
											// bottom, e.g. height 1920, avatar top 1300 and avatar
											// height 80 give 540. leftMargin is the avatar's
											// screen x.
											int bottomMargin = mScreenHeight - location[1]  - avatarView.getHeight();
	
											View guidanceView = null;
											// A ViewStub can be inflated only once and then leaves
											// the hierarchy, so later calls find the inflated view
											// by its own id instead.
											ViewStub stub = (ViewStub) findViewById(R.id.guidance_stub);
											if (stub != null){
												guidanceView = stub.inflate();
											}else {
												guidanceView=findViewById(R.id.mask_guidance);
							                }
											if(guidanceView != null){
												GuidanceViewHolder guidanceViewHolder = new GuidanceViewHolder(guidanceView);
												// Tag 3 is the value clickOnCloseGuidance maps to
												// the "guidance_d" preference.
												guidanceViewHolder.setTag(3);
												Utils.startAnimation(guidanceView, getFadeInAnimation(), View.VISIBLE);

												guidanceViewHolder.display(R.string.guidance_avatar, R.drawable.ic_guidance_avatar, leftMargin,bottomMargin);
											}
										}
									}
								
								}
							}, 500);
						}
					}else{
						mEmptyTv.setVisibility(View.VISIBLE);
					}
				}else if( mentity.errorCode == 2011){
					Utils.showToast(DetailActivity.this, R.string.toast_secret_deleted);
					finish();				
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {
				mEmptyTv.setVisibility(View.VISIBLE);
			}
		},mProgressBar);	
	}
	
	/**
	 * Fades out the guidance overlay, which is the tapped view's parent. For tag 3 it records that
	 * the comment guidance was seen, so getComment will not show it again. Views without a tag are
	 * ignored.
	 */
	public void clickOnCloseGuidance(View view){
		
		if(view.getTag() != null){

			View guidanceView = (View) view.getParent();
			Utils.startAnimation(guidanceView, getFadeOutAnimation(), View.GONE);

			// The tag is parsed from its string form; a non-numeric tag would throw
			// NumberFormatException.
			int type = Integer.valueOf(view.getTag().toString());
			switch (type) {
			case 3:
				prefStore.put("guidance_d", true);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Loads the animation on first use and returns the cached instance afterwards;
	 * getFadeOutAnimation works the same way.
	 */
	private Animation getFadeInAnimation(){
		if(fadeIn==null){
			fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		}
		return fadeIn;
	}

	private Animation getFadeOutAnimation(){
		if(fadeOut==null){
			fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		}
		return fadeOut;
	}

	/**
	 * With a post, binds it into the header; when resetState returns true, the close and share
	 * icons switch to their grey versions. Without a post, it requests one by id, and getSecret
	 * calls this method again on success.
	 */
	private void setupHeader(){
		if(secret != null){
			holder.item = new PostListItem(secret);
			if(mFeedAdapter.resetState(holder, mScreenWidth, DetailActivity.this, true)){
				mCloseIcon.setImageResource(R.drawable.btn_close_grey);
				((ImageView)findViewById(R.id.post_share_icon)).setImageResource(R.drawable.btn_share_grey);
			}
			mFeedAdapter.bindEvent(holder);
			
		}else{
			getSecret(getSecretID());
		}
		
		mPostCommentButton = (TextView)findViewById(R.id.comment_post_button);
				
		mCommentEditText = (AdvancedEditText) findViewById(R.id.comment_content);
		
		// Comments are allowed only when the post's school id equals the adapter's; school_id must
		// be non-null here.
		if(this.secret != null && this.secret.school_id.equals(mFeedAdapter.getSchoolId())){
			/** same university */
			mCommentDisabled.setVisibility(View.GONE);
			
			mPostCommentButton.setVisibility(View.VISIBLE);
			mCommentEditText.setEnabled(true);
			mCommentEditText.setHint(R.string.comment_hint);

			mPostCommentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Whitespace-only input is never sent. The box is cleared at once, and the
					// error callback of postComment puts the text back.
					String content = mCommentEditText.getText().toString().trim();
					if(content.length() > 0){
						Utils.hideSoftKeyboard(DetailActivity.this, mCommentEditText);
						postComment(content);
						mCommentEditText.setText("");
						mCommentEditText.clearFocus();
					}
				}
			});
			/** close button behaviour follows focus of comment edittext */
			mCommentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean focused) {
					if(focused){
						mCloseIcon.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								mCommentEditText.clearFocus();
								mCloseIcon.setOnClickListener(new View.OnClickListener() {
									public void onClick(View view){
										DetailActivity.this.onBackPressed();
									}
								});
							}
						});
						return;
					}
					mCloseIcon.setOnClickListener(new View.OnClickListener(){
						public void onClick(View view){
							DetailActivity.this.onBackPressed();
						}
					});
				}
			});

			/** enable/disable button "post" base on number of words in edittext */
			mCommentEditText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable editable){}

				public void beforeTextChanged(CharSequence charSequence, int start,
						int count, int after) {}

				public void onTextChanged(CharSequence charSequence, int start,
						int before, int count) {
					// Enables the button on raw length, spaces included; the click handler still
					// checks the trimmed text.
					mPostCommentButton.setEnabled(charSequence.length() > 0);
				}
			});
		}else{
			mCommentDisabled.setVisibility(View.VISIBLE);
			mCommentDisabled.setColorFilter(this.getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
			
			mPostCommentButton.setVisibility(View.GONE);
			mCommentEditText.setEnabled(false);
			mCommentEditText.setHint(R.string.hint_only_the_university_students_can_comment);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_close_icon:
			finish();
			break;
		case R.id.heart_click_surface:
			toggleLike((PostViewHolder)v.getTag());
			break;

		case R.id.btn_praise:
			// Each menu action dismisses the menu before acting on currComment.
			cancelDialog(dialog);
			likeComment(secret.secret_id, currComment);
			break;
		case R.id.btn_delete:
			cancelDialog(dialog);
			deleteComment();
			break;
		case R.id.btn_report:
			cancelDialog(dialog);
			showCommentReportDialog();
			break;
		case R.id.btn_cancel:
			cancelDialog(dialog);
			// Both dialog layouts use the same cancel id, so both are dismissed; cancelDialog
			// tolerates a dialog not yet created.
			cancelDialog(reportDialog);
			break;
		case R.id.reason_1:
		case R.id.reason_2:
		case R.id.reason_3:
		case R.id.reason_4:
			cancelDialog(reportDialog);
			// Maps reason_1 to reason_4 onto the codes 1 to 4, sent as the "reason" parameter.
			int reason = 1;
			switch (v.getId()) {
			case R.id.reason_1:
				reason = 1;
				break;
			case R.id.reason_2:
				reason = 2;
				break;
			case R.id.reason_3:
				reason = 3;
				break;
			case R.id.reason_4:
				reason = 4;
				break;
			default:
				break;
			}
			reportComment(reason);
			break;

		default:
			break;
		}
	}
	
	/**
	 * like/cancel like, update the post
	 */
	public void toggleLike(final PostViewHolder holder){

		// Only a like gets instant feedback, a red heart and a pulse. The post's like state is
		// flipped only after error code 0, then resetState redraws the header.
		final Secret post = holder.item.post;
		final String url;
		
		if(post.isliked()){
			/** process cancel-like event */
			url = "http://feedhost.example/secret/cancelLike/%s";
		}
		else {
			/** process like event */
			url = "http://feedhost.example/secret/like/%s";
			holder.heartIcon.setColorFilter(this.getResources().getColor(R.color.red));

			// Both axes pass through the keyframes 0.5, 1, 0.9, 0.5 over
			// Constants.ANIMATION_DURATION.
			ObjectAnimator.ofFloat(holder.heartIcon, "scaleX", 0.5f, 1f, 0.9f, 0.5f).setDuration(Constants.ANIMATION_DURATION).start();
			ObjectAnimator.ofFloat(holder.heartIcon, "scaleY", 0.5f, 1f, 0.9f, 0.5f).setDuration(Constants.ANIMATION_DURATION).start();
		}
		
		final String likeUrl = Utils.format(url, post.secret_id);
		
		// A new local AQWork is used here, shadowing the field.
		AQWork aqWork=new AQWork(this);
		aqWork.postNetWork(likeUrl, new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				MainEntity mentity=getMEntity();
				if( mentity.errorCode == 0 ){
					// Still reads the pre-request state, since only this callback flips it.
					if(post.isliked()){
						post.unlike();
					}else{
						post.like();
					}
					mFeedAdapter.resetState(holder, mScreenWidth, DetailActivity.this, false);
				}
			}
		}, false);
	}
	/**
	 * Post comment to associate Secret
	 */
	private void postComment(final String content){
		// Sends the text and the adapter's getTopFloorIndex as "bottom". The returned items are
		// appended to the list.
		String url="http://feedhost.example/comment/post/%s/";
		url = Utils.format(url, secret.secret_id);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		params.put("bottom", mCommentsAdapter.getTopFloorIndex());
		
		aqWork.postNetWork(url, params, new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				MainEntity mentity=getMEntity();
				if( mentity.errorCode == 0 ){		
					CommentList entity = (CommentList)getEntity(CommentList.class);
					List<Comment> list = entity.results.items;
					if( list != null ){
						mEmptyTv.setVisibility(View.GONE);
						// The header's comment count is bumped locally rather than refetched. The
						// list then scrolls to position getCount, its end.
						holder.item.post.comment_count++;
						mFeedAdapter.resetState(holder, mScreenWidth, DetailActivity.this, true);
						mCommentsAdapter.addCommentList(list);
						commentsList.smoothScrollToPosition(mCommentsAdapter.getCount());
						
						UMeng.getInstance().SendEvent(UMeng.UMengEvent.Comment_New);
					}
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {
				// Restores the text cleared by the click handler so the user can retry.
				mCommentEditText.setText(content);
				Utils.showToast(DetailActivity.this, R.string.system_error);
			}
		},progressDialog);
	}
	
	/**
	 * fetch the Secret Object by given secret_id
	 */
	private void getSecret(String id){
		// The response is read twice: getMEntity for the error code, then JsonParser to take
		// results.item and build the Secret. setupHeader then binds it, and getComment loads its
		// comments.
		if(!Verification.isBlank(id)){
			String url="http://feedhost.example/secret/secret/%s";
			url = Utils.format(url, id);
			aqWork.postNetWork(url, new CallBack<String>() {
				@Override
				protected void callback_success(String object) {
					MainEntity mentity=getMEntity();
					if( mentity.errorCode == 0 ){
						JsonParser parser=new JsonParser();
						JsonObject json=parser.parse(object).getAsJsonObject();
						String jsonStr=json.get("results").getAsJsonObject().get("item").getAsJsonObject().toString();
						secret = (Secret)getEntity(jsonStr, Secret.class);
						if(secret != null){
							setupHeader();
							getComment(secret.secret_id);
						}
					}else if( mentity.errorCode == 2011){
						/** secret is deleted */
						Utils.showToast(DetailActivity.this, R.string.toast_secret_deleted);
						finish();				
					}
				}

				@Override
				protected void callback_error(AjaxStatus status) {
					Utils.showToast(DetailActivity.this, R.string.system_error);
				}
			}, false);
		}
	}
	
	
	/**
	 * Either dialog may not exist yet, hence the null check.
	 */
	private void cancelDialog(Dialog dialog){
		if(dialog != null)
			dialog.dismiss();
	}
	/**
	 * Click handler wired by name; the comment comes from the view's tag.
	 */
	public void clickOnLikeComment(View view){
		clickOnLikeComment((ImageView)view, (Comment)view.getTag());
	}

	private void clickOnLikeComment(ImageView likeView, Comment comment){
		AQUtility.debug("clickOnLikeComment");
		
		/** send like/unlike request */
		likeComment(secret.secret_id, comment);
	}
	
	/**
	 * The like URL carries the comment's floor as a query value, while the cancel URL does not.
	 */
	private void likeComment(String secret_id, final Comment comment){
		String url;
		if(!comment.isLiked())
			/** like */
			url = Utils.format("http://feedhost.example/comment/like/%s/%s?floor=%s", secret_id, comment.comment_id, comment.floor);
		else
			/** unlike */
			url = Utils.format("http://feedhost.example/comment/cancellike/%s/%s", secret_id, comment.comment_id);
		
		aqWork.postNetWork(url, new CallBack<String>() {
			@Override
			protected void callback_success(String object) {
				MainEntity mentity = getMEntity();
				if (mentity.errorCode == 0) {
					/** update number of likes on client */
					comment.liked_count += comment.isLiked() ? -1 : 1;
					comment.setLiked(!comment.isLiked());
					mCommentsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void callback_error(AjaxStatus status) {}
		}, false);
	}
	
	private void deleteComment(){
		if(currComment != null){
			// Captured so the callback removes the comment that was tapped even if currComment
			// changes while the request runs; currComment is cleared only if it is still that
			// comment.
			final Comment comment = currComment;
			String url = "http://feedhost.example/comment/delete/%s/%s/";
			url = Utils.format(url, secret.secret_id, currComment.comment_id);
			
			aqWork.postNetWork(url, new CallBack<String>() {
				@Override
				protected void callback_success(String object) {
					MainEntity mentity = getMEntity();
					if (mentity.errorCode == 0) {
						Utils.showToast(DetailActivity.this, R.string.deleted);
						holder.item.post.comment_count--;
						mFeedAdapter.resetState(holder, mScreenWidth, DetailActivity.this, true);
						mCommentsAdapter.remove(comment);
						if(currComment == comment)
							currComment = null;
						// Deleting the last comment brings back the empty text.
						if(mCommentsAdapter.getCount() == 0)
							mEmptyTv.setVisibility(View.VISIBLE);
						
						UMeng.getInstance().SendEvent(UMeng.UMengEvent.Comment_Del);
					}
				}

				@Override
				protected void callback_error(AjaxStatus status) {}
			}, false);
		}
	}
	/**
	 * Sends the chosen reason code for currComment; success shows a toast and logs an analytics
	 * event, while failures are silent.
	 */
	private void reportComment(int reason){
		if(currComment != null){
			String url = "http://feedhost.example/comment/report/%s/%s/";
			url = Utils.format(url, secret.secret_id, currComment.comment_id);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("reason", reason);
			
			aqWork.postNetWork(url, params, new CallBack<String>() {
				@Override
				protected void callback_success(String object) {
					MainEntity mentity = getMEntity();
					if (mentity.errorCode == 0) {
						Utils.showToast(DetailActivity.this, R.string.reported);
						UMeng.getInstance().SendEvent(UMeng.UMengEvent.Comment_Report);
					}
				}

				@Override
				protected void callback_error(AjaxStatus status) {}
			}, false);
		}
	}
	
	/**
	 * Forwards results to the UMeng single sign-on handler registered for requestCode so share
	 * logins can finish; skipped when there is no controller or handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(client.getmController()!=null){
			UMSsoHandler ssoHandler = client.getmController().getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null){
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}
}
