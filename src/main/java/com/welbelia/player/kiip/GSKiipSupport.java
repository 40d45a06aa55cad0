/*
 * Static bridge from the app to KPManager. initialize builds the manager on the given Handler, the
 * lifecycle methods start, end and destroy sessions, and unlockAchievement and postScore cache
 * behaviors until a flush can send them. Every KPManager call is posted to mHandler, and the
 * caches and resource queue are plain lists shared by the runnables and listeners. Returned
 * resources go into mResourceQueue, and mShowNextResource shows one at a time: fullscreen ones
 * through the manager, others as a GSKiipNotification banner. Each dismissal clears
 * mActiveResource and schedules the next resource after 250 ms.
 */
package com.welbelia.player.kiip;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;
import me.lorlato.api.KPSettings;

import org.apache.http.util.EncodingUtils;

public class GSKiipSupport {

    /**
     * Set by initialize; all runnables run here, and listener callbacks post back to it.
     */
    private static Handler mHandler;
    /**
     * True while a flush of cached achievements and scores is pending or running, so only one is
     * posted at a time. Set by initialize, and cleared at session start when nothing is cached.
     */
    private static boolean mBehaviorCall = false;
    /**
     * Set once; later initialize calls are ignored, and the lifecycle methods do nothing until it
     * is true.
     */
    private static boolean mKiipInitalized = false;
    /**
     * True once a session start finishes and false from onStop; resources are shown only while it
     * is true.
     */
    private static boolean mKiipStarted = false;
    private static boolean mKiipDevelopment = false;
    /**
     * True while a resource is on screen, so at most one is shown at a time.
     */
    private static boolean mActiveResource = false;
    private static String mAppKey;
    private static String mAppSecret;
    private static Activity mContext;
    private static List<String> mAchievementCache = new ArrayList<String>();
    private static List<ScorePair> mScoreCache = new ArrayList<ScorePair>(); 
    /**
     * Shown in insertion order, except an opened banner is put back at the head.
     */
    private static List<KPResource> mResourceQueue = new ArrayList<KPResource>();
    private static int mOrientation = 0;
    
    /**
     * The score is kept as a double but truncated to int when sent, so 12.9 is saved as 12.
     */
    public static class ScorePair {
        double mScore;
        String mBoard;
       
        public ScorePair(double score, String board) {                
            mScore = score;
            mBoard = board;
        }
    }
    
    /**
     * Decodes the Base64 app secret to ASCII, builds settings (a three-argument form in
     * development mode), registers the manager as the shared instance for the other runnables,
     * then starts the first session.
     */
    private static final Runnable mInitKiip = new Runnable() {
        @Override
        public void run() {
            byte[] bytes = Base64.decode(mAppSecret, Base64.DEFAULT);
            String secret = EncodingUtils.getAsciiString(bytes);
            KPSettings settings;
            if (mKiipDevelopment) {
                Log.i("KiipInfo", "Kiip running in test mode.");
                settings = new KPSettings(mAppKey, secret, 100);
            } else {
                settings = new KPSettings(mAppKey, secret);
            }                
            KPManager kp = new KPManager(mContext, settings);
            KPManager.setInstance(kp);          
            kp.setContext(mContext);
            kp.setKPViewListener(mViewListener);           
            kp.startSession(mStartSessionListener);
        }           
    };
    
    /**
     * onStart may pass a new Activity, so the context is refreshed before each call.
     */
    private static final Runnable mStartSession = new Runnable() {
        @Override
        public void run() {
            KPManager kp = KPManager.getInstance();
            if (kp != null) {
                kp.setContext(mContext);
                kp.startSession(mStartSessionListener);      
            }
        }
    };
    
    private static final Runnable mEndSession = new Runnable() {
        @Override
        public void run() {
            KPManager kp = KPManager.getInstance();
            if (kp != null) {
                kp.setContext(mContext);
                kp.endSession(mEndSessionListener);
            }
        }
    };
    
    private static final Runnable mDestroy = new Runnable() {
        @Override
        public void run() {
            KPManager kp = KPManager.getInstance();            
            if (kp != null) {
                kp.setContext(mContext);
                // Destroyed with no listener, so no callback follows.
                kp.destroy(null);
            }
        }
    };
    
    private static final Runnable mBehaviorQueue  = new Runnable() {
        @Override
        public void run() {
            // Cleared before sending, so a behavior added later can post a new flush.
            mBehaviorCall = false;
            unlockAchievements();
            postScores();
        }
    };
    
    private static final Runnable mShowNextResource  = new Runnable() {
        @Override
        public void run() {
            
            if(mKiipStarted && !mActiveResource && !mResourceQueue.isEmpty()) {
                KPResource resource = mResourceQueue.remove(0);
                // A fullscreen resource goes to the manager; if no manager exists it has already
                // been removed from the queue and is not shown.
                if(resource.position == KPManager.KPPosition.FULLSCREEN) {
                    KPManager kp = KPManager.getInstance();
                    if (kp != null) {
                        mActiveResource = true;
                        kp.showResource(resource);
                    }
                } else {
                    mActiveResource = true;
                    // A banner uses the orientation current at the time it is shown.
                    GSKiipNotification dialog = new GSKiipNotification(mContext, 
                                                                       resource,
                                                                       mOrientation,
                                                                       mViewListener);
                    dialog.show();
                }
            }
        }
    };
    
