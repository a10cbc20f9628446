/*
 * cqftxdecoder: a stand-in for the app's native FT8/FT4 library behind app.belleto.app.NativeDecoder.
 * It does no decoding or encoding of its own: it hands decoding on to jt9 and tone generation on
 * to ft8code / ft4code from Debian's wsjtx package, and only resamples, writes WAV files, runs
 * those programs, reads their output and synthesizes the GFSK waveform from their tones.
 *
 * Protocol ids, as the Java side passes them: 0 is FT8, 1 is FT4.
 * Decode rows, as FtxDecoderParser reads them: "<method> <snr> <dt> <freq> ~ <message>", with dt in
 * seconds from the mode's waveform start (FT8 0.5 s, FT4 0.3 s into the slot).
 * The programs are looked up in CQFTX_WSJTX_BIN if it is set, else on PATH.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define DECODE_RATE 12000
#define TX_RATE 48000
#define MAX_SYMBOLS 105

typedef struct {
    double slot_seconds;     /* length of one receive or transmit slot */
    double start_seconds;    /* where the waveform starts in the slot (the app's DT zero) */
    double jt9_dt_zero;      /* where jt9 puts its DT zero, in seconds into the window */
    double lead_seconds;     /* slot audio left out before jt9's window */
    double symbol_seconds;
    int symbols;
    double bt;
    const char *jt9_flag;
    const char *jt9_period;
    const char *coder;
} Mode;

static const Mode MODES[2] = {
    {15.0, 0.5, 0.5, 0.0, 0.160, 79, 2.0, "-8", "15", "ft8code"},
    /* jt9 finds FT4 from about 0.85 s early to 1.2 s late; the window starts 0.1 s into the slot so
     * that it reaches the late starts (DT -0.75 to +1.3 s) the app allows for. */
    {7.5, 0.3, 0.5, 0.1, 0.048, 105, 1.0, "-5", "7", "ft4code"},
};

static const Mode *mode_of(int protocol) {
    return &MODES[protocol == 1 ? 1 : 0];
}

/*
 * Kept between calls: jt9's data files (FFTW wisdom and the like) in one private folder, and how
 * long jt9 last took at each mode and depth, which picks the depth a time budget allows.
 */
static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static char work_dir[4096];
static long depth_millis[2][4];

static void remove_tree(const char *path) {
    DIR *dir = opendir(path);
    if (dir) {
        struct dirent *entry;
        char child[4352];
        while ((entry = readdir(dir)) != NULL) {
            if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
            snprintf(child, sizeof child, "%s/%s", path, entry->d_name);
            struct stat st;
            if (lstat(child, &st) == 0 && S_ISDIR(st.st_mode)) remove_tree(child);
            else unlink(child);
        }
        closedir(dir);
    }
    rmdir(path);
}

/* The folder goes with the process, so no run leaves one behind. */
__attribute__((destructor)) static void drop_work_dir(void) {
    if (work_dir[0]) remove_tree(work_dir);
}

/* Must be called with state_lock held. */
static int ensure_work_dir(void) {
    if (work_dir[0]) return 0;
    const char *base = getenv("TMPDIR");
    if (!base || !*base) base = "/tmp";
    snprintf(work_dir, sizeof work_dir, "%s/cqftxdecoder-XXXXXX", base);
    if (!mkdtemp(work_dir)) {
        work_dir[0] = 0;
        return -1;
    }
    return 0;
}

static void program_path(const char *name, char *out, size_t size) {
    const char *dir = getenv("CQFTX_WSJTX_BIN");
    if (dir && *dir) snprintf(out, size, "%s/%s", dir, name);
    else snprintf(out, size, "%s", name);
}

/*
 * Runs argv[0] with the given arguments in cwd (no shell), and returns its standard output as a
 * malloc'd string, or NULL when it could not be run or did not exit with status 0.
 */
