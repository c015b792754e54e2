/*
 * Turns a sideways drag on a list row into a heart that follows the finger, and reports a finished
 * like to a listener. onDown finds the touched row, skips posts already liked, and parks the row's
 * heart image one width off the left edge. onScroll, fed by the gesture detector that onTouch
 * forwards every non-up event to, moves and scales the heart. Once the finger passes half the list
 * width, onScroll flies the heart onto the row's click surface and calls onSlidingFinished. The
 * fields carry one gesture's state, so onDown must run before onScroll.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.adapters.PostViewHolder;
import com.quaravel.campussecret.utils.Constants;

public class MyListView extends ListView implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Once set, keeps onScroll in the drag branch even if later movement turns vertical.
	 */
	private boolean isHearting;

	private View heartSurface;

	private ImageView heartImage;

	private float startX;
	/**
	 * distance is the finger's x offset from startX; size is the heart's width at touch-down, used
	 * as its hidden x.
	 */
	float distance, size;
	private int selectedItem;
	/**
	 * Updated on each measure; the like threshold is half of it, e.g. 360 px for a 720 px list.
	 */
	private float mWidth;

	private ViewGroup itemLayout;

	private GestureDetector gestureDetector = new GestureDetector(getContext(),
			this);

	public void setOnSlidingFinishedListener(SlidingListener slidingFinished) {
		this.slidingFinished = slidingFinished;
	}

	public interface SlidingListener {
		void onSlidingFinished(PostViewHolder holder);
		void onScrollToTop();
	}

	private SlidingListener slidingFinished;

	/**
	 * MyListView的构造函数
	 * 
	 * @param context
	 * @param attrs
	 */
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The list is its own touch listener, so every event reaches onTouch first.
		setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getWidth();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Up events skip the detector. A release mid-drag shrinks the heart back to x = -size and
		// consumes the event. A release with distance under 20 px returns false, so the list still
		// treats it as a tap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isHearting) {
				isHearting = false;
				if (heartImage != null) {
					ViewPropertyAnimator.animate(heartImage).scaleX(0.5f).scaleY(0.5f)
							.x(-size)
							.setInterpolator(new AccelerateDecelerateInterpolator())
							.setDuration(Constants.ANIMATION_DURATION).start();
				}
			} else if (distance < 20) {
				return false;
			}
			return true;
		} else {
			// The detector calls onDown and onScroll below. Those return false, except on the move
			// that completes a like, so normal list scrolling continues.
			return gestureDetector.onTouchEvent(event);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		AQUtility.debug("onDown");
		distance = 0;
		// a touch that starts no drag leaves none from an earlier row going
		startX = -1;
		// Subtracting the first visible position turns the adapter position into a child index. A
		// touch on no row leaves itemLayout null and ends here.
		selectedItem = pointToPosition((int) e.getX(), (int) e.getY());
		itemLayout = (ViewGroup) getChildAt(selectedItem
				- getFirstVisiblePosition());
		if (itemLayout == null) {
			return false;
		}

		PostViewHolder holder = (PostViewHolder) itemLayout
				.getTag(R.layout.feed_post);
		// Liked posts get no drag: startX stays -1, which blocks onScroll's drag branch.
		if (holder == null || holder.item.post.isliked())
			return false;

		heartImage = (ImageView) itemLayout.findViewById(R.id.big_heart);
		heartSurface = itemLayout.findViewById(R.id.heart_click_surface);
		startX = e.getX();
		if (heartImage != null) {
			size = heartImage.getWidth();
			ViewHelper.setScaleX(heartImage, 1);
			ViewHelper.setScaleY(heartImage, 1);
			// Full size and one width to the left, so the heart starts hidden behind the row's
			// left edge.
			ViewHelper.setTranslationX(heartImage, -size);
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AQUtility.debug("onFling");
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (e1==null||e2 == null)
			return false;
		float deltaY = e2.getY()- e1.getY();
		float deltaX = e2.getX()-e1.getX();
		// Horizontal travel must beat vertical by over 20 px to start a drag: dx 50, dy 10
		// qualifies; dx 30, dy 15 does not.
		if ((Math.abs(deltaX)-Math.abs(deltaY)>20||isHearting)
				&& startX >= 0 && heartImage != null) {
			distance = e2.getX() - startX;
			// Ends the drag by clearing isHearting and startX, then flies the heart to the click
			// surface over 200 ms.
			if (distance >= mWidth / 2) {
				isHearting = false;
				startX = -1;
				// Kept so the end listener can put the heart back at its row height.
				final float lastY = ViewHelper.getY(heartImage);
				ViewPropertyAnimator.animate(heartImage).scaleX(0.5f).scaleY(0.5f).x(ViewHelper.getX(heartSurface)).y(ViewHelper.getY(heartSurface))
						.setInterpolator(new AccelerateDecelerateInterpolator())
						.setDuration(200)
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The row's holder is reported only if the heart ended right of x
								// = 0. The heart is parked off-screen first.
								if (slidingFinished != null && ViewHelper.getX(heartImage)>0) {
									ViewHelper.setX(heartImage, -size);
									ViewHelper.setY(heartImage, lastY);
									slidingFinished
											.onSlidingFinished((PostViewHolder) itemLayout
													.getTag(R.layout.feed_post));
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).start();
				return true;
			}

			// Drops the completion listener so later drag frames cannot report a like.
			ViewPropertyAnimator.animate(heartImage).setListener(null);
			isHearting = true;
			// The heart's right edge tracks the finger; at distance 0 it sits fully hidden.
			ViewHelper.setTranslationX(heartImage, distance - heartImage.getWidth());
			//0到mWidth/2之间  0.5~2.5  0~2
			ViewHelper.setScaleX(heartImage, 4 * deltaX/mWidth+0.5f);
			ViewHelper.setScaleY(heartImage, 4 * deltaX/mWidth+0.5f);
			return false;
		} else if(deltaY>100) {

			// A downward drag of over 100 px that is not a heart drag is passed on as a
			// scroll-to-top request.
			slidingFinished.onScrollToTop();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

}
