/*
 * Holds the pan position, zoom scale and fling velocities for a view into a GLPlayer's image.
 * Touch code sets the velocities and pinch focus. Each step call then moves lookAt by velocity
 * times elapsed time, decays each velocity toward zero and moves the scale by velocityZ. The pan
 * setters ask the player which edges are visible and bounce instead of moving past one. setScale
 * clamps the zoom and shifts lookAt around the pinch focus. lookAt and scale are volatile, so
 * other threads see their latest writes; the velocities are not.
 */
package com.seltedor.panacastlib;

public class GLCamera {
    // Values used when panning the camera
    private static final float SCROLL_ACCELERATION = 0.002f;
    /**
     * Per step each velocity loses |v|*delta*acceleration. With delta 16, a pan velocity drops
     * 3.2% and a zoom velocity 8%.
     */
    private static final float ZOOM_ACCELERATION = 0.005f;

    /**
     * Used only to derive the minimum scale in setScale; for example, 1334 gives 1334/2667, about
     * 0.5.
     */
    private float cameraHeight;
    private volatile float lookAtX = 0f; // where the camera is looking at
    private volatile float lookAtY = 0f;
    private volatile float scale = 1f;
    private float velocityX = 0f; // velocity of the pan touch/swipe
    private float velocityY = 0f;
    private float velocityZ = 0f;
    private boolean isLandscape;

    private float scaleFocusX = 0f; // x,y center of your fingers doing the pinch zoom
    private float scaleFocusY = 0f;

    private GLPlayer activity;

    public GLCamera(GLPlayer context) {
         activity  = context;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public void setLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
    }

    public float getCameraHeight() {
        return cameraHeight;
    }

    public void setCameraHeight(float cameraHeight) {
        this.cameraHeight = cameraHeight;
    }

    /**
     * Positive velocities decrease lookAt. Once delta*acceleration reaches 1 (delta 500 for pan,
     * 200 for zoom), the velocity is zeroed in a single step. The .001 thresholds end residual
     * drift.
     */
    public void step(long delta) {
        float velocityDelta;

        // when swiping around, move the camera
        if (Math.abs(velocityX) > .001f) {
            // Going through the setter applies the edge bounce, which may reverse velocityX
            // instead of moving.
            setLookAtX(lookAtX - velocityX * delta);

            velocityDelta = Math.abs(velocityX) * delta * SCROLL_ACCELERATION;
            if (velocityDelta < Math.abs(velocityX)) {
                velocityX = velocityX > 0 ? velocityX - velocityDelta : velocityX + velocityDelta;
            } else {
                velocityX = 0;
            }
        }

        if (Math.abs(velocityY) > .001f) {
            setLookAtY(lookAtY - velocityY * delta);
            velocityDelta = Math.abs(velocityY) * delta * SCROLL_ACCELERATION;
            if (velocityDelta < Math.abs(velocityY)) {
                velocityY = velocityY > 0 ? velocityY - velocityDelta : velocityY + velocityDelta;
            } else {
                velocityY = 0;
            }
        }

        // zoom in/out
        if (Math.abs(velocityZ) > .001f) {
            float newScale;
            velocityDelta = Math.abs(velocityZ) * delta * ZOOM_ACCELERATION;
            // The scale changes by the whole velocityZ per step, not by velocityZ times delta. It
            // is applied only while |velocityZ| is below the current scale, so the new scale stays
            // positive. Example: scale 1 and velocityZ 0.1 give 0.9.
            if (Math.abs(velocityZ) < scale) {
                if (velocityDelta < Math.abs(velocityZ)) {
                    newScale = (scale - velocityZ);
                    velocityZ = velocityZ > 0 ? velocityZ - velocityDelta : velocityZ + velocityDelta;
                    setScale(newScale);
                } else {
                    velocityZ = 0;
                }
            } else {
                velocityZ = 0;
            }
        }
    }


    /**
     * Clamps to the range from cameraHeight/2667 to 6, and hitting either bound stops the zoom
     * fling. lookAt is written directly, bypassing the edge checks. Example: focus x 100, old
     * scale 1, new scale 2 gives deltaX = 100*(0.135-0.27) = -13.5, so lookAtX rises by 13.5.
     */
    public void setScale(float newScale) {
        float oldScale = scale;
        float s = cameraHeight / Constants.RESOLUTION_CONSTANT_PORTRAIT;

        if(newScale < s) {
            newScale = s;
            velocityZ = 0;
        } else if (newScale > 6f) {
            newScale = 6f;
            velocityZ = 0;
        }

        scale = newScale;

        // when you pinch zoom, it recenters
        float deltaX = (scaleFocusX * ((.27f/newScale) - (.27f/oldScale)));
        float deltaY = (scaleFocusY * ((.27f/newScale) - (.27f/oldScale)));
        lookAtX -= deltaX;
        lookAtY -= deltaY;
    }

    public float getLookAtX() {
        return lookAtX;
    }

    /**
     * A positive delta means lookAtX is decreasing. With no visibility array the move is dropped
     * entirely. A bounce leaves the position unchanged and turns velocity 0.4 into -0.1.
     */
    public void setLookAtX(float lookAtX) {
        float delta = this.lookAtX - lookAtX;
        boolean[] visibility = activity.getEdgeVisibility();

        if(visibility != null) { // not yet initialized
            if (visibility[GLPlayer.LEFT_EDGE] == true && delta > 0) { // user panning to the left && left edge is already visible
                velocityX = -velocityX * 0.25f;
            } else if (visibility[GLPlayer.RIGHT_EDGE] == true && delta < 0) { // user panning to the right && right edge is already visible
                velocityX = -velocityX * 0.25f;
            } else {
                this.lookAtX = lookAtX;
            }
        }
    }

    public float getLookAtY() {
        return lookAtY;
    }

    /**
     * Same rules as setLookAtX on the vertical axis: a positive delta is a decrease, and moving
     * past a visible top or bottom edge reverses velocityY at a quarter of its size.
     */
    public void setLookAtY(float lookAtY) {
        float delta = this.lookAtY - lookAtY;
        boolean[] visibility = activity.getEdgeVisibility();

        if(visibility != null) {
            if (visibility[GLPlayer.TOP_EDGE] == true && delta > 0) { // top edge is already visible
                velocityY = -velocityY * 0.25f;
            } else if (visibility[GLPlayer.BUTTOM_EDGE] == true && delta < 0) { // bottom edge is already visible
                velocityY = -velocityY * 0.25f;
            } else {
                this.lookAtY = lookAtY;
            }
        }
    }

    public float getScale() {
        return scale;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    public void setVelocityZ(float velocityZ) {
        this.velocityZ = velocityZ;
    }

    public float getScaleFocusX() {
        return scaleFocusX;
    }

    public void setScaleFocusX(float scaleFocusX) {
        this.scaleFocusX = scaleFocusX;
    }

    public float getScaleFocusY() {
        return scaleFocusY;
    }

    public void setScaleFocusY(float scaleFocusY) {
        this.scaleFocusY = scaleFocusY;
    }
}
