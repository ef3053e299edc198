/*
 * Shows a centred spinner over a parent view group and removes it again. The spinner sits inside a
 * full-size FrameLayout tagged with a fixed id, so at most one is inserted, removeFrom can find
 * it, and nothing is shown while offline.
 */
package com.norratia.android;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WaitingProgressBarMarshal {
    public static void insertInto(ViewGroup parent) {
        // The fixed id marks the container. If it is already present the call returns, so repeated
        // calls never stack spinners.
        if (parent.findViewById(31415926) != null) {
            return;
        }
        // Without a connection no spinner is added.
        if (!Connectivity.isConnected(parent.getContext())) {
            return;
        }

        FrameLayout.LayoutParams layoutParams;

        ProgressBar progressBar = new ProgressBar(parent.getContext());
        // The spinner is sized to its content and centred within the container.
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(layoutParams);

        FrameLayout progressContainer = new FrameLayout(parent.getContext());
        // The container fills the parent, so the centred spinner sits in the middle of the parent.
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        progressContainer.setLayoutParams(layoutParams);

        progressContainer.addView(progressBar);
        progressContainer.setId(31415926);

        parent.addView(progressContainer);
    }

    public static void removeFrom(ViewGroup parent) {
        // Does nothing when no spinner container is present.
        View view = parent.findViewById(31415926);
        if (view != null) {
            parent.removeView(view);
        }
    }
}
