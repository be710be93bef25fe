/*
 * The app's native audio engine: the JNI library "audiotester" behind NativeEngine.kt, written
 * against Android's AAudio C API.
 *
 * One run plays a mono float signal on a low-latency output stream, after preRollFrames of
 * silence and followed by silence, while it records from a mono input stream. The output stream's
 * data callback drives both: every callback reads from the input stream as many frames as it
 * renders, so the recording is frame-locked: recording frame i is the input frame read in step
 * with output frame signalStart + i. The callback also gathers both streams' timestamps
 * (framePosition, nanos on CLOCK_MONOTONIC) for the TIMESTAMP method of Measurer.
 */
#include <aaudio/AAudio.h>
#include <jni.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SAMPLE_RATE 48000
#define SCRATCH_FRAMES 4096
#define MAX_TIMESTAMPS 8192

enum { RUNNING = 1, FINISHED = 2, FAILED = -1 };

typedef struct {
    int64_t v[MAX_TIMESTAMPS * 2];  /* flat (framePosition, nanos) pairs */
    atomic_int count;
} Track;

static struct {
    AAudioStream *out, *in;
    float *signal, *recording, scratch[SCRATCH_FRAMES];
    int32_t signalFrames, recordFrames, preRollFrames;
    int64_t written;  /* output frames rendered so far */
    int64_t signalStartOut, recordStartIn;
    bool primed;
    atomic_int state;
    Track outTs, inTs;
    char error[256];
} e;

static void fail(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vsnprintf(e.error, sizeof e.error, format, args);
    va_end(args);
    atomic_store(&e.state, FAILED);
}

/* Appends the stream's current timestamp when the device gives one and it has moved on. */
static void gather(AAudioStream *s, Track *t) {
    int64_t frame, nanos;
    int n = atomic_load(&t->count);
    if (n >= MAX_TIMESTAMPS ||
        AAudioStream_getTimestamp(s, CLOCK_MONOTONIC, &frame, &nanos) != AAUDIO_OK ||
        (n > 0 && t->v[n * 2 - 2] == frame)) return;
    t->v[n * 2] = frame;
    t->v[n * 2 + 1] = nanos;
    atomic_store(&t->count, n + 1);
}

static aaudio_data_callback_result_t onAudio(AAudioStream *stream, void *user, void *data,
                                             int32_t numFrames) {
    float *out = data;
    (void) user;
    for (int32_t i = 0; i < numFrames; i++) {
        int64_t f = e.written + i - e.preRollFrames;
        out[i] = f >= 0 && f < e.signalFrames ? e.signal[f] : 0.0f;
    }
    if (!e.primed) {
        /* Drop what the input stream buffered before the first callback, so that from here on
         * each callback reads the frames captured since the one before. */
        while (AAudioStream_read(e.in, e.scratch, SCRATCH_FRAMES, 0) > 0) {}
        e.primed = true;
    }
    for (int32_t done = 0; done < numFrames;) {
        int32_t k = numFrames - done < SCRATCH_FRAMES ? numFrames - done : SCRATCH_FRAMES;
        int64_t inFrame = AAudioStream_getFramesRead(e.in);
        aaudio_result_t got = AAudioStream_read(e.in, e.scratch, k, 0);
        if (got < 0) {
            fail("Input stream failed: %s", AAudio_convertResultToText(got));
            return AAUDIO_CALLBACK_RESULT_STOP;
        }
        /* Frames the input has not delivered yet count as silence, so the lock holds. */
        for (int32_t i = got; i < k; i++) e.scratch[i] = 0.0f;
        for (int32_t i = 0; i < k; i++) {
            int64_t r = e.written + done + i - e.preRollFrames;
            if (r < 0 || r >= e.recordFrames) continue;
            if (r == 0) {
                e.signalStartOut = e.written + done + i;
                e.recordStartIn = inFrame + i;
            }
            e.recording[r] = e.scratch[i];
        }
        done += k;
    }
    e.written += numFrames;
    gather(stream, &e.outTs);
    gather(e.in, &e.inTs);
    if (e.written - e.preRollFrames >= e.recordFrames && atomic_load(&e.state) == RUNNING)
        atomic_store(&e.state, FINISHED);
    return AAUDIO_CALLBACK_RESULT_CONTINUE;
}

static aaudio_result_t openStream(aaudio_direction_t direction, int32_t preset,
                                  AAudioStream **stream) {
    AAudioStreamBuilder *b;
    aaudio_result_t r = AAudio_createStreamBuilder(&b);
    if (r != AAUDIO_OK) return r;
    AAudioStreamBuilder_setDirection(b, direction);
    AAudioStreamBuilder_setSampleRate(b, SAMPLE_RATE);
    AAudioStreamBuilder_setChannelCount(b, 1);
    AAudioStreamBuilder_setFormat(b, AAUDIO_FORMAT_PCM_FLOAT);
    AAudioStreamBuilder_setPerformanceMode(b, AAUDIO_PERFORMANCE_MODE_LOW_LATENCY);
    AAudioStreamBuilder_setSharingMode(b, AAUDIO_SHARING_MODE_EXCLUSIVE);
    if (direction == AAUDIO_DIRECTION_INPUT) AAudioStreamBuilder_setInputPreset(b, preset);
    else AAudioStreamBuilder_setDataCallback(b, onAudio, NULL);
    r = AAudioStreamBuilder_openStream(b, stream);
    AAudioStreamBuilder_delete(b);
    return r;
}

static void closeStreams(void) {
    if (e.out) AAudioStream_requestStop(e.out);
    if (e.in) AAudioStream_requestStop(e.in);
    if (e.out) AAudioStream_close(e.out);
    if (e.in) AAudioStream_close(e.in);
    e.out = e.in = NULL;
}

