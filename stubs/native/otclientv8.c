/*
 * Stand-in for the native game client library (libotclientv8), a host part that can't be had
 * here. It implements the natives that StartupActivity, SpectatorService and SpectatorManager
 * declare over plain in-memory state: the character, the channels and the VIP names come from a
 * data file (NativeState.useData, else MOTC_STUB_DATA, else stubs/data/client.txt; UTF-8, lines
 * "character=…", "channel=<id> <name>", "vip=<name>", "tab=<name>"); messages are kept per tab.
 * Text is held as windows-1250 bytes, as the game holds it, and handed to Java one char per byte
 * in windows-1252, which EncodingUtil.convert(…, "windows-1252", "windows-1250") turns back into
 * Polish; only the logged character's name, which the app shows as it comes, is handed over as
 * its real characters. There is no renderer: nativeRun only holds its socket until the other end
 * closes. The natives of pl.calbevel.motc.stub.NativeState let the tests and the start read what
 * the stand-in was given, pick its data file and make a socket pair; those of
 * ShadowParcelFileDescriptor duplicate and close a descriptor.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define MAX_ITEMS 64
#define MAX_MESSAGES 256
#define NAME_LEN 128
#define TEXT_LEN 512

typedef struct { long long time; char author[NAME_LEN]; char text[TEXT_LEN]; } Message;
typedef struct { char name[NAME_LEN]; Message messages[MAX_MESSAGES]; int count; } Tab;
typedef struct { int id; char name[NAME_LEN]; } Channel;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int loaded;
static char character[NAME_LEN];
static Channel channels[MAX_ITEMS];
static int channel_count;
static char vips[MAX_ITEMS][NAME_LEN];
static int vip_count;
static Tab tabs[MAX_ITEMS];
static int tab_count;
static long long last_time;
static char typed[TEXT_LEN];
static char data_path[TEXT_LEN];
static int fps_limit = -1;
static int audio_active;
static int failures[8];
static int runs, active_runs;

/* windows-1252 at 0x80-0x9F (undefined bytes kept as their C1 code) and windows-1250 at 0x80-0xFF. */
static const unsigned short cp1252[32] = {
    0x20AC, 0x0081, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021, 0x02C6, 0x2030, 0x0160, 0x2039,
    0x0152, 0x008D, 0x017D, 0x008F, 0x0090, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
    0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0x009D, 0x017E, 0x0178};
static const unsigned short cp1250[128] = {
    0x20AC, 0x0081, 0x201A, 0x0083, 0x201E, 0x2026, 0x2020, 0x2021, 0x0088, 0x2030, 0x0160, 0x2039,
    0x015A, 0x0164, 0x017D, 0x0179, 0x0090, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
    0x0098, 0x2122, 0x0161, 0x203A, 0x015B, 0x0165, 0x017E, 0x017A, 0x00A0, 0x02C7, 0x02D8, 0x0141,
    0x00A4, 0x0104, 0x00A6, 0x00A7, 0x00A8, 0x00A9, 0x015E, 0x00AB, 0x00AC, 0x00AD, 0x00AE, 0x017B,
    0x00B0, 0x00B1, 0x02DB, 0x0142, 0x00B4, 0x00B5, 0x00B6, 0x00B7, 0x00B8, 0x0105, 0x015F, 0x00BB,
    0x013D, 0x02DD, 0x013E, 0x017C, 0x0154, 0x00C1, 0x00C2, 0x0102, 0x00C4, 0x0139, 0x0106, 0x00C7,
    0x010C, 0x00C9, 0x0118, 0x00CB, 0x011A, 0x00CD, 0x00CE, 0x010E, 0x0110, 0x0143, 0x0147, 0x00D3,
    0x00D4, 0x0150, 0x00D6, 0x00D7, 0x0158, 0x016E, 0x00DA, 0x0170, 0x00DC, 0x00DD, 0x0162, 0x00DF,
    0x0155, 0x00E1, 0x00E2, 0x0103, 0x00E4, 0x013A, 0x0107, 0x00E7, 0x010D, 0x00E9, 0x0119, 0x00EB,
    0x011B, 0x00ED, 0x00EE, 0x010F, 0x0111, 0x0144, 0x0148, 0x00F3, 0x00F4, 0x0151, 0x00F6, 0x00F7,
    0x0159, 0x016F, 0x00FA, 0x0171, 0x00FC, 0x00FD, 0x0163, 0x02D9};

