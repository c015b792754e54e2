/*
 * Adapts a list of posts into square feed cards for a ListView, optionally inserting one guidance
 * card built from a server-supplied question at row 2, which shifts every later post down by one
 * row. getCount, getItemViewType and getItem all apply the same rule, so they must change
 * together. Clicks on card icons and on two lazily built bottom dialogs all go to one onClick,
 * which recovers the target card from the clicked view's tag. Like, delete, remove and report
 * calls are posted to the server, and local state changes only after a reply with error code 0.
 */
package com.quaravel.campussecret.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.socialize.controller.UMSocialService;
import com.quaravel.campussecret.FeedActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.SecretClient;
import com.quaravel.campussecret.SharedPrefStore;
import com.quaravel.campussecret.activitys.AuthenticatorActivity;
import com.quaravel.campussecret.activitys.DetailActivity;
import com.quaravel.campussecret.activitys.MessageAlertDialogBuilder;
import com.quaravel.campussecret.entitys.MainEntity;
import com.quaravel.campussecret.entitys.Question;
import com.quaravel.campussecret.entitys.QuestionEntity;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.network.CallBack;
import com.quaravel.campussecret.network.UMeng;
import com.quaravel.campussecret.utils.Constants;
import com.quaravel.campussecret.utils.SizeUtils;
import com.quaravel.campussecret.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListView adapter and shared click handler for feed cards and their menu and report dialogs.
 */
public class FeedAdapter extends BaseAdapter implements OnClickListener {

    /**
     * URIs that have already faded in once; static and synchronized, so every adapter instance and
     * loader callback thread shares one record.
     */
    static final List<String> displayedImages = Collections
            .synchronizedList(new LinkedList<String>());
    /**
     * Posts backing the feed, stored by reference in update; null until then, in which case
     * getCount reports zero rows.
     */
    public List<Secret> allItems;
    /**
     * Share service from the most recent share action, replaced on each share.
     */
    public UMSocialService mController;
    /**
     * Resolved grey colour, used for secondary text and icons on light template backgrounds and as
     * the multiply tint over remote photos.
     */
    public int grey;
    /**
     * View type 1, used for every ordinary post row.
     */
    public static final int GUIDANCE_NONE = 1;
    /**
     * View type 0, used only for the guidance card at row 2.
     */
    private static final int BUILDING_FEED = 0;
    /**
     * Screen width in pixels, used as the side of each square card, and the same width in dp, used
     * to scale font sizes.
     */
    private int mScreenWidth, mDpWidth;
    private Activity mContext;
    /**
     * Loader options for post backgrounds; resetting the view first keeps a recycled card from
     * showing the previous post's picture while loading.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .resetViewBeforeLoading(true).build();
    /**
     * Loader options for the guidance image; the old image stays visible until the new one
     * arrives.
     */
    private DisplayImageOptions options2 = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
            .resetViewBeforeLoading(false).build();
    /**
     * Both dialogs are created on first use and then reused; their buttons are re-tagged with the
     * current card each time they open.
     */
    private Dialog menuDialog;
    private Dialog reportDialog;
    private int black;
    private LayoutInflater mInflater;
    /**
     * Current guidance question; null until setQuestion gets a non-null value or after
     * clearQuestion.
     */
    private Question question;
    /**
     * School id of the signed-in user, compared with each post's school_id to choose the label and
     * which first-row guidance to show.
     */
    private String school_id;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Holder of the guidance card last bound in getView.
     */
    BuildViewHolder buildViewHolder = null;

