package com.norratia.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

/**
 * The web view of the SDK's pages. With the keyboard listener it lays itself out again when the
 * keyboard changes the visible height, so that taps land where the page is drawn.
 */
public class ClickCorrectWebView extends WebView {
    private int visibleHeight;

    public ClickCorrectWebView(Context context) {
        super(context);
    }

    public ClickCorrectWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addKeyboardLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                getWindowVisibleDisplayFrame(visible);
                if (visible.height() != visibleHeight) {
                    visibleHeight = visible.height();
                    requestLayout();
                }
            }
        });
    }
}
