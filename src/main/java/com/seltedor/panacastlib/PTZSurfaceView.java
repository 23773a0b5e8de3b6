/*
 * An OpenGL ES 2.0 surface that owns a GLCamera and an EngineTimer, plus a GLRenderer that
 * receives both, and starts and stops them with the view's resume and pause. A non-null
 * MediaPlayer switches rendering to on-demand, and the player is handed to the renderer on the GL
 * thread at each resume. In the layout editor nothing is created, the getters return null, and
 * onResume and onPause expect the normal constructor path.
 */
package com.seltedor.panacastlib;

import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

public class PTZSurfaceView extends GLSurfaceView 
{   
    private static final String TAG = PTZSurfaceView.class.getSimpleName();

    private GLRenderer renderer;
    private GLCamera camera;
    private EngineTimer engineTimer;

    private MediaPlayer mediaPlayer;

    public PTZSurfaceView(GLPlayer context, MediaPlayer mediaPlayer) 
    {        
        this(context, null, mediaPlayer);
    }

    public PTZSurfaceView(GLPlayer context, AttributeSet attrs, MediaPlayer mediaPlayer) 
    {        
        super(context, attrs);

        // GLSurfaceView needs the client version set before setRenderer and the render mode set
        // after it, so the order inside this block matters.
        if (!isInEditMode()) 
        {
            // Initialize the camera
            camera = new GLCamera(context);

            // engine timer
            engineTimer = new EngineTimer();

            // Request an OpenGL ES 2.0 context
            setEGLContextClientVersion(2);

            // Initialize the media player
            this.mediaPlayer = mediaPlayer;

            // Initialize the renderer
            renderer = new GLRenderer(context, camera, engineTimer, mediaPlayer);

            // Set the renderer for drawing on the GLSurfaceView
            setRenderer(renderer);

            // Video playback renders on demand, otherwise render continuously
            if (mediaPlayer != null) 
            {
                Log.d(TAG, "PTZSurfaceView: setting RENDERMODE_WHEN_DIRTY for renderer");
                // In this mode a frame is drawn only when requestRender is called or the surface
                // changes.
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            } 
            else 
            {
                Log.d(TAG, "PTZSurfaceView: setting RENDERMODE_CONTINUOUSLY for renderer");
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }
    }

    public GLCamera getCamera() 
    {
        return camera;
    }

    public GLRenderer getRenderer() 
    {
        return renderer;
    }

    @Override
    public void onResume() 
    {
        // The timer starts before the GL thread resumes.
        engineTimer.start();
        if (mediaPlayer != null) 
        {
            Log.d(TAG, "onResume: setting mediaPlayer for renderer");
            // queueEvent runs the assignment on the GL thread, where the renderer does its work,
            // instead of on the caller's thread.
            queueEvent(new Runnable() {
                public void run() {
                    renderer.setMediaPlayer(mediaPlayer);
                }
            });
        }
        super.onResume();

    }

    @Override
    public void onPause() 
    {
        // Rendering is paused first, and the timer is stopped afterwards.
        super.onPause();
        engineTimer.stop();
    }
}
