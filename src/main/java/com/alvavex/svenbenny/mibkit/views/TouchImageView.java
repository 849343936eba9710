package com.alvavex.svenbenny.mibkit.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;

import java.util.HashMap;
import java.util.Map;

/**
 * An ImageView whose image pans (drag) and zooms (pinch) on touch, between the min and max zoom.
 * The zoom multiplies the scale at which the image fits the view by its scale type (FIT_CENTER,
 * or CENTER_CROP to fill it), and the focus point, a fraction of the image, is kept in the view's
 * centre as far as the image still covers the view.
 * <p>
 * The flags choose its mode: with touch disabled it is a plain ImageView; with clickable areas and
 * panning the scroll views around it pan it and it takes only clicks; otherwise it pans and zooms
 * itself, and the clickable areas set on it (laid out over it at the image's unzoomed size) move
 * and scale with the image.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final Map<View, ClickableAreaBlock> clickableAreas = new HashMap<>();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private ScaleType fitType = ScaleType.FIT_CENTER;
    private float minZoom = 1;
    private float maxZoom = 3;
    private float zoom = 1;
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    /** The image's size on screen, as last laid out. */
    private float imageWidth;
    private float imageHeight;
    private boolean disableTouch;
    private boolean clickableAreaWithPanning;
    private boolean clickableAreaWithPanningAndZoom;

    public TouchImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float ratio = clampZoom(zoom * detector.getScaleFactor()) / zoom;
                // Keeps the image point under the fingers where it is.
                focusX += (getWidth() / 2f - detector.getFocusX()) / imageWidth * (1 / ratio - 1);
                focusY += (getHeight() / 2f - detector.getFocusY()) / imageHeight * (1 / ratio - 1);
                zoom *= ratio;
                fit();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                focusX += distanceX / imageWidth;
                focusY += distanceY / imageHeight;
                fit();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disableTouch || clickableAreaWithPanning) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While the image can move inside the view (or is pinched), the scroll views around it
        // keep out of its gestures.
        getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1
                || imageWidth > getWidth() || imageHeight > getHeight());
        return true;
    }

    /**
     * Sets the zoom (kept between min and max) and the image point, as fractions of its width and
     * height, to show in the view's centre.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        zoom = clampZoom(scale);
        this.focusX = focusX;
        this.focusY = focusY;
        fit();
    }

    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        setScaleType(scaleType);
        setZoom(scale, focusX, focusY);
    }

    /**
     * The scale type sets how the image fits the view at zoom 1; the view itself always draws
     * through its matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        fitType = scaleType;
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private float clampZoom(float scale) {
        return Math.max(minZoom, Math.min(maxZoom, scale));
    }

    /**
     * Places the image for the zoom and focus point and moves the clickable areas with it.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        float fitScale = fitType == ScaleType.CENTER_CROP
                ? Math.max(viewWidth / drawableWidth, viewHeight / drawableHeight)
                : Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        float scale = fitScale * zoom;
        imageWidth = drawableWidth * scale;
        imageHeight = drawableHeight * scale;
        float left = bound(viewWidth / 2 - focusX * imageWidth, viewWidth - imageWidth);
        float top = bound(viewHeight / 2 - focusY * imageHeight, viewHeight - imageHeight);
        focusX = (viewWidth / 2 - left) / imageWidth;
        focusY = (viewHeight / 2 - top) / imageHeight;
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        setImageMatrix(matrix);

        for (Map.Entry<View, ClickableAreaBlock> area : clickableAreas.entrySet()) {
            float x = VerticalParser.getScaledInteger(area.getValue().getXWithoutScaling());
            float y = VerticalParser.getScaledInteger(area.getValue().getYWithoutScaling());
            View view = area.getKey();
            view.setScaleX(imageWidth / viewWidth);
            view.setScaleY(imageHeight / viewHeight);
            view.setTranslationX(left + x * imageWidth / viewWidth - x);
            view.setTranslationY(top + y * imageHeight / viewHeight - y);
        }
    }

    /**
     * An image smaller than the view is centred; a larger one keeps covering the view.
     */
    private static float bound(float offset, float minOffset) {
        return minOffset > 0 ? minOffset / 2 : Math.max(minOffset, Math.min(0, offset));
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * A clickable area laid out over this view; it follows the image from now on.
     */
    public void setClickableAreaBlock(ClickableAreaBlock clickableAreaBlock, View view) {
        view.setPivotX(0);
        view.setPivotY(0);
        clickableAreas.put(view, clickableAreaBlock);
        fit();
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    public boolean disableTouch() {
        return disableTouch;
    }

    public void setClickableAreaWithPanning(boolean clickableAreaWithPanning) {
        this.clickableAreaWithPanning = clickableAreaWithPanning;
    }

    public boolean isClickableAreaWithPanning() {
        return clickableAreaWithPanning;
    }

    public void setClickableAreaWithPanningAndZoom(boolean clickableAreaWithPanningAndZoom) {
        this.clickableAreaWithPanningAndZoom = clickableAreaWithPanningAndZoom;
    }

    public boolean isClickableAreaWithPanningAndZoom() {
        return clickableAreaWithPanningAndZoom;
    }
}