static char *run_program(char *const argv[], const char *cwd) {
    int out[2];
    /* Close-on-exec, so a program started at the same time from another thread holds no end. */
    if (pipe2(out, O_CLOEXEC) != 0) return NULL;
    pid_t pid = fork();
    if (pid < 0) {
        close(out[0]);
        close(out[1]);
        return NULL;
    }
    if (pid == 0) {
        int null_fd = open("/dev/null", O_RDWR);
        dup2(null_fd, STDIN_FILENO);
        dup2(null_fd, STDERR_FILENO);
        dup2(out[1], STDOUT_FILENO);
        close(out[0]);
        close(out[1]);
        if (cwd && chdir(cwd) != 0) _exit(127);
        if (strchr(argv[0], '/')) execv(argv[0], argv);
        else execvp(argv[0], argv);
        _exit(127);
    }
    close(out[1]);
    size_t length = 0, capacity = 8192;
    char *text = malloc(capacity);
    for (;;) {
        if (text && length + 4096 + 1 > capacity) {
            char *grown = realloc(text, capacity * 2);
            if (!grown) {
                free(text);
                text = NULL;
            } else {
                text = grown;
                capacity *= 2;
            }
        }
        char scratch[4096];
        ssize_t n = read(out[0], text ? text + length : scratch, 4096);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        if (text) length += (size_t) n;
    }
    close(out[0]);
    int status;
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {}
    if (!text) return NULL;
    text[length] = 0;
    if (!WIFEXITED(status) || WEXITSTATUS(status) != 0) {
        free(text);
        return NULL;
    }
    return text;
}

static double sinc_tap(double x, double cutoff, int half) {
    double w = 0.5 + 0.5 * cos(M_PI * x / half);
    double arg = 2.0 * cutoff * x;
    double sinc = fabs(arg) < 1e-9 ? 1.0 : sin(M_PI * arg) / (M_PI * arg);
    return 2.0 * cutoff * sinc * w;
}

/*
 * Windowed-sinc resampler from in_rate to out_rate; returns out_count samples. Output sample n
 * sits at input position n * in_rate / out_rate, whose fraction takes out_rate / gcd values, so the
 * taps are worked out once per fraction (one set for 48 kHz to 12 kHz).
 */
static float *resample(const jshort *in, long in_count, int in_rate, int out_rate, long out_count) {
    long a = in_rate, b = out_rate;
    while (b) {
        long r = a % b;
        a = b;
        b = r;
    }
    long phases = out_rate / a;
    /* Cut-off at 0.45 of the lower rate keeps the decoder's band and blocks aliases. */
    double cutoff = 0.45 * (in_rate > out_rate ? (double) out_rate / in_rate : 1.0);
    int half = (int) ceil(8.0 / cutoff);
    int taps = 2 * half;
    double *table = malloc(sizeof(double) * (size_t) (phases * taps));
    float *out = calloc((size_t) out_count, sizeof(float));
    if (!out || !table) {
        free(out);
        free(table);
        return NULL;
    }
    for (long p = 0; p < phases; p++) {
        double frac = (double) p / phases;
        for (int i = 0; i < taps; i++) table[p * taps + i] = sinc_tap(frac + half - 1 - i, cutoff, half);
    }
    for (long n = 0; n < out_count; n++) {
        long position = n * (long) in_rate;
        long center = position / out_rate;
        const double *tap = table + (position % out_rate) / a * taps;
        double sum = 0.0;
        for (int i = 0; i < taps; i++) {
            long k = center - half + 1 + i;
            if (k >= 0 && k < in_count) sum += in[k] * tap[i];
        }
        out[n] = (float) sum;
    }
    free(table);
    return out;
}

static void put_le(unsigned char *p, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (value >> (8 * i));
}

