/*
 * Plays a camera stream through a native decoder, held as the long handle returned by initDecoder,
 * and shows it through a GLRenderer, optionally recording it to a TS, MP4 or MOV file. The
 * constructor checks the record-mode inputs, chooses between MediaCodec and software decoding,
 * creates the native handle and fills a pool of picture buffers. startPreview starts playback. In
 * the software path, decoded frames enter through addToPictureQ and a display thread renders them
 * at their own pace; in the compressed path, data goes to an HWDecoder whose dequeue thread
 * renders it. PCM audio goes to an AudioTrack and, when recording, also to an AAC encoder whose
 * output is passed back to native code. stopPreview and then release shut everything down.
 */
package com.seltedor.panacastlib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Decoder {
	/**
	 * Error ids handed to GLPlayer.handleError: DECODE_ERROR when initDecoder returns 0, and
	 * CANNOT_CONNECT when startPlaying fails.
	 */
	private static final int STREAM_LOST = 1;
	private static final int DECODE_ERROR = 2;
	private static final int CANNOT_CONNECT = 3;
	private static final String TAG = Decoder.class.getSimpleName();
	private GLRenderer renderer = null;
	/**
	 * Volatile because stopPreview sets it on one thread while the display loop polls it on
	 * another.
	 */
	private volatile boolean stopped = false;

	private int mWidth = 0;
	private int mHeight = 0;
	private Context context;
	private InputStream inputStream = null;
    /**
     * Stays 0 when native init failed, and every native call in startPreview, stopPreview and
     * release is guarded by a non-zero check.
     */
    private long decoderHandle = 0; // native handle
	long start = System.currentTimeMillis();
	long frameCount = 0;
	private int resourceId;
	private byte[] img;
	private String rtspUrl = null;
	private String srtpKey = "";
	private HWDecoder hwDecoder = null;
	private ByteBuffer compressedBuffer = null;
	/**
	 * Set by createDecoder: true sends compressed frames to an HWDecoder, false uses the picture
	 * queue and display thread.
	 */
	private boolean deliverCompressed = false;
	/**
	 * Read by the display loop on its own thread, written by startPreview and start/stopRendering,
	 * hence volatile.
	 */
	private volatile boolean renderFrames = true;
	static private boolean disableAudio = false;
	private GLSurfaceView surface;

	/**
	 * Four audio buffers, indexes 0 to 3, created lazily by getAudioBuffer, with each buffer's
	 * size kept in audioBufferSize at the same index.
	 */
	private final int audioBufCount = 4;
	private ByteBuffer audioBuffer[] = new ByteBuffer[audioBufCount];
	private AudioTrack audioTrack = null;
	private int[] audioBufferSize = new int[audioBufCount];
	private AudioManager audioMgr;
	private boolean aacEncodeAvaialble = false;
	/**
	 * Passed to initDecoder, and when true handleAudioFrame stops feeding PCM to the AAC encoder.
	 */
	static private boolean saveRawPcm = false;

	private int aacbitRate = 128000;
	private HWAudioEncoder aacEncoder = null;
	private long lastTime = System.currentTimeMillis();
	private String saveFile = null;
	/**
	 * Defaults to software decoding; record mode or useHwDecoder clears it so that createDecoder
	 * searches for an AVC MediaCodec.
	 */
	private boolean forceSoftwareDecode = true;
	private boolean recordMode = false;
	private boolean IFrameRequested = false;
	private AudioRtp audioRtp = null;
	private int audioSelfRtpRecvPort = 0;
	private int audioSelfRtpXmitPort = 0;
	private Thread displayThread = null;
	public boolean isLync = false;

	/**
	 * Each of the 12 pictures is either in videoPicturePool or in pictureQ, and the queue is
	 * capped at 8 entries; both lists are guarded by this object's lock.
	 */
	private final int PICTURE_POOL_SIZE = 12;
	private final int MAX_DELAY_FRAMES = 8;
	ArrayList<VideoPicture> videoPicturePool = new ArrayList<>(0);
	ArrayList<VideoPicture> pictureQ = new ArrayList<>(0);
	private GLPlayer activity;
	private String audioSendTo;
	private String audioRecvFrom;
	private String audioMimeType;

	static {
		// Runs once at class load, before any native method can be called, and loads the NEON or
		// the VFP builds of both the ffmpeg library and the decoder library.
		NeonTester tester = new NeonTester();
        if(tester.isNeonLibraryLoaded() && tester.isNeon()) {
        	Log.d(TAG, "static loading: neon");
	        System.loadLibrary("ffmpeg-armv7-neon");
	        System.loadLibrary("decoder-neon");
        } else {
        	Log.d(TAG, "static loading: vfp");
        	System.loadLibrary("ffmpeg-armv7-vfp");
        	System.loadLibrary("decoder");
        }
    }

    public Decoder( GLPlayer activity , String rtspUrl, String srtpKey, String saveFile, boolean useHwDecoder, int audioSelfRtpRecvPort, int audioSelfRtpXmitPort, String audioSendTo, String audioRecvFrom, String audioMimeType) throws Exception {
    	this.activity = activity;
    	this.rtspUrl = rtspUrl;
    	this.srtpKey = srtpKey;

    	// A null or empty saveFile turns recording off, and the empty value is what initDecoder
    	// then receives.
    	if(saveFile != null && !saveFile.isEmpty()) {
    		aacEncodeAvaialble = chekcAudioEncoder(false);
    		if(aacEncodeAvaialble == false) {
    			Log.d(TAG, "record mode: no AAC encoder found");
    			throw new Exception("Need AAC encoder for recording to TS");
    		}
            if(!rtspUrl.startsWith("rtsp://")) {
            	Log.d(TAG, "cannot record in non-rtsp mode");
            	throw new Exception("Need rtsp url for record mode");
            }
            if(!saveFile.endsWith(".ts") && !saveFile.endsWith(".mp4") && !saveFile.endsWith(".mov") ) {
            	Log.d(TAG, "cannot save to a non ts/mp4/mov file");
            	throw new Exception("Need TS/MP4/MOV file in record mode");
            }
            Log.d(TAG, "record mode: forcing hardware decode");
           	forceSoftwareDecode = false;
           	recordMode = true;
        	this.saveFile = saveFile;
    	} else {
    		this.saveFile = "";
    		recordMode = false;
    	}

    	// This only allows the MediaCodec search in createDecoder; software decoding is still used
    	// if no AVC decoder is found.
    	if(useHwDecoder) {
    		forceSoftwareDecode = false;
    	}
        // Must stay after the fields above, since createDecoder reads forceSoftwareDecode,
        // rtspUrl, srtpKey and saveFile.
        decoderHandle = createDecoder();
        // The audio RTP object is built here but only started in startPreview, once the ports and
        // addresses below are stored.
        audioRtp = new AudioRtp(activity);
        this.audioSelfRtpRecvPort = audioSelfRtpRecvPort;
        this.audioSelfRtpXmitPort = audioSelfRtpXmitPort;
        this.audioSendTo = audioSendTo;
        this.audioRecvFrom = audioRecvFrom;
        this.audioMimeType  = audioMimeType;
        // Pictures start with null planes; addToPictureQ allocates their planes the first time
        // each one is used.
        for(int i = 0; i < PICTURE_POOL_SIZE; i++) {
        	videoPicturePool.add(new VideoPicture(i));
        }
     }

    public boolean isLync(){
        return isLync;
    }

    public void setLync(boolean isLync){
        this.isLync =isLync;
    }

    /**
     * Returns null once all 12 pictures are queued or checked out, and the caller then drops the
     * frame. Called only with the lock already held, so re-entry on the same monitor is fine.
     */
    private synchronized VideoPicture getVideoPictureFromPool() {
    	if(videoPicturePool.isEmpty() == true) {
    		Log.d(TAG, "getVideoPictureFromPool: is empty");
    		return null;
    	}
		return videoPicturePool.remove(0);
	}

    /**
     * Changes only the calling thread's priority, so it is invoked from inside the dequeue thread
     * it is meant for.
     */
    private void setThreadPriorityToRealTimeAudio() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int tid = android.os.Process.myTid();
		int prio = android.os.Process.getThreadPriority(tid);
		Log.d(TAG, "setThreadPriorityToRealTimeAudio: priority of thread " + tid + " is " + prio);
	}
    /**
     * Called inside the display thread and the HWDecoder dequeue thread.
     */
    private void setThreadPriorityToRealTimeDisplay() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		int tid = android.os.Process.myTid();
		int prio = android.os.Process.getThreadPriority(tid);
		Log.d(TAG, "setThreadPriorityToRealTimeDisplay: priority of thread " + tid + " is " + prio);
	}

	/**
	 * Copies one decoded frame, passed as the native frame reference avFrame, into a pooled
	 * picture and appends it to pictureQ. If the queue already holds 8 pictures, the new frame is
	 * dropped. Synchronized so that it does not interleave with the display loop's
	 * remove-and-render block.
	 */
	private synchronized void addToPictureQ(long avFrame, int w, int h, long pts, int durationUsecs) {
		if(pictureQ.size() >= MAX_DELAY_FRAMES) {
			Log.d(TAG, "appendToPictureQ: dropping as we would exceed the max queue len " + MAX_DELAY_FRAMES);
			return;
		}
		VideoPicture p = getVideoPictureFromPool();
		if(p == null) return;
		// Planes are reallocated on first use or on a size change. For example, 1280x720 gives a
		// 921600-byte Y plane and 640*360 = 230400 bytes each for U and V.
		if(p.y == null || p.u == null || p.v == null || p.width != w || p.height != h) {
			int ySize = w*h;
			int cSize = w/2 * h/2;
			Log.d(TAG, "addToPictureQ: reallocating pic "+ p.idx + " with new res: " + w + "x" + h);
			p.y = ByteBuffer.allocateDirect(ySize);
			p.u = ByteBuffer.allocateDirect(cSize);
			p.v = ByteBuffer.allocateDirect(cSize);
			p.width = w;
			p.height = h;
		}
		// A zero result from copyFrame means the planes were filled; any other value puts the
		// picture straight back into the pool, so none of the 12 is lost.
		if(copyFrame(decoderHandle, avFrame, p.y, p.u, p.v, w, h) == 0) {
			p.durationUsecs = durationUsecs;
			p.pts = pts;
			pictureQ.add(p);
		} else {
			Log.d(TAG, "addToPictureQ: copyFrame failed - adding picture back to pool");
			videoPicturePool.add(p);
		}
	}

	/**
	 * Returns wall-clock time in seconds as a double; for example, 1234567 ms becomes 1234.567.
	 */
	private double msecond() {
		long t  = System.currentTimeMillis();
		return t/1000.0;
	}
	/**
	 * Runs on the display thread until stopped is set or the thread is interrupted. The head of
	 * pictureQ is the picture being shown: when a later one is waiting, the head goes back to the
	 * pool and the next one is rendered, and the thread then sleeps for that picture's duration.
	 * With a single picture left, it stays at the head and is rendered again on each pass.
	 */
	private void displayPictures() {
		setThreadPriorityToRealTimeDisplay();
		double avg_duration = 0;
		double avg_duration_accum = 0;
		double frame_count = 0;
		double last_update = msecond();
		int max_delay_frames = 1;
		boolean start_dropping_frames = false;
		double last_drop_time = msecond();
		while(stopped == false) {
			if(Thread.currentThread().isInterrupted()) {
				Log.d(TAG, "displayPictures: we were interrupted");
				break;
			}
			// An empty queue is polled every 10 ms rather than waited on, so this thread needs no
			// notify from addToPictureQ.
			if(pictureQ.size() == 0) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {}
				continue;
			}
			double remainUsecs;
			VideoPicture p;
			double duration = 0;
			double now = msecond();
			synchronized(this) {
				if(pictureQ.size() > 1) {
					p = pictureQ.remove(0);
					videoPicturePool.add(p);
					// try to catch up with sender
					if(pictureQ.size() < max_delay_frames) {
						if(start_dropping_frames) {
							start_dropping_frames = false;
						}
					} else {
						if(start_dropping_frames == false) {
							start_dropping_frames = true;
							last_drop_time = now - 0.2 - 1;
						}
					}
					// While catching up, the newest queued picture is discarded at most once every
					// 0.2 s.
					if(start_dropping_frames && (now - last_drop_time) >= 0.2) {
						p = pictureQ.remove(pictureQ.size()-1);
						videoPicturePool.add(p);
						last_drop_time = now;
					}
				}
				if(pictureQ.size() > 0) {
					p = pictureQ.get(0);
					if(renderFrames == true)
						renderer.renderFrame(p.y, p.u, p.v, p.width, p.height, p.width/2, p.height/2);
					duration = p.durationUsecs;
				}
			}
			// Caps a sleep at twice the running average once an average exists; with an average of
			// 33333 µs, a 100000 µs picture sleeps only 66666 µs.
			if(avg_duration!=0 && duration > 2 * avg_duration) duration = 2 * avg_duration;
			if(duration > 0) {
				// Splits microseconds into Thread.sleep's millisecond and nanosecond arguments:
				// 33333 µs becomes 33 ms and 333 µs, which is 333000 ns, always inside the 0 to
				// 999999 range.
				long millis = (long)(duration/1000);
				remainUsecs = duration - (1000 * millis);
				int nanos = (int)(remainUsecs*1000);
				try {
					Thread.sleep(millis, nanos);
				} catch (Exception e) {}
			}
			// The average is recomputed about every 2 s from that window's durations; passes that
			// rendered nothing add 0 and lower it.
			avg_duration_accum += duration;
			frame_count ++;
			if(now - last_update > 2) {
				avg_duration = avg_duration_accum/frame_count;
				last_update = now;
				frame_count = 0;
				avg_duration_accum = 0;
			}
		}
		Log.d(TAG, "displayPictures: done");
	}

	/**
	 * Passes the packet-loss fraction through unchanged to the activity for display.
	 */
	public void updateLostFraction(int lostFraction) {
		activity.updatePacketLossStatus(lostFraction);
	}

	/**
	 * Scans every installed codec for an encoder of "audio/mp4a-latm". Non-verbose mode returns at
	 * the first match; verbose mode logs every codec and type and finishes the scan before
	 * returning.
	 */
	private boolean chekcAudioEncoder(boolean verbose) {
		boolean found = false;
		int numCodecs = MediaCodecList.getCodecCount();
		int c = 0;
        for (c=0; c<numCodecs; c++) {
        	MediaCodecInfo i = MediaCodecList.getCodecInfoAt(c);
        	if(verbose)
        		Log.d(TAG, "chekcAudioEncoder: trying " + i.getName());
        	String types[] = i.getSupportedTypes();
        	for(int k= 0; k < types.length; k++) {
        		if(verbose)
        			Log.d(TAG, "chekcAudioEncoder: mediaCodec " + i.getName() + " trying type " + types[k]);
        		if(types[k].equals("audio/mp4a-latm")) {
        			if(i.isEncoder()) {
        				if(verbose)
        					Log.d(TAG, "chekcAudioEncoder: mediaCodec " + i.getName() + " supports aac encoder");
        				found = true;
        				if(verbose == false) return true;
        			}
        		}
        	}
        }
		return found;
	}

	/**
	 * Sets deliverCompressed when any non-encoder codec supports "video/avc", and does not change
	 * it otherwise. It then creates the native decoder; a 0 handle is reported as DECODE_ERROR and
	 * returned as-is, which disables the guarded native calls later on.
	 */
	private long createDecoder() {
		if(forceSoftwareDecode) {
			deliverCompressed = false;
		} else {
			int numCodecs = MediaCodecList.getCodecCount();
			int c = 0;
			for (c=0; c<numCodecs; c++) {
				MediaCodecInfo i = MediaCodecList.getCodecInfoAt(c);
				String types[] = i.getSupportedTypes();
				for(int k= 0; k < types.length; k++) {
					if(types[k].equals("video/avc")) {
						if(i.isEncoder() == false) {
							Log.d(TAG, "createDecoder: mediaCodec " + i.getName() + " supports avc decoder - turning on MediaCodec based decoding");
							deliverCompressed = true;
						}
					}
				}
			}
			if(!deliverCompressed) {
				Log.d(TAG, "createDecoder: using ffmpeg based decoding");
			}
		}
		long h = initDecoder(rtspUrl, srtpKey, saveFile, deliverCompressed, saveRawPcm);
		if(h == 0) {
			activity.handleError(DECODE_ERROR);
		} else {
			Log.d(TAG, "createDecoder: successfully created decoder");
		}
		return h;
	}

	/**
	 * Stores the surface and renderer first, because the display thread and HWDecoder render
	 * through them. A negative result from startPlaying is reported as CANNOT_CONNECT, and in that
	 * case no thread or audio session is started.
	 */
	public void startPreview(GLSurfaceView surface , GLRenderer renderer) {
		this.renderer= renderer;
		this.surface = surface;
		if(decoderHandle != 0) {
			Log.d(TAG, "startPreview: starting to decode");
			if(startPlaying(decoderHandle) < 0) {
				Log.d(TAG, "startPreview: failed");
				handleError(decoderHandle, CANNOT_CONNECT, "Unable to Connect to Camera");
			} else {
				// Resetting stopped lets a new display loop run after an earlier stopPreview.
				stopped = false;
				if(deliverCompressed) {
					Log.d(TAG, "startPreview: waiting for native to call handleCompressedFrame");
				} else {
					Log.d(TAG, "startPreview: starting a display thread");
					displayThread = new Thread(new Runnable() {
						@Override
						public void run() {
							displayPictures();
						}
					});
					displayThread.start();
				}
				renderFrames = true;
				start = System.currentTimeMillis();
				// Audio RTP starts only when both ports are non-zero, audio is not disabled and
				// isLync is false, so setLync has to be called before this method to have any
				// effect here.
				if(audioSelfRtpRecvPort != 0 && audioSelfRtpXmitPort != 0 && !disableAudio) {
					Log.d(TAG, "starting Audio RTP Session with audioMimeType " + audioMimeType );
					Log.d(TAG, " audioSelfRtpRecvPort " + audioSelfRtpRecvPort + " audioSelfRtpXmitPort " + audioSelfRtpXmitPort);
					Log.d(TAG, " audioSendTo " + audioSendTo + " audioRecvFrom " + audioRecvFrom);
					if(!isLync) {
					audioRtp.startAudioRTPSession(audioMimeType, audioSelfRtpRecvPort, audioSelfRtpXmitPort, audioRecvFrom, audioSendTo, srtpKey);
				}
				} else {
					Log.d(TAG, "*not* starting audio rtp: rtp xmit port = " + audioSelfRtpXmitPort + " recv port = " + audioSelfRtpRecvPort);
				}
			}
		}
	}

	/**
	 * Needs startPreview to have run first, since renderer is only set there; the flag change is
	 * seen by both the display loop and the renderer.
	 */
	public void startRendering(boolean rendering) {
		renderFrames = rendering;
		renderer.setDraw(renderFrames);
	}

	/**
	 * Behaves exactly like startRendering: the argument, not the method name, decides whether
	 * frames are drawn.
	 */
	public void stopRendering(boolean rendering) {
		renderFrames = rendering;
		renderer.setDraw(renderFrames);
	}

	/**
	 * These four methods forward directly to the AudioRtp session built in the constructor.
	 */
	public void stopAudio() {
		audioRtp.stopPlayback();
	}

	public void playAudio() {
		audioRtp.startPlayback();
	}

	public void stopAudioInput() {
		audioRtp.stopAudioInput();
	}

	public void startAudioInput() {
		audioRtp.startAudioInput();
	}

	/**
	 * decHandle is not used; only the error id reaches the activity, and only if the activity is
	 * non-null.
	 */
	private void handleError(long decHandle, int errorId, String err) {
		Log.d(TAG, "handleError: got an msg: "+ err);
		if(activity != null) {
			activity.handleError(errorId);
		}
	}

	private void updateRecTime(long decoHandle) {
		if(activity != null) {
			activity.showRecTime();
		}
	}

	/**
	 * Hands out a direct buffer of the requested size.
	 */
	@SuppressWarnings("unused")
	private ByteBuffer allocateDirect(int size) {
		return (ByteBuffer.allocateDirect(size));
	}
	@SuppressWarnings("unused")
	private void setupHWDecoder(int width, int height, ByteBuffer spsPps) {
		hwDecoder = new HWDecoder(width, height, spsPps);
	}
	@SuppressWarnings("unused")
	private void handleCompressedFrame(int length, long pts, int isKeyFrame) {
		if(hwDecoder != null) {
			if(compressedBuffer != null) {
				hwDecoder.handleCompressedFrame(compressedBuffer, length, pts, (isKeyFrame != 0));
			} else {
				Log.d(TAG, "handleCompressedFrame: compressedBuffer not yet initialized");
			}
		} else {
			Log.d(TAG, "handleCompressedFrame: called with null hwDecoder");
		}
     }

	/**
	 * Setting stopped ends the display loop on its next check. Native playback and the audio RTP
	 * session are stopped here too, but buffers and codecs are kept until release.
	 */
	public void stopPreview() {
		stopped = true;
		if(decoderHandle != 0) {
			Log.d(TAG, "stopPreview: stopping");
			stopPlaying(decoderHandle);
		}
		if(audioRtp != null) {
			audioRtp.stop();
		}
	}
	@SuppressWarnings("unused")
	public int getNumAudioBuffers() {
		return audioBufCount;
	}
	@SuppressWarnings("unused")
	public ByteBuffer getAudioBuffer(int size, int idx) {
		if(idx < 0 || idx >= audioBufCount) {
			return null;
		}
		if(audioBuffer[idx] == null) {
			Log.d(TAG, "getAudioBuffer: allocating direct idx " + idx + " size " + size);
			audioBuffer[idx] = ByteBuffer.allocateDirect(size);
			audioBufferSize[idx] = size;
		}
		return audioBuffer[idx];
	}

	@SuppressWarnings("unused")
	public int openAudio(int sampleFreq, int numChannels, int numBytesPerSample, boolean bigEndian) {
		int config = AudioFormat.CHANNEL_OUT_MONO;
		if(numChannels == 1) {
			config = AudioFormat.CHANNEL_OUT_MONO;
		} else {
			config = AudioFormat.CHANNEL_OUT_STEREO;
		}
		int format = AudioFormat.ENCODING_PCM_8BIT;
		if(numBytesPerSample == 2) {
			format = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			format = AudioFormat.ENCODING_PCM_8BIT;
		}
	    int intSize = AudioTrack.getMinBufferSize(sampleFreq, config, format);
	    if(intSize != AudioTrack.ERROR_BAD_VALUE && intSize != AudioTrack.ERROR) {
		    try {
		    	Log.d(TAG, "openAudio: opening with sampleFreq " + sampleFreq + " numChannels " + numChannels + " numBytesPerSample " + numBytesPerSample + " intSize " + intSize);
		    	audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleFreq, config, format, intSize, AudioTrack.MODE_STREAM);
		    	// An AudioTrack that failed to initialize is released and dropped; playback is
		    	// then skipped, but in record mode the encoder is still created below.
		    	if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
		    		Log.d(TAG, "openAudio: audiotrack not initialized correctly");
		    		audioTrack.release();
		    		audioTrack = null;
		    	}
		    	// The AAC encoder exists only in record mode. Failing to create it leaves playback
		    	// working and simply stops the recording of audio.
		    	if(aacEncodeAvaialble && recordMode == true) {
		    		try {
		    			aacEncoder = new HWAudioEncoder(sampleFreq, numChannels, aacbitRate, numBytesPerSample);
		    			int aacInputBufferSize = aacEncoder.getInputBufferSize();
		    		    Log.e(TAG, "openAudio: instantiated hardware encoder: bufferSize " + aacInputBufferSize);
		    		    // When the encoder's input buffer is larger, the track is rebuilt with
		    		    // that size and that size is returned. For example, a minimum of 3528
		    		    // against an encoder buffer of 8192 gives a track of 8192 and a return
		    		    // value of 8192.
		    		    if(intSize < aacInputBufferSize) {
			    			if(audioTrack != null) {
			    				Log.e(TAG, "openAudio: aacInputBufferSize is > audioTrack intSize - reinstantiating audioTrack");
			    				intSize = aacInputBufferSize;
			    				audioTrack.release();
			    				try {
			    					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleFreq, config, format, intSize, AudioTrack.MODE_STREAM);
							    	if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
							    		Log.d(TAG, "openAudio: audiotrack not initialized correctly");
							    		audioTrack = null;
							    	}
							    } catch(Exception e) {
							    	Log.e(TAG, "openAudio", e);
							    	audioTrack = null;
							    }
		    				}
		    		    }
		    		} catch(Exception e) {
		    			Log.e(TAG, "openAudio: failed to instantiate hardware encoder");
		    			aacEncoder = null;
		    		}
		    	}
		    	audioMgr = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		    	int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		    	Log.d(TAG, "openAudio: returning " + intSize + " current volume = " + currentVolume);
		    } catch(Exception e) {
		    	Log.e(TAG, "openAudio", e);
		    	audioTrack = null;
		    	intSize = -1;
		    }
		} else {
		    Log.e(TAG, "openAudio: cannot get min buffer size");
		    intSize = -1;
	    }
	    return intSize;
	}

	/**
	 * Replaces the stored manager with the one owned by the AudioRtp session.
	 */
	public AudioManager getAudioManager() {
		audioMgr = audioRtp.getAudioMgr();
		return audioMgr;
	}

	private void muteUnmuteAudioOutput(boolean what) { //Unused
		if(audioMgr != null) {
			audioMgr.setStreamMute(AudioManager.STREAM_MUSIC, what);
			return;
		}
	}

	@SuppressWarnings("unused")
	public void handleAudioFrame(long pts, int len, int idx) {
		int ret;
		if(idx < 0 || idx >= audioBufCount) {
			Log.d(TAG, "handleAudioFrame: invalid buf idx " + idx);
			Log.d(TAG, "handleAudioFrame: pts " + pts + " len " + len + " idx " + idx);
			return;
		}
		audioBuffer[idx].rewind();
	    byte arr[];
	    if(audioBuffer[idx].hasArray()) {
	    	arr = audioBuffer[idx].array();
	    } else {
	    	// Direct buffers have no backing array, so the whole allocated buffer is copied, not
	    	// just len bytes.
	    	arr = new byte[audioBufferSize[idx]];
	    	audioBuffer[idx].get(arr);
	    }
	    if(audioTrack != null) {
	    	if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
	    		Log.d(TAG, "handleAudioFrame: starting to play audio");
	    		audioTrack.play();
	    	}
	   		// In MODE_STREAM, write blocks until the data is queued; error codes are logged and
	   		// the frame is not retried.
	   		ret = audioTrack.write(arr, 0, len);
	    	if(ret == AudioTrack.ERROR_INVALID_OPERATION || ret == AudioTrack.ERROR_BAD_VALUE ) {
	   			Log.d(TAG, "handleAudioFrame: audioTrack.write failed: "+ ret);
	   		}
    	} else {
    		Log.d(TAG, "handleAudioFrame called with null audioTrack");
    	}
    	if(aacEncoder != null) {
    		if(!saveRawPcm) {
    			aacEncoder.handleAudioUncompressedFrame(arr, pts, len);
    		}
    	}
	}
	@SuppressWarnings("unused")
	public ByteBuffer getCompressedBuffer(int size) {
		if(compressedBuffer == null) {
			compressedBuffer = ByteBuffer.allocateDirect(size);
			Log.d(TAG, "getCompressedBuffer: allocating buffer of size " + size);
		}
		return compressedBuffer;
	}


    /**
     * Frees the native decoder, then the Java-side codecs, track and RTP session, and is meant to
     * come after stopPreview.
     */
    public void release() {
    	Log.d(TAG, "releasing..");
    	if(decoderHandle != 0) {
    		finalizeDecoder(decoderHandle);
    	}
    	if(hwDecoder != null) {
    		hwDecoder.release();
       	}
    	if(audioTrack != null) {
    		audioTrack.release();
       	}
    	if(aacEncoder != null) {
    		aacEncoder.release();
       	}
    	if(audioRtp != null) {
    		audioRtp.stop();
       	}
    }
    /**
     * Decodes AVC with MediaCodec and no output surface, so decoded frames arrive as readable
     * ByteBuffers. Input is queued on the caller's thread. Output is drained, copied into Y, U and
     * V planes and rendered on a dequeue thread that starts after the first queued frame.
     */
    public class HWDecoder {
    	private MediaCodec mCodecc = null;
    	private ByteBuffer inputBuffers[];
    	private ByteBuffer outputBuffers[];
    	private Thread dequeueThread = null;
    	private volatile boolean dqstopped = false;
    	private ByteBuffer y = null;
    	private ByteBuffer u = null;
    	private ByteBuffer v = null;
    	private MediaFormat mFormat;
		private MediaCodec.BufferInfo mInfo;
		private int width;
		private int height;
		private int colorFormat;
		private int stride;
		private int sliceHeight;

		/**
		 * Codec-specific data goes in as "csd-0" before configure, and input and output buffer
		 * arrays are fetched once the codec has started. Any Throwable is rethrown unchecked
		 * through sneakyThrow.
		 */
		public HWDecoder(int width, int height, ByteBuffer spsPps) {
    		try {
    			Log.d(TAG, "HWDecoder: creating decoder");
                mCodecc = MediaCodec.createDecoderByType("video/avc");
                Log.d(TAG, "HWDecoder: creating format with resolution " + width + "x" + height);
                mFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                mInfo = new MediaCodec.BufferInfo();
                mFormat.setByteBuffer("csd-0", spsPps);
                mCodecc.configure(mFormat, null, null, 0);
                mCodecc.start();
                inputBuffers = mCodecc.getInputBuffers();
                outputBuffers = mCodecc.getOutputBuffers();
                Log.d(TAG, "HWDecoder: numInputBuffers = "+ inputBuffers.length + " numOutputBuffers = "+ outputBuffers.length);
    		} catch(Throwable t) {
    			throw sneakyThrow(t);
    		}
		}

		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
			// At the call site T is inferred as RuntimeException, and erasure makes the cast do
			// nothing, so t itself is thrown; the return type only lets callers write "throw
			// sneakyThrow(t)".
			throw (T) t;
		}

		/**
		 * Signals the dequeue loop and waits up to 1 s for it. That loop checks dqstopped only
		 * between dequeueOutputBuffer calls, which wait with no timeout, so the join can time out
		 * before the codec is stopped.
		 */
		public void release() {
			if (dequeueThread != null && dequeueThread.isAlive()) {
				dqstopped = true;
				try {
					dequeueThread.join(1000);
				} catch (Exception e) {
					Log.d(TAG, "HWAudioEncoder: release: caught " + e);
				}
			}
			if(mCodecc != null) {
				mCodecc.stop();
				mCodecc.release();
				mCodecc = null;
			}
		}

		/**
		 * Waits with no timeout for a free input buffer, copies the frame into it and queues it
		 * with its pts, then clears the shared source buffer for the next frame.
		 */
		public void handleCompressedFrame(ByteBuffer in, int len, long pts, boolean isKeyFrame) {
			if(mCodecc != null) {
				int inIndex = mCodecc.dequeueInputBuffer(-1);
				if(inIndex >= 0) {
					ByteBuffer b = inputBuffers[inIndex];
					int toXfer = len;
					// Oversized frames are cut down to the input buffer's limit: a 70000-byte
					// frame meeting a limit of 65536 queues only 65536 bytes.
					if(b.limit() < len) {
						toXfer = b.limit();
						Log.d(TAG, "handleCompressedFrame: input has less remaining("+ b.limit() +") than comprsd length "+ len);
					}
					b.clear();
					b.put(in.array(), 0, toXfer);
					in.clear();
					// Flag value 1 is MediaCodec's key-frame flag, so only key frames carry it.
					mCodecc.queueInputBuffer(inIndex, 0, toXfer, pts, isKeyFrame ? 1 : 0);
					if(dequeueThread == null) {
						dequeueThread = new Thread(new Runnable() {
							@Override
							public void run() {
								setThreadPriorityToRealTimeDisplay();
								// The loop ends when release sets dqstopped or on the first
								// exception from dequeueVideoFrame.
								while(dqstopped == false) {
									try {
										dequeueVideoFrame();
									} catch(Exception e) {
										Log.d(TAG, "dequeueVideoFrame: caught exception " + e);
										break;
									}
								}
							}
						});
						dequeueThread.start();
					}
				} else {
					Log.d(TAG, "handleCompressedFrame: unable to dequeue input");
				}

			}
		}
		/**
		 * Waits with no timeout for output and returns either the buffer index or the MediaCodec
		 * info code.
		 */
		public int dequeueVideoFrame() {
			int outIndex = mCodecc.dequeueOutputBuffer(mInfo, -1);
			switch(outIndex) {
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.d(TAG, "dequeueVideoFrame: New format " + mCodecc.getOutputFormat());
					MediaFormat format = mCodecc.getOutputFormat();
                	// The planes are sized from the reported width and height; for example,
                	// 1280x720 gives 921600 bytes for Y and 230400 bytes each for U and V.
                	colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                	width = format.getInteger(MediaFormat.KEY_WIDTH);
                	height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : 0;
                    sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : 0;
                	// Plane buffers follow the codec's reported size; a stride or slice height that
                	// is missing, or 0 or less, falls back to width and height.
                	y = ByteBuffer.allocateDirect(width * height);
                	u = ByteBuffer.allocateDirect(width/2 * height/2);
                	v = ByteBuffer.allocateDirect(width/2 * height/2);
                	if(stride <= 0) stride = width;
                	if(sliceHeight <= 0) sliceHeight = height;
                    break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
					outputBuffers = mCodecc.getOutputBuffers();
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					if(outIndex >= 0) {
						showFrame(outIndex);
						mCodecc.releaseOutputBuffer(outIndex, false);
					} else {
						Log.d(TAG, "dequeueVideoFrame: dequeueOutputBuffer returned error");
						break;
					}
			}
			return outIndex;
		}
		/**
		 * Depends on a format-change event having allocated y, u and v first. Buffers shorter than
		 * width*height*3/2 (1382400 bytes at 1280x720) are skipped. A backing array is read as
		 * planar Y, then U, then V, each chroma plane a quarter of Y; otherwise native code
		 * converts the frame using colorFormat.
		 */
		private void showFrame(int outIndex) {
			ByteBuffer buf = outputBuffers[outIndex];
			if(mInfo.size > 0) {
				buf.rewind();
				if(mInfo.size < (width*height*3/2)) {
					Log.d(TAG, "showFrame: not enough bytes in framebuffer ");
				} else {
					try {
						if(buf.hasArray()) {
							y.put(buf.array(), 0, width * height);
							u.put(buf.array(), width * height, width * height/4);
							v.put(buf.array(), width * height + width * height/4, width * height/4);
						} else {
							byteBufferCopyFrame(y, u, v, buf, width, height, colorFormat);
						}
						buf.clear();
						// Rendering happens on this dequeue thread, not on the display thread used
						// in software mode.
						renderer.renderFrame(y, u, v, width, height, width/2, height/2);
					} catch(Exception e) {
						Log.e(TAG, "showFrame: caught ", e);
					}
				}
			}
		}
    }

	/**
	 * Encodes recorded PCM to AAC with MediaCodec. Input arrives through
	 * handleAudioUncompressedFrame, and a dequeue thread drains the output. The codec-config
	 * buffer supplies the ADTS fields, and each encoded frame goes to native saveAudioFrame, or to
	 * an ADTS file when saveFromJava is set.
	 */
	public class HWAudioEncoder {
		private MediaCodec mCodecc = null;
		private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
		private BufferedOutputStream bos = null;
		private boolean gotConfig = false;
		private Thread dequeueThread = null;
		private volatile boolean dqstopped = false;
		private final boolean saveFromJava = false;
		private MediaFormat mFormat;
		private ByteBuffer[] inputBuffers;
		private ByteBuffer[] outputBuffers;
		private int adts_version;
		private int adts_profile;
		private int adts_freq;
		private int adts_channel_msbit_1;
		private int adts_channel_lsbits_2;
		private int adts_channel;
		private int adts_protection;
		private int buffer_fullness_msbits_5;
		private int buffer_fullness_lsbits_6;
		private int bytesPerSample;
		private int sampleRate;

		/**
		 * Tries the AAC profiles in order, starting with LC, until configure accepts one. If none
		 * is accepted, the codec is released and an Exception is thrown.
		 */
		public HWAudioEncoder(int sampleRate, int numChannels, int bitRate, int bytesPerSample) throws Exception {
			mCodecc = MediaCodec.createEncoderByType("audio/mp4a-latm");
			Log.d(TAG, "HWAudioEncoder: creating format with sampleRate " + sampleRate + " numChannels " + numChannels);
			mFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, numChannels);
			Log.d(TAG, "HWAudioEncoder: creating format with bitRate " + bitRate);
			mFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			int[] aacProfiles = {
				MediaCodecInfo.CodecProfileLevel.AACObjectLC,
				MediaCodecInfo.CodecProfileLevel.AACObjectERLC,
				MediaCodecInfo.CodecProfileLevel.AACObjectHE,
				MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS,
				MediaCodecInfo.CodecProfileLevel.AACObjectELD,
				MediaCodecInfo.CodecProfileLevel.AACObjectLD,
				MediaCodecInfo.CodecProfileLevel.AACObjectLTP,
				MediaCodecInfo.CodecProfileLevel.AACObjectMain,
				MediaCodecInfo.CodecProfileLevel.AACObjectScalable,
				MediaCodecInfo.CodecProfileLevel.AACObjectSSR
			};
			boolean succeeded = false;
			for(int aacProfile : aacProfiles){
				try {
					mFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
	                mCodecc.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	                Log.d(TAG, "HWAudioEncoder: configure with profile " + aacProfile + " succeeded");
	                succeeded = true;
					break;
				} catch(Exception e) {
					Log.d(TAG, "HWAudioEncoder: configure with profile " + aacProfile + " failed");
				}
			}
			if(succeeded == false) {
				mCodecc.release();
				throw new Exception("HWAudioEncoder: could not configure encoder");
			}
			mCodecc.start();
            inputBuffers = mCodecc.getInputBuffers();
            outputBuffers = mCodecc.getOutputBuffers();
            this.sampleRate = sampleRate;
            this.bytesPerSample = bytesPerSample;

		}

		/**
		 * Reports the capacity of the first input buffer, or 0 before the codec has started.
		 */
		public int getInputBufferSize() {
			int bufSize = 0;
			if(mCodecc!= null) {
				if(inputBuffers != null) {
					bufSize = inputBuffers[0].capacity();
					Log.d(TAG, "HWAudioEncoder: getInputBufferSize: returning " + bufSize);
				}
			}
			return bufSize;
		}
		/**
		 * The output stream is closed only when a dequeue thread was still running; the codec
		 * itself is always stopped and released.
		 */
		public void release() {
			if (dequeueThread != null && dequeueThread.isAlive()) {
				dqstopped = true;
				try {
					dequeueThread.join(1000);
					if(bos != null) {
						try {
							bos.close();
						} catch(Exception e) {}
					}
				} catch (Exception e) {
					Log.d(TAG, "HWAudioEncoder: release: caught " + e);
				}
			}
			if(mCodecc != null) {
				mCodecc.stop();
				mCodecc.release();
				mCodecc = null;
			}
		}


		/**
		 * Waits with no timeout for an input buffer, and truncates PCM longer than its limit. The
		 * dequeue thread is started on the first call, even if that call could not queue input.
		 */
		public void handleAudioUncompressedFrame(byte[] in, long pts, int len) {
			if(mCodecc != null) {
				int inIndex = mCodecc.dequeueInputBuffer(-1);
				if(inIndex >= 0) {
					ByteBuffer b = inputBuffers[inIndex];
					int toXfer = len;
					if(b.limit() < len) {
						toXfer = b.limit();
						Log.d(TAG, "handleAudioUncompressedFrame: input has less limit(" + b.limit() + ") than uncomprsd length " + len);
					}
					b.clear();
					b.put(in, 0, toXfer);
					mCodecc.queueInputBuffer(inIndex, 0, toXfer, pts, 0);
				} else {
					Log.d(TAG, "handleAudioUncompressedFrame: unable to dequeue input");
				}
				if(dequeueThread == null) {
					dequeueThread = new Thread(new Runnable() {
						@Override
						public void run() {
							setThreadPriorityToRealTimeAudio();
							while(dqstopped == false) {
								try {
									dequeueAudioFrame();
								} catch(Exception e) {
									Log.d(TAG, "dequeueAudioFrame: caught exception " + e);
									break;
								}
							}
						}
					});
					dequeueThread.start();
				}
			}
		}

		/**
		 * Mirrors dequeueVideoFrame: format changes are only logged, buffer-array changes are
		 * refreshed, and data buffers are handled and then released.
		 */
		public int dequeueAudioFrame() {
			int outIndex = mCodecc.dequeueOutputBuffer(mInfo, -1);
			switch(outIndex) {
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					Log.d(TAG, "dequeueAudioFrame: New format " + mCodecc.getOutputFormat());
					break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "dequeueAudioFrame: INFO_OUTPUT_BUFFERS_CHANGED");
					outputBuffers = mCodecc.getOutputBuffers();
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					if(outIndex >= 0) {
						handleCompressedAudioFrame(outIndex);
						mCodecc.releaseOutputBuffer(outIndex, false);
					} else {
						Log.d(TAG, "dequeueAudioFrame: dequeueOutputBuffer returned error");
						break;
					}
			}
			return outIndex;
		}

		/**
		 * The config buffer starts with a 2-byte AudioSpecificConfig: 5 bits of object type, 4
		 * bits of frequency index and 4 bits of channel configuration. For bytes 0x12 0x10 this
		 * gives profile 2 (LC), frequency index 4 (44100 Hz) and channel 2.
		 */
		private void handleCompressedAudioFrame(int outIndex) {
			if((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && mInfo.size >= 2) {
				// codec CSD information
				ByteBuffer buf = outputBuffers[outIndex];
				buf.rewind();
				byte[] ASC = new byte[2];
				buf.get(ASC);
				//bin(2)  MPEG-2 Audio 0x01|MPEG-4 Audio 0x00;
				adts_version = 0;
				//bin(2)  Layer always set to ‘00’
				//bin (1) 0 == CRC, 1 == no CRC
				adts_protection = 1;
				//bin (2) object type – 1 == AAC Main, 2 == AAC LC, 3 == AAC SSR...
				adts_profile = ASC[0]>>3;
				//bin (4) sample rate index...
				adts_freq = ((ASC[0] & 0x07) << 1 ) | ((ASC[1] & 0xFF) >> 7);
				//bin (4) channel configuration...
				adts_channel = (ASC[1] & 0x78 ) >> 3;
				// ADTS stores the 3-bit channel value across two bytes, 1 bit at the end of one
				// and 2 bits at the start of the next, so it is split here.
				adts_channel_msbit_1 = (adts_channel & 0x04) >> 2;
				adts_channel_lsbits_2 = adts_channel & 0x03;

				//bin (1) if (adts_version == 0){ copyright id
				//bin (1) copyright start
				//bin (13) frame length -- (adts_header 7 bytes + raw_data_block)
				//bin (11) buffer full 0x7FF for VBR
				buffer_fullness_msbits_5 = 0x1F;
				// 0x1F and 0x3F together form the 11-bit fullness value 0x7FF, split 5 and 6 bits
				// to match the header bytes that hold them.
				buffer_fullness_lsbits_6 = 0x3F;
				//bin(2) number of frames - 1. AAC can have from 1 to 4 raw_data_block in a frame of data
				Log.d(TAG, "handleCompressedAudioFrame: codec config profile = " + adts_profile + " freq " + adts_freq + " channel " + adts_channel);
				gotConfig = true;

			} else {
				// Since saveFromJava is a constant false, encoded frames take the saveAudio path
				// to native code.
				if(mInfo.size > 0) {
					ByteBuffer buf = outputBuffers[outIndex];
					buf.rewind();
					if(saveFromJava) {
						saveFrame(buf);
					} else {
						try {
							saveAudio(buf);
							buf.clear();
						} catch(Exception e) {
							Log.e(TAG, "handleCompressedAudioFrame: caught ", e);
						}
					}
				}
			}
		}

		private void saveAudio(ByteBuffer b) {
			// Hands the encoded payload, its size and pts, and the parsed config fields to native
			// code with the decoder handle.
			saveAudioFrame(decoderHandle, b, mInfo.size, mInfo.presentationTimeUs, adts_profile, adts_freq, adts_channel);
		}
		/**
		 * Appends frames to out.aac in external storage; the file is opened once per encoder and
		 * overwritten rather than appended to. When config has arrived, each frame is preceded by
		 * a 7-byte ADTS header.
		 */
		private void saveFrame(ByteBuffer b) {
			int size = mInfo.size;
			String filename = Environment.getExternalStorageDirectory().getPath() + System.getProperty("file.separator") + "out.aac";
	        try {
	        	if(bos == null) {
	        		Log.d(TAG, "saveFrame: opening " + filename + " externalStorage = " + Environment.getExternalStorageDirectory().getAbsolutePath());
	        		FileOutputStream fos = new FileOutputStream(new File(filename), false);
	        		bos = new BufferedOutputStream(fos);
	        	}
	        	if(gotConfig) {
	        		size += 7;
	        		size &= 0x1FFF;
	        		// The 13-bit frame length includes the 7-byte header: a 371-byte payload gives
	        		// 378 (0x17A), which splits into 0, 0x2F and 2.
	        		final int frame_length_msbits_2 = (size >> 11) & 0x03;
	        		final int frame_length_msbits_3_10 = (size >> 3) & 0xFF;
	        		final int frame_length_lsbits_3 = (size & 0x07);
			        // Byte 0 and the top of byte 1 are the 12-bit sync word; with version 0 and
			        // protection 1, byte 1 is 0xF1, meaning no CRC and a 7-byte header.
			        byte[] adts = new byte[]{(byte) 0xFF, (byte) ((byte)0xF0
			                                           | (byte) (adts_version << 3)
			                                           | (byte) adts_protection),
		                        (byte) (((adts_profile & 0x03) << 6)
		                              | (byte) ((adts_freq << 2)
		                              | (byte) adts_channel_msbit_1)),
			                    (byte) ((adts_channel_lsbits_2 << 6)
			                          | (byte) (frame_length_msbits_2)),
			                   (byte) (frame_length_msbits_3_10),
			                   (byte) ((frame_length_lsbits_3 << 5)
			                         | (byte) buffer_fullness_msbits_5),
			                   (byte) (buffer_fullness_lsbits_6 << 2)};
					bos.write(adts);
	        	} else {
	        		// Without config from the encoder, raw AAC is written with no header.
	        		Log.d(TAG, "saveFrame: no config information from encoder");
	        	}
	        	if(b.hasArray()) {
	    	        byte[] arr = b.array();
					bos.write(arr, 0, size);
	        	} else {
	        		byte[] bb = new byte[size];
	        		b.get(bb);
					bos.write(bb);
	        	}
	        	Log.d(TAG, "saveFrame: wrote frame " + size + " to " + filename);
			} catch(Exception e) {
				Log.e(TAG, "saveFrame", e);
			}
		}
	}

    /**
     * One pooled I420 picture: Y, U and V planes at the stored size, plus the sleep duration and
     * pts of the frame last copied in. idx only identifies the picture in logs.
     */
    public class VideoPicture {
		int idx;
		ByteBuffer y;
		ByteBuffer u;
		ByteBuffer v;
		int width;
		int height;
		int durationUsecs;
		long pts;

		public VideoPicture(int idx) {
			this.idx = idx;
			this.width = 0; this.height = 0;
		}
	}

    /**
     * As used above, initDecoder returns 0 on failure, startPlaying returns a negative value on
     * failure, and copyFrame returns 0 on success.
     */
    private native long initDecoder(String url, String srtpKey, String saveFile, boolean deliverCompressed, boolean saveRawPcm);
    private native int  startPlaying(long decoder);
    private native void stopPlaying(long decoder);
    private native void finalizeDecoder(long decoder);
    private native void saveAudioFrame(long decoder, ByteBuffer buf, int size, long pts, int adts_profile, int adts_freq, int adts_channel );
    private native void byteBufferCopyFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v, ByteBuffer src, int width, int height, int colorFormat);
    private native int copyFrame(long decoder, long avFrame, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height);

}
