/*
 * Stand-in for Android's <aaudio/AAudio.h> on this machine, which has no phone audio device.
 * It declares only the types, constants and functions that the app's engine (src/main/cpp) calls,
 * with the values of the Android API; stubs/aaudio/aaudio_stub.c implements them on a simulated
 * phone (see there and README.md). On a phone the engine builds against the NDK's header instead.
 */
#ifndef AAUDIO_STUB_AAUDIO_H
#define AAUDIO_STUB_AAUDIO_H

#include <stdbool.h>
#include <stdint.h>
#include <time.h>

#ifdef __cplusplus
extern "C" {
#endif

typedef int32_t aaudio_result_t;
enum {
    AAUDIO_OK = 0,
    AAUDIO_ERROR_DISCONNECTED = -899,
    AAUDIO_ERROR_ILLEGAL_ARGUMENT = -898,
    AAUDIO_ERROR_INVALID_STATE = -895,
    AAUDIO_ERROR_UNAVAILABLE = -889,
    AAUDIO_ERROR_NO_MEMORY = -887,
    AAUDIO_ERROR_NULL = -886,
};

typedef int32_t aaudio_direction_t;
enum { AAUDIO_DIRECTION_OUTPUT = 0, AAUDIO_DIRECTION_INPUT = 1 };

typedef int32_t aaudio_format_t;
enum { AAUDIO_FORMAT_PCM_FLOAT = 2 };

typedef int32_t aaudio_sharing_mode_t;
enum { AAUDIO_SHARING_MODE_EXCLUSIVE = 0, AAUDIO_SHARING_MODE_SHARED = 1 };

typedef int32_t aaudio_performance_mode_t;
enum { AAUDIO_PERFORMANCE_MODE_LOW_LATENCY = 12 };

typedef int32_t aaudio_input_preset_t;
enum { AAUDIO_INPUT_PRESET_VOICE_RECOGNITION = 6, AAUDIO_INPUT_PRESET_UNPROCESSED = 9 };

typedef int32_t aaudio_stream_state_t;
enum {
    AAUDIO_STREAM_STATE_OPEN = 2,
    AAUDIO_STREAM_STATE_STARTED = 4,
    AAUDIO_STREAM_STATE_STOPPED = 10,
    AAUDIO_STREAM_STATE_CLOSED = 12,
    AAUDIO_STREAM_STATE_DISCONNECTED = 13,
};

typedef int32_t aaudio_data_callback_result_t;
enum { AAUDIO_CALLBACK_RESULT_CONTINUE = 0, AAUDIO_CALLBACK_RESULT_STOP = 1 };

typedef struct AAudioStreamStruct AAudioStream;
typedef struct AAudioStreamBuilderStruct AAudioStreamBuilder;

typedef aaudio_data_callback_result_t (*AAudioStream_dataCallback)(
        AAudioStream *stream, void *userData, void *audioData, int32_t numFrames);

const char *AAudio_convertResultToText(aaudio_result_t returnCode);

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder);
void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction);
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate);
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount);
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format);
void AAudioStreamBuilder_setSharingMode(AAudioStreamBuilder *builder, aaudio_sharing_mode_t mode);
void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder *builder,
                                            aaudio_performance_mode_t mode);
void AAudioStreamBuilder_setInputPreset(AAudioStreamBuilder *builder, aaudio_input_preset_t preset);
void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *builder,
                                         AAudioStream_dataCallback callback, void *userData);
aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream);
aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder);

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream);
aaudio_result_t AAudioStream_requestStop(AAudioStream *stream);
aaudio_result_t AAudioStream_close(AAudioStream *stream);
aaudio_result_t AAudioStream_read(AAudioStream *stream, void *buffer, int32_t numFrames,
                                  int64_t timeoutNanoseconds);
aaudio_result_t AAudioStream_getTimestamp(AAudioStream *stream, clockid_t clockid,
                                          int64_t *framePosition, int64_t *timeNanoseconds);
aaudio_stream_state_t AAudioStream_getState(AAudioStream *stream);
int32_t AAudioStream_getSampleRate(AAudioStream *stream);
int32_t AAudioStream_getFramesPerBurst(AAudioStream *stream);
int32_t AAudioStream_getXRunCount(AAudioStream *stream);
int64_t AAudioStream_getFramesRead(AAudioStream *stream);
aaudio_sharing_mode_t AAudioStream_getSharingMode(AAudioStream *stream);
aaudio_input_preset_t AAudioStream_getInputPreset(AAudioStream *stream);

#ifdef __cplusplus
}
#endif

#endif