/* Writes 16-bit mono PCM at 12 kHz. */
static int write_wav(const char *path, const float *samples, long count) {
    FILE *file = fopen(path, "wb");
    if (!file) return -1;
    unsigned char header[44];
    uint32_t data_bytes = (uint32_t) count * 2;
    memcpy(header, "RIFF", 4);
    put_le(header + 4, 36 + data_bytes, 4);
    memcpy(header + 8, "WAVEfmt ", 8);
    put_le(header + 16, 16, 4);
    put_le(header + 20, 1, 2);
    put_le(header + 22, 1, 2);
    put_le(header + 24, DECODE_RATE, 4);
    put_le(header + 28, DECODE_RATE * 2, 4);
    put_le(header + 32, 2, 2);
    put_le(header + 34, 16, 2);
    memcpy(header + 36, "data", 4);
    put_le(header + 40, data_bytes, 4);
    int ok = fwrite(header, 1, sizeof header, file) == sizeof header;
    for (long i = 0; ok && i < count; i++) {
        double v = samples[i];
        if (v > 32767.0) v = 32767.0;
        if (v < -32768.0) v = -32768.0;
        unsigned char pcm[2];
        put_le(pcm, (uint32_t) (int16_t) lrint(v), 2);
        ok = fwrite(pcm, 1, 2, file) == 2;
    }
    return fclose(file) == 0 && ok ? 0 : -1;
}

typedef struct {
    int min_hz, max_hz;
    int depth;
    int max_millis;                     /* 0: no time budget */
    int dt_center_ms, dt_tolerance_ms;  /* tolerance 0: no DT limit */
    const char *my_call;
} DecodeOptions;

static int append(char **text, size_t *length, size_t *capacity, const char *row) {
    size_t n = strlen(row);
    if (*length + n + 1 > *capacity) {
        size_t grown = (*capacity + n + 1) * 2;
        char *bigger = realloc(*text, grown);
        if (!bigger) return -1;
        *text = bigger;
        *capacity = grown;
    }
    memcpy(*text + *length, row, n + 1);
    *length += n;
    return 0;
}

/*
 * Turns jt9's lines ("hhmmss  snr  dt  freq ~  message   [aN] [?]", "+" in place of "~" for FT4)
 * into the app's rows, keeping those inside the asked band and DT range, each message once.
 */
static char *rows_from_jt9(const char *output, const Mode *mode, const DecodeOptions *options) {
    size_t length = 0, capacity = 256;
    char *rows = malloc(capacity);
    if (!rows) return NULL;
    rows[0] = 0;
    const char *line = output;
    while (line && *line) {
        const char *end = strchr(line, '\n');
        size_t n = end ? (size_t) (end - line) : strlen(line);
        char buffer[512];
        if (n >= sizeof buffer) n = sizeof buffer - 1;
        memcpy(buffer, line, n);
        buffer[n] = 0;
        line = end ? end + 1 : NULL;

        char stamp[32], marker;
        int snr, freq, used = 0;
        double dt;
        if (sscanf(buffer, "%31s %d %lf %d %c%n", stamp, &snr, &dt, &freq, &marker, &used) != 5
                || (marker != '~' && marker != '+')) continue;
        char *message = buffer + used;
        while (*message == ' ') message++;
        /* Drop jt9's trailing markers: an "aN" AP tag and a "?" doubt flag, set off by spaces. */
        const char *method = "BP";
        size_t m = strlen(message);
        while (m > 0 && (message[m - 1] == ' ' || message[m - 1] == '\r')) message[--m] = 0;
        char *gap = strstr(message, "   ");
        if (gap) {
            if (strstr(gap, " a")) method = "AP";
            else if (strchr(gap, '?')) method = "UNKNOWN";
            *gap = 0;
        }
        if (!*message) continue;
        dt += mode->jt9_dt_zero + mode->lead_seconds - mode->start_seconds;
        if (freq < options->min_hz || freq > options->max_hz) continue;
        if (options->dt_tolerance_ms > 0
                && fabs(dt * 1000.0 - options->dt_center_ms) > options->dt_tolerance_ms) continue;
        char row[600];
        snprintf(row, sizeof row, "%s %d %.2f %d ~ %s\n", method, snr, dt, freq, message);
        /* jt9 may report one signal on more than one pass; the app wants it once. */
        char key[520];
        snprintf(key, sizeof key, "~ %s\n", message);
        if (strstr(rows, key)) continue;
        if (append(&rows, &length, &capacity, row) != 0) break;
    }
    return rows;
}

