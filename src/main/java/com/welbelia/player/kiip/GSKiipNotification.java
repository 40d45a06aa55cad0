/*
 * A translucent dialog that shows a resource's title, message and image as a banner and reports
 * show and dismiss events to a view listener. onCreate inflates the layout and gives the root
 * RotateFrameLayout a fixed 456x88 size. It then fills the views, rotates the banner and sets the
 * window gravity for the orientation. Last, it starts a 10 second timer that dismisses the banner.
 * A tap on the banner dismisses with opened true; the timer and the no-argument dismiss report
 * false. Both dismiss paths cancel mTimer, which onCreate creates.
 */
package com.welbelia.player.kiip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbelia.common.layouts.RotateFrameLayout;
import com.welbelia.player.R;

import java.util.Timer;
import java.util.TimerTask;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;

public class GSKiipNotification extends Dialog {
                
    private KPResource mResource;
    /**
     * Uses the same orientation codes as RotateFrameLayout.
     */
    private int mOrientation = 0;
    private Timer mTimer;
    private KPManager.KPViewListener mListener;
    
    public GSKiipNotification(Activity context, KPResource resource, int orientation, KPManager.KPViewListener listener) {
        super(context, R.style.Theme_Dialog_Translucent);           
        setOwnerActivity(context);              
        mResource = resource;                 
        mOrientation = orientation;
        mListener = listener;
    }
     
    /**
     * Only the first constructor sets the resource, orientation and listener; with the others,
     * displayResource skips the views and no listener is called.
     */
    public GSKiipNotification(Context context) {
        super(context, R.style.Theme_Dialog_Translucent);           
    }

    public GSKiipNotification(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.Theme_Dialog_Translucent);           
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }

    /**
     * The theme argument is not used; the same translucent style as the other constructors is
     * applied.
     */
    public GSKiipNotification(Context context, int theme) {
        super(context, R.style.Theme_Dialog_Translucent);           
    }
    
    /**
     * Views are looked up after setContentView, so this is useful only once onCreate has run; a
     * null resource leaves the views unchanged.
     */
    public void displayResource(KPResource resource) {
        mResource = resource;
        if(mResource != null) {
            TextView tv = (TextView)findViewById(R.id.title);
            tv.setText(mResource.title);
            tv = (TextView)findViewById(R.id.text);
            tv.setText(mResource.message);
            ImageView iv = (ImageView)findViewById(R.id.image);
            iv.setImageDrawable(mResource.image);
        }            
    }
    
    public void setOrientation(int orient) {
        mOrientation = orient;
        RotateFrameLayout layout = (RotateFrameLayout)findViewById(R.id.layout_root);
        // Before onCreate the root is not found, so only the code is stored; onCreate applies it.
        if (layout != null) {
            layout.setOrientation(orient);
            Window window = getWindow();
            // The window is pinned to the screen edge that matches the rotation: 2 top, 0 right, 3
            // bottom, anything else left.
            if(orient == 2) {
                window.setGravity(Gravity.TOP);                
            } else if(orient == 0) {
                window.setGravity(Gravity.RIGHT);
            } else if(orient == 3) {
                window.setGravity(Gravity.BOTTOM);
            } else {
                window.setGravity(Gravity.LEFT);
            }
        }
    }
    
    @Override
    public void dismiss() {
        if(mListener != null) {
            mListener.onNotificationDidDismiss(mResource, false);
        }
        // mTimer is null until onCreate, so dismissing before then throws; purge drops the
        // cancelled task from the timer queue.
        mTimer.cancel();
        mTimer.purge();
        super.dismiss();
    }
    
    public void dismiss(boolean opened) {
        if(mListener != null) {
            // The listener hears whether the banner was tapped, before the dialog is dismissed.
            mListener.onNotificationDidDismiss(mResource, opened);
        }
        mTimer.cancel();
        mTimer.purge();
        super.dismiss();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kiipnotification);
        
        Window window = getWindow();
        // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog window to the windows behind it,
        // so the banner does not block the app underneath.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);     
        RotateFrameLayout layout = (RotateFrameLayout)findViewById(R.id.layout_root);
        // Touches are left in screen coordinates; the click listener is on the layout root itself.
        layout.setTranslateTouch(false);
        // Unrotated size 456x88; for orientation 0 or any other code except 2 and 3, the layout
        // measures 88x456.
        layout.setDimensions(456, 88);            
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GSKiipNotification.this.dismiss(true);
            }
        });
        displayResource(mResource);
        // Runs after setDimensions so the rotation pivots can be computed.
        setOrientation(mOrientation);
        mTimer = new Timer(); 
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread after 10000 ms, so the dismiss is posted to the UI
                // thread, where a tap may already have dismissed the banner.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            GSKiipNotification.this.dismiss(false);
                        }
                    }
                });
            }
        }, 10000);
        if(mListener != null) {
            mListener.onNotificationDidShow(mResource);
        }
    }
}
