package com.tallenor.touchremove2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pinch zoom and pan of the picture while enabled (the Zoom tool); while disabled every touch goes
 * to the given touch listener, and the zoom stays where it was.
 */
public class ZoomController extends PhotoViewAttacher {
    private final View.OnTouchListener touchListener;
    private boolean enabled = true;

    public ZoomController(ImageView imageView, View.OnTouchListener touchListener) {
        super(imageView);
        this.touchListener = touchListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return enabled ? super.onTouch(view, event) : touchListener.onTouch(view, event);
    }

    public void setOnScaleListener(OnScaleChangeListener listener) {
        setOnScaleChangeListener(listener);
    }

    /**
     * The listener also gets the rectangle that the picture covers now.
     */
    public void setOnMatrixListener(OnMatrixChangedListener listener) {
        setOnMatrixChangeListener(listener);
        listener.onMatrixChanged(getDisplayRect());
    }
}
