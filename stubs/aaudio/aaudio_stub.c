/*
 * Stand-in for the phone's AAudio device on this machine (a simulated phone, not Android's
 * AAudio): only the functions that the app's engine calls, doing the work of a device.
 *
 * One device clock, counted in frames at 48000 Hz, runs on its own thread, SPEEDUP times faster
 * than real time, one burst per tick. Each tick the started input stream captures a burst from the
 * simulated microphone, then the output stream's data callback renders a burst, which leaves the
 * simulated speaker OUT_LATENCY frames later. The microphone hears the speaker after the path
 * delay, at the path level, plus white noise. Both streams' timestamps come from the device clock.
 *
 * Settings are read each time a stream opens, from the file that the environment variable
 * AUDIOTESTER_DEVICE names (lines "key = value"; missing keys keep their defaults):
 *   delay_ms   speaker-to-microphone path delay, 0..1000 (default 5)
 *   level_db   path level, the gain from the rendered samples to the microphone (default -20)
 *   noise_db   RMS of the microphone's noise in dBFS (default -90)
 *   timestamps 1 when the device gives stream timestamps, 0 when it gives none (default 1)
 *   refuse     1 when streams cannot be opened (default 0)
 */
#define _GNU_SOURCE
#include <aaudio/AAudio.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RATE 48000
#define BURST 192
#define OUT_LATENCY (2 * BURST)
#define SPEEDUP 10
#define AIR_FRAMES (1 << 17)     /* the sound in flight, indexed by device frame */
#define INPUT_CAPACITY (16 * BURST)

struct AAudioStreamBuilderStruct {
    aaudio_direction_t direction;
    aaudio_sharing_mode_t sharing;
    aaudio_input_preset_t preset;
    AAudioStream_dataCallback callback;
    void *user;
};

struct AAudioStreamStruct {
    struct AAudioStreamBuilderStruct config;
    aaudio_stream_state_t state;
    int64_t start;      /* device frame at which the stream started */
    int64_t frames;     /* output: frames rendered; input: frames captured */
    int64_t read;       /* input: frames read */
    int32_t xruns;
    float buffer[INPUT_CAPACITY];
};

static struct {
    pthread_mutex_t lock;
    pthread_t thread;
    bool running;
    AAudioStream *streams[2];  /* by direction */
    int64_t now;               /* device frames since the clock started */
    int64_t baseNanos;
    float air[AIR_FRAMES];
    uint64_t noiseState;
    int32_t delayFrames;
    double level, noise;
    bool timestamps, refuse;
} d = {.lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP};  /* the callback calls back in */

static void readSettings(void) {
    double delayMs = 5, levelDb = -20, noiseDb = -90, timestamps = 1, refuse = 0;
    const char *path = getenv("AUDIOTESTER_DEVICE");
    FILE *f = path ? fopen(path, "r") : NULL;
    char line[256], key[64];
    double value;
    while (f && fgets(line, sizeof line, f)) {
        if (sscanf(line, " %63[a-z_] = %lf", key, &value) != 2) continue;
        if (!strcmp(key, "delay_ms")) delayMs = value;
        else if (!strcmp(key, "level_db")) levelDb = value;
        else if (!strcmp(key, "noise_db")) noiseDb = value;
        else if (!strcmp(key, "timestamps")) timestamps = value;
        else if (!strcmp(key, "refuse")) refuse = value;
    }
    if (f) fclose(f);
    delayMs = delayMs < 0 ? 0 : delayMs > 1000 ? 1000 : delayMs;
    d.delayFrames = (int32_t) lround(delayMs * RATE / 1000.0);
    d.level = pow(10, levelDb / 20);
    d.noise = pow(10, noiseDb / 20);
    d.timestamps = timestamps != 0;
    d.refuse = refuse != 0;
}

static int64_t nanosAt(int64_t deviceFrame) {
    return d.baseNanos + deviceFrame * 1000000000LL / RATE;
}

/* Gaussian white noise of unit RMS (xorshift64 and Box-Muller). */
static double gaussian(void) {
    double u[2];
    for (int i = 0; i < 2; i++) {
        d.noiseState ^= d.noiseState << 13;
        d.noiseState ^= d.noiseState >> 7;
        d.noiseState ^= d.noiseState << 17;
        u[i] = ((d.noiseState >> 11) + 0.5) / 9007199254740992.0;
    }
    return sqrt(-2 * log(u[0])) * cos(2 * M_PI * u[1]);
}

