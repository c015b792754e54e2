/*
 * Shared constants: asset path format strings, a refetch interval and the default animation
 * duration.
 */
package com.quaravel.campussecret.utils;

public class Constants {
    /**
     * The uppercase %S conversion upper-cases the formatted argument.
     */
    public static String templatesPath = "assets://templates/l_%S.jpg";
    public static String avatarPath = "assets://avatar/%s";
    public static final int REGET_TIME = 120;

    /** 默认的动画时间ms */
    public static final int ANIMATION_DURATION = 500;
}
