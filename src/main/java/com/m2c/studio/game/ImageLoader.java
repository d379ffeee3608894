/*
 * Thin entry points to Glide: with(Activity) binds image requests to that activity's lifecycle,
 * and withContext to whatever lifecycle Glide derives from the given context.
 */
package com.m2c.studio.game;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class ImageLoader {
    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }

    public static RequestManager withContext(Context context) {
        return Glide.with(context);
    }
}
