/*
 * Static helpers for a post row: one tints the heart icon to match the post's liked state and
 * background, another scales the big heart overlay while a horizontal pan is under way. Both work
 * through a PostViewHolder, and the pan also reads the gesture flags of the holder's PostListItem.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.utils.Utils;

public class PostViewHelper {

    public static final float BIG_HEART_SCALE_FACTOR=1.25f;
    public static final float ICON_HEART_SCALE_FACTOR=0.8f;
    static final float PERCENT_FOR_HEART_SUCCESS =0.55f;

    public static void setPostCommentIcon(ImageView icon,Secret post) {
    }

    public static void setPostHeartIcon(PostViewHolder vHolder
    		, Secret post, Context context) {
        // The icon starts each bind white, and it stays white when the code below leaves res at 0.
        vHolder.heartIcon.setColorFilter(0xFFFFFFFF);
        vHolder.heartCount.setText(Utils.getFormattedNum(post.getLikeCount()));
        
        int res = 0;
        
        // Backgrounds 0 and 1 use grey when the post is not liked, for example background 0 not
        // liked gives grey; any other background stays white unless the post is liked, which gives
        // red in every case.
        if ((post.background == 1 || post.background == 0)) {
            if( post.isliked() ) {
            	res = R.color.red;
            } else {
            	res = R.color.grey;
            }
        } else {
            if ((post.isliked())) {
            	res = R.color.red;
            } else {
            	res = 0;
            }
        }
        
        if(res > 0)
        	vHolder.heartIcon.setColorFilter(context.getResources().getColor(res));
    }

    public static void panInHeart(Context context,ListView listView,PostViewHolder vHolder,int eventX,int heartGestureStartX) {
        // A pan is ignored while any heart or menu animation is locked or running, or when the
        // post is already liked.
        if(vHolder.item.heartIsLocked
        		||vHolder.item.unpanningHeart
        		||vHolder.item.menuIsLocked
        		||vHolder.item.panningMenu
        		||vHolder.item.unpanningMenu
        		||vHolder.item.post.isliked()) {
            return;
        }
        // This stops the ListView from taking over the touch as a vertical scroll while the user
        // drags the heart.
        listView.requestDisallowInterceptTouchEvent(true);
        if(!vHolder.item.panningHeart) {
            vHolder.item.panningHeart=true;
        }
        
        vHolder.bigHeart.setVisibility(View.VISIBLE);
    
        float centerXDistance= eventX-heartGestureStartX;
        float halfWidth=vHolder.view.getWidth()/2f;
        
        // pan distance relative to half the item width
        float scaleRate = centerXDistance/halfWidth;
        
        // Worked example: eventX 300, start 100 and a 400 px wide row give halfWidth 200,
        // scaleRate 1.0 and a heart scale of 0.5.
        float sRate = scaleRate * 0.5f;

        ViewPropertyAnimator.animate(vHolder.bigHeart)
        		.translationX(scaleRate)
        		.scaleY(sRate)
        		.scaleX(sRate)
        		.translationY(0)
                .setDuration(0)
                .start();

    }
    
}