static void tick(void) {
    AAudioStream *in = d.streams[AAUDIO_DIRECTION_INPUT];
    AAudioStream *out = d.streams[AAUDIO_DIRECTION_OUTPUT];
    if (in && in->state == AAUDIO_STREAM_STATE_STARTED) {
        for (int i = 0; i < BURST; i++) {
            float *heard = &d.air[(d.now + i - d.delayFrames) & (AIR_FRAMES - 1)];
            float sample = (float) (*heard * d.level + gaussian() * d.noise);
            *heard = 0;
            if (in->frames - in->read >= INPUT_CAPACITY) {
                in->xruns++;  /* nobody read in time: the oldest frame is lost */
                in->read++;
            }
            in->buffer[in->frames++ % INPUT_CAPACITY] = sample;
        }
    }
    if (out && out->state == AAUDIO_STREAM_STATE_STARTED && out->config.callback) {
        float rendered[BURST];
        aaudio_data_callback_result_t r = out->config.callback(out, out->config.user, rendered, BURST);
        for (int i = 0; i < BURST; i++)
            d.air[(d.now + OUT_LATENCY + i) & (AIR_FRAMES - 1)] = rendered[i];
        out->frames += BURST;
        if (r == AAUDIO_CALLBACK_RESULT_STOP) out->state = AAUDIO_STREAM_STATE_STOPPED;
    }
}

static void *deviceThread(void *unused) {
    (void) unused;
    for (bool running = true; running;) {
        usleep(1000000LL * BURST / RATE / SPEEDUP);
        pthread_mutex_lock(&d.lock);
        if ((running = d.running)) {
            tick();
            d.now += BURST;
        }
        pthread_mutex_unlock(&d.lock);
    }
    return NULL;
}

const char *AAudio_convertResultToText(aaudio_result_t r) {
    switch (r) {
        case AAUDIO_OK: return "AAUDIO_OK";
        case AAUDIO_ERROR_DISCONNECTED: return "AAUDIO_ERROR_DISCONNECTED";
        case AAUDIO_ERROR_ILLEGAL_ARGUMENT: return "AAUDIO_ERROR_ILLEGAL_ARGUMENT";
        case AAUDIO_ERROR_INVALID_STATE: return "AAUDIO_ERROR_INVALID_STATE";
        case AAUDIO_ERROR_UNAVAILABLE: return "AAUDIO_ERROR_UNAVAILABLE";
        case AAUDIO_ERROR_NO_MEMORY: return "AAUDIO_ERROR_NO_MEMORY";
        case AAUDIO_ERROR_NULL: return "AAUDIO_ERROR_NULL";
        default: return "Unrecognized AAudio error.";
    }
}

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder) {
    *builder = calloc(1, sizeof **builder);
    if (!*builder) return AAUDIO_ERROR_NO_MEMORY;
    (*builder)->sharing = AAUDIO_SHARING_MODE_SHARED;
    (*builder)->preset = AAUDIO_INPUT_PRESET_VOICE_RECOGNITION;
    return AAUDIO_OK;
}

void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *b, aaudio_direction_t direction) {
    b->direction = direction;
}

/* The simulated phone has one mono float format at 48000 Hz and low latency. */
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *b, int32_t rate) { (void) b, (void) rate; }
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *b, int32_t n) { (void) b, (void) n; }
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *b, aaudio_format_t f) { (void) b, (void) f; }
void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder *b, aaudio_performance_mode_t m) {
    (void) b, (void) m;
}

void AAudioStreamBuilder_setSharingMode(AAudioStreamBuilder *b, aaudio_sharing_mode_t mode) {
    b->sharing = mode;
}

void AAudioStreamBuilder_setInputPreset(AAudioStreamBuilder *b, aaudio_input_preset_t preset) {
    b->preset = preset;
}

void AAudioStreamBuilder_setDataCallback(AAudioStreamBuilder *b, AAudioStream_dataCallback callback,
                                         void *user) {
    b->callback = callback;
    b->user = user;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *b, AAudioStream **stream) {
    pthread_mutex_lock(&d.lock);
    readSettings();
    aaudio_result_t r = AAUDIO_OK;
    if (d.refuse || d.streams[b->direction]) r = AAUDIO_ERROR_UNAVAILABLE;
    else if (!(*stream = calloc(1, sizeof **stream))) r = AAUDIO_ERROR_NO_MEMORY;
    else {
        (*stream)->config = *b;
        (*stream)->state = AAUDIO_STREAM_STATE_OPEN;
        d.streams[b->direction] = *stream;
    }
    pthread_mutex_unlock(&d.lock);
    return r;
}

aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *b) {
    free(b);
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream *s) {
    pthread_mutex_lock(&d.lock);
    aaudio_result_t r = AAUDIO_OK;
    if (!d.running) {
        /* The device wakes up: a fresh clock, silent air, the same noise each time. */
        d.now = 0;
        struct timespec ts;
        clock_gettime(CLOCK_MONOTONIC, &ts);
        d.baseNanos = ts.tv_sec * 1000000000LL + ts.tv_nsec;
        memset(d.air, 0, sizeof d.air);
        d.noiseState = 0x9E3779B97F4A7C15ULL;
        d.running = true;
        if (pthread_create(&d.thread, NULL, deviceThread, NULL)) {
            d.running = false;
            r = AAUDIO_ERROR_UNAVAILABLE;
        }
    }
    if (r == AAUDIO_OK) {
        s->state = AAUDIO_STREAM_STATE_STARTED;
        s->start = d.now;
        s->frames = s->read = 0;
    }
    pthread_mutex_unlock(&d.lock);
    return r;
}

aaudio_result_t AAudioStream_requestStop(AAudioStream *s) {
    pthread_mutex_lock(&d.lock);
    s->state = AAUDIO_STREAM_STATE_STOPPED;
    pthread_mutex_unlock(&d.lock);
    return AAUDIO_OK;
}

aaudio_result_t AAudioStream_close(AAudioStream *s) {
    pthread_mutex_lock(&d.lock);
    d.streams[s->config.direction] = NULL;
    bool last = !d.streams[0] && !d.streams[1] && d.running;
    if (last) d.running = false;
    pthread_mutex_unlock(&d.lock);
    if (last) pthread_join(d.thread, NULL);
    free(s);
    return AAUDIO_OK;
}

/* Reads what the input has captured, up to numFrames; it does not wait for more. */
aaudio_result_t AAudioStream_read(AAudioStream *s, void *buffer, int32_t numFrames,
                                  int64_t timeoutNanoseconds) {
    (void) timeoutNanoseconds;
    pthread_mutex_lock(&d.lock);
    aaudio_result_t n = 0;
    if (s->config.direction != AAUDIO_DIRECTION_INPUT) n = AAUDIO_ERROR_ILLEGAL_ARGUMENT;
    else if (s->state != AAUDIO_STREAM_STATE_STARTED) n = AAUDIO_ERROR_INVALID_STATE;
    else for (; n < numFrames && s->read < s->frames; n++)
        ((float *) buffer)[n] = s->buffer[s->read++ % INPUT_CAPACITY];
    pthread_mutex_unlock(&d.lock);
    return n;
}

/* Output: the frame leaving the speaker now; input: the frame captured last, at its time. */
aaudio_result_t AAudioStream_getTimestamp(AAudioStream *s, clockid_t clockid,
                                          int64_t *framePosition, int64_t *timeNanoseconds) {
    (void) clockid;
    pthread_mutex_lock(&d.lock);
    aaudio_result_t r = AAUDIO_ERROR_INVALID_STATE;
    if (d.timestamps && s->state == AAUDIO_STREAM_STATE_STARTED) {
        int64_t frame = s->config.direction == AAUDIO_DIRECTION_OUTPUT
                ? d.now - s->start - OUT_LATENCY : s->frames - 1;
        int64_t at = s->config.direction == AAUDIO_DIRECTION_OUTPUT ? d.now : s->start + frame;
        if (frame >= 0) {
            *framePosition = frame;
            *timeNanoseconds = nanosAt(at);
            r = AAUDIO_OK;
        }
    }
    pthread_mutex_unlock(&d.lock);
    return r;
}

aaudio_stream_state_t AAudioStream_getState(AAudioStream *s) { return s->state; }
int32_t AAudioStream_getSampleRate(AAudioStream *s) { (void) s; return RATE; }
int32_t AAudioStream_getFramesPerBurst(AAudioStream *s) { (void) s; return BURST; }
int32_t AAudioStream_getXRunCount(AAudioStream *s) { return s->xruns; }
int64_t AAudioStream_getFramesRead(AAudioStream *s) { return s->read; }
aaudio_sharing_mode_t AAudioStream_getSharingMode(AAudioStream *s) { return s->config.sharing; }
aaudio_input_preset_t AAudioStream_getInputPreset(AAudioStream *s) { return s->config.preset; }
