/*
 * Stand-in for libdecoder, the project's native RTSP/SRTP client and video and audio codec, which
 * is not rebuilt here. It defines every native method of Decoder and AudioRtp so that the Java
 * player runs: handles are real allocations, calls succeed, no frame is ever decoded, and
 * requestAudioFrame waits one frame's duration so the playback loop does not spin.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FRAME_MSECS 20

typedef struct {
    int playing;
} decoder_t;

typedef struct {
    int sampleFreq;
    int numChannels;
    int bytesPerSample;
} rtp_t;

/* Decoder */

JNIEXPORT jlong JNICALL Java_com_seltedor_panacastlib_Decoder_initDecoder(JNIEnv *env, jobject thiz,
        jstring url, jstring srtpKey, jstring saveFile, jboolean deliverCompressed, jboolean saveRawPcm)
{
    return (jlong)(intptr_t)calloc(1, sizeof(decoder_t));
}

JNIEXPORT jint JNICALL Java_com_seltedor_panacastlib_Decoder_startPlaying(JNIEnv *env, jobject thiz, jlong handle)
{
    ((decoder_t *)(intptr_t)handle)->playing = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_Decoder_stopPlaying(JNIEnv *env, jobject thiz, jlong handle)
{
    ((decoder_t *)(intptr_t)handle)->playing = 0;
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_Decoder_finalizeDecoder(JNIEnv *env, jobject thiz, jlong handle)
{
    free((void *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_Decoder_saveAudioFrame(JNIEnv *env, jobject thiz, jlong handle,
        jobject buf, jint size, jlong pts, jint profile, jint freq, jint channel)
{
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_Decoder_byteBufferCopyFrame(JNIEnv *env, jobject thiz,
        jobject y, jobject u, jobject v, jobject src, jint width, jint height, jint colorFormat)
{
}

/* No frame is ever decoded, so there is none to copy. */
JNIEXPORT jint JNICALL Java_com_seltedor_panacastlib_Decoder_copyFrame(JNIEnv *env, jobject thiz, jlong handle,
        jlong avFrame, jobject y, jobject u, jobject v, jint width, jint height)
{
    return -1;
}

/* AudioRtp */

JNIEXPORT jlong JNICALL Java_com_seltedor_panacastlib_AudioRtp_openRtpNative(JNIEnv *env, jobject thiz,
        jstring mimeType, jint sampleFreq, jint numChannels, jint bytesPerSample, jint bitRate,
        jint remoteRecvPort, jint remotePort, jstring recvFromUrl, jstring xmitToUrl, jstring srtpKey,
        jboolean nativeRecv, jboolean nativeXmit)
{
    rtp_t *rtp = calloc(1, sizeof(rtp_t));
    rtp->sampleFreq = sampleFreq;
    rtp->numChannels = numChannels;
    rtp->bytesPerSample = bytesPerSample;
    return (jlong)(intptr_t)rtp;
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_AudioRtp_closeRtpNative(JNIEnv *env, jobject thiz, jlong handle)
{
    free((void *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_com_seltedor_panacastlib_AudioRtp_openAecNative(JNIEnv *env, jobject thiz, jlong handle, jint sampleFreq)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_AudioRtp_handleNativeAecFarEndSpeech(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray audio, jint size)
{
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_AudioRtp_handleNativeAecNearEndSpeech(JNIEnv *env, jobject thiz,
        jlong handle, jobject audio, jint size, jint ref)
{
}

/* Microseconds until the next frame is due. */
JNIEXPORT jint JNICALL Java_com_seltedor_panacastlib_AudioRtp_requestAudioFrame(JNIEnv *env, jobject thiz, jlong handle)
{
    return FRAME_MSECS * 1000;
}

JNIEXPORT void JNICALL Java_com_seltedor_panacastlib_AudioRtp_sendRtpPacketNative(JNIEnv *env, jobject thiz,
        jlong handle, jbyteArray audio, jint size, jlong pts)
{
}

/* Bytes of one frame of captured audio. */
JNIEXPORT jint JNICALL Java_com_seltedor_panacastlib_AudioRtp_getNativeAudioRecordBufferSize(JNIEnv *env, jobject thiz, jlong handle)
{
    rtp_t *rtp = (rtp_t *)(intptr_t)handle;
    return rtp->sampleFreq * rtp->numChannels * rtp->bytesPerSample * FRAME_MSECS / 1000;
}
