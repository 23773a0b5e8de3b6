package com.seltedor.panacast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * Shows a draggable floating icon over other apps. A short tap stops this service and brings this
 * app's own package back to the front.
 */
public class ServiceFloating extends Service {
    private static final String TAG = ServiceFloating.class.getSimpleName();

    private WindowManager windowManager;
    private ImageView chatHead;
    private PopupWindow pwindo;

    boolean mHasDoubleClicked = false;
    boolean mHasDragged = false;
    long lastPressTime = 0;
    PrivatePreferences settings = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed, so the icon stays gone until the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // Floating icon view
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.icon_panacast);

        // TYPE_PHONE draws the icon as a window above other apps. FLAG_NOT_FOCUSABLE leaves key
        // input with the app underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        if (settings == null) {
            settings = new PrivatePreferences(getApplicationContext());
        }

        // Anchored to the top-left corner, offset by the saved icon position
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Because of the TOP|LEFT gravity, x and y are offsets from the top-left corner. They come
        // from the position saved during the last drag.
        params.x = settings.getFloatingIconX();
        params.y = settings.getFloatingIconY();

        try {
            // onCreate runs on the main thread, so this blocks the UI for 500 ms before the window
            // is added.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        windowManager.addView(chatHead, params);

        // Drag handling for the floating icon
        try {
            // The listener returns false, so the click listener still receives the tap. The drag
            // state set here decides whether onClick acts.
            chatHead.setOnTouchListener(new View.OnTouchListener() {
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            long pressTime = System.currentTimeMillis();

                            // If double click...
                            if (pressTime - lastPressTime <= 300) {
                                mHasDoubleClicked = true;

                            } else {     // If not double click....
                                mHasDoubleClicked = false;
                            }
                            lastPressTime = pressTime;

                            //remember the initial position.
                            initialX = paramsF.x;
                            initialY = paramsF.y;

                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            long currentTime = System.currentTimeMillis();
                            // lastPressTime was set on ACTION_DOWN, so this measures how long the
                            // press lasted. Under 200 ms without moving past the touch slop is a
                            // tap. Anything longer counts as a drag, even if the finger never moved.
                            if ((currentTime - lastPressTime) < 200
                                    && Math.hypot(event.getRawX() - initialTouchX, event.getRawY() - initialTouchY) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                                mHasDragged = false;

                            } else {    // long press is treated as a drag
                                mHasDragged = true;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            //Calculate the X and Y coordinates of the view.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);


                            // Saved on every move, so the next onCreate restores the last
                            // position.
                            settings.saveFloatingIconPosition(paramsF.x, paramsF.y);

                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(chatHead, paramsF);
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
        }

        chatHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A press of 200 ms or more, or a drag, suppresses the launch.
                if (mHasDragged == false) {

                    // stopSelf leads to onDestroy, which removes the icon window.
                    stopSelf(); // shutdown this service

                    Context c = getApplicationContext();
                    TaskUsageManager tum = new TaskUsageManager(c);
                    tum.launchPanacastApp(c);
                }

            } // end --- onClick
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: destroying service");
        try {
            // removeView throws if the view is not attached. That exception is logged here so
            // super.onDestroy still runs.
            if (chatHead != null) {
                windowManager.removeView(chatHead);
            }
        } catch (Exception e) {
            Log.d(TAG,"onDestroy: got exception = "+e);
            e.printStackTrace();

        }
        super.onDestroy();
    }

}
