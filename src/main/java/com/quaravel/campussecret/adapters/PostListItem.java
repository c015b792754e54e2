/*
 * Pairs one Secret with per-row gesture flags that PostViewHelper.panInHeart reads to decide
 * whether a heart pan may begin.
 */
package com.quaravel.campussecret.adapters;

import com.quaravel.campussecret.entitys.Secret;

public class PostListItem {
    // Gesture animation
    public boolean panningHeart = false;
    public boolean heartIsLocked = false;
    public boolean unpanningHeart = false;
    public boolean panningMenu = false;
    public boolean menuIsLocked = false;
    public boolean unpanningMenu = false;
    /**
     * Final, so a list item stays tied to one post; its flags can change but the post cannot be
     * replaced.
     */
    public final Secret post;


    public PostListItem(Secret post) {
        super();
        this.post=post;
    }

}
