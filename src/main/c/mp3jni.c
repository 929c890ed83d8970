/*
 * mp3jni: the native side of com.dev.broadcaststudio.audio.Mp3EncoderNative, over LAME.
 * A handle is a lame_global_flags pointer; encode takes interleaved 16-bit PCM.
 */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

#define FN(name) Java_com_dev_broadcaststudio_audio_Mp3EncoderNative_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject self, jint inRate, jint outRate,
                                   jint bitrate, jint channels, jint quality) {
    lame_global_flags *gf = lame_init();
    if (!gf) return 0;
    lame_set_in_samplerate(gf, inRate);
    lame_set_out_samplerate(gf, outRate);
    lame_set_num_channels(gf, channels);
    lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(gf, bitrate);
    lame_set_quality(gf, quality);
    if (lame_init_params(gf) < 0) { lame_close(gf); return 0; }
    return (jlong)(intptr_t)gf;
}

JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jobject self, jlong handle, jshortArray pcm,
                                  jint frames, jbyteArray out) {
    lame_global_flags *gf = (lame_global_flags *)(intptr_t)handle;
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    jsize cap = (*env)->GetArrayLength(env, out);
    int n = lame_get_num_channels(gf) == 1
        ? lame_encode_buffer(gf, in, in, frames, (unsigned char *)buf, cap)
        : lame_encode_buffer_interleaved(gf, in, frames, (unsigned char *)buf, cap);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(flush)(JNIEnv *env, jobject self, jlong handle, jbyteArray out) {
    lame_global_flags *gf = (lame_global_flags *)(intptr_t)handle;
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = lame_encode_flush(gf, (unsigned char *)buf, (*env)->GetArrayLength(env, out));
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return n;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject self, jlong handle) {
    lame_close((lame_global_flags *)(intptr_t)handle);
}
