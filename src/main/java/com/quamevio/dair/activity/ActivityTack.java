/*
 * Tracks open activities in one shared list, in the order they were added, so the app can close
 * them all or find one by class.
 */
package com.quamevio.dair.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every open screen (BaseActivity adds and removes itself) so the app can find or finish
 * them.
 */
public class ActivityTack {

    private static ActivityTack tack;

    private final List<Activity> activityList = new ArrayList<>();

    private ActivityTack() {
    }

    public static ActivityTack getInstanse() {
        if (tack == null) {
            tack = new ActivityTack();
        }
        return tack;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭所有界面
     */
    public void finishAll() {
        // Iterates a copy so that an activity removing itself cannot change the list during the
        // loop; the list is then cleared outright.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * 按类查找已打开的界面，没有则返回 null
     */
    public Activity getActivityByClass(Class<?> cls) {
        for (Activity activity : activityList) {
            // This is an exact class match: a subclass of cls is not found, and the earliest added
            // match wins.
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }
}