/* A code point to its windows-1250 byte; windows-1252 forms (as Java sends encoded names) first. */
static unsigned char to_byte(unsigned int c, int try_cp1252) {
    int i;
    if (c < 0x80) return (unsigned char) c;
    if (try_cp1252) {
        if (c >= 0xA0 && c <= 0xFF) {
            unsigned char b = (unsigned char) c;
            if (cp1250[b - 0x80] == c) return b;
        }
        for (i = 0; i < 32; i++) {
            if (cp1252[i] == c) return (unsigned char) (0x80 + i);
        }
        if (c >= 0xA0 && c <= 0xFF) return (unsigned char) c;
    }
    for (i = 0; i < 128; i++) {
        if (cp1250[i] == c) return (unsigned char) (0x80 + i);
    }
    return '?';
}

/* Decodes UTF-8 into windows-1250 bytes, NUL-terminated, cut at size. */
static void from_utf8(const char *in, char *out, size_t size, int try_cp1252) {
    const unsigned char *p = (const unsigned char *) in;
    size_t n = 0;
    while (*p && n + 1 < size) {
        unsigned int c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more) c &= 0x3F >> more;
        while (more-- > 0 && (*p & 0xC0) == 0x80) c = (c << 6) | (*p++ & 0x3F);
        out[n++] = (char) to_byte(c, try_cp1252);
    }
    out[n] = 0;
}

static void java_to_bytes(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *utf;
    out[0] = 0;
    if (s == NULL) return;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) return;
    from_utf8(utf, out, size, 1);
    (*env)->ReleaseStringUTFChars(env, s, utf);
}

static void array_to_bytes(JNIEnv *env, jbyteArray a, char *out, size_t size) {
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    if ((size_t) n >= size) n = (jsize) size - 1;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
    out[n] = 0;
}

/* Growing buffer of Java chars: each windows-1250 byte becomes the windows-1252 char of that byte. */
typedef struct { jchar *chars; size_t length, capacity; } Out;

static void put_char(Out *o, jchar c) {
    if (o->length == o->capacity) {
        o->capacity = o->capacity ? o->capacity * 2 : 256;
        o->chars = realloc(o->chars, o->capacity * sizeof(jchar));
    }
    o->chars[o->length++] = c;
}

static void put(Out *o, unsigned char b) {
    put_char(o, b >= 0x80 && b < 0xA0 ? cp1252[b - 0x80] : b);
}

static void put_raw(Out *o, const char *s) {
    while (*s) put(o, (unsigned char) *s++);
}

static void put_json(Out *o, const char *s) {
    char escape[8];
    put(o, '"');
    for (; *s; s++) {
        unsigned char b = (unsigned char) *s;
        if (b == '"' || b == '\\') {
            put(o, '\\');
            put(o, b);
        } else if (b < 0x20) {
            snprintf(escape, sizeof escape, "\\u%04x", b);
            put_raw(o, escape);
        } else {
            put(o, b);
        }
    }
    put(o, '"');
}

static jstring finish(JNIEnv *env, Out *o) {
    static const jchar empty[1];
    jstring result = (*env)->NewString(env, o->chars ? o->chars : empty, (jsize) o->length);
    free(o->chars);
    return result;
}

static Tab *find_tab(const char *name, int create) {
    int i;
    for (i = 0; i < tab_count; i++) {
        if (strcmp(tabs[i].name, name) == 0) return &tabs[i];
    }
    if (!create || tab_count == MAX_ITEMS) return NULL;
    memset(&tabs[tab_count], 0, sizeof(Tab));
    snprintf(tabs[tab_count].name, NAME_LEN, "%s", name);
    return &tabs[tab_count++];
}

/* Reads the data file once; called with the lock held. */
static void load(void) {
    const char *path = data_path[0] ? data_path : getenv("MOTC_STUB_DATA");
    char line[TEXT_LEN], value[TEXT_LEN];
    FILE *file;
    if (loaded) return;
    loaded = 1;
    file = fopen(path ? path : "stubs/data/client.txt", "r");
    if (file == NULL) return;
    while (fgets(line, sizeof line, file)) {
        char *eq = strchr(line, '=');
        if (eq == NULL) continue;
        line[strcspn(line, "\r\n")] = 0;
        *eq = 0;
        from_utf8(eq + 1, value, sizeof value, 0);
        if (strcmp(line, "character") == 0) {
            snprintf(character, NAME_LEN, "%s", value);
        } else if (strcmp(line, "channel") == 0 && channel_count < MAX_ITEMS) {
            char *space = strchr(value, ' ');
            if (space == NULL) continue;
            channels[channel_count].id = atoi(value);
            snprintf(channels[channel_count++].name, NAME_LEN, "%s", space + 1);
        } else if (strcmp(line, "vip") == 0 && vip_count < MAX_ITEMS) {
            snprintf(vips[vip_count++], NAME_LEN, "%s", value);
        } else if (strcmp(line, "tab") == 0) {
            find_tab(value, 1);
        }
    }
    fclose(file);
}

