/*
 * Base FragmentActivity that stores itself in mContext during onCreate, so subclasses find
 * mContext null until super.onCreate has run.
 */
package com.m2c.studio.game;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
}