    /**
     * Caches screen metrics and colours once, so the activity's display must not change width
     * while this adapter is in use.
     */
    public FeedAdapter(Activity context) {
        mInflater = LayoutInflater.from(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mContext = context;
        mScreenWidth = metrics.widthPixels;
        // Converts pixels to dp, e.g. 1080 px at density 3.0 gives 360 dp.
        mDpWidth = Math.round(metrics.widthPixels / metrics.density);
        Resources res = context.getResources();
        grey = res.getColor(R.color.grey);

        black = res.getColor(R.color.black);
        // school_id is still null here, so the id is always loaded from saved user info on
        // construction.
        if (school_id == null) getSchoolId();
    }

    /**
     * Parses the saved "userinfo" JSON and returns its school_id; optString gives an empty string
     * when the key is absent, and on a parse error the previous value is kept.
     */
    public String getSchoolId() {
        String usrInfo = SharedPrefStore.load(mContext).getString(
                "userinfo");
        try {
            school_id = new JSONObject(usrInfo).optString("school_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AQUtility.debug("school_id:" + school_id);
        return school_id;
    }

    /**
     * Binds either the guidance card or a post card, reusing convertView when the recycler
     * supplies one of the same type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostViewHolder holder;
        // The type decides both the layout and how the position maps to a post.
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {

            // The holder is stored under the layout id as tag key, so the two card types never
            // read each other's holder.
            case BUILDING_FEED:
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.card_guidance, parent,
                            false);
                    LayoutParams params = convertView
                            .getLayoutParams();
                    // Height equals screen width, making the card square.
                    params.height = mScreenWidth;
                    convertView.setLayoutParams(params);
                    buildViewHolder = new BuildViewHolder(convertView);
                    convertView.setTag(R.layout.card_guidance, buildViewHolder);
                } else {
                    buildViewHolder = (BuildViewHolder) convertView
                            .getTag(R.layout.card_guidance);
                }
                // Font size from resources is rescaled by the screen's dp width.
                int fontSize = mContext.getResources().getInteger(
                        R.integer.post_font_size);
                buildViewHolder.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        SizeUtils.calcIOSFontSize(fontSize, mDpWidth));
                LayoutParams contentParams = buildViewHolder.content
                        .getLayoutParams();
                // Text block takes 88% of the screen width, e.g. 950 px on a 1080 px screen after
                // rounding.
                contentParams.width = Math.round(mScreenWidth * 0.88f);
                buildViewHolder.content.setText(question.question);
                // The question cannot be null here because getItemViewType only picks this type
                // when it is set.
                getRefreshGuidanceImage(buildViewHolder.image,
                        question.background);
                // Only a FeedActivity supplies the school name for the title; otherwise the title
                // is left as it is.
                if (mContext instanceof FeedActivity)
                    buildViewHolder.title.setText(Utils.format(mContext
                            .getString(R.string.guidance_title2), ((FeedActivity) mContext).schoolName));
                break;
            default:
                // Post cards follow the same square inflation as the guidance card.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.feed_post, parent, false);
                    LayoutParams params = convertView.getLayoutParams();
                    params.height = mScreenWidth;
                    convertView.setLayoutParams(params);
                    holder = new PostViewHolder(convertView);
                    convertView.setTag(R.layout.feed_post, holder);
                } else {
                    holder = (PostViewHolder) convertView.getTag(R.layout.feed_post);
                    // A holder flagged needInflate has a view that cannot be reused, so a fresh
                    // card is inflated instead.
                    if (holder.needInflate) {
                        convertView = mInflater.inflate(R.layout.feed_post, parent, false);
                        LayoutParams params = convertView
                                .getLayoutParams();
                        params.height = mScreenWidth;
                        convertView.setLayoutParams(params);
                        holder = new PostViewHolder(convertView);
                        convertView.setTag(R.layout.feed_post, holder);
                    }
                }
                // Position and item are stored on the holder so later callbacks such as delete and
                // report know which row to remove.
                holder.itemPosition = position;
                final Secret item = (Secret) getItem(position);
                holder.item = new PostListItem(item);
                // Set before resetState and the guidance check so the card starts in coach-mark
                // mode.
                holder.isShowingCoachMarks = true;
                // Reapplies every visual property, since a recycled card still carries the
                // previous post's colours, filters and text.
                resetState(holder, mScreenWidth, mContext, false);
                bindEvent(holder);
                // Only the first row can trigger guidance; any other row hides it, which also
                // clears guidance left on a recycled card.
                if (position == 0) {
                    final SharedPrefStore prefStore = SharedPrefStore.load(mContext);
                    if (item.school_id.equals(school_id)) {// 本校通知
                        // Own-school posts use guidance key 0 and other schools use key 1, so each
                        // hint is shown until its preference flag is set.
                        if (!prefStore.getBoolean("guidance_0")) {
                            final PostViewHolder holder2 = holder;
                            // Delayed by 500 ms so the card is laid out before the mask is placed
                            // over it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mContext instanceof FeedActivity)
                                        ((FeedActivity) mContext).displayMaskGuidance(holder2, 0);
                                }
                            }, 500);
                        }
                    } else {
                        if (!prefStore.getBoolean("guidance_1")) {
                            final PostViewHolder holder2 = holder;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mContext instanceof FeedActivity)
                                        ((FeedActivity) mContext).displayMaskGuidance(holder2, 1);
                                }
                            }, 500);
                        }
                    }

                } else {
                    // A recycled first-row card may still show guidance, so it is hidden
                    // explicitly.
                    holder.hideGuidanceView();
                }
                break;
        }

        return convertView;
    }

    /**
     * Two types, 0 and 1, matching BUILDING_FEED and GUIDANCE_NONE; BaseAdapter needs every
     * returned type to be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Row 2 becomes the guidance card only when a question exists with text longer than two
     * characters, e.g. "Why?" qualifies but "Hi" does not.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 2 && question != null && question.question != null && question.question.length() > 2)
            return BUILDING_FEED;
        else return GUIDANCE_NONE;
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Maps a row to a post, skipping the guidance row. With five posts and a question set, rows 0
     * and 1 give posts 0 and 1, row 2 is the guidance card, and row 5 gives post 4.
     */
    @Override
    public Object getItem(int position) {
        if (allItems.size() > 2 && position > 2 && getItemViewType(2) == BUILDING_FEED)
            return allItems.get(position - 1);
        else return allItems.get(position);
    }

    /**
     * Adds one row for the guidance card only when there are more than two posts, so row 2 exists;
     * e.g. five posts give six rows and two posts give two rows.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (allItems != null) {
            if (allItems.size() > 2 && getItemViewType(2) == BUILDING_FEED)
                count = allItems.size() + 1;
            else count = allItems.size();
        }
        return count;
    }

    /**
     * Handles every clickable view wired to this adapter; the target card arrives as the clicked
     * view's tag.
     */
    @Override
    public void onClick(View v) {
        // Any action except cancel needs a logged-in user; otherwise the registration screen opens
        // and the click does nothing else.
        if (v.getId() != R.id.btn_cancel && !SecretClient.get(mContext).isLogin()) {
            AuthenticatorActivity.startFrom(mContext, AuthenticatorActivity.TYPE_REGISTRATION);
        } else {
            switch (v.getId()) {
                // Tagged in bindEvent along with the flag icon.
                case R.id.heart_click_surface:
                    toggleLike((PostViewHolder) v.getTag());
                    break;
                case R.id.btn_share:
                    // Each menu action first closes the menu so the next dialog or share sheet is
                    // not stacked on it.
                    cancelDialog(menuDialog);
                    PostViewHolder holder = (PostViewHolder) v.getTag();
                    if (holder != null) {
                        mController = SecretClient.get(mContext).getUMSocialService(
                                mContext, holder.view, holder.item.post.content,
                                holder.item.post.secret_id);
                        mController.openShare(mContext, false);
                    }
                    break;
                case R.id.btn_delete:
                    cancelDialog(menuDialog);
                    deleteConfigDialog((PostViewHolder) v.getTag());
                    break;
                case R.id.btn_remove:
                    cancelDialog(menuDialog);
                    deleteSecret((PostViewHolder) v.getTag());
                    break;
                case R.id.btn_report:
                    cancelDialog(menuDialog);
                    showReportDialog((PostViewHolder) v.getTag());
                    break;
                // The same cancel id exists in both dialogs, so both are closed.
                case R.id.btn_cancel:
                    cancelDialog(menuDialog);
                    cancelDialog(reportDialog);
                    break;
                // Each reason button sends its own code, 1 to 4, as the report reason.
                case R.id.reason_1:
                    cancelDialog(reportDialog);
                    reportSecret((PostViewHolder) v.getTag(), 1);
                    break;
                case R.id.reason_2:
                    cancelDialog(reportDialog);
                    reportSecret((PostViewHolder) v.getTag(), 2);
                    break;
                case R.id.reason_3:
                    cancelDialog(reportDialog);
                    reportSecret((PostViewHolder) v.getTag(), 3);
                    break;
                case R.id.reason_4:
                    cancelDialog(reportDialog);
                    reportSecret((PostViewHolder) v.getTag(), 4);
                    break;
                // The flag icon opens the menu for its card.
                case R.id.flagIcon:
                    showMenuDialog((PostViewHolder) v.getTag());
                    break;
            }
        }
    }

    /**
     * Asks for confirmation before deleting; only the positive button calls deleteSecret, and the
     * negative button just closes the dialog.
     */
    private void deleteConfigDialog(final PostViewHolder holder) {
        MessageAlertDialogBuilder builder = new MessageAlertDialogBuilder(mContext, mContext
                .getResources().getDisplayMetrics());
        builder.setMessage(R.string.delete_message);
        builder.setPositiveButton(
                R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSecret(holder);
                    }
                });
        builder.setNegativeButton(
                R.string.cancel, null);
        builder.show();
    }

    /**
     * Dismisses only when the dialog exists and is showing, so it can be called for dialogs never
     * opened.
     */
    private void cancelDialog(Dialog dlg) {
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }

    /**
     * Opens the bottom menu for a card; a null holder is ignored.
     */
    public void showMenuDialog(PostViewHolder holder) {
        if (holder != null) {
            // Built once and reused, with this adapter as the click listener for every button.
            if (menuDialog == null) {
                menuDialog = new Dialog(mContext, R.style.DialogStyleBottom);
                menuDialog.getWindow().getAttributes().windowAnimations = R.style.AnimBottom;
                menuDialog.setContentView(R.layout.dialog_feed_item_menu);
                menuDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
                menuDialog.findViewById(R.id.btn_share).setOnClickListener(this);
                menuDialog.findViewById(R.id.btn_delete).setOnClickListener(this);
                menuDialog.findViewById(R.id.btn_remove).setOnClickListener(this);
                menuDialog.findViewById(R.id.btn_report).setOnClickListener(this);
            }
            // Re-tagged on every open so the buttons act on the card that opened the menu, not the
            // one from an earlier open.
            menuDialog.findViewById(R.id.btn_share).setTag(holder);
            menuDialog.findViewById(R.id.btn_delete).setTag(holder);
            menuDialog.findViewById(R.id.btn_remove).setTag(holder);
            menuDialog.findViewById(R.id.btn_report).setTag(holder);
            // The author sees only delete; anyone else sees remove and report.
            if (holder.item.post.isPubByMe()) {
                menuDialog.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                menuDialog.findViewById(R.id.btn_remove).setVisibility(View.GONE);
                menuDialog.findViewById(R.id.btn_report).setVisibility(View.GONE);
            } else {
                menuDialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                menuDialog.findViewById(R.id.btn_remove).setVisibility(View.VISIBLE);
                menuDialog.findViewById(R.id.btn_report).setVisibility(View.VISIBLE);
            }
            menuDialog.show();
        }
    }

    /**
     * Opens the report reasons for a card, building the dialog once and re-tagging the reason
     * buttons each time.
     */
    private void showReportDialog(PostViewHolder holder) {
        if (holder != null) {
            if (reportDialog == null) {
                reportDialog = new Dialog(mContext, R.style.DialogStyleBottom);
                reportDialog.getWindow().getAttributes().windowAnimations = R.style.AnimBottom;
                reportDialog.setContentView(R.layout.dialog_feed_item_report);
                reportDialog.findViewById(R.id.reason_1).setOnClickListener(this);
                reportDialog.findViewById(R.id.reason_2).setOnClickListener(this);
                reportDialog.findViewById(R.id.reason_3).setOnClickListener(this);
                reportDialog.findViewById(R.id.reason_4).setOnClickListener(this);
                reportDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
            }
            // The cancel button is not tagged because its case in onClick does not use a card.
            reportDialog.findViewById(R.id.reason_1).setTag(holder);
            reportDialog.findViewById(R.id.reason_2).setTag(holder);
            reportDialog.findViewById(R.id.reason_3).setTag(holder);
            reportDialog.findViewById(R.id.reason_4).setTag(holder);
            reportDialog.show();
        }
    }

    /**
     * Posts a report with a reason code for the card's post, then removes the card from the feed
     * or closes the detail screen.
     */
    private void reportSecret(final PostViewHolder holder, int reason) {
        final Secret post = holder.item.post;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reason", reason);
        new AQWork(mContext).postNetWork(
                Utils.format("http://secret-api.example/secret/report/%s", post.secret_id), params,
                new CallBack<String>() {
                    @Override
                    protected void callback_success(String object) {
                        MainEntity mentity = getMEntity();
                        // A non-zero error code leaves the card in place and shows nothing.
                        if (mentity.errorCode == 0) {
                            Utils.showToast(mContext, R.string.reported);
                            if (mContext instanceof FeedActivity) {// 如果在FeedActivity里，删除本卡包
                                ((FeedActivity) mContext).deleteCell(holder.view, holder.itemPosition);
                            } else if (mContext instanceof DetailActivity) {// 如果在DetailActivity里，finish掉本界面
                                mContext.finish();
                            }
                            UMeng.getInstance().SendEvent(UMeng.UMengEvent.Secret_Report);
                        }
                    }

                    // Errors fall through to the base callback unchanged.
                    @Override
                    protected void callback_error(AjaxStatus status) {
                        super.callback_error(status);
                    }
                }, false);
    }

    /**
     * Sends like or unlike depending on the post's current state, then redraws the card after the
     * server confirms.
     */
    public void toggleLike(final PostViewHolder holder) {
        AQUtility.debug("toggleLike");
        final Secret post = holder.item.post;
        String url;
        // Unliking has no immediate visual change; liking tints the heart red and plays a scale
        // pulse at once, before the reply.
        if (post.isliked()) {
            url = "http://secret-api.example/secret/cancelLike/%s";
        } else {
            url = "http://secret-api.example/secret/like/%s";
            holder.heartIcon.setColorFilter(mContext.getResources().getColor(
                    R.color.red));
            // The pulse runs 0.5 to 1 to 0.9 and back to 0.5, ending at the same half scale
            // resetState sets on older API levels.
            ObjectAnimator.ofFloat(holder.heartIcon, "scaleX", 0.5f, 1, 0.9f, 0.5f)
                    .setDuration(Constants.ANIMATION_DURATION).start();
            ObjectAnimator.ofFloat(holder.heartIcon, "scaleY", 0.5f, 1, 0.9f, 0.5f)
                    .setDuration(Constants.ANIMATION_DURATION).start();
        }
        url = Utils.format(url, post.secret_id);
        // The local like flag and count flip only on success, and resetState then redraws count,
        // colours and heart state from the updated post.
        new AQWork(mContext).postNetWork(url, new CallBack<String>() {
            @Override
            protected void callback_success(String object) {
                MainEntity mentity = getMEntity();
                if (mentity.errorCode == 0) {
                    // The branch reads the post's state when the reply arrives, so it flips
                    // whichever state the post has then.
                    if (post.isliked()) {
                        post.unlike();
                        UMeng.getInstance().SendEvent(UMeng.UMengEvent.Secret_Like_Subtraction);
                    } else {
                        post.like();
                        UMeng.getInstance().SendEvent(UMeng.UMengEvent.Secret_Like_Add);
                    }
                    FeedAdapter.this.resetState(holder, mScreenWidth, mContext, false);
                }
            }
        }, false);
    }

    /**
     * Deletes the user's own post or removes someone else's post from their feed, then drops the
     * card or closes the detail screen.
     */
    private void deleteSecret(final PostViewHolder holder) {
        final Secret post = holder.item.post;
        // The endpoint is chosen by authorship: delete for the author's own post, remove
        // otherwise.
        new AQWork(mContext).postNetWork(Utils.format(post.isPubByMe() ? "http://secret-api.example/secret/delete/%s"
                : "http://secret-api.example/secret/remove/%s", post.secret_id), new CallBack<String>() {
            @Override
            protected void callback_success(String object) {
                MainEntity mentity = getMEntity();
                if (mentity.errorCode == 0) {
                    if (mContext instanceof FeedActivity) {// 如果在FeedActivity里，删除本卡包
                        ((FeedActivity) mContext).deleteCell(holder.view, holder.itemPosition);
                    } else if (mContext instanceof DetailActivity) {// 如果在DetailActivity里，finish掉本界面
                        mContext.finish();
                    }
                    // The analytics event uses the same authorship split as the endpoint.
                    UMeng.getInstance().SendEvent(post.isPubByMe() ? UMeng.UMengEvent.Secret_Del
                            : UMeng.UMengEvent.Secret_Remove);
                }
            }

            @Override
            protected void callback_error(AjaxStatus status) {
                super.callback_error(status);
            }
        }, false);
    }

    /**
     * Tags both tappable icons with the holder so onClick can recover the card; called on every
     * bind because holders are reused.
     */
    public void bindEvent(PostViewHolder holder) {
        holder.flagIcon.setTag(holder);
        holder.flagIcon.setOnClickListener(this);
        holder.heartIconParent.setTag(holder);
        holder.heartIconParent.setOnClickListener(this);
    }

    /**
     * Redraws a post card from its post and returns true only when a template background 0 or 1
     * switched the card to dark text.
     */
    public boolean resetState(PostViewHolder holder, int screenWidth,
                              Context context, boolean b) {
        final Secret post = holder.item.post;
        // The background image is square, as tall as the screen is wide.
        LayoutParams layoutParams = holder.image.getLayoutParams();
        layoutParams.height = screenWidth;
        int fontSize = context.getResources().getInteger(R.integer.post_font_size);
        holder.message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SizeUtils.calcIOSFontSize(fontSize, mDpWidth));
        LayoutParams messageParams = holder.message.getLayoutParams();
        // Message width is 88% of the cached screen width, not of the screenWidth argument.
        messageParams.width = Math.round(mScreenWidth * 0.88f);
        holder.message.setText(post.content);
        // Own-school posts show grade and academy, e.g. grade "2014" and academy "Art" give "14级
        // Art"; other posts show the school name.
        if (post.school_id.equals(school_id))
            holder.deliveredLabel.setText(getGradeString(post.grade) + " "
                    + post.academy);
        else holder.deliveredLabel.setText(post.school);
        holder.commentCount.setText(Utils.getFormattedNum(post.comment_count));
        holder.heartCount.setText(Utils.getFormattedNum(post.liked_count));
        holder.heartCount.setVisibility(post.liked_count > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.commentCount.setVisibility(post.comment_count > 0 ? View.VISIBLE : View.INVISIBLE);
        // Everything is reset to white with no filters first, since a recycled card may carry the
        // grey styling or tints of a previous post.
        holder.commentCount.setTextColor(Color.WHITE);
        holder.heartCount.setTextColor(Color.WHITE);
        holder.message.setTextColor(Color.WHITE);
        holder.deliveredLabel.setTextColor(Color.WHITE);
        holder.commentIcon.clearColorFilter();
        holder.heartIcon.clearColorFilter();
        holder.flagIcon.clearColorFilter();
        holder.bigHeart.clearColorFilter();
        holder.image.clearColorFilter();
        // Moves the large heart 100 px to the left.
        ViewHelper.setTranslationX(holder.bigHeart, -100);
        // Below API 11 the small heart is shifted down 9 dp and drawn at half size through the
        // animation helper.
        if (Build.VERSION.SDK_INT < 11) {
            ViewHelper.setTranslationY(holder.heartIcon, AQUtility.dip2pixel(context, 9));
            ViewHelper.setScaleX(holder.heartIcon, 0.5f);
            ViewHelper.setScaleY(holder.heartIcon, 0.5f);
        }
        boolean result = false;
        // A post with an image loads its URL and gets the grey tint; otherwise its numeric
        // background selects a bundled template.
        if (post.hasImage()) {
            getBackgroundImage(holder.image, holder.progressBar, post.background_image, false);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            getBackgroundImage(holder.image, holder.progressBar, post.background, true);
            // Templates 0 and 1 need dark text, so message, labels and icons turn black or grey.
            if (post.background == 1 || post.background == 0) {
                holder.message.setTextColor(black);
                holder.deliveredLabel.setTextColor(grey);
                holder.commentCount.setTextColor(grey);
                holder.heartCount.setTextColor(grey);
                holder.commentIcon.setColorFilter(grey);
                holder.heartIcon.setColorFilter(grey);
                holder.flagIcon.setColorFilter(grey);
                holder.bigHeart.setColorFilter(grey);
                result = true;
            }
        }
        holder.bigHeart.setImageResource(R.drawable.icon_heart_fill_2x);
        // Applies the like state last so it overrides the colour filters cleared above.
        holder.setPostLikeState(context, holder, post);
        return result;
    }

    /**
     * Turns a grade string into a two-digit year with the 级 suffix, e.g. "2014" gives "14级"; null
     * or fewer than four characters give an empty string.
     */
    public String getGradeString(String grade) {
        return grade == null || grade.length() < 4 ? "" : grade.substring(2, 4) + "级";
    }

    /**
     * Loads a card background and drives its progress bar; loc selects a bundled template by
     * number, otherwise o is treated as the image URI.
     */
    private void getBackgroundImage(ImageView v, ProgressBar progressBar,
                                    Object o, boolean loc) {
        // For templates, o is formatted into the templates path; for remote images its string form
        // is used as it is.
        String s = loc ? String.format(Constants.templatesPath, o) : o.toString();
        // The progress bar shows when loading starts and hides on failure or completion.
        imageLoader.displayImage(s, v, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    // Fades in only the first time a URI is shown anywhere in the app's feeds, so
                    // scrolling back to a card does not fade it again.
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, Constants.ANIMATION_DURATION);
                        displayedImages.add(imageUri);
                    }

                    // Remote photos are multiplied with grey to darken them behind the white text;
                    // templates are left as they are.
                    if (!loc) {
                        imageView.setColorFilter(grey, PorterDuff.Mode.MULTIPLY);
                    }
                }
                // Hidden even when no bitmap came back.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the guidance image and fades it in on every load, unlike post backgrounds.
     */
    private void getRefreshGuidanceImage(ImageView v, String url) {
        imageLoader.displayImage(url, v, options2, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    FadeInBitmapDisplayer.animate(imageView, Constants.ANIMATION_DURATION);
                }
            }
        });
    }

    /**
     * Fetches the current guidance question and, on success, stores it and refreshes the list so
     * the guidance row appears at row 2.
     */
    public void refreshGuidance() {
        new AQWork(mContext).postNetWork(
                "http://secret-api.example/secret/question/",
                new CallBack<String>() {
                    @Override
                    protected void callback_success(String object) {
                        MainEntity mentity = getMEntity();
                        if (mentity.errorCode == 0) {
                            QuestionEntity entity = (QuestionEntity) getEntity(QuestionEntity.class);
                            // A null entity leaves the current question unchanged.
                            if (entity != null)
                                setQuestion(entity.results.question, true);
                        }
                    }
                }, false);
    }

    /**
     * Stores a non-null question and optionally refreshes the list; null is ignored, so
     * clearQuestion is the only way to drop it.
     */
    public void setQuestion(Question question, boolean notify) {
        if (question != null) {
            this.question = question;
            if (notify) this.notifyDataSetChanged();
        }
    }

    /**
     * Drops the guidance card without refreshing; it disappears on the next notifyDataSetChanged.
     */
    public void clearQuestion() {
        question = null;
    }

    /**
     * Reloads the school id before swapping the list, because binding compares each post's school
     * with it, then redraws the list.
     */
    public void update(List<Secret> items) {
        getSchoolId();
        allItems = items;
        notifyDataSetChanged();
    }
}
