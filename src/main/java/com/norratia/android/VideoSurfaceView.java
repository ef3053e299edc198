package com.norratia.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The video's surface, as large as its parent allows at the video's aspect ratio.
 */
public class VideoSurfaceView extends SurfaceView {
    private double aspectRatio;

    public VideoSurfaceView(Context context, int width, int height) {
        super(context);
        setVideoDimensions(width, height);
    }

    /** Width over height, or -1 when the height is unknown. */
    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setVideoDimensions(int width, int height) {
        aspectRatio = height > 0 ? (double) width / height : -1.0D;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio > 0 && width > 0 && height > 0) {
            if (width > height * aspectRatio) {
                width = (int) (height * aspectRatio);
            } else {
                height = (int) (width / aspectRatio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
