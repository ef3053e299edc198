/*
 * A ViewPager whose swipe paging can be switched off. While pagingEnabled is false, both touch
 * hooks return false without calling the superclass, so the pager neither intercepts nor handles
 * touches.
 */
package com.norratia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends android.support.v4.view.ViewPager {
    
    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled ? super.onTouchEvent(ev) : false;
    }
    
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
    
}