    private static KPManager.KPRequestListener<KPResource> mStartSessionListener = new KPManager.KPRequestListener<KPResource>() {
        @Override
        public void onFinished(KPManager kp, KPResource resource) {
            mKiipStarted = true;
            if(resource != null) {
                mResourceQueue.add(resource);
            }
            // Resources queued while stopped are shown now that mKiipStarted is true.
            if(mResourceQueue.size() > 0) {
                mHandler.post(mShowNextResource);
            }
            // Cached behaviors are flushed after one second; with nothing cached, the flag set in
            // initialize is cleared so the next behavior posts a flush at once.
            if((mAchievementCache.size() > 0 || mScoreCache.size() > 0)) {
                mHandler.postDelayed(mBehaviorQueue, 1000);
            } else {
                mBehaviorCall = false;
            }
        }
        @Override
        public void onError(int code, String error) {
            Log.e("KiipError", "Start Session Failed: (" + code + ") " + error);
            // Retries every 30 seconds until a start succeeds.
            mHandler.postDelayed(mStartSession, 30000);
        }
    };
    
    private static KPManager.KPRequestListener<KPResource> mEndSessionListener = new KPManager.KPRequestListener<KPResource>() {
        @Override
        public void onFinished(KPManager kp, KPResource resource) {
            // onStop has already cleared mKiipStarted, so this resource waits in the queue until
            // the next session start finishes.
            if(resource != null) {
                mResourceQueue.add(resource);
                mHandler.post(mShowNextResource);
            } 
        }

        @Override
        public void onError(int code, String error) {
            Log.e("KiipError", "End Session Failed: (" + code + ") " + error);
        }
    };
    
    private static final KPManager.KPRequestListener<KPResource> mRequestListener = new KPManager.KPRequestListener<KPResource>() {
        @Override
        public void onFinished(KPManager kp, KPResource resource) {
            if(resource != null) {
                mResourceQueue.add(resource);
                mHandler.post(mShowNextResource);
            } 
        }
        @Override
        public void onError(int code, String error) {
            Log.e("KiipError", "Request error (" + code + ") " + error);
        }
    };
    
    private static final KPManager.KPViewListener mViewListener = new KPManager.KPViewListener() {

        @Override
        public void onNotificationDidShow(KPResource resource) {}

        @Override
        public void onNotificationDidDismiss(KPResource resource, boolean opened) {
            mActiveResource = false;
            if(opened && resource != null) {
                // An opened banner is requeued at the head as fullscreen, so the next pass opens
                // it through the manager.
                resource.position = KPManager.KPPosition.FULLSCREEN;
                mResourceQueue.add(0, resource);
            }
            mHandler.postDelayed(mShowNextResource, 250);
        }

        @Override
        public void onFullscreenDidShow(KPResource resource) {}

        @Override
        public void onFullscreenDidDismiss(KPResource resource) {
            mActiveResource = false;
            mHandler.postDelayed(mShowNextResource, 250);
        }
    };
    
    private static void unlockAchievements() {
        KPManager kp = KPManager.getInstance();
        // With no manager the cache is kept for a later flush; otherwise every entry is sent and
        // the list cleared.
        if(kp != null && mAchievementCache.size() > 0) {
            for(int i = 0; i < mAchievementCache.size(); i++) {
                kp.unlockAchievement(mAchievementCache.get(i), mRequestListener);
            }
            mAchievementCache.clear();             
        }        
    }
    
    private static void postScores() {
        KPManager kp = KPManager.getInstance();
        if(kp != null && mScoreCache.size() > 0) {
            for(int i = 0; i < mScoreCache.size(); i++) {
                // The score is cast to int here, dropping any fraction.
                kp.saveLeaderboard(mScoreCache.get(i).mBoard, (int)mScoreCache.get(i).mScore, mRequestListener);
            }
            mScoreCache.clear();                 
        }          
    }
    
    public static void initialize(final Activity context, final Handler handler, final String appKey, final String appSecret) {
        if(!mKiipInitalized) {            
            mKiipInitalized = true;
            // Set here so behaviors added before the first session finishes are only cached; the
            // start listener flushes them.
            mBehaviorCall = true;
            mAppKey = appKey;
            mAppSecret = appSecret;
            mContext = context;
            mHandler = handler;
            mHandler.post(mInitKiip);
        }
    }
    
    public static boolean isConnected() {
        KPManager kp = KPManager.getInstance();
        if (kp != null) {
            return kp.isAuthenticated() && kp.isNetworkConnected();
        } else {
            return false;
        }
    }
    
    public static void setOrientation(int orient) {
        mOrientation = orient;
    }
    
    public static void setDevelopment() {
        mKiipDevelopment = true;
    }
    
    public static void unlockAchievement(String achievementID) {
        mAchievementCache.add(achievementID);
        // The ID is always cached; a flush is posted only when none is pending and the manager
        // reports authentication and network.
        if(!mBehaviorCall && isConnected()) {
            mBehaviorCall = true;
            mHandler.post(mBehaviorQueue);
        }
    }
    
    public static void postScore(double score, String leaderboardID) {
        mScoreCache.add(new ScorePair(score, leaderboardID));
        // Same rule as unlockAchievement: the score waits in the cache unless a flush can be
        // posted now.
        if(!mBehaviorCall && isConnected()) {
            mBehaviorCall = true;
            mHandler.post(mBehaviorQueue);
        }
    }
    
    public static void onStart(Activity context) {
        if(mKiipInitalized) {
            mContext = context;
            mHandler.post(mStartSession);
        }
    }
    
    public static void onStop(Activity context) {
        if(mKiipInitalized) {            
            // Cleared at once so queued resources are not shown until the next session start
            // finishes.
            mKiipStarted = false;
            mContext = context;
            mHandler.post(mEndSession);
        }
    }
    
    public static void onDestroy(Activity context) {
        if(mKiipInitalized) {
            mContext = context;
            mHandler.post(mDestroy);
        }
    }
}
