/*
 * A FrameLayout that draws its children through a rotation matrix and, when enabled, maps touch
 * points back through the inverse matrix. setDimensions stores a fixed content size, rebuilds the
 * rotation through setOrientation and forces a new layout. onMeasure then reports that size,
 * swapped for the 90 and 270 degree cases. dispatchDraw applies mForward to the canvas, and
 * dispatchTouchEvent applies mReverse to event coordinates.
 */
package com.welbelia.common.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class RotateFrameLayout extends FrameLayout {
    
    private final Matrix mForward = new Matrix();
    private final Matrix mReverse = new Matrix();
    private final float[] mTemp = new float[2];
    private boolean mTranslateTouch = true;
    private int mOrientation = 2;
    
    /**
     * Zero until setDimensions is called; while either is zero, setOrientation only stores the
     * code and onMeasure keeps the parent's spec sizes.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    public RotateFrameLayout(Context context) {
        super(context);
    }

    public RotateFrameLayout(Context context, AttributeSet attrs) {        
        super(context, attrs);
    }
    
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        // Without a size there is no pivot, so the matrices keep their old rotation; setDimensions
        // reapplies the stored orientation later.
        if(mWidth > 0 && mHeight > 0) {
            float halfWidth = mWidth / 2.0f;
            float halfHeight = mHeight / 2.0f;
            // 2 = unrotated, 0 = 90 degrees, 3 = 180 degrees, anything else = 270 degrees
            if(orientation == 2) {
                rotateLayout(0.0f, 0.0f, 0.0f);
            } else if(orientation == 0) {
                // Pivot on the diagonal: for 456x88 content about (44,44), corner (0,0) maps to
                // (88,0) and (456,88) to (0,456), so the content fills the swapped 88x456 box.
                rotateLayout(90.0f, halfHeight, halfHeight);
            } else if(orientation == 3) {
                rotateLayout(180.0f, halfWidth, halfHeight);
            } else {
                // About (228,228) for 456x88 content, (0,0) maps to (0,456) and (456,88) to
                // (88,0), again filling an 88x456 box.
                rotateLayout(270.0f, halfWidth, halfWidth);
            }
        }
    }
    
    /**
     * Both matrices are reset, so each call replaces any earlier rotation and scale, and mReverse
     * is the inverse of the rotation alone.
     */
    private void rotateLayout(float degrees, float px, float py) {
        mForward.reset();
        mReverse.reset();
        mForward.postRotate(degrees, px, py);
        mForward.invert(mReverse);
    }

    /**
     * Appended after the rotation, and only to mForward.
     */
    private void scaleLayout(float sX, float sY) {
        mForward.postScale(sX, sY);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a 912 spec width with mWidth 456 gives scaleX 0.5 and then maxX 456. A 300 spec
        // width keeps scaleX 1 and sets maxX to 456. Either way, the result equals mWidth once
        // dimensions are set.
        float maxX = MeasureSpec.getSize(widthMeasureSpec);
        float maxY = MeasureSpec.getSize(heightMeasureSpec);
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if(maxX > mWidth && mWidth > 0) {
            scaleX = mWidth / maxX;
        } else if(mWidth > 0) {
            maxX = mWidth;
        }
        if(maxY > mHeight && mHeight > 0) {
            scaleY = mHeight / maxY;
        } else if(mHeight > 0) {
            maxY = mHeight;
        }
        maxX = maxX * scaleX;
        maxY = maxY * scaleY;
        scaleLayout(scaleY, scaleX);
        // Orientations 2 and 3 keep width by height; the rotated cases swap them to match the
        // turned content.
        if(mOrientation == 2 || mOrientation == 3) {
            setMeasuredDimension((int)maxX, (int)maxY);
        } else {
            setMeasuredDimension((int)maxY, (int)maxX);
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Concatenated before the children draw, so every child is drawn rotated.
        canvas.concat(mForward);
        super.dispatchDraw(canvas);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(mTranslateTouch) {
            float[] temp = mTemp;
            temp[0] = event.getX();
            temp[1] = event.getY();
            // Maps the screen point into the children's unrotated frame; mTemp is reused to avoid
            // an allocation on each event.
            mReverse.mapPoints(temp);
            event.setLocation(temp[0], temp[1]);
        }
        return super.dispatchTouchEvent(event);
    }
    
    public void setTranslateTouch(boolean doTranslate) {
        mTranslateTouch = doTranslate;
    }
    
    public void setDimensions(int w, int h) {
        mWidth = w;
        mHeight = h;
        setOrientation(mOrientation);
        // The parent must already have set FrameLayout.LayoutParams; any other type fails the
        // cast, and a null value fails at lp.width.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
        lp.width = w;
        lp.height = h;
        this.setLayoutParams(lp);
        this.forceLayout();
    }
}