static char *decode_window(const jshort *pcm, long count, int rate, int protocol,
                           const DecodeOptions *options) {
    const Mode *mode = mode_of(protocol);
    long lead = rate > 0 ? (long) lrint(mode->lead_seconds * rate) : 0;
    if (rate <= 0 || count <= lead) return strdup("");
    pcm += lead;
    count -= lead;
    long out_count = (long) lrint(mode->slot_seconds * DECODE_RATE);
    long available = (long) floor((double) count * DECODE_RATE / rate);
    float *samples = resample(pcm, count, rate, DECODE_RATE, available < out_count ? available : out_count);
    if (!samples) return NULL;
    /* jt9 reads a whole slot; a short capture is padded with silence. */
    float *slot = calloc((size_t) out_count, sizeof(float));
    if (!slot) {
        free(samples);
        return NULL;
    }
    memcpy(slot, samples, sizeof(float) * (size_t) (available < out_count ? available : out_count));
    free(samples);

    char *rows = NULL;
    pthread_mutex_lock(&state_lock);
    char call_dir[4200];
    if (ensure_work_dir() == 0) {
        snprintf(call_dir, sizeof call_dir, "%s/call-XXXXXX", work_dir);
        if (mkdtemp(call_dir)) {
            char wav[4300];
            snprintf(wav, sizeof wav, "%s/000000_000000.wav", call_dir);
            if (write_wav(wav, slot, out_count) == 0) {
                /* jt9 searches its whole band (FT4's sync search misses signals in a narrow
                 * one); rows_from_jt9 keeps those in the asked band. */
                char jt9[4200], depth[8];
                program_path("jt9", jt9, sizeof jt9);
                /* Step down from the asked depth while its last run overran the budget. */
                int level = options->depth, m = (int) (mode - MODES);
                while (options->max_millis > 0 && level > 1
                        && depth_millis[m][level] > options->max_millis) level--;
                snprintf(depth, sizeof depth, "%d", level);
                char *argv[20];
                int a = 0;
                argv[a++] = jt9;
                argv[a++] = (char *) mode->jt9_flag;
                argv[a++] = "-p";
                argv[a++] = (char *) mode->jt9_period;
                argv[a++] = "-d";
                argv[a++] = depth;
                argv[a++] = "-a";
                argv[a++] = work_dir;
                argv[a++] = "-t";
                argv[a++] = call_dir;
                if (options->my_call && *options->my_call) {
                    argv[a++] = "-c";
                    argv[a++] = (char *) options->my_call;
                }
                argv[a++] = wav;
                argv[a] = NULL;
                struct timespec t0, t1;
                clock_gettime(CLOCK_MONOTONIC, &t0);
                char *output = run_program(argv, call_dir);
                clock_gettime(CLOCK_MONOTONIC, &t1);
                depth_millis[m][level] = (t1.tv_sec - t0.tv_sec) * 1000L
                        + (t1.tv_nsec - t0.tv_nsec) / 1000000L;
                if (output) {
                    rows = rows_from_jt9(output, mode, options);
                    free(output);
                }
            }
            remove_tree(call_dir);
        }
    }
    pthread_mutex_unlock(&state_lock);
    free(slot);
    return rows;
}

/* Gets the channel tones of a message from ft8code or ft4code; returns how many, or -1. */
static int message_tones(const char *message, const Mode *mode, int *tones) {
    char coder[4200];
    program_path(mode->coder, coder, sizeof coder);
    char *argv[] = {coder, (char *) message, NULL};
    char *output = run_program(argv, NULL);
    if (!output) return -1;
    int count = -1;
    char *marker = strstr(output, "Channel symbols");
    if (marker) {
        /* Skip the marker line and the "Sync / Data" caption; the digits follow. */
        char *line = strchr(marker, '\n');
        line = line ? strchr(line + 1, '\n') : NULL;
        if (line) {
            count = 0;
            for (char *p = line + 1; *p && *p != '\n' && count < MAX_SYMBOLS; p++) {
                if (*p >= '0' && *p <= '9') tones[count++] = *p - '0';
            }
        }
    }
    free(output);
    return count == mode->symbols ? count : -1;
}

