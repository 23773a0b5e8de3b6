/*
 * Draws a video frame as a textured rectangle with OpenGL ES 2.0 on a GLSurfaceView, taking pixels
 * either from three Y/U/V luminance planes handed to renderFrame or from a MediaPlayer that
 * decodes into a SurfaceTexture-backed external texture. The constructor fixes the mode: a
 * non-null MediaPlayer selects the RGB path, otherwise the YUV path. onSurfaceCreated builds the
 * matching shader program and textures, and onSurfaceChanged records the surface size. Each
 * onDrawFrame then steps the camera by elapsed engine time, uploads or latches the current frame
 * and draws it with a model-view-projection matrix built from the camera's scale and look-at
 * point. An optional unwrap mode reads two bands of the wrapped frame and lays them side by side,
 * with band sizes from the static getUnwrap* helpers. Frame producers and the GL thread share
 * state under the instance lock.
 */
package com.seltedor.panacastlib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer 
      implements GLSurfaceView.Renderer, 
                 Camera.PreviewCallback,
                 SurfaceTexture.OnFrameAvailableListener {
	
	private static String TAG = GLRenderer.class.getSimpleName();
	
	/**
	 * When false, onDrawFrame still steps the camera, uploads textures and sets uniforms, but
	 * skips the draw call, so the surface is left cleared to black.
	 */
	private boolean isDraw = true;
	
	/**
	 * Corners of the unit quad in object space, ordered top-left, top-right, bottom-right,
	 * bottom-left, so a four-vertex triangle fan covers it. getMVP later scales it to the video
	 * size.
	 */
	private static float vertices[] = {
	       -1.0f,  1.0f,
	        1.0f,  1.0f,
	        1.0f, -1.0f,
	       -1.0f, -1.0f
	       };
	
	/**
	 * Texture coordinates for the YUV path, one pair per vertex above. The top-left vertex maps to
	 * (0,0), so the first uploaded row of each plane appears at the top.
	 */
	private static float squareTex[] = { //normal PanaCast from the driver
	    0.0f , 0.0f,
	    1.0f,  0.0f,
	    1.0f,  1.0f,
	    0.0f,  1.0f};
	
	/**
	 * Texture coordinates for the MediaPlayer path, flipped vertically relative to squareTex. They
	 * are then transformed per frame by the SurfaceTexture matrix in the vertex shader.
	 */
	private static float squareTexRGB[] = {
	    0.0f , 1.0f, 
	    1.0f,  1.0f, 
	    1.0f,  0.0f, 
	    0.0f,  0.0f };

	   /**
	    * Direct buffers in native byte order holding the arrays above. glVertexAttribPointer reads
	    * them from position 0 on every draw.
	    */
	   private FloatBuffer verticesBuffer, squareTexBuffer;
	   
	   // YUV renderer specific
       private int mTexCoordLoc;
       private int mPositionLoc;
       private int mProgramObject;
       private int yTexture;
       private int uTexture;
       private int vTexture;
       
       /**
        * Texture target used to bind the SurfaceTexture's texture. Plain GL_TEXTURE_2D is used for
        * the three YUV planes.
        */
       static private int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	   /**
	    * References to the latest planes given to renderFrame. They are not copied, so whatever
	    * these buffers hold when onDrawFrame runs is what gets uploaded.
	    */
	   private ByteBuffer yBuffer, uBuffer, vBuffer;
	   int yTextureNames[] = new int[1];
	   int uTextureNames[] = new int[1];
	   int vTextureNames[] = new int[1];

	   /**
	    * Plane sizes in texels. yBufferW/yBufferH also serve as the video size for the model
	    * matrix and unwrap math, and in RGB mode they are filled from the MediaPlayer. A value of
	    * 0 means the size is not yet known.
	    */
	   private int yBufferW = 0;
	   private int yBufferH = 0;
	   private int uBufferW = 0;
       private int uBufferH = 0;
       private int vBufferW = 0;
       private int vBufferH = 0;
       
       /**
        * Set in onSurfaceChanged. getMVP divides by these, so they are expected to be nonzero
        * before the first draw.
        */
       private int surfaceWidth;
       private int surfaceHeight;
	   
       // MVP matrices
       private float projectionMatrix[] = new float[16];
       /**
        * viewMatrix and modelMatrix are rebuilt by getMVP on every draw. getEdgeVisibility reads
        * whatever the last draw left in them.
        */
       private float viewMatrix[] = new float[16];
       private float vpMatrix[] = new float[16];
       
       /**
        * Reassigned each frame from getMVP, which returns this same array after filling it.
        */
       private float mvpMatrix[] = new float[16];
       private float modelMatrix[] = new float[16];
       private int uMVPMatrixLoc;
       
       // surface Texture
       private float mSTMatrix[] = new float[16];
       /**
        * Location of u_stMatrix. It is looked up only in RGB mode, where mSTMatrix carries the
        * SurfaceTexture's per-frame transform.
        */
       private int mSTMatrixLoc;
       private GLPlayer activity; // onFrameAvailable signals activity
       private SurfaceTexture mSurface;
       /**
        * GL name of the external texture that backs mSurface. The MediaPlayer writes decoded
        * frames into it.
        */
       private int mTextureIDRGBA;
       
       // unwrapMode or normal mode
       private boolean unwrapMode = false;
       
       // edge visibility for normal mode
       public volatile boolean leftEdgeVisible = true;
       /**
        * The four edge flags are written only by getEdgeVisibility and are volatile, so other
        * threads reading them see its latest results.
        */
       public volatile boolean rightEdgeVisible = true;
       public volatile boolean topEdgeVisible = true;
       public volatile boolean buttomEdgeVisible = true;
       
       //time step
       private GLCamera camera;
       /**
        * engineTimer supplies the clock for camera steps. mediaPlayer is non-null only in RGB
        * mode, where it is prepared in onSurfaceCreated.
        */
       private EngineTimer engineTimer;
       private MediaPlayer mediaPlayer;
       /**
        * Engine time of the previous camera step. It is first set at the end of onSurfaceCreated,
        * so the first delta spans from setup to the first draw.
        */
       private long latestEngineTimestamp;
       
       /**
        * Set by onFrameAvailable and cleared once onDrawFrame latches the new image. Both sides
        * hold the instance lock.
        */
       private boolean updateSurface = false;
       /**
        * True only when the constructor received a MediaPlayer. It picks the shaders, textures and
        * texture coordinates for the object's lifetime.
        */
       private boolean rgbTextures = false;

       private static final boolean useHDConversionMatrix = false;

       
       /**
        * Called by the SurfaceTexture when a decoded frame is ready, possibly off the GL thread.
        * It only raises the flag under the lock, because updateTexImage must run in onDrawFrame on
        * the GL thread. It then asks the player to render.
        */
       @Override
       public synchronized void onFrameAvailable(SurfaceTexture surface) {
           updateSurface = true;
           activity.requestRender();  
       }
       
	   public boolean isDraw() {
		    return isDraw;
		}

		public void setDraw(boolean isDraw) {
		    this.isDraw = isDraw;
		}
		
		/**
		 * Replaces the player reference only. The RGB/YUV choice and the texture coordinates fixed
		 * in the constructor stay as they were.
		 */
		public void setMediaPlayer(MediaPlayer player) {
		     this.mediaPlayer = player;
	    }
		
	    /**
	     * Reads unwrapMode from the player once, fills the vertex buffer, then chooses texture
	     * coordinates by whether mediaPlayer is null. Nothing here touches GL; all GL setup waits
	     * for onSurfaceCreated.
	     */
	    public GLRenderer(GLPlayer activity, 
	                      GLCamera camera, 
	                      EngineTimer engineTimer, 
	                      MediaPlayer mediaPlayer) {
        	super();
        	this.camera = camera;
        	this.engineTimer = engineTimer;
        	this.activity = activity;
        	unwrapMode = activity.isUnwrapMode();
        	
            // Four bytes per float. Resetting the position to 0 after put lets GL read from the
            // first vertex.
            verticesBuffer = 
                    ByteBuffer.allocateDirect(4 * vertices.length).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) verticesBuffer.put(vertices)).position(0);

            squareTexBuffer = 
                    ByteBuffer.allocateDirect(4 * squareTex.length).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            
            this.mediaPlayer = mediaPlayer;
            // The same null test decides rgbTextures, which onSurfaceCreated and onDrawFrame use
            // to pick the shader and texture path.
            if(mediaPlayer != null) {
                rgbTextures = true;
                Log.d(TAG, "constructor : mediaPlayer mode(RGB)");
                ((Buffer) squareTexBuffer.put(squareTexRGB)).position(0);
            } else {
                ((Buffer) squareTexBuffer.put(squareTex)).position(0);
            }
        }
       
        /**
         * Runs on the GL thread under the instance lock, so renderFrame and onFrameAvailable
         * cannot change buffers or flags mid-draw. The order matters: latch the frame, advance the
         * camera, set the program and its uniforms, bind or upload textures, set attributes and
         * the MVP, then draw.
         */
        @Override
        public final void onDrawFrame(GL10 gl) {
            synchronized (this) {
            	if(rgbTextures) {
            	    //Android MediaPlayer path
            	    if(updateSurface) {
                        // Makes the newest decoded frame the content of the external texture. The
                        // transform fetched next must match that frame, so both happen together
                        // before the flag is cleared.
                        mSurface.updateTexImage();
                        // Get the transformation matrix for the SurfaceTexture
                        mSurface.getTransformMatrix(mSTMatrix);
                        updateSurface = false;
            	    }
            	    
            	    // The player's video size is queried on every frame until a nonzero width is
            	    // read. Exceptions are swallowed, so a query made too early is simply retried
            	    // on the next frame.
            	    if (yBufferW == 0) {
            	       //mediaPlayer.getVideoHeight()/getVideoWidth() can throw IllegalStateException
            	       try {
                          yBufferW = mediaPlayer.getVideoWidth();
                          yBufferH = mediaPlayer.getVideoHeight();
            	       } catch(Exception e){};
            	    }
            	}
            	
                // The camera advances by the engine time elapsed since the previous frame. For
                // example, draws at engine times 1000 and 1033 step it by 33.
                long engineTimeNow = engineTimer.getEngineTime();
                long delta = engineTimeNow - latestEngineTimestamp;
                latestEngineTimestamp = engineTimeNow;
                
                camera.step(delta);
                
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0f);
                // Clears to opaque black every frame, so nothing from the previous frame remains
                // when isDraw is false.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glUseProgram (mProgramObject);
                
                // Unwrap uniforms are recomputed each frame because the video width may become
                // known, or change, after a renderFrame call or a player size query.
                if (unwrapMode) {
                    // fall back to 1920x1088 until the video size is known
                    int wrapped_width = yBufferW;
                    int wrapped_height = yBufferH;
                    // Substitutes 1920x1088 until a real size is known, which also keeps the
                    // divisions below away from zero.
                    if (wrapped_width == 0) wrapped_width = 1920;
                    if (wrapped_height == 0) wrapped_height = 1088;

                    // With the 1920x1088 fallback, these helpers give width 2680, top width 1888,
                    // bottom-left margin 32 and height 540.
                    int unwrapped_width = getUnwrapWidth(wrapped_width);
                    int unwrapped_width_top = getUnwrappedWidthTop(wrapped_width);
                    int unwrapped_width_unused_buttom_left = getUnwrappedWidthUnusedButtomLeft(wrapped_width);
                    int unwrapped_height = getUnwrapHeight(wrapped_width);

                    // With those numbers the ratios are 1888/2680 ≈ 0.7045, 2680/1920 ≈ 1.3958,
                    // 540/1088 ≈ 0.4963 and (1888−32)/1920 ≈ 0.9667. The shader switches bands at
                    // x ≈ 0.7045. Left of it, it samples x up to 0.983 of the top 0.4963 of the
                    // frame. Right of it, it samples x from 0.0167 to 0.4292 of the next band
                    // down.
                    float unwrapped_width_top_to_unwrapped_width_ratio = (float) unwrapped_width_top / unwrapped_width;
                    float unwrapped_width_to_wrapped_width_ratio = (float) unwrapped_width / wrapped_width;
                    float unwrapped_height_to_wrapped_height_ratio = (float) unwrapped_height / wrapped_height;
                    float diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio =
                            (float) (unwrapped_width_top - unwrapped_width_unused_buttom_left) / wrapped_width;

                    // Each call looks up the uniform by name and only logs when it is missing, so
                    // a name that differs from the shader text leaves that ratio at its default
                    // instead of failing.
                    setUniform1Float(mProgramObject, "unwrapped_width_top_to_unwrapped_width_ratio",
                            unwrapped_width_top_to_unwrapped_width_ratio);
                    setUniform1Float(mProgramObject, "unwrapped_width_to_wrapped_width_ratio",
                            unwrapped_width_to_wrapped_width_ratio);
                    setUniform1Float(mProgramObject, "unwrapped_height_to_wrapped_height_ratio",
                            unwrapped_height_to_wrapped_height_ratio);
                    setUniform1Float(mProgramObject,
                            "diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio",
                            diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio);
                }
                
                // In RGB mode the frame is already in the external texture, so only binding is
                // needed. The sampler keeps its default unit 0.
                if(rgbTextures) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureIDRGBA);
                } else {
                    // Use the tex unit 0 for y
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    // Each plane is re-uploaded in full every frame with glTexImage2D, using the
                    // size last given to renderFrame. The sampler uniforms point y, u and v at
                    // units 0, 1 and 2.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTextureNames[0]);
                    GLES20.glUniform1i(yTexture, 0);
                    GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 
                                          /*level=*/0, 
                                          GLES20.GL_LUMINANCE,
                                          yBufferW,
                                          yBufferH,
                                          /*border=*/0,
                                          GLES20.GL_LUMINANCE,
                                          GLES20.GL_UNSIGNED_BYTE,
                                          yBuffer);
                    
                    // Use tex unit 1 for u
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    // U and V are uploaded with the same uvWidth x uvHeight size. Sampling by
                    // normalized coordinates stretches them over the full quad, so chroma planes
                    // smaller than Y still line up.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTextureNames[0]);
                    GLES20.glUniform1i ( uTexture, 1 );
                    GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 
                                          /*level=*/0, 
                                          GLES20.GL_LUMINANCE,
                                          uBufferW,
                                          uBufferH,
                                          /*border=*/0,
                                          GLES20.GL_LUMINANCE,
                                          GLES20.GL_UNSIGNED_BYTE,
                                          uBuffer);
                    
                    // Use tex unit 2 for v
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    // Third plane on unit 2, matching the v_texture sampler in both YUV fragment
                    // shaders.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTextureNames[0]);
                    GLES20.glUniform1i ( vTexture, 2 );
                    GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 
                                          /*level=*/0, 
                                          GLES20.GL_LUMINANCE,
                                          vBufferW,
                                          vBufferH,
                                          /*border=*/0,
                                          GLES20.GL_LUMINANCE,
                                          GLES20.GL_UNSIGNED_BYTE,
                                          vBuffer);
                }
                      
                // Load the vertex position
                GLES20.glEnableVertexAttribArray(mPositionLoc);
                // Two floats per vertex with an 8-byte stride, read from verticesBuffer.
                GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT,
                        false, 2 * 4, verticesBuffer);

                // Load the texture coordinate
                checkGlError("glEnableVertexAttribArray maPositionHandle");
                // Same layout for texture coordinates. The RGB vertex shader declares a_texCoord
                // as vec4, and GL fills the missing z and w with 0 and 1, so the SurfaceTexture
                // matrix gets a proper homogeneous coordinate.
                GLES20.glEnableVertexAttribArray(mTexCoordLoc);
                GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT,
                        false, 2 * 4, squareTexBuffer);
                
                // update the camera model matrix
                mvpMatrix = getMVP();
                // Uploaded without transpose because android.opengl.Matrix already stores matrices
                // in GL's column-major order.
                GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, mvpMatrix, 0);
                
                if(rgbTextures) {
                    // Only the RGB program declares u_stMatrix. mSTMatrix holds the transform from
                    // the most recently latched frame.
                    GLES20.glUniformMatrix4fv(mSTMatrixLoc, 1, false, mSTMatrix, 0);
                }
                
                // Four vertices as a triangle fan give two triangles covering the quad.
                if(isDraw)
                  GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            }
        }
        
        /**
         * Projects the midpoint of each quad edge (object coordinates ±1 on one axis) to window
         * coordinates using the view, model and projection matrices left by the last getMVP call.
         * An edge counts as visible when it lies inside the viewport or beyond that side of the
         * screen. A projection failure marks the edge not visible. Returns the flags in left,
         * right, top, bottom order and also stores them in the volatile fields.
         */
        public boolean[] getEdgeVisibility() {
            float win[] = new float[3];
            float mvMatrix[] = new float[16];
            // Combined with projectionMatrix inside gluProject, this reproduces the transform of
            // the last drawn frame.
            Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            // Window coordinates come out in pixels, with y measured from the bottom, as with
            // glViewport.
            int viewport[] = {0, 0, surfaceWidth, surfaceHeight};
   
            //check left edge
            if(GLU.gluProject(-1, 0, 0, mvMatrix, 0, projectionMatrix, 0, viewport, 0, win, 0)	== GL10.GL_TRUE) {
                // Visible when the left edge lands at or right of x = 0. If it lands left of the
                // screen, the quad overflows on that side.
                leftEdgeVisible = (win[0] >= 0);
            }
            else {
                leftEdgeVisible = false;
            }
            
   
            //check right edge
            if(GLU.gluProject(1, 0, 0, mvMatrix, 0, projectionMatrix, 0, viewport, 0, win, 0)	== GL10.GL_TRUE) {
                // The right edge mirrors the left one: it is visible when it lands at or left of
                // the surface width.
                rightEdgeVisible = (win[0] <= surfaceWidth);
            }
            else {
                rightEdgeVisible = false;
            }
   
            //check buttom edge
            if(GLU.gluProject(0, -1, 0, mvMatrix, 0, projectionMatrix, 0, viewport, 0, win, 0)	== GL10.GL_TRUE) {
                // y grows upward in window coordinates, so the bottom edge is tested against 0 and
                // the top edge against the surface height.
                buttomEdgeVisible = (win[1] >= 0);
            }
            else {
                buttomEdgeVisible = false;
            }
   
            //check top edge
            if(GLU.gluProject(0, 1, 0, mvMatrix, 0, projectionMatrix, 0, viewport, 0, win, 0)	== GL10.GL_TRUE) {
                topEdgeVisible = (win[1] <= surfaceHeight);
            }
            else {
                topEdgeVisible = false;
            }
            // The order here differs from the order of the checks above; callers index the array
            // as left, right, top, bottom.
            boolean[] edgeFlags = {leftEdgeVisible, 
                                   rightEdgeVisible, 
                                   topEdgeVisible, 
                                   buttomEdgeVisible };
            return edgeFlags;
        }
        
        /**
         * Builds MVP = projection · view · model. Applied to a vertex, it scales the unit quad to
         * the video size, moves it by the camera look-at point in video pixels, then scales by
         * camera scale over surface size. The quad then spans scale × video width screen pixels.
         * For example, at scale 1 a 1920-wide video on a 1280-wide surface covers 1920 pixels and
         * overflows both sides.
         */
        private float[] getMVP() {
            //camera as a view matrix part of the equation
            Matrix.setIdentityM(viewMatrix, 0);
            // Dividing by the surface size turns video pixels into normalized device units. The ±1
            // quad doubles this, so one video pixel spans scale screen pixels.
            Matrix.scaleM(viewMatrix, 0, camera.getScale() / surfaceWidth, 
                                         camera.getScale() / surfaceHeight, 
                                         1);
            // translateM post-multiplies, so the shift happens before the scaling, in video-pixel
            // units. X is negated while Y is not.
            Matrix.translateM(viewMatrix, 0, 
                    -camera.getLookAtX(),
                    camera.getLookAtY(), 
                    0);
            
            //model matrix
            Matrix.setIdentityM(modelMatrix, 0);
            
            // scale the model to the video size
            int width = yBufferW;
            int height = yBufferH;
            // In unwrap mode the quad takes the unwrapped frame's size. Unlike onDrawFrame, there
            // is no 1920 fallback here: with yBufferW at 0 the helpers return 446 by 90. In normal
            // mode a zero size collapses the quad to nothing.
            if (unwrapMode) {
                width = GLRenderer.getUnwrapWidth(yBufferW);
                height = GLRenderer.getUnwrapHeight(yBufferW);
            }
            // Scaling the ±1 quad by width and height makes its full extent 2·width by 2·height
            // model units. The view scaling above accounts for this.
            Matrix.scaleM(modelMatrix, 0, width, height, 1);
            // compute the model-view-projection matrix
            Matrix.multiplyMM(vpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);
            
            return mvpMatrix;
        }
		  
	    /**
	     * Returns the unwrapped frame's width for a wrapped width. Widths above 1920 are treated
	     * as 1920, giving 2680. 1280 gives 1786. Any other width scales the 1920 parts by
	     * width/1920: 960 gives (int)(944 + 396) = 1340. The scale stops shrinking at 320: any
	     * width below 320, including 0, gives (int)(314.67 + 132) = 446.
	     */
	    public static int getUnwrapWidth(int wrappedWidth) {           
            int result;
            // for camera resolution 1920
            if (wrappedWidth > 1920)
               wrappedWidth = 1920;
            
            if (wrappedWidth == 1920)
                result = 2680; 
            // for camera resolution 1280
            else if (wrappedWidth == 1280)
                result = 880 + 906;
            else {  // scroll
                // The divisor is the ratio from 1920 down to the given width. Dividing by it
                // scales 1920-based values proportionally.
                double _scale = 1920.0 / wrappedWidth;
                if (_scale > 6.0) {  // 6 = 1920 / 320
                    _scale = 6.0;
                }
                // 792.0 and 1888.0 are the values for 1920 resolution
                result = (int) (1888.0 / _scale + 792.0 / _scale); 
            }   
                       
            return result;
	    }
	    
        /**
         * Width of the band taken from the top of the wrapped frame. It is 1888 at 1920 and 1258
         * at 1280, otherwise 1888 scaled by width/1920. For example, 960 gives 944, and anything
         * under 320 gives 314.
         */
        public static int getUnwrappedWidthTop(int wrappedWidth) {      
            int result;
        
            // for camera resolution 1920
            if (wrappedWidth > 1920)
               wrappedWidth = 1920;

            if (wrappedWidth == 1920)
                result = 1888;  // frame width
            // for camera resolution 1280
            else if (wrappedWidth == 1280)
                result = 1258;
            else {  // scroll
                double _scale = 1920.0 / wrappedWidth;
                if (_scale > 6.0) {
                    _scale = 6.0;
                }
                result = (int) (1888.0 / _scale);
            }   

            return result;
        }

        /**
         * Horizontal offset at which the second band starts in the wrapped frame. It is 32 at 1920
         * and 21 at 1280, otherwise 32 scaled by width/1920. For example, 960 gives 16, and widths
         * under 320 give 5.
         */
        public static int getUnwrappedWidthUnusedButtomLeft(int wrappedWidth) {
            int result;

            // for camera resolution 1920
            if (wrappedWidth > 1920)
                wrappedWidth = 1920;
   
            if (wrappedWidth == 1920)
                result = 32;  // left and right corner on the buttom
            // for camera resolution 1280
            else if (wrappedWidth == 1280)
                result = 21;
            else {  // scroll
                double _scale = 1920.0 / wrappedWidth;
                if (_scale > 6.0) {
                    _scale = 6.0;
                }
                result = (int) (32.0 / _scale);
            }

            return result;
        }
	    
	   /**
	    * Height of each band, measured from the width only: 540 at 1920, 358 at 1280, otherwise
	    * 540 scaled by width/1920. For example, 960 gives 270, and widths under 320 give 90.
	    * onDrawFrame divides it by the frame height to place the second band directly below the
	    * first.
	    */
	   public static int getUnwrapHeight(int wrappedWidth) {
	  	  
	        int result;

        	// for camera resolution 1920
        	if (wrappedWidth > 1920) 
        	   wrappedWidth = 1920; 
	        if (wrappedWidth == 1920) 
	        	result = 540;
	        // for camera resolution 1280
	        else if (wrappedWidth == 1280) 
	        	result = 358;
	        else {  // scroll
	        	double _scale = 1920.0 / wrappedWidth;
	        	if (_scale > 6.0) _scale = 6.0;
	        	result = (int) (540.0 / _scale); 
	        }   
	  	  
	        return result;
	   }

	   
	   /**
	    * Must be called while program is in use, because glUniform1f writes to the current
	    * program. onDrawFrame calls it after glUseProgram.
	    */
	   private void setUniform1Float(int program, String name, float value) {
		 // Get the uniform location
	      int location = GLES20.glGetUniformLocation(program, name);

	      if (location != -1) {
	         GLES20.glUniform1f(location, value);
	      }
	      else {
	    	 Log.e(TAG, "setUniform1Float: Can not get the location of the name variable: " 
	    			    + name + " FROM program " + program);
	      }
      }
	    
        /**
         * The orthographic projection spans -1..1 on every axis. It leaves x and y as they are and
         * only flips z, so all sizing comes from the view and model matrices built in getMVP.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            Log.d("GLRenderer", "onSurfaceChanged: " + width + "x" + height);
            GLES20.glViewport(0, 0, width, height);
            
            // projection matrix
            // left, right, bottom, top, near, far
            Matrix.orthoM(projectionMatrix, 0, -1, 1, -1, 1, -1, 1);
        }

		/**
		 * Runs on the GL thread whenever a context is created. It picks vertex and fragment shader
		 * sources by rgbTextures and unwrapMode, links them, and throws if the program or a
		 * required location is missing. In RGB mode it creates the external texture,
		 * SurfaceTexture and player output; otherwise it creates the three plane textures. Finally
		 * it starts the frame clock.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.d("GLRenderer", "onSurfaceCreated");
            
            GLES20.glEnable(GLES20.GL_BLEND);
            checkGlError("glEnable BLEND");
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            checkGlError("glEnable TEXTTURE_2D");
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            checkGlError("glDisable DEPTH_TEST");
            GLES20.glDisable(GLES20.GL_DITHER);
            checkGlError("glDisable DITHER");
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);
            checkGlError("glDisable STENCIL_TEST");
            
            String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            checkGlError("glGetString EXTENSIONS");
            Log.d("GLRenderer", "OpenGL extensions=" +  ext);
            
            String vShaderStr ;
            String fShaderStr;

            // Vertex shader for the YUV path: the quad is transformed by u_mvpMatrix and texture
            // coordinates pass through unchanged.
            vShaderStr = 
              "attribute highp   vec4  a_position;\n"
            + "attribute mediump vec2  a_texCoord;\n"
            + "uniform   highp   mat4    u_mvpMatrix;\n"
            + "varying   mediump vec2    v_texCoord;\n"
            + "\n"
            + "void main() {\n"
            + "\t  highp vec4 vertex = u_mvpMatrix * a_position;\n"
            + "\t  gl_Position = vec4(vertex);\n"
            + "\t  v_texCoord = a_texCoord;\n"
            + "}\n";

            // Samples the three planes at the same coordinate, expands luma by its offset and
            // gain, and centers U and V on 0. GLSL fills mat3 column by column, so r = y + 1.402v,
            // g = y − 0.34413u − 0.71414v and b = y + 1.772u.
            String fragmentShaderNormalYUV = 
              "precision mediump float;\n"
            + "varying vec2 v_texCoord;\n"
            
            + "uniform sampler2D y_texture;\n"
            + "uniform sampler2D u_texture;\n"
            + "uniform sampler2D v_texture;\n"
            
            + "void main() {\t\n"
            // YUV
            + "\tfloat r,g,b,y,u,v;\n"
            + "\ty=texture2D(y_texture,v_texCoord).r;\n"
            + "\tu=texture2D(u_texture,v_texCoord).r;\n"
            + "\tv=texture2D(v_texture,v_texCoord).r;\n"
            + " y = (y - 0.0625)* 1.14285714;\n"
            + "\tu = u - 0.5;\n"
            + "\tv = v - 0.5;\n"
            + "\tvec3 yuv = vec3(y,u,v);\n"
            + " vec3    rgb = mat3(      1,       1,      1,\n"
            + "                      0, -.34413, 1.772,\n"
            + "                1.402, -.71414,      0) * yuv;\n";
            fragmentShaderNormalYUV += "     gl_FragColor = vec4(rgb, 1);\n" +
                                        "}\n";
            
            // Same color math as the normal shader, but it first maps the output coordinate into
            // the wrapped frame. The left part of the output reads the top band. The rest reads
            // the band below, shifted left by the diff ratio and down by one band height.
            String fragmentShaderUnwrapYUV = "precision mediump float;\n"
                  + "varying vec2 v_texCoord;\n"
                  + "uniform sampler2D y_texture;\n"
                  + "uniform sampler2D u_texture;\n"
                  + "uniform sampler2D v_texture;\n"
                  + "uniform float unwrapped_width_top_to_unwrapped_width_ratio;\n"
                  + "uniform float unwrapped_width_to_wrapped_width_ratio;\n"
                  + "uniform float unwrapped_height_to_wrapped_height_ratio;\n"
                  + "uniform float diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio;\n"
                  + "void main() {\n"
                      + "     mediump vec3 yuv;\n" 
                      + "     highp vec3 rgb;\n"
                      + "     highp vec2 tn;\n"
                      + "     if (v_texCoord.x < unwrapped_width_top_to_unwrapped_width_ratio) {\n"
                      + "         tn.x = v_texCoord.x * unwrapped_width_to_wrapped_width_ratio;\n"
                      + "         tn.y = v_texCoord.y * unwrapped_height_to_wrapped_height_ratio;\n"
                      + "     }\n"
                      + "     else {\n"
                      + "         tn.x = (v_texCoord.x * unwrapped_width_to_wrapped_width_ratio) - "
                      + "diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio;\n"
                      + "         tn.y = (v_texCoord.y * unwrapped_height_to_wrapped_height_ratio + "
                      + "unwrapped_height_to_wrapped_height_ratio);\n"
                      + "     }\n"
                      // YUV
                      + "     yuv.x = (texture2D(y_texture, tn).r - 0.0625)"
                      + "* 1.14285714;\n"
                      + "     yuv.y = texture2D(u_texture, tn).r - 0.5;\n"
                      + "     yuv.z = texture2D(v_texture, tn).r - 0.5;\n";
            fragmentShaderUnwrapYUV +=
                    "     rgb = mat3(      1,       1,      1,\n"
                  + "                      0, -.34413, 1.772,\n"
                  + "                1.402, -.71414,      0) * yuv;\n";
            fragmentShaderUnwrapYUV += "     gl_FragColor = vec4(rgb, 1);\n" + "}\n";

            if(rgbTextures) {                    
                // For the external texture, texture coordinates go through the SurfaceTexture
                // transform before interpolation. This is why this program has the extra
                // u_stMatrix uniform.
                vShaderStr = 
                  "attribute highp   vec4  a_position;\n"
                + "attribute mediump vec4  a_texCoord;\n"
                + "uniform   highp   mat4    u_mvpMatrix;\n"
                + "uniform   highp   mat4    u_stMatrix;\n"
                + "varying   mediump vec2    v_texCoord;\n"
                + "\n"
                + "void main() {\n"
                + "   highp vec4 vertex = u_mvpMatrix * a_position;\n"
                + "\t  gl_Position = vec4(vertex);\n"
                + "\t  v_texCoord = (u_stMatrix * a_texCoord).xy;\n"
                + "}\n";

                if(unwrapMode) {
                   // Applies the same two-band coordinate mapping as the YUV unwrap shader, but
                   // samples RGB directly from the external texture, so there is no color
                   // conversion.
                   fShaderStr =  
                     "#extension GL_OES_EGL_image_external : require\n"
                   + "precision mediump float;\n"
                   + "varying vec2 v_texCoord;\n"
                   + "uniform samplerExternalOES sTexture;\n"
                   + "uniform float unwrapped_width_top_to_unwrapped_width_ratio;\n"
                   + "uniform float unwrapped_width_to_wrapped_width_ratio;\n"
                   + "uniform float unwrapped_height_to_wrapped_height_ratio;\n"
                   + "uniform float diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio;\n"
                   + "void main() {\n"
                       + "     highp vec2 tn;\n"
                       + "     if (v_texCoord.x < unwrapped_width_top_to_unwrapped_width_ratio) {\n"
                       + "         tn.x = v_texCoord.x * unwrapped_width_to_wrapped_width_ratio;\n"
                       + "         tn.y = v_texCoord.y * unwrapped_height_to_wrapped_height_ratio;\n"
                       + "     }\n"
                       + "     else {\n"
                       + "         tn.x = (v_texCoord.x * unwrapped_width_to_wrapped_width_ratio) - "
                       + "diff_between_unwrapped_width_top_and_unwrapped_width_unused_buttom_left_to_wrapped_width_ratio;\n"
                       + "         tn.y = (v_texCoord.y * unwrapped_height_to_wrapped_height_ratio + "
                       + "unwrapped_height_to_wrapped_height_ratio);\n"
                       + "     }\n"
                       + "     gl_FragColor = texture2D(sTexture, tn);\n"
                       + "}\n";
                }
                else {
                   // Straight copy of the external texture at the transformed coordinate.
                   fShaderStr = 
                     "#extension GL_OES_EGL_image_external : require\n"
      		       + "precision mediump float;\n"
                   + "varying vec2 v_texCoord;\n"
                   + "uniform samplerExternalOES sTexture;\n"
                   + "void main() {\n"
                   + "     gl_FragColor = texture2D(sTexture, v_texCoord);\n"
                   + "}\n";
                }
            }
            else {
                // The YUV path chooses between the two fragment shaders built above and keeps the
                // YUV vertex shader.
                fShaderStr = unwrapMode ? fragmentShaderUnwrapYUV : fragmentShaderNormalYUV ;
            }

            // loadProgram returns 0 on any failure and logs the details. Without a program nothing
            // could be drawn, so setup stops with an exception.
            mProgramObject = loadProgram(vShaderStr, fShaderStr);

            if (mProgramObject == 0)
            {
            	Log.d(TAG, "Could not load GL program");
            	throw new RuntimeException("Could not load GL program");
            
            }

            // Load the vertex position
            mPositionLoc = GLES20.glGetAttribLocation (mProgramObject, "a_position");
            checkGlError("glGetUniformLocation mPositionLoc");
            
            // A location of -1 means the linked program lacks that active attribute. Continuing
            // would make the per-frame attribute setup invalid, so each missing location throws.
            if (mPositionLoc == -1) {
            	Log.d(TAG, "Could not get attrib location for mPositionLoc");
            	throw new RuntimeException("Could not get attrib location for mPositionLoc");
            }

            // Load the texture coordinate
            mTexCoordLoc = GLES20.glGetAttribLocation (mProgramObject, "a_texCoord" );
            checkGlError("glGetUniformLocation mTexCoordLoc");
            
            if (mTexCoordLoc == -1) {
            	Log.d(TAG, "Could not get attrib location for mTexCoordLoc");
            	throw new RuntimeException("Could not get attrib location for mTexCoordLoc");
            }
            
            // MVP matrix uniform
            uMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_mvpMatrix");
            checkGlError("glGetUniformLocation uMVPMatrixLoc");
            
            if (uMVPMatrixLoc == -1) {
            	Log.d(TAG, "Could not get attrib location for uMVPMatrixLoc");
            	throw new RuntimeException("Could not get attrib location for uMVPMatrixLoc");
            }
               
            
            // u_stMatrix exists only in the RGB vertex shader, so its location is required only on
            // that path.
            if(rgbTextures) {
                // Surface Texture uniform
                mSTMatrixLoc = GLES20.glGetUniformLocation(mProgramObject, "u_stMatrix");
                checkGlError("glGetUniformLocation mSTMatrixLoc");
                if (mSTMatrixLoc == -1) {
                    Log.d(TAG, "Could not get attrib location for mSTMatrix");
                    throw new RuntimeException("Could not get attrib location for mSTMatrix");
                }    

                // One external texture receives every decoded frame. Linear filtering is set
                // because the quad is usually scaled on screen.
                int textures[] = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                mTextureIDRGBA = textures[0];
                GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureIDRGBA);
                checkGlError("glBindTexture mTextureIDRGBA");

                
                GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, 
                                      GLES20.GL_TEXTURE_MIN_FILTER,
                                      GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, 
                                       GLES20.GL_TEXTURE_MAG_FILTER, 
                                       GLES20.GL_LINEAR);
                                          
                // The SurfaceTexture streams into mTextureIDRGBA and calls onFrameAvailable on
                // this renderer for each new frame.
                mSurface = new SurfaceTexture(mTextureIDRGBA);
                mSurface.setOnFrameAvailableListener(this);
    
                // The player's output surface wraps the SurfaceTexture, and the player is prepared
                // only after this is set, so its frames go to the texture.
                Surface surface = new Surface(mSurface);
                mediaPlayer.setSurface(surface);
                surface.release();
                Log.d(TAG, "preparing mediaPlayer");
                mediaPlayer.prepareAsync();
                
                // Clears any flag raised before the texture was ready, under the same lock
                // onDrawFrame uses.
                synchronized (this) {
                    updateSurface = false;
                }
            }
            else {
                // Each plane gets its own texture with linear filtering and edge clamping.
                // Clamping keeps the sampled edges from wrapping to the opposite side.
                GLES20.glEnable(GLES20.GL_TEXTURE_2D);   
                // Use tex unit 0 for y
                yTexture = GLES20.glGetUniformLocation(mProgramObject, "y_texture");
                GLES20.glGenTextures(1, yTextureNames, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTextureNames[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
                                   GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                // Use tex unit 1 for u    
                GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                uTexture = GLES20.glGetUniformLocation ( mProgramObject, "u_texture" );
                GLES20.glGenTextures(1, uTextureNames, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTextureNames[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
                                   GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
           
                // Use tex unit 2 for v    
                GLES20.glEnable(GLES20.GL_TEXTURE_2D);    
                vTexture = GLES20.glGetUniformLocation ( mProgramObject, "v_texture" );
                GLES20.glGenTextures(1, vTextureNames, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTextureNames[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
                                   GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }    
            
            GLES20.glClearColor ( 1.0f, 0.0f, 0.0f, 0.0f );
            
            // Starts the engine-time baseline for the first camera step in onDrawFrame.
            latestEngineTimestamp = engineTimer.getEngineTime();
		}
		
		/**
		 * Reads a raw resource as text line by line, ending every line with '\n', including the
		 * last. It returns null if reading fails and always tries to close the reader.
		 */
		public static String readTextFileFromRawResource(Context context, 
                int resourceId) {
                InputStream inputStream = 
                         context.getResources().openRawResource(resourceId);
                InputStreamReader inputStreamReader = 
                      new InputStreamReader(inputStream);
                BufferedReader bufferedReader = 
                   new BufferedReader(inputStreamReader);

                String nextLine;
                StringBuilder body = new StringBuilder();

                try {
                   // readLine strips line terminators, so the newline is appended again to keep
                   // shader sources line-structured.
                   while ((nextLine = bufferedReader.readLine()) != null) {
                       body.append(nextLine);
                       body.append('\n');
                   }
                }
                catch (IOException e) {
                   return null;
                }
                finally {
                   // A failure while closing is ignored, so the text already read is still
                   // returned.
                   try {
                      bufferedReader.close();
                   } catch (IOException e) {
                   }
                }

                return body.toString();
            }
		
		 
		 /**
		  * Creates and compiles one shader of the given type. It returns its GL name, or 0 if
		  * creation or compilation fails; on a compile failure the info log is written and the
		  * shader is deleted first.
		  */
		 public int loadShader( int type, String shaderSrc) {
	         int shader;
	         int[] compiled;
	            
	         // Create the shader object
	         shader = GLES20.glCreateShader(type);
	         checkGlError("glCreateShader " + type);

	         if (shader==0) {
	             return 0;
	         }
	         
	         // Load the shader source
	         GLES20.glShaderSource(shader, shaderSrc);
	         checkGlError("glShaderSource " + shaderSrc);
	         
	         // Compile the shader
	         GLES20.glCompileShader(shader);
	         checkGlError("glCompileShader ");

	         
	         // Check the compile status
	         compiled = new int[1];
	         GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
             checkGlError("glGetShaderiv ");

	         // A zero status means compilation failed. The info log must be read before the shader
	         // is deleted.
	         if (compiled[0] == 0) { 
	            Log.e ( "ESShader", GLES20.glGetShaderInfoLog(shader) );
	            GLES20.glDeleteShader(shader);
	            return 0;
	         }

	         return shader;
	      }
	      
	         /// \brief Load a vertex and fragment shader, create a program object, link program.
	         //         Errors output to log.
	         /// \param vertShaderSrc Vertex shader source code
	         /// \param fragShaderSrc Fragment shader source code
	         /// \return A new program object linked with the vertex/fragment shader pair, 0 on failure
	public int loadProgram ( String vertShaderSrc, String fragShaderSrc ) 
	         {
	            int vertexShader;
	            int fragmentShader;
	            int programObject;
	            int[] linked = new int[1];
	            
	            // Load the vertex/fragment shaders
	            vertexShader = loadShader ( GLES20.GL_VERTEX_SHADER, vertShaderSrc );
	            // Either shader failing ends the load with 0. loadShader has already logged the
	            // compiler output.
	            if ( vertexShader == 0 )
	            {
	               Log.d(TAG, "loadShader " + vertShaderSrc + " failed" );
	               return 0;
	            }

	            fragmentShader = loadShader ( GLES20.GL_FRAGMENT_SHADER, fragShaderSrc );
	            if ( fragmentShader == 0 )
	            {
	               GLES20.glDeleteShader( vertexShader );
	               Log.d(TAG, "loadShader " + fragShaderSrc + " failed");
	               return 0;
	            }

	            // Create the program object
	            programObject = GLES20.glCreateProgram();
	            checkGlError("glCreateProgram ");
	            
	            // A zero from glCreateProgram means no program object was created. The compiled
	            // shaders are not attached to anything in this case.
	            if ( programObject == 0 )
	            {
	            	Log.d(TAG, "loadShader glCreateProgram failed" );
	            	return 0;
	            }

	            GLES20.glAttachShader ( programObject, vertexShader );
	            checkGlError("glAttachShader vertexShader");
	            GLES20.glAttachShader ( programObject, fragmentShader );
	            checkGlError("glAttachShader fragmentShader");

	            // Link the program
	            GLES20.glLinkProgram( programObject );
	            checkGlError("glLinkProgram");

	            GLES20.glGetProgramiv( programObject, GLES20.GL_LINK_STATUS, linked, 0);

	            // A zero link status returns 0 after logging the linker output and deleting the
	            // program. onSurfaceCreated then throws.
	            if ( linked[0] == 0 )
	            {
	               Log.e( "GLRenderer", "Error linking program:");
	               Log.e( "GLRenderer", GLES20.glGetProgramInfoLog( programObject ) );
	               GLES20.glDeleteProgram( programObject );
	               return 0;
	            }

	            // Free up no longer needed shader resources
	            GLES20.glDeleteShader( vertexShader );
	            // Attached shaders are only flagged for deletion. They stay alive as long as the
	            // linked program exists.
	            GLES20.glDeleteShader( fragmentShader );

	            return programObject;

	         }
	         
		 /**
		  * Called by the frame producer under the instance lock. It only stores the plane
		  * references and sizes, which the next onDrawFrame uploads. U and V always share the
		  * uvWidth x uvHeight size, and w/h also set the video size used for layout.
		  */
		 public synchronized void renderFrame(ByteBuffer y,
		             ByteBuffer u,
		             ByteBuffer v,
		             int w,
		             int h,
		             int uvWidth,
		             int uvHeight)
		 {
	         // Save the YUV buffers
	         yBuffer = y;
	         uBuffer = u;
	         vBuffer = v;
	         yBufferW = w;
	         yBufferH = h;
	         uBufferW = uvWidth;
	         uBufferH = uvHeight;
	         // V reuses the U dimensions, so both chroma planes must match in size.
	         vBufferW = uvWidth;
	         vBufferH = uvHeight;
	         
	     }

	    /**
	     * Calls from the Camera. {@inheritDoc}
	     */
	    @Override
	    public void onPreviewFrame(byte[] data, Camera camera) {
	        // Only checks for missing data and logs it. The preview bytes are not passed on to
	        // rendering here.
	        if (data == null) {
	            Log.e("GLRenderer", "onPreviewFrame: null data");
	        }
	    }

	    /**
	     * Check to see if a GL error has happened.
	     *
	     * @param op The name of the operation
	     */
	    private void checkGlError(String op) {
	        int error;
	        // GL can hold several error flags at once, so the loop reads and logs until
	        // GL_NO_ERROR. Nothing is thrown; errors only appear in the log.
	        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	            Log.e(TAG, op + ": glError " + error);
	        }
	    }

}