JNIEXPORT jboolean JNICALL Java_com_welnoro_audiotester_NativeEngine_nativeStart(
        JNIEnv *env, jobject thiz, jfloatArray signal, jint recordFrames, jint preRollFrames,
        jint inputPreset) {
    (void) thiz;
    closeStreams();
    free(e.signal);
    free(e.recording);
    e.signalFrames = (*env)->GetArrayLength(env, signal);
    e.signal = malloc(sizeof(float) * (e.signalFrames > 0 ? e.signalFrames : 1));
    e.recording = calloc(recordFrames > 0 ? recordFrames : 1, sizeof(float));
    e.recordFrames = recordFrames;
    e.preRollFrames = preRollFrames;
    e.written = 0;
    e.signalStartOut = e.recordStartIn = -1;
    e.primed = false;
    atomic_store(&e.outTs.count, 0);
    atomic_store(&e.inTs.count, 0);
    atomic_store(&e.state, RUNNING);
    e.error[0] = 0;
    if (!e.signal || !e.recording) {
        fail("Out of memory");
        return JNI_FALSE;
    }
    (*env)->GetFloatArrayRegion(env, signal, 0, e.signalFrames, e.signal);

    aaudio_result_t r = openStream(AAUDIO_DIRECTION_INPUT, inputPreset, &e.in);
    if (r != AAUDIO_OK) {
        e.in = NULL;
        fail("Could not open input stream: %s", AAudio_convertResultToText(r));
        return JNI_FALSE;
    }
    r = openStream(AAUDIO_DIRECTION_OUTPUT, inputPreset, &e.out);
    if (r != AAUDIO_OK) {
        e.out = NULL;
        closeStreams();
        fail("Could not open output stream: %s", AAudio_convertResultToText(r));
        return JNI_FALSE;
    }
    if ((r = AAudioStream_requestStart(e.in)) != AAUDIO_OK ||
        (r = AAudioStream_requestStart(e.out)) != AAUDIO_OK) {
        closeStreams();
        fail("Could not start audio streams: %s", AAudio_convertResultToText(r));
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_welnoro_audiotester_NativeEngine_nativePoll(JNIEnv *env,
                                                                           jobject thiz) {
    (void) env, (void) thiz;
    if (atomic_load(&e.state) == RUNNING && e.out && e.in &&
        (AAudioStream_getState(e.out) == AAUDIO_STREAM_STATE_DISCONNECTED ||
         AAudioStream_getState(e.in) == AAUDIO_STREAM_STATE_DISCONNECTED))
        fail("Audio device disconnected");
    return atomic_load(&e.state);
}

JNIEXPORT jstring JNICALL Java_com_welnoro_audiotester_NativeEngine_nativeLastError(JNIEnv *env,
                                                                                   jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, e.error);
}

JNIEXPORT jfloatArray JNICALL Java_com_welnoro_audiotester_NativeEngine_nativeGetRecording(
        JNIEnv *env, jobject thiz) {
    (void) thiz;
    jfloatArray a = (*env)->NewFloatArray(env, e.recordFrames);
    if (a && e.recording) (*env)->SetFloatArrayRegion(env, a, 0, e.recordFrames, e.recording);
    return a;
}

JNIEXPORT jlongArray JNICALL Java_com_welnoro_audiotester_NativeEngine_nativeGetTimestamps(
        JNIEnv *env, jobject thiz, jboolean output) {
    (void) thiz;
    Track *t = output ? &e.outTs : &e.inTs;
    int n = atomic_load(&t->count);
    jlongArray a = (*env)->NewLongArray(env, n * 2);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, n * 2, (const jlong *) t->v);
    return a;
}

/* The 15 values in the order of NativeEngine.RunInfo.from. */
JNIEXPORT jlongArray JNICALL Java_com_welnoro_audiotester_NativeEngine_nativeGetInfo(JNIEnv *env,
                                                                                    jobject thiz) {
    (void) thiz;
    jlong v[15] = {0};
    int no = atomic_load(&e.outTs.count), ni = atomic_load(&e.inTs.count);
    v[1] = e.signalStartOut;
    v[2] = e.recordStartIn;
    if (no > 0) v[3] = e.outTs.v[no * 2 - 2], v[4] = e.outTs.v[no * 2 - 1];
    if (ni > 0) v[5] = e.inTs.v[ni * 2 - 2], v[6] = e.inTs.v[ni * 2 - 1];
    if (e.out && e.in) {
        v[0] = AAudioStream_getSampleRate(e.out);
        v[7] = AAudioStream_getInputPreset(e.in);
        v[8] = AAudioStream_getXRunCount(e.out);
        v[9] = AAudioStream_getXRunCount(e.in);
        /* AAudio grants an exclusive stream only on the MMAP path. */
        v[10] = AAudioStream_getSharingMode(e.out) == AAUDIO_SHARING_MODE_EXCLUSIVE;
        v[11] = AAudioStream_getSharingMode(e.in) == AAUDIO_SHARING_MODE_EXCLUSIVE;
        v[12] = AAudioStream_getFramesPerBurst(e.out);
        v[13] = AAudioStream_getFramesPerBurst(e.in);
    }
    v[14] = 1;  /* AAudio, not OpenSL ES */
    jlongArray a = (*env)->NewLongArray(env, 15);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 15, v);
    return a;
}

JNIEXPORT void JNICALL Java_com_welnoro_audiotester_NativeEngine_nativeStop(JNIEnv *env,
                                                                           jobject thiz) {
    (void) env, (void) thiz;
    closeStreams();
}
