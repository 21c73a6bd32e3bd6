/*
 * Stand-in for the native audio compressor libConverter, which can't be had here.
 * It is not the real codec. It does real work from its input: 16-bit little-endian mono PCM
 * (padded by Jni to a multiple of 160 bytes) becomes one eighth of its size, each 8 samples
 * turned into their mean as one 16-bit sample. It returns 0 on success and otherwise the codes
 * that com.baidu.aip.asr.java.Jni declares. The Maven build compiles it with gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define CONVERTER_ERROR_INPUT_ILLEAGAL 1
#define CONVERTER_ERROR_OUTPUT_BUFFER_TOO_SMALL 2
#define AUDIO_CONVERTER_NULL_ERROR 101

/* what a handle from create() points at */
typedef struct {
    long long converted_bytes;
} converter;

static jint convert(JNIEnv *env, jbyteArray in, jbyteArray out) {
    jsize in_len = (*env)->GetArrayLength(env, in);
    jsize out_len = (*env)->GetArrayLength(env, out);
    if (in_len % 160 != 0) {
        return CONVERTER_ERROR_INPUT_ILLEAGAL;
    }
    if (out_len < in_len / 8) {
        return CONVERTER_ERROR_OUTPUT_BUFFER_TOO_SMALL;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize block = 0; block < in_len / 16; block++) {
        const unsigned char *samples = (const unsigned char *) src + 16 * block;
        int32_t sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += (int16_t) (samples[2 * i] | (samples[2 * i + 1] << 8));
        }
        int16_t mean = (int16_t) (sum / 8);
        dst[2 * block] = (jbyte) (mean & 0xff);
        dst[2 * block + 1] = (jbyte) ((mean >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_baidu_aip_asr_java_Jni_create(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(converter));
}

JNIEXPORT void JNICALL Java_com_baidu_aip_asr_java_Jni_destroy(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_baidu_aip_asr_java_Jni_compressDo(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray in, jbyteArray out) {
    converter *c = (converter *) (intptr_t) handle;
    if (c == NULL) {
        return AUDIO_CONVERTER_NULL_ERROR;
    }
    jint code = convert(env, in, out);
    if (code == 0) {
        c->converted_bytes += (*env)->GetArrayLength(env, in);
    }
    return code;
}

JNIEXPORT jint JNICALL Java_com_baidu_aip_asr_java_Jni_compress(JNIEnv *env, jclass cls, jbyteArray in,
        jbyteArray out) {
    return convert(env, in, out);
}