static double gfsk_pulse(double bt, double t) {
    double c = M_PI * sqrt(2.0 / log(2.0));
    return 0.5 * (erf(c * bt * (t + 0.5)) - erf(c * bt * (t - 0.5)));
}

/*
 * Continuous-phase GFSK of the tones, one slot long at rate, the waveform starting at the mode's
 * start offset. FT8 ramps over an eighth of a symbol at each end; FT4 over its first and last symbols.
 */
static jshort *synthesize(const int *tones, const Mode *mode, int rate, double frequency,
                          double amplitude, long *length) {
    int nsps = (int) lrint(mode->symbol_seconds * rate);
    int nsym = mode->symbols;
    long nwave = (long) nsym * nsps;
    long slot = (long) lrint(mode->slot_seconds * rate);
    long start = (long) lrint(mode->start_seconds * rate);
    double *pulse = malloc(sizeof(double) * 3 * nsps);
    double *dphi = malloc(sizeof(double) * (size_t) (nwave + 2L * nsps));
    jshort *pcm = calloc((size_t) slot, sizeof(jshort));
    if (!pulse || !dphi || !pcm) {
        free(pulse);
        free(dphi);
        free(pcm);
        return NULL;
    }
    double peak = 2.0 * M_PI / nsps;  /* modulation index 1: tone spacing is one over the symbol */
    for (int i = 0; i < 3 * nsps; i++) pulse[i] = gfsk_pulse(mode->bt, (i - 1.5 * nsps) / nsps);
    for (long i = 0; i < nwave + 2L * nsps; i++) dphi[i] = 2.0 * M_PI * frequency / rate;
    for (int j = 0; j < nsym; j++) {
        long base = (long) j * nsps;
        for (int i = 0; i < 3 * nsps; i++) dphi[base + i] += peak * pulse[i] * tones[j];
    }
    /* Dummy symbols before the first and after the last keep the edges' frequencies steady. */
    for (int i = 0; i < 2 * nsps; i++) {
        dphi[i] += peak * tones[0] * pulse[i + nsps];
        dphi[nwave + i] += peak * tones[nsym - 1] * pulse[i];
    }
    int ramp = mode->symbols == 79 ? nsps / 8 : nsps;
    double phase = 0.0;
    for (long k = 0; k < nwave && start + k < slot; k++) {
        double envelope = 1.0;
        if (k < ramp) envelope = 0.5 * (1.0 - cos(M_PI * k / ramp));
        else if (k >= nwave - ramp) envelope = 0.5 * (1.0 - cos(M_PI * (nwave - 1 - k) / ramp));
        pcm[start + k] = (jshort) lrint(amplitude * envelope * sin(phase));
        phase = fmod(phase + dphi[k + nsps], 2.0 * M_PI);
    }
    free(pulse);
    free(dphi);
    *length = slot;
    return pcm;
}

static jstring rows_to_java(JNIEnv *env, char *rows) {
    if (!rows) return NULL;
    jstring result = (*env)->NewStringUTF(env, rows);
    free(rows);
    return result;
}