static jstring names_json(JNIEnv *env, int tabs_not_vips) {
    Out o = {0};
    int i, count;
    pthread_mutex_lock(&lock);
    load();
    count = tabs_not_vips ? tab_count : vip_count;
    put(&o, '[');
    for (i = 0; i < count; i++) {
        if (i) put(&o, ',');
        put_json(&o, tabs_not_vips ? tabs[i].name : vips[i]);
    }
    put(&o, ']');
    pthread_mutex_unlock(&lock);
    return finish(env, &o);
}

static jstring messages_json(JNIEnv *env, jstring channel, long long since) {
    char name[NAME_LEN], number[32];
    Out o = {0};
    Tab *tab;
    int i, first = 1;
    java_to_bytes(env, channel, name, sizeof name);
    pthread_mutex_lock(&lock);
    load();
    tab = find_tab(name, 0);
    put(&o, '[');
    for (i = 0; tab != NULL && i < tab->count; i++) {
        Message *m = &tab->messages[i];
        if (m->time <= since) continue;
        if (!first) put(&o, ',');
        first = 0;
        snprintf(number, sizeof number, "{\"time\":%lld,", m->time);
        put_raw(&o, number);
        put_raw(&o, "\"author\":");
        put_json(&o, m->author);
        put_raw(&o, ",\"text\":");
        put_json(&o, m->text);
        put(&o, '}');
    }
    put(&o, ']');
    pthread_mutex_unlock(&lock);
    return finish(env, &o);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_StartupActivity_setNativeAudioActive(JNIEnv *env, jclass cls, jboolean active) {
    pthread_mutex_lock(&lock);
    audio_active = active ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_StartupActivity_commitText(JNIEnv *env, jclass cls, jstring text) {
    char bytes[TEXT_LEN];
    java_to_bytes(env, text, bytes, sizeof bytes);
    pthread_mutex_lock(&lock);
    memcpy(typed, bytes, sizeof typed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_StartupActivity_getChannels(JNIEnv *env, jclass cls) {
    Out o = {0};
    char number[32];
    int i;
    pthread_mutex_lock(&lock);
    load();
    put(&o, '[');
    for (i = 0; i < channel_count; i++) {
        snprintf(number, sizeof number, "%s{\"id\":%d,\"name\":", i ? "," : "", channels[i].id);
        put_raw(&o, number);
        put_json(&o, channels[i].name);
        put(&o, '}');
    }
    put(&o, ']');
    pthread_mutex_unlock(&lock);
    return finish(env, &o);
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_StartupActivity_getTabs(JNIEnv *env, jclass cls) {
    return names_json(env, 1);
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_StartupActivity_getVipList(JNIEnv *env, jclass cls) {
    return names_json(env, 0);
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_StartupActivity_getMessages(JNIEnv *env, jclass cls, jstring channel) {
    return messages_json(env, channel, -1);
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_StartupActivity_getMessagesSince(JNIEnv *env, jclass cls, jstring channel, jlong since) {
    return messages_json(env, channel, since);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_StartupActivity_openPrivateChannel(JNIEnv *env, jobject thiz, jstring name) {
    char bytes[NAME_LEN];
    java_to_bytes(env, name, bytes, sizeof bytes);
    pthread_mutex_lock(&lock);
    load();
    if (bytes[0]) find_tab(bytes, 1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_StartupActivity_joinChannel(JNIEnv *env, jobject thiz, jint id) {
    int i;
    pthread_mutex_lock(&lock);
    load();
    for (i = 0; i < channel_count; i++) {
        if (channels[i].id == id) find_tab(channels[i].name, 1);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_StartupActivity_sendMessageBytes(JNIEnv *env, jobject thiz, jbyteArray text, jbyteArray receiver) {
    char message[TEXT_LEN], name[NAME_LEN];
    struct timeval now;
    Tab *tab;
    jclass type;
    jmethodID updated;
    array_to_bytes(env, text, message, sizeof message);
    array_to_bytes(env, receiver, name, sizeof name);
    gettimeofday(&now, NULL);
    pthread_mutex_lock(&lock);
    load();
    tab = find_tab(name, 1);
    if (tab != NULL && tab->count < MAX_MESSAGES) {
        Message *m = &tab->messages[tab->count++];
        long long time = now.tv_sec * 1000LL + now.tv_usec / 1000;
        /* Times only grow, so getMessagesSince never misses a message sent in the same ms. */
        last_time = time > last_time ? time : last_time + 1;
        m->time = last_time;
        snprintf(m->author, NAME_LEN, "%s", character);
        snprintf(m->text, TEXT_LEN, "%s", message);
    }
    pthread_mutex_unlock(&lock);
    type = (*env)->GetObjectClass(env, thiz);
    updated = (*env)->GetMethodID(env, type, "onChatUpdated", "()V");
    if (updated != NULL) (*env)->CallVoidMethod(env, thiz, updated);
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_StartupActivity_getLoggedCharacterName(JNIEnv *env, jobject thiz) {
    Out o = {0};
    const unsigned char *b;
    pthread_mutex_lock(&lock);
    load();
    for (b = (const unsigned char *) character; *b; b++) put_char(&o, *b < 0x80 ? *b : cp1250[*b - 0x80]);
    pthread_mutex_unlock(&lock);
    return finish(env, &o);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_StartupActivity_setFPSLimit(JNIEnv *env, jclass cls, jobject fps) {
    jint value = -1;
    if (fps != NULL) {
        jclass type = (*env)->GetObjectClass(env, fps);
        value = (*env)->CallIntMethod(env, fps, (*env)->GetMethodID(env, type, "intValue", "()I"));
    }
    pthread_mutex_lock(&lock);
    fps_limit = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_SpectatorService_nativeRun(JNIEnv *env, jclass cls, jint socket, jobject assets, jstring data, jstring cache) {
    char buffer[4096];
    pthread_mutex_lock(&lock);
    runs++;
    active_runs++;
    pthread_mutex_unlock(&lock);
    while (read(socket, buffer, sizeof buffer) > 0) {
    }
    close(socket);
    pthread_mutex_lock(&lock);
    active_runs--;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_SpectatorManager_nativeFailed(JNIEnv *env, jclass cls, jint client) {
    pthread_mutex_lock(&lock);
    if (client >= 0 && client < 8) failures[client]++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_pl_calbevel_motc_stub_ShadowParcelFileDescriptor_duplicate(JNIEnv *env, jclass cls, jint fd) {
    return dup(fd);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_stub_ShadowParcelFileDescriptor_closeDescriptor(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}

/* What the stand-in was given, for pl.calbevel.motc.stub.NativeState. */
static jint read_int(int *value) {
    jint result;
    pthread_mutex_lock(&lock);
    result = *value;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_pl_calbevel_motc_stub_NativeState_fpsLimit(JNIEnv *env, jclass cls) {
    return read_int(&fps_limit);
}

JNIEXPORT jboolean JNICALL Java_pl_calbevel_motc_stub_NativeState_audioActive(JNIEnv *env, jclass cls) {
    return read_int(&audio_active) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_pl_calbevel_motc_stub_NativeState_runs(JNIEnv *env, jclass cls) {
    return read_int(&runs);
}

JNIEXPORT jint JNICALL Java_pl_calbevel_motc_stub_NativeState_activeRuns(JNIEnv *env, jclass cls) {
    return read_int(&active_runs);
}

JNIEXPORT jint JNICALL Java_pl_calbevel_motc_stub_NativeState_failures(JNIEnv *env, jclass cls, jint client) {
    return client >= 0 && client < 8 ? read_int(&failures[client]) : 0;
}

JNIEXPORT jstring JNICALL Java_pl_calbevel_motc_stub_NativeState_typedText(JNIEnv *env, jclass cls) {
    Out o = {0};
    pthread_mutex_lock(&lock);
    put_raw(&o, typed);
    pthread_mutex_unlock(&lock);
    return finish(env, &o);
}

/* Both ends of a new AF_UNIX stream socket pair, or null. */
JNIEXPORT jintArray JNICALL Java_pl_calbevel_motc_stub_NativeState_socketPair(JNIEnv *env, jclass cls) {
    int ends[2];
    jintArray result;
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, ends) != 0) return NULL;
    result = (*env)->NewIntArray(env, 2);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 2, (jint *) ends);
    return result;
}

/* Forgets everything, so the next call reads the data file again. */
JNIEXPORT void JNICALL Java_pl_calbevel_motc_stub_NativeState_useData(JNIEnv *env, jclass cls, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(data_path, sizeof data_path, "%s", chars);
    loaded = channel_count = vip_count = tab_count = 0;
    character[0] = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT void JNICALL Java_pl_calbevel_motc_stub_NativeState_reset(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    loaded = channel_count = vip_count = tab_count = audio_active = runs = active_runs = 0;
    character[0] = typed[0] = data_path[0] = 0;
    fps_limit = -1;
    memset(failures, 0, sizeof failures);
    pthread_mutex_unlock(&lock);
}
