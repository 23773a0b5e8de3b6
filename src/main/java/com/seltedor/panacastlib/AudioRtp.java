/*
 * Runs a two-way voice session over RTP on Android. Microphone PCM is captured with AudioRecord,
 * encoded by a MediaCodec encoder or by native code, and handed to a native RTP layer. Incoming
 * frames come back from native code through callbacks; a MediaCodec decoder or native code decodes
 * them, and the PCM is written to an AudioTrack. startAudioRTPSession opens the playback side,
 * then the capture side, then the native session, and only then starts the sender and playback
 * threads, so both threads see a valid native handle. The volatile stopped flag is shared by both
 * threads, and stop() joins them before closing the native handle and releasing codecs and audio
 * devices.
 */
package com.seltedor.panacastlib;

import static android.media.AudioFormat.CHANNEL_IN_MONO;
import static android.media.AudioFormat.CHANNEL_IN_STEREO;
import static android.media.AudioFormat.CHANNEL_OUT_MONO;
import static android.media.AudioFormat.CHANNEL_OUT_STEREO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static android.media.AudioFormat.ENCODING_PCM_8BIT;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Holds one session at a time. The audio devices, the codecs, the native handles and the four
 * frame slots are instance fields that start and stop set up and tear down.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioRtp {
	private static final String TAG = AudioRtp.class.getSimpleName();
	private AudioTrack audioOutTrack = null;
	private AudioManager audioMgr = null;
	private AudioRecord audioInRecord = null;
	/**
	 * Used only by the diagnostic probes listAudioRecord and listAudioTrack, not by session setup.
	 */
	private static int mSampleRates []= new int[] { 8000, 11025, 16000, 22050, 24000, 44100 };
	private int _sampleFreq;
	/**
	 * Read in the loops of the sender and playback threads. It is volatile so that a write from
	 * stop() on another thread ends those loops.
	 */
	protected volatile boolean stopped = false;
	private Thread rtpSenderThread = null;
	private Thread audioPlaybackThread = null;
	private HWAudioEncoder hwEncoder = null;
	private HWAudioDecoder hwDecoder = null;
	/**
	 * Both handles are assigned the same value from openRtpNative. Zero means there is no native
	 * session, and the send paths check for that.
	 */
	private long rtpXmitHandle = 0;
	private long rtpRecvHandle = 0;
	/**
	 * Four slots are shared with native code, which addresses them by idx. audioBufferAllocSize
	 * and audioBufferLen are parallel arrays holding each slot's size and its last frame length.
	 */
	private final int audioBufCount = 4;
	private ByteBuffer audioBuffer[] = new ByteBuffer[audioBufCount];
	private int audioBufferAllocSize[] = new int[audioBufCount];
	private int audioBufferLen[] = new int[audioBufCount];
	private String srtpKey = null;
	/**
	 * Set by openAudioOut. playbackAudio uses half of it as the amount to write before calling
	 * play().
	 */
	private int audioOutTrackBufferSize;
	/**
	 * Running total of bytes written by playbackAudio. It drives both the start threshold and the
	 * playout-delay estimate.
	 */
	private int bytesPlayed = 0;
	/**
	 * Reports whether the platform AEC effect stayed enabled after openAudioIn turned it on.
	 * startAudioRTPSession uses it to decide whether native AEC is needed.
	 */
	private boolean deviceAecEnabled = false;
	private boolean nativeAecEnabled = false;
	/**
	 * With its default of true, native AEC is opened whenever the device AEC is not enabled.
	 * forceNativeAec, set in openAudioIn for one device model, opens it even when the device AEC
	 * is enabled.
	 */
	private boolean tryNativeAec = true;
	private boolean forceNativeAec = false;
	/**
	 * Both flags are volatile because callers toggle them while the worker threads read them.
	 * Clearing them mutes playback or input without closing anything.
	 */
	private volatile boolean playAudio = true;
	private volatile boolean sendAudio = true;
	/**
	 * Set in playbackAudio when every written sample has already played. The playback thread then
	 * skips one sleep and clears the flag again.
	 */
	private boolean speedUp = false;


	/**
	 * The activity is used only to fetch the AudioManager.
	 */
	public AudioRtp(GLPlayer activity){
		audioMgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	public AudioManager getAudioMgr() {
		return audioMgr;
	}

	public void setAudioMgr(AudioManager audioMgr) {
		this.audioMgr = audioMgr;
	}

	/**
	 * While this is false, playbackAudio drops its writes. Frames are still received and decoded,
	 * and far-end AEC feeding still runs.
	 */
	public void stopPlayback() {
		playAudio = false;
	}

	public void startPlayback() {
		playAudio = true;
	}

	/**
	 * While this is false, the sender thread keeps sending packets but fills them with zeros of
	 * the same size. The encoder pts and the packet rate therefore continue unchanged.
	 */
	public void stopAudioInput() {
		sendAudio = false;
	}

	public void startAudioInput() {
		sendAudio = true;
	}

	/**
	 * Returns the platform minimum buffer size on success and -1 on failure. The track itself is
	 * created with the larger audioOutTrackBufferSize, as a streaming track on the voice-call
	 * stream.
	 */
	private int openAudioOut(int sampleFreq,int numChannels,int numBytesPerSample) {
		int bufferSize = -1;

		int channelConfig = (numChannels == 1 ? CHANNEL_OUT_MONO : CHANNEL_OUT_STEREO);
		int audioFormat = numBytesPerSample == 2 ? ENCODING_PCM_16BIT : ENCODING_PCM_8BIT;
		int minBufferSize = bufferSize = AudioTrack.getMinBufferSize(sampleFreq, channelConfig, audioFormat);

		if(bufferSize == AudioTrack.ERROR_BAD_VALUE || bufferSize == AudioTrack.ERROR){
			Log.d(TAG, "openAudioOut: invalid bufferSize");
			bufferSize = -1;
		}
		else {
			// The track buffer is 1.5 times the minimum, rounded up to a whole frame. Example: a
			// minimum of 1001 with stereo 16-bit (4-byte frames) gives 1501 after truncation. 1501
			// % 4 = 1, so 3 bytes are added, giving 1504.
			double numBufs = 1.5;
			audioOutTrackBufferSize = (int)((double)minBufferSize * numBufs);	// integer truncation
			int frameSizeInBytes = numChannels * numBytesPerSample;
			int r = audioOutTrackBufferSize % frameSizeInBytes;
			if(r != 0) {
				audioOutTrackBufferSize = audioOutTrackBufferSize + (frameSizeInBytes - r);
			}

			Log.d(TAG, "openAudioOut: numBufs = " + numBufs + " minimum buffer size = " + minBufferSize + "; audioOutTrackBufferSize = " + audioOutTrackBufferSize + "; frameSizeInBytes = " + frameSizeInBytes);
			try {
				Log.d(TAG, "openAudioOut: opening with sampleFreq " + sampleFreq + " numChannels " + numChannels + " numBytesPerSample " + numBytesPerSample + " bufSize " + bufferSize);
				Log.d(TAG, "openAudioOut: sample rate: " + sampleFreq + " channel config: " + (channelConfig == CHANNEL_OUT_MONO ? "mono" : "stereo") + " audioFormat: " + (audioFormat == ENCODING_PCM_16BIT ? "16bit" : "8bit") + " bufferSize " + audioOutTrackBufferSize);
				audioOutTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
						sampleFreq, channelConfig, audioFormat, audioOutTrackBufferSize, AudioTrack.MODE_STREAM);
				// A track that fails to initialize may still be constructed without an exception,
				// so its state is checked. The track is then released to free its native
				// resources.
				if(audioOutTrack.getState() != AudioTrack.STATE_INITIALIZED){
					Log.d(TAG, "openAudioOut: could not initialize successfully");
					audioOutTrack.release();
					audioOutTrack = null;
					bufferSize = -1;
				}
				else {
					Log.d(TAG, "openAudioOut: returning " + bufferSize);
				}


			} catch (Exception e) {
				Log.e(TAG, "openAudio", e);
				audioOutTrack = null;
				bufferSize = -1;
			}
		}
		return bufferSize;
	}

	/**
	 * Returns the platform minimum size, which is also the record buffer size, or -1 on failure.
	 * On success it also tries to attach the noise suppressor, AEC and AGC effects to the record
	 * session and sets deviceAecEnabled.
	 */
	private int openAudioIn(int sampleFreq,int numChannels,int numBytesPerSample) {
		int bufSize = -1;
		int channelConfig = (numChannels == 1 ? CHANNEL_IN_MONO : CHANNEL_IN_STEREO);
		int audioFormat = numBytesPerSample == 2 ? ENCODING_PCM_16BIT : ENCODING_PCM_8BIT;
		int minBufSize = AudioRecord.getMinBufferSize(sampleFreq, channelConfig, audioFormat);

		if (minBufSize == AudioRecord.ERROR_BAD_VALUE || minBufSize == AudioRecord.ERROR) {
			Log.d(TAG, "openAudioIn: invalid bufferSize");
		} else {
			Log.d(TAG, "openAudioIn: device mfg = " + Build.MANUFACTURER + "; device model = " + Build.MODEL);
			try {
				// The VOICE_COMMUNICATION source is used here. The listAudioRecord probe uses
				// VOICE_CALL instead.
				int audSrc = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				Log.d(TAG, "openAudioIn: opening with sampleFreq " + sampleFreq + " numChannels " + numChannels + " numBytesPerSample " + numBytesPerSample + " intSize " + minBufSize);
				Log.d(TAG, "openAudioIn: opening with sampleFreq " + sampleFreq + " channelConfig " + channelConfig + " audioFormat " + audioFormat + " intSize " + minBufSize);
				Log.d(TAG, "openAudioIn: sample rate: " + sampleFreq + " channel config: " + (channelConfig == CHANNEL_IN_MONO ? "mono" : "stereo") + " audioFormat: " + (audioFormat == ENCODING_PCM_16BIT ? "16bit" : "8bit") + " bufferSize " + minBufSize);
				audioInRecord = new AudioRecord(audSrc, sampleFreq, channelConfig, audioFormat, minBufSize);
				if (audioInRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.d(TAG, "openAudioIn: invalid state");
					audioInRecord.release();
					audioInRecord = null;
					bufSize = -1;
				}
				else {
					bufSize = minBufSize;
					Log.d(TAG, "openAudioIn: bufSize " + bufSize);
					// Effect failures are caught here, separately from the outer try. A record
					// that opened still returns its buffer size even if no effect could be
					// enabled.
					try {
						boolean noiseSuppressorAvailable = NoiseSuppressor.isAvailable();
						Log.d(TAG, "openAudioIn: noiseSuppressorAvailable = " + noiseSuppressorAvailable);
						if (noiseSuppressorAvailable) {
							// Each effect is created only when the platform reports it available.
							// create can still return null, so the result is checked.
							NoiseSuppressor ns = NoiseSuppressor.create(audioInRecord.getAudioSessionId());
							if (ns != null) {
								ns.setEnabled(true);
								Log.d(TAG, "openAudioIn: NoiseSuppresor enabled = " + ns.getEnabled());
							}
							else {
								Log.d(TAG, "openAudioIn: NoiseSuppresor disabled");
							}
						}
						boolean aecAvailable = AcousticEchoCanceler.isAvailable();
						Log.d(TAG, "openAudioIn: aecAvailable = " + aecAvailable);
						if (aecAvailable) {
							AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioInRecord.getAudioSessionId());
							if (aec != null) {
								aec.setEnabled(true);
								// The enabled state is read back instead of assumed, because this
								// value decides later whether native AEC is opened.
								deviceAecEnabled = aec.getEnabled();
								Log.d(TAG, "openAudioIn: AEC enabled = " + deviceAecEnabled);
							} else {
								Log.d(TAG, "openAudioIn: AEC disabled");
								deviceAecEnabled = false;
							}
						}
						boolean agcAvailable = AutomaticGainControl.isAvailable();
						Log.d(TAG, "openAudioIn: agcAvailable = " + agcAvailable);
						if (agcAvailable) {
							AutomaticGainControl agc = AutomaticGainControl.create(audioInRecord.getAudioSessionId());
							if (agc != null) {
								agc.setEnabled(true);
								Log.d(TAG, "openAudioIn: AGC enabled = " + agc.getEnabled());
							} else {
								Log.d(TAG, "openAudioIn: AGC disabled");
							}
						}
					}
					catch(Exception e) {
						Log.d(TAG, "openAudioIn: caught exception turning on audio effects");
					}
					// This device model always gets native AEC, whatever its platform AEC reports.
					if(Build.MODEL.equalsIgnoreCase("Nexus 4")) {
						forceNativeAec = true;
						Log.d(TAG, "openAudioIn: setting forceNativeAec to " + forceNativeAec);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "openAudioIn", e);
				audioInRecord = null;
				bufSize = -1;
			}
		}
		return bufSize;
	}

	/**
	 * Diagnostic only. It tries every mix of the 6 rates, 2 encodings and 2 channel layouts (24 in
	 * all), logs those that initialize and releases them.
	 */
	public void listAudioRecord() {
		for (int rate : mSampleRates) {
		 for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
		  for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
		   try {
				int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
				if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
					AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL,
							rate, channelConfig, audioFormat, bufferSize);
					if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
						Log.d(TAG, "listAudioRecord: sample rate: " + rate + " channel config: " + (channelConfig == CHANNEL_IN_MONO ? "mono" : "stereo") + " audioFormat: " + (audioFormat == ENCODING_PCM_16BIT ? "16bit" : "8bit") + " bufferSize " + bufferSize);
						rec.release();
					}
				}
			} catch (Exception ioe) {
				// keep trying
				Log.e(TAG, "listAudioRecord: " + rate + " : Exception, keep trying.", ioe);
			}
		  }
		 }
		}
	}

	/**
	 * Same 24-combination probe for playback on the voice-call stream, streaming mode.
	 */
	public void listAudioTrack() {
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO }) {
					try {
						int bufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, audioFormat);
						if (bufferSize != AudioTrack.ERROR_BAD_VALUE) {
							AudioTrack trk = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
								rate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
							if (trk.getState() == AudioTrack.STATE_INITIALIZED) {
								Log.d(TAG, "listAudioTrack: sample rate: " + rate + " channel config: " + (channelConfig == CHANNEL_OUT_MONO ? "mono" : "stereo") + " audioFormat: " + (audioFormat == ENCODING_PCM_16BIT ? "16bit" : "8bit") + " bufferSize " + bufferSize);
								trk.release();
							}
						}
					} catch (Exception ioe) {
						// keep trying
						Log.e(TAG, "listAudioTrack: " + rate + " : Exception, keep trying.", ioe);
					}
				}
			}
		}
	}

	/**
	 * Logs every codec on the device with each MIME type it supports and whether it encodes or
	 * decodes.
	 */
	public void listAudioCodecs() {
		int numCodecs = MediaCodecList.getCodecCount();
		for(int c=0; c<numCodecs; c++) {
			MediaCodecInfo i = MediaCodecList.getCodecInfoAt(c);
			String types[] = i.getSupportedTypes();
			for(int k=0; k<types.length; k++) {
				Log.d(TAG, "listAudioCodecs: mediaCodec " + i.getName() + " type " + types[k] + (i.isEncoder() ? " is an encoder " : " is a decoder"));
			}
		}
	}

	/**
	 * Returns 0 when both threads were started and -1 otherwise. An unsupported audio_type returns
	 * before any field is changed.
	 */
	public int startAudioRTPSession(String audio_type, int remoteRecvPort, int remotePort,
									String cloudRtpRecvFromUrl, String cloudRtpXmitToUrl, String srtpKey) {
		int retVal = 0;
		String audio_mime = null;
		String audio_mime_native = null;
		// Channels and sample size stay mono and 16-bit for all three types. Each branch overrides
		// the rate and the bitrate.
		int sampleFreq = 8000;
		int numChannels = 1;
		int bytesPerSample = 2;
		int bitRate = 8000;

		if(audio_type.equals("audio/amr-wb"))
		{
			// AMR-WB mode bitrates. Index 8 selects the highest, 23850.
			int[]  kBitratesAMRWB = new int[]{
					6600, 8850, 12650, 14250, 15850, 18250, 19850, 23050, 23850 };

			audio_mime = MediaFormat.MIMETYPE_AUDIO_AMR_WB;
			// Native code receives the caller's type string. MediaCodec receives the platform MIME
			// constant, which for PCMU differs from the caller's string.
			audio_mime_native = audio_type;
			sampleFreq = 16000;
			bitRate = kBitratesAMRWB[8];		// 23.850 kbps
		}
		else if(audio_type.equals("audio/opus"))
		{
			audio_mime = "audio/opus";
			audio_mime_native = audio_type;
			sampleFreq = 16000;
			bitRate = 20000;		// 20 kbps
		}
		else if(audio_type.equals("audio/pcmu"))
		{
			audio_mime = MediaFormat.MIMETYPE_AUDIO_G711_MLAW;
			audio_mime_native = audio_type;
			sampleFreq = 8000;
			bitRate = 64000;		// 64 kbps
		}
		else {
			Log.d(TAG, "startAudioRTPSession: we dont support this type : " + audio_type);
			return -1;
		}
		_sampleFreq = sampleFreq;
		this.srtpKey = srtpKey;
		// Reset before the threads are created so that their loops run. A previous stop() leaves
		// it true.
		stopped = false;
		// Playback is opened first and capture second. openAudioIn sets deviceAecEnabled, which
		// the AEC decision below depends on.
		retVal = openAudioDecoder(audio_mime, sampleFreq, numChannels, bytesPerSample);
		if(retVal < 0) {
			Log.d(TAG, "startAudioRTPSession: openAudioDecoder failed");
			retVal = -1;
		}
		else {
			retVal = openAudioEncoder(audio_mime, sampleFreq, numChannels, bytesPerSample, bitRate);
			if(retVal < 0) {
				Log.d(TAG, "startAudioRTPSession: openAudioEncoder failed");
				retVal = -1;
			}
			else {
				/* native code does the coding wherever no hardware codec could be opened */
				boolean doNativeDecode = hwDecoder == null;
				boolean doNativeEncode = hwEncoder == null;
				Log.d(TAG, "startAudioRTPSession : doNativeDecode = " + doNativeDecode + " doNativeEncode = " + doNativeEncode);
				// One handle serves both directions. Its decode and encode flags tell native code
				// which directions have no hardware codec.
				rtpXmitHandle = rtpRecvHandle = openRtpNative(audio_mime_native, sampleFreq, numChannels, bytesPerSample, bitRate, remoteRecvPort, remotePort, cloudRtpRecvFromUrl, cloudRtpXmitToUrl, srtpKey, doNativeDecode, doNativeEncode);
				if (rtpRecvHandle == 0) {
					Log.d(TAG, "startAudioRTPSession: openRtpNative failed");
					retVal = -1;
				} else {
					// && binds tighter than ||, so this reads (!deviceAecEnabled && tryNativeAec)
					// || forceNativeAec. With the device AEC on and force off, native AEC is
					// skipped. With force on, it is opened anyway.
					if(!deviceAecEnabled && tryNativeAec || forceNativeAec) {
						retVal = openAecNative(rtpXmitHandle, sampleFreq);
						if(retVal < 0) {
							Log.d(TAG, "startAudioRTPSession: unable to open Native AEC");
							nativeAecEnabled = false;
						} else {
							Log.d(TAG, "startAudioRTPSession: opened Native AEC");
							nativeAecEnabled = true;
						}
					}
					Log.d(TAG, "startAudioRTPSession: starting rtpSenderThread");
					// The threads were created earlier but started only here, after the handle
					// they pass to native calls is known.
					rtpSenderThread.start();
					Log.d(TAG, "startAudioRTPSession: starting audioPlaybackThread");
					audioPlaybackThread.start();
					retVal = 0;
				}
			}
		}
		return retVal;
	}


	/**
	 * A failed hardware decoder leaves hwDecoder null, which later selects native decoding. Only a
	 * failure to open the AudioTrack makes this return -1. The playback thread is created but not
	 * started.
	 */
	private int openAudioDecoder(String audio_mime_type, int sampleFreq, int numChannels, int bytesPerSample) {
		int retVal = 0;

		try {
			try {
				hwDecoder = new HWAudioDecoder(audio_mime_type, sampleFreq, numChannels, bytesPerSample);
			} catch (Exception e) {
				hwDecoder = null;
			}
			if(openAudioOut(sampleFreq,numChannels,bytesPerSample) < 0) {
				Log.d(TAG, "openAudioDecoder: openAudioOut failed");
				retVal = -1;
			}
			else {
				// Each pass asks native code for the next frame. The return value is a wait in
				// microseconds, and zero or less means no wait.
				audioPlaybackThread = new Thread( new Runnable() {
					public void run()
					{
						setThreadPriorityToRealTime();
						while(!stopped) {
							int usecsToSleep = requestAudioFrame(rtpRecvHandle);
							if(usecsToSleep > 0) {
								if(!speedUp) {
									// Splits microseconds into milliseconds plus nanoseconds for
									// Thread.sleep. Example: 20500 µs gives 20 ms, 500 µs
									// remaining, and nanos = 500000.
									long millis = (long) (usecsToSleep / 1000);
									double remainUsecs = usecsToSleep - (1000 * millis);
									int nanos = (int) (1000 * remainUsecs);
									try {
										Thread.sleep(millis, nanos);
									} catch (Exception e) {
										// don't care
									}
								}
							}
							// Cleared on every pass, so one speedUp request skips at most one
							// sleep.
							speedUp = false;
						}
						Log.d(TAG, "audioPlaybackThread: done");
					}
				});
			}

		} catch (Exception e) {
			Log.d(TAG, "openAudioDecoder: caught exception " + e);
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * Applies only to the calling thread. Both worker threads call it first thing, and the
	 * priority read back is logged.
	 */
	private void setThreadPriorityToRealTime()
	{
		int priority = android.os.Process.THREAD_PRIORITY_URGENT_AUDIO;
		android.os.Process.setThreadPriority(priority);
		int tid = android.os.Process.myTid();
		int prio = android.os.Process.getThreadPriority(tid);
		Log.d(TAG, "setThreadPriorityToRealTime: priority of thread " + tid + " is " + prio);
	}

	/**
	 * Native code can use this as the exclusive upper bound for the slot index passed to
	 * getAudioBuffer and handleAudioFrame.
	 */
	public int getNumAudioBuffers() {
		return(audioBufCount);
	}

	/* called from JNI */
	public ByteBuffer getAudioBuffer(int bufferSize,int idx)
	{
		// An out-of-range idx returns null. A slot is allocated on its first request only; later
		// calls return the existing buffer even if bufferSize differs, so the first size wins.
		ByteBuffer b = null;

		if((idx < 0) || (idx >= audioBufCount)) {
			/* invalid index: no buffer */
		}
		else {
			/* allocate a direct buffer of the requested size on first use */
			if(audioBuffer[idx] == null)
			{
				Log.d(TAG, "getAudioBuffer: allocating direct idx " + idx + " size " + bufferSize);
				// A direct buffer is used so native code can address its memory without a copy.
				audioBuffer[idx] = ByteBuffer.allocateDirect(bufferSize);
				byte arr[];

				if(audioBuffer[idx].hasArray()) {
					arr = audioBuffer[idx].array();
				}
				else {
					arr = new byte[audioBufferAllocSize[idx]];
					audioBuffer[idx].get(arr);
				}
				for (int j = 0; j < arr.length; j++)
					arr[j] = 0; /* 0x0 for pcm audio - does it really matter for other codecs? */
				// The slot's size and a zero length are recorded. The zero length keeps
				// handleAudioFrame from feeding an unfilled slot to AEC.
				audioBufferAllocSize[idx] = bufferSize;
				audioBufferLen[idx] = 0;
			}
			b = audioBuffer[idx];
		}
		return(b);
	}


	/* receive an audio frame - called from JNI */
	private void handleAudioFrame(long pts,int len,int idx,boolean isKeyFrame)
	{
		// A frame with a bad slot index is logged and dropped.
		if((idx < 0) || (idx >= audioBufCount)) {
			Log.d(TAG, "handleAudioFrame: invalid buf idx " + idx);
			Log.d(TAG, "handleAudioFrame: pts " + pts + " len " + len + " idx " + idx);
		}
		else if(hwDecoder != null) {
			// Hardware path: the slot and its length go to the decoder, which copies the bytes
			// into a codec input buffer. The decoded PCM later reaches playbackAudio from the
			// decoder's own thread.
			hwDecoder.handleCompressedFrame(audioBuffer[idx],len,pts,isKeyFrame);
		}
		else {
			// Native-decode path: the slot already holds PCM, which is written to the track
			// directly.
			byte arr[];

			if(audioBuffer[idx].hasArray()) {
				arr = audioBuffer[idx].array();
			}
			else {
				arr = new byte[audioBufferAllocSize[idx]];
				audioBuffer[idx].get(arr);
			}
			// The length is stored so that the next frame, arriving in the following slot, can
			// pass this one to AEC as the previous frame.
			audioBufferLen[idx] = len;

			if(audioOutTrack == null) {
				/* just tossing audio samples */
			}
			else {
				playbackAudio(arr,len,pts);
				/* feed the previously played buffer to the native AEC as far-end speech */
				if((audioOutTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) && nativeAecEnabled) {
					// Wraps backwards around the four slots: idx 0 gives prevIdx 3.
					int prevIdx = idx - 1;
					if(prevIdx < 0) {
						prevIdx += audioBufCount;
					}
					if(audioBuffer[prevIdx].hasArray()) {
						arr = audioBuffer[prevIdx].array();
					}
					else {
						arr = new byte[audioBufferAllocSize[prevIdx]];
						audioBuffer[prevIdx].get(arr);
					}

					// A length of zero means the previous slot has never held a frame, so nothing
					// is fed to AEC.
					if(audioBufferLen[prevIdx] != 0) {
						handleNativeAecFarEndSpeech(rtpXmitHandle, arr, audioBufferLen[prevIdx]);
					}
				}
			}
		}
	}

	/**
	 * Shared by the native-decode path and the hardware decoder's output thread. The pts argument
	 * is not used here.
	 */
	private void playbackAudio(byte []arr,int len,long pts) {
		if(playAudio && (audioOutTrack != null)) {
			audioOutTrack.write(arr, 0, len);
			bytesPlayed += len;
			/* buffer 1/2 a full buffer before starting to play */
			if(audioOutTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				int bytes2Wait = audioOutTrackBufferSize / 2;
				if(bytesPlayed >= bytes2Wait) {
					audioOutTrack.play();
					Log.d(TAG, "playbackAudio: starting to play after writing " + bytesPlayed + " bytes (bytes2Wait = " + bytes2Wait + ")");
				}
			}
			// Dividing bytes by 2 gives samples for the mono 16-bit format that
			// startAudioRTPSession always uses. The head position counts frames played. Example:
			// 3200 bytes written gives 1600 samples; a head at 1600 gives a delay of 0, which sets
			// speedUp.
			int playoutDelaySamples = (bytesPlayed / 2) - audioOutTrack.getPlaybackHeadPosition();
			if(playoutDelaySamples == 0) {
				speedUp = true;
			}
		}
	}

	/**
	 * AudioRecord is opened first, and if it fails no encoder is created. A failed hardware
	 * encoder leaves hwEncoder null, which selects native encoding. The sender thread is created
	 * but not started.
	 */
	private int openAudioEncoder(final String audio_mime_type,int sampleFreq,int numChannels,int bytesPerSample, int bitRate) {
		int retVal = 0;

		try {
			int audBufferSize = openAudioIn(sampleFreq, numChannels, bytesPerSample);
			if (audBufferSize < 0) {
				Log.d(TAG, "openAudioEncoder: unable to instantiate AudioRecord");
				retVal = -1;
			} else 
			{
				try {
					hwEncoder = new HWAudioEncoder(audio_mime_type, sampleFreq, numChannels, bitRate, bytesPerSample);
				} catch (Exception e) {
					hwEncoder = null;
				}
				
				
				rtpSenderThread = new Thread( new Runnable() {
					public void run()
					{
						setThreadPriorityToRealTime();
						Log.d(TAG, "openAudioEncoder: starting");
						// Recording starts on the sender thread itself, not when the record is
						// opened.
						audioInRecord.startRecording();
						int bufferSize;
						// Sets the size of each read. It is the capacity of the hardware encoder's
						// first input buffer, or a size native code reports through rtpXmitHandle,
						// which must already be set when the thread starts.
						if(hwEncoder != null) {
							bufferSize = hwEncoder.getInputBufferSize();
						}
						else {
							bufferSize = getNativeAudioRecordBufferSize(rtpXmitHandle);
						}
						Log.d(TAG, "openAudioEncoder: bufferSize = " + bufferSize);
						ByteBuffer audioBuffer = ByteBuffer.allocateDirect(bufferSize);
						while(!stopped)
						{
							int size = audioInRecord.read(audioBuffer, bufferSize);
							// Zero or a negative error code means nothing was read. The thread
							// sleeps 10 ms and loops, rechecking stopped.
							if (size <= 0){
								// nothing read; back off briefly
								try {
									Thread.sleep(10, 0);
									continue;
								}
								catch (Exception e) {

									continue;
								}
							} 
							else if(nativeAecEnabled) {
								// The captured near-end audio reaches AEC before encoding. The
								// far-end side is fed in handleAudioFrame.
								handleNativeAecNearEndSpeech(rtpXmitHandle, audioBuffer, size, 0);
							}
							// Reset to the start so the get() copy below reads the frame from its
							// first byte.
							audioBuffer.rewind();
							if(hwEncoder != null) {
								// While muted, a zero-filled array of the same size replaces the
								// samples, so the encoder's pts still advances by the frame
								// duration.
								hwEncoder.handleAudioUncompressedFrame(sendAudio ? audioBuffer.array() : new byte[size], size);
							}
							else if(rtpXmitHandle != 0) {
								byte []audio = null;
								// A direct buffer may have no backing array. In that case size
								// bytes are copied out.
								if(audioBuffer.hasArray()) {
									audio = audioBuffer.array();
								}
								else {
									audio = new byte[size];
									audioBuffer.get(audio);
								}
								if (sendAudio) {
									// The timestamp is wall-clock time converted from milliseconds
									// to microseconds.
									sendRtpPacketNative(rtpXmitHandle, audio, size,
											System.currentTimeMillis() * 1000);
								} else {
									/* input muted: send silence */
									audio = new byte[size];
									sendRtpPacketNative(rtpXmitHandle, audio, size,
											System.currentTimeMillis() * 1000);
								}
							}
						}
						Log.d(TAG, "rtpSenderThread: done");
					}

				});
			}
		} catch (Exception e) {
			Log.d(TAG, "openAudioEncoder: caught exception " + e);
			retVal = -1;
		}
		return retVal;
	}
	
	
	/**
	 * Tears down in this order: worker threads, native session, capture device, encoder, decoder,
	 * output track. Each step checks its field, so calling this with nothing open does nothing.
	 */
	public void stop(){
		
		// stopped is shared by both worker threads. Both are joined before closeRtpNative, so no
		// send or frame request runs on a closed handle.
		if(rtpSenderThread!=null && rtpSenderThread.isAlive()){
			stopped = true;
			try {
				rtpSenderThread.join();
				rtpSenderThread = null;
				if(audioPlaybackThread != null) audioPlaybackThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The native session is closed only on this branch, that is, when the sender thread
			// was still alive.
			closeRtpNative(rtpXmitHandle);
		}
		// Handles the case where only the playback thread is still running.
		if(audioPlaybackThread!=null && audioPlaybackThread.isAlive()){
			stopped = true;
			try {
				audioPlaybackThread.join();
				audioPlaybackThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(audioInRecord != null ) {
			// The record is stopped before release, and the field is nulled so a repeat call skips
			// it.
			audioInRecord.stop();
			audioInRecord.release();
			audioInRecord = null;
		}
		if ( hwEncoder != null){
			hwEncoder.release();
			hwEncoder = null;
		}
		
		// Releasing the decoder also joins its output thread, for up to one second.
		if ( hwDecoder != null){
			hwDecoder.release();
			hwDecoder = null;
		}
		
		if( audioOutTrack != null ){
			audioOutTrack.stop();
			audioOutTrack.release();
			audioOutTrack = null;
		}
		
			
	}
	
	/**
	 * Returns true if any codec in the requested direction lists exactly mime_type. When not
	 * verbose it returns at the first match. When verbose it scans and logs every codec before
	 * returning.
	 */
	public boolean chekcAudioCodec(String mime_type, boolean isEncoder, boolean verbose){
		boolean typeFound = false;
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if(verbose)
				Log.d(TAG, "checkAudioCodec: trying " + info.getName());
			String[] types = info.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if(verbose)
					Log.d(TAG, "checkAudioCodec: mediaCodec " + info.getName() + " trying type " + types[j]);
				if (types[j].equals(mime_type) && info.isEncoder() == isEncoder) {
					if(verbose)
						Log.d(TAG, "checkAudioEncoder: mediaCodec " + info.getName() + " supports " + mime_type + " codec");
					typeFound = true;
					if(!verbose)
						return true;
				}
			}
		}
		return(typeFound);
	}

	/**
	 * A return of 0 means failure, as startAudioRTPSession checks. The nativeRecv and nativeXmit
	 * flags receive doNativeDecode and doNativeEncode.
	 */
	private native long openRtpNative(String mime_type,int sampleFreq,int numChannels,int bytesPerSample,int bitRate,
										int remoteRecvPort,int remotePort,String cloudRtpRecvFromUrl,String cloudRtpXmitToUrl,String srtpKey,
										boolean nativeRecv,boolean nativeXmit);
	private native void closeRtpNative(long rtpHandle);
	/**
	 * A negative result is treated as failure, and nativeAecEnabled then stays false.
	 */
	private native int openAecNative(long rtpHandle,int sampleFreq);
	private native void handleNativeAecFarEndSpeech(long rtpHandle, byte []audio, int size);
	private native void handleNativeAecNearEndSpeech(long rtpHandle, ByteBuffer audio, int size, int ref);
	/**
	 * The result is used by the playback thread as the number of microseconds to sleep.
	 */
	private native int requestAudioFrame(long rtpHandle);
	private native void sendRtpPacketNative(long rtpHandle, byte []audio, int size, long pts);
	/**
	 * Used as the read size in the sender thread when there is no hardware encoder.
	 */
	private native int getNativeAudioRecordBufferSize(long rtpHandle);


	/**
	 * Decodes with MediaCodec through the synchronous buffer-array API. The caller's thread feeds
	 * input in handleCompressedFrame. A thread started on the first queued frame drains output
	 * into the outer playbackAudio.
	 */
	public class HWAudioDecoder {
		/**
		 * Maximum wait, 40 ms, for a free input buffer before the frame is dropped.
		 */
		private final static int TIMEOUT_USECS = 40000;
		private MediaCodec mCodecc = null;
		private MediaFormat mFormat;
		private MediaCodec.BufferInfo mInfo;
		private ByteBuffer[] inputBuffers;
		private ByteBuffer[] outputBuffers;
		private Thread dequeueThread = null;
		/**
		 * Volatile so that release(), on another thread, can end the output loop.
		 */
		private volatile boolean dqstopped = false;
		private BufferedOutputStream bos = null;
		/**
		 * When true, decoded PCM is also written to a file in showFrame.
		 */
		private boolean saveFromJava = false;


		public HWAudioDecoder(String mime_type,int sampleRate,int numChannels,int bytesPerSample)
				throws Exception {
			// Throws for G.711 and Opus, so openAudioDecoder falls back to native decoding for
			// those types.
			if(mime_type.equals(MediaFormat.MIMETYPE_AUDIO_G711_MLAW) || mime_type.equals("audio/opus")) {
				Log.d(TAG, "HWAudioDecoder: we dont support g711-mlaw/opus");
				throw new Exception("HWAudioDecoder: we dont support g711-mlaw/opus");
			}
			Log.d(TAG, "HWAudioDecoder: creating decoder");
			mCodecc = MediaCodec.createDecoderByType(mime_type);
			Log.d(TAG, "HWAudioDecoder: creating format with mimeType " + mime_type + " sampleRate " + sampleRate + " numChannels " + numChannels);
			mFormat = MediaFormat.createAudioFormat(mime_type,sampleRate,numChannels);
			mInfo = new MediaCodec.BufferInfo();
			// On a configure failure the codec is released before throwing, so no codec is left
			// open.
			try {
				mCodecc.configure(mFormat, null, null, 0);
			} catch (Exception e) {
				mCodecc.release();
				throw new Exception("HWAudioDecoder: cannot configure decoder");
			}
			// The buffer arrays are fetched after start(), and their indices match what the
			// dequeue calls return.
			mCodecc.start();
			inputBuffers = mCodecc.getInputBuffers();
			outputBuffers = mCodecc.getOutputBuffers();
			Log.d(TAG, "HWAudioDecoder: numInputBuffers = " + inputBuffers.length +
					" numOutputBuffers = " + outputBuffers.length);
		}

		/**
		 * Signals the output thread and waits up to one second for it, then stops and releases the
		 * codec.
		 */
		public void release() {
			if ((dequeueThread != null) && dequeueThread.isAlive()) {
				dqstopped = true;
				try {
					dequeueThread.join(1000);
				}
				catch (Exception e) {
					Log.d(TAG, "HWAudioDecoder: release: caught " + e);
				}
			}
			if(mCodecc != null){
				mCodecc.stop();
				mCodecc.release();
				mCodecc = null;
			}
		}

		public void handleCompressedFrame(ByteBuffer in,int len,long pts, boolean isKeyFrame)
		{
			int index;
			int timeout = TIMEOUT_USECS;

			if(mCodecc != null)
			{
				index = mCodecc.dequeueInputBuffer(timeout);
				if(index >= 0)
				{
					ByteBuffer b = inputBuffers[index];
					int toXfer = len;

					// If the codec buffer is smaller than the frame, only its limit is queued and
					// the remaining bytes are dropped.
					if(b.limit() < len)
					{
						toXfer = b.limit();
						Log.d(TAG, "handleCompressedFrame: input has less remaining(" + b.limit() + ") than comprsd length " + len);
					}
					b.clear();
					// Copies from the backing array of in, starting at offset 0.
					b.put(in.array(),0,toXfer);
					// Resets the slot's position and limit so it can be reused. Its content is
					// left as it is.
					in.clear();
					mCodecc.queueInputBuffer(index, 0, toXfer, pts, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
					
					// The output thread is created once, after the first frame has been queued.
					if(dequeueThread == null){
						dequeueThread = new Thread(new Runnable() {
							@Override
							public void run() {
								while ( ! dqstopped){
									dequeueFrame();
								}
							}
						});
						dequeueThread.start();
					}
					
				}
				else
				{
					Log.d(TAG, "handleCompressedFrame: unable to dequeue input");
				}
			}

		}

		/* called with 1 msec timeout to see if audio data is available */
		public int dequeueFrame()
		{
			// A 1 ms wait keeps the output loop responsive to dqstopped.
			int usecWait = 1000;
			int index = mCodecc.dequeueOutputBuffer(mInfo, usecWait);

			switch(index)
			{
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
					// Indices returned from now on refer to the new array, so the cached array is
					// replaced.
					outputBuffers = mCodecc.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat format = mCodecc.getOutputFormat();
					Log.d(TAG, "dequeueVideoFrame: New format " + format);
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					// Other negative codes are logged only. Output buffers are released without
					// rendering, since no surface was configured.
					if(index >= 0) {
						showFrame(index);
						mCodecc.releaseOutputBuffer(index, false);
					}
					else {
						Log.d(TAG, "dequeueVideoFrame: dequeueOutputBuffer returned error");
					}
					break;
			}
			return(index);
		}		

		/**
		 * Writes mInfo.size bytes to out.pcm on external storage. The file is truncated on first
		 * open, and the stream is then kept in bos for later frames.
		 */
		private void saveFrame(ByteBuffer b)
		{
			int size = mInfo.size;
			String filename = Environment.getExternalStorageDirectory().getPath() + System.getProperty("file.separator") + "out.pcm";

			try {
				if(bos == null) {
					Log.d(TAG, "saveFrame: opening " + filename + " externalStorage = " +
							Environment.getExternalStorageDirectory().getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(new File(filename),false);
					bos = new BufferedOutputStream(fos);
				}
				if(b.hasArray()) {
					byte arr[] = b.array();
					bos.write(arr,0,size);
				}
				else {
					byte arr[] = new byte[size];
					b.get(arr);
					bos.write(arr);
				}
				Log.d(TAG, "saveFrame: wrote frame " + size + " to " + filename);
			}
			catch (Exception e) {
				Log.e(TAG, "saveFrame", e);
			}
		}

		private void showFrame(int index) {

			ByteBuffer buf = outputBuffers[index];
				
			// Buffers with no data are skipped.
			if (mInfo.size > 0) {
				
				// read from the start of the buffer
				buf.rewind();
				try{		
					playAudio(buf);
					if (saveFromJava){
						buf.rewind();
						saveFrame(buf);
					}
					// The buffer is cleared before dequeueFrame returns it to the codec.
					buf.clear();
				}
				catch (Exception e) {
					Log.e(TAG, "showFrame: caught ", e);
				}
			}
		}
		/**
		 * Sends decoded PCM through the same playbackAudio path as native decoding, so the start
		 * threshold, byte count and speedUp apply equally.
		 */
		private void playAudio(ByteBuffer buf){
			if(audioOutTrack != null) {
				byte []audio = null;
				if(buf.hasArray()) {
					audio = buf.array();
				}
				else {
					audio = new byte[mInfo.size];
					buf.get(audio);
				}
				playbackAudio(audio,mInfo.size,mInfo.presentationTimeUs);
			}
		} 
	}

	/**
	 * Encodes PCM that the sender thread passes to handleAudioUncompressedFrame. A thread started
	 * on the first call drains output and sends each packet to native RTP with the codec's
	 * presentation time.
	 */
	public class HWAudioEncoder {
		private final static int TIMEOUT_USECS = 20000;
		private MediaCodec mCodecc = null;
		private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
		private ByteBuffer[] inputBuffers;
		private ByteBuffer[] outputBuffers;
		private BufferedOutputStream bos = null;
		/**
		 * Running input timestamp in microseconds, advanced by the duration of each queued frame.
		 */
		private long pts = 0;
		/**
		 * Set when the codec emits configuration data. Those buffers are never sent.
		 */
		private boolean gotConfig = false;
		private MediaFormat mFormat;
		private Thread dequeueThread = null;
		private volatile boolean dqstopped = false;
		private final boolean saveFromJava = false;
		private int sampleRate;
		private int bytesPerSample;


		public HWAudioEncoder(String mime_type,int sampleRate,int numChannels, int bitRate, int bytesPerSample)
				throws Exception {
			if (mime_type.equals(MediaFormat.MIMETYPE_AUDIO_G711_MLAW) || mime_type.equals("audio/opus")) {
				Log.d(TAG, "HWAudioEncoder: we dont support g711-mlaw/opus");
				throw new Exception("HWAudioEncoder: we dont support g711-mlaw/opus");
			}
			mCodecc = MediaCodec.createEncoderByType(mime_type);
			Log.d(TAG, "HWAudioEncoder: " + mime_type + " creating format with sampleRate " + sampleRate + " numChannels " + numChannels);
			mFormat = MediaFormat.createAudioFormat(mime_type, sampleRate, numChannels);
		
			Log.d(TAG, "HWAudioEncoder: creating format with bitRate " + bitRate);
			// The bitrate comes from startAudioRTPSession, for example 23850 for AMR-WB.
			mFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			try {
				mCodecc.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				Log.d(TAG, "HWAudioEncoder: configure succeeded");
				mCodecc.start();
				inputBuffers = mCodecc.getInputBuffers();
				outputBuffers = mCodecc.getOutputBuffers();
				// Stored only once start() has succeeded. Both values are needed for the pts
				// arithmetic.
				this.sampleRate = sampleRate;
				this.bytesPerSample = bytesPerSample;
			} catch (Exception e) {
				mCodecc.release();
				throw new Exception("HWAudioEncoder: could not configure encoder");
			}
		}

		/**
		 * Returns the capacity of the first input buffer, or 0 if the codec or its buffers are
		 * missing. The sender thread uses this as its read size.
		 */
		public int getInputBufferSize() {
			int bufSize = 0;

			if((mCodecc != null) && (inputBuffers != null)) {
				bufSize = inputBuffers[0].capacity();
				Log.d(TAG, "HWAudioEncoder: getInputBufferSize: returning " + bufSize);
			}
			return(bufSize);
		}

		/**
		 * When the output thread was alive, this also closes any dump stream before the codec is
		 * stopped and released.
		 */
		public void release() {
			if ((dequeueThread != null) && dequeueThread.isAlive()) {
				dqstopped = true;
				try {
					dequeueThread.join(1000);
					if(bos != null) {
						try {
							bos.close();
						}
						catch (Exception e) {
						}
					}
				}
				catch (Exception e) {
					Log.d(TAG, "HWAudioEncoder: release: caught " + e);
				}
			}
			if(mCodecc != null){
				mCodecc.stop();
				mCodecc.release();
				mCodecc = null;
			}
		}

		public void handleAudioUncompressedFrame(byte []in,int len)
		{
			int index;
			int timeout = TIMEOUT_USECS;

			if(mCodecc != null)
			{
				index = mCodecc.dequeueInputBuffer(timeout);
				if(index >= 0)
				{
					ByteBuffer b = inputBuffers[index];
					int toXfer = len;

					// A frame larger than the codec buffer is truncated to the buffer's limit.
					if(b.limit() < len)
					{
						toXfer = b.limit();
						Log.d(TAG, "handleAudioUncompressedFrame: input has less limit(" + b.limit() + ") than uncomprsd length " + len);
					}
					b.clear();
					b.put(in,0,toXfer);
					// The frame is stamped with the running total from before its own duration is
					// added.
					mCodecc.queueInputBuffer(index, 0, toXfer, pts, 0);
					// Example: len 640, 2 bytes per sample, 16000 Hz gives 320 samples, and 320 /
					// 16000 s = 20000 µs. The duration uses the full len even when fewer bytes
					// were queued.
					long usecsFrame = (long) ( len / bytesPerSample * 1.0e6 / sampleRate);
					pts += usecsFrame;
				}
				else
				{
					Log.d(TAG, "handleAudioUncompressedFrame: unable to dequeue input");
				}
				
				// The output thread starts on the first call even if that call failed to get an
				// input buffer.
				if(dequeueThread == null){
					dequeueThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while ( ! dqstopped){
								dequeueAudioFrame();
							}
						}
					});
					dequeueThread.start();
				}
			}

		}

		/* called with 1 msec timeout to see if audio data is available */
		public int dequeueAudioFrame()
		{
			int usecWait = 1000;
			int index = mCodecc.dequeueOutputBuffer(mInfo, usecWait);

			switch(index)
			{
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
					Log.d(TAG, "dequeueAudioFrame: INFO_OUTPUT_BUFFERS_CHANGED");
					outputBuffers = mCodecc.getOutputBuffers();
					break;
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					MediaFormat format = mCodecc.getOutputFormat();
					Log.d(TAG, "dequeueAudioFrame: New format " + format);
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					break;
				default:
					if(index >= 0) {
						handleCompressedAudioFrame(index);
						mCodecc.releaseOutputBuffer(index, false);
					}
					else {
						Log.d(TAG, "dequeueAudioFrame: dequeueOutputBuffer returned error");
					}
					break;
			}
			return(index);
		}
		
		

		/* index is an index into the encoder output buffers */
		private void handleCompressedAudioFrame(int index)
		{
			// Configuration buffers only set gotConfig. Only buffers with data are sent.
			if((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
			{
				gotConfig = true;
			}
			else if(mInfo.size > 0)
			{
				ByteBuffer buf = outputBuffers[index];
				
				// read from the start of the buffer
				buf.rewind();
				try{
					sendAudio(buf);	
					buf.clear();
				}
				catch (Exception e) {
					Log.e(TAG, "handleCompressedAudioFrame: caught ", e);
				}
			}
		}

		private void sendAudio(ByteBuffer buf){
			
			// With no native session the packet is dropped.
			if(rtpXmitHandle != 0) {
				byte []audio = null;
				if(buf.hasArray()) {
					audio = buf.array();
				}
				else {
					audio = new byte[mInfo.size];
					buf.get(audio);
				}
				// The codec's presentation time, not wall-clock time, is the timestamp on this
				// path.
				sendRtpPacketNative(rtpXmitHandle,audio,mInfo.size, mInfo.presentationTimeUs);
			}
		} 
	


		
		/**
		 * Writes encoded frames to out.audio, keeping the stream open in bos. It logs when no
		 * configuration data has arrived yet.
		 */
		private void saveFrame(ByteBuffer b)
		{
			int size = mInfo.size;
			String filename = Environment.getExternalStorageDirectory().getPath() + System.getProperty("file.separator") + "out.audio";

			try {
				if(bos == null) {
					Log.d(TAG, "saveFrame: opening " + filename + " externalStorage = " +
							Environment.getExternalStorageDirectory().getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(new File(filename),false);
					bos = new BufferedOutputStream(fos);
				}
				if(!gotConfig) {
					Log.d(TAG, "saveFrame: no config information from encoder");
				}
				if(b.hasArray()) {
					byte arr[] = b.array();
					bos.write(arr,0,size);
				}
				else {
					byte arr[] = new byte[size];
					b.get(arr);
					bos.write(arr);
				}
				Log.d(TAG, "saveFrame: wrote frame " + size + " to " + filename);
			}
			catch (Exception e) {
				Log.e(TAG, "saveFrame", e);
			}
		}
	}
}