static char *java_string(JNIEnv *env, jstring value) {
    if (!value) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jstring decode_java(JNIEnv *env, jshortArray samples, jint rate, jint protocol,
                           DecodeOptions *options, jstring my_call) {
    if (!samples) return NULL;
    jsize count = (*env)->GetArrayLength(env, samples);
    jshort *pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    if (!pcm) return NULL;
    char *call = java_string(env, my_call);
    options->my_call = call;
    char *rows = decode_window(pcm, count, rate, protocol, options);
    free(call);
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
    return rows_to_java(env, rows);
}

/* Pass levels 0, 1 and 2+ (early, final, late-deep) map to jt9's depths 1, 2 and 3. */
static int depth_of(int pass_level) {
    return pass_level <= 0 ? 1 : pass_level == 1 ? 2 : 3;
}

JNIEXPORT jshortArray JNICALL Java_app_belleto_app_NativeDecoder_generateTxPcm(
        JNIEnv *env, jclass cls, jstring text, jint protocol, jfloat frequency) {
    (void) cls;
    const Mode *mode = mode_of(protocol);
    char *message = java_string(env, text);
    int tones[MAX_SYMBOLS];
    int count = message ? message_tones(message, mode, tones) : -1;
    free(message);
    if (count < 0) return NULL;
    long length = 0;
    jshort *pcm = synthesize(tones, mode, TX_RATE, frequency, 0.95 * 32767.0, &length);
    if (!pcm) return NULL;
    jshortArray result = (*env)->NewShortArray(env, (jsize) length);
    if (result) (*env)->SetShortArrayRegion(env, result, 0, (jsize) length, pcm);
    free(pcm);
    return result;
}

JNIEXPORT void JNICALL Java_app_belleto_app_NativeDecoder_resetReceiveHistory(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&state_lock);
    if (work_dir[0]) remove_tree(work_dir);
    work_dir[0] = 0;
    memset(depth_millis, 0, sizeof depth_millis);
    pthread_mutex_unlock(&state_lock);
}

JNIEXPORT jstring JNICALL Java_app_belleto_app_NativeDecoder_decodePcm(
        JNIEnv *env, jclass cls, jshortArray samples, jint rate, jint protocol) {
    (void) cls;
    DecodeOptions options = {200, 4000, 3, 0, 0, 0, NULL};
    return decode_java(env, samples, rate, protocol, &options, NULL);
}

JNIEXPORT jstring JNICALL Java_app_belleto_app_NativeDecoder_decodePcmAdvanced(
        JNIEnv *env, jclass cls, jshortArray samples, jint rate, jint protocol, jint min_hz,
        jint max_hz, jint pass_level, jboolean final_pass, jint max_duration_ms,
        jboolean active_signal_hint, jlong capture_start_ms, jint dt_center_ms,
        jint dt_tolerance_ms, jstring known_calls, jstring ap_hypotheses, jstring my_call) {
    /* jt9 takes no sample times, hints, known calls or tuning table: those go unused. */
    (void) cls;
    (void) final_pass;
    (void) active_signal_hint;
    (void) capture_start_ms;
    (void) known_calls;
    (void) ap_hypotheses;
    DecodeOptions options = {min_hz, max_hz, depth_of(pass_level), max_duration_ms, dt_center_ms,
                             dt_tolerance_ms, NULL};
    return decode_java(env, samples, rate, protocol, &options, my_call);
}

JNIEXPORT jstring JNICALL Java_app_belleto_app_NativeDecoder_decodePcmConfigured(
        JNIEnv *env, jclass cls, jshortArray samples, jlongArray sample_times, jint rate,
        jint protocol, jint min_hz, jint max_hz, jint pass_level, jboolean final_pass,
        jint max_duration_ms, jboolean active_signal_hint, jlong capture_start_ms,
        jint dt_center_ms, jint dt_tolerance_ms, jstring known_calls, jstring ap_hypotheses,
        jstring my_call, jintArray configuration) {
    /* jt9 takes no sample times, hints, known calls or tuning table: those go unused. */
    (void) cls;
    (void) sample_times;
    (void) final_pass;
    (void) active_signal_hint;
    (void) capture_start_ms;
    (void) known_calls;
    (void) ap_hypotheses;
    (void) configuration;
    DecodeOptions options = {min_hz, max_hz, depth_of(pass_level), max_duration_ms, dt_center_ms,
                             dt_tolerance_ms, NULL};
    return decode_java(env, samples, rate, protocol, &options, my_call);
}
