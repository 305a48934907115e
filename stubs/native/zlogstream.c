/*
 * Stand-in for the z/OS host (see stubs/README.md): the system logger services behind ZLogstream.
 *
 * A log stream NAME is the file $ZOS_STUB_ROOT/LOGSTREAMS/NAME, made by the first connect. It holds a
 * 16-byte header (8 bytes: id of the oldest active block, older blocks are deleted; 8 bytes: TOD of
 * the last write), then the blocks in write order, each a 4-byte length, an 8-byte block id (the
 * block's offset in the file), an 8-byte GMT TOD timestamp (unsigned microseconds since 1900 << 12)
 * and the data. All numbers big-endian.
 * Writers and deleters hold an exclusive flock on the file, readers a shared one.
 * Failures: ZLogstreamException(msg, 8, reason) with the reasons below. A connection is invalid
 * (0x082D) once the Java thread that made it has ended.
 */
#include "stub.h"

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define RSN_BADREQ 0x0801 /* stand-in's own: bad handle, browse token, block length, name or I/O */
#define RSN_NOBLOCK 0x0804
#define RSN_END 0x0807
#define RSN_TOKEN 0x082D
#define RSN_EMPTY 0x0846

#define HDR 16
#define BLKHDR 20
#define MAXBLK 65532
#define TOD_1970 (2208988800LL * 1000000LL) /* microseconds from 1900 to 1970 */

typedef struct conn {
    struct conn *next;
    jlong handle;
    int fd;
    jobject thread;          /* global ref to the connecting java.lang.Thread */
    int gmt;
    int64_t last_id, last_ts; /* last write */
    unsigned serial;
    int64_t connect_tod;
    /* browse session: token, view, cursor block id, whether cur was read, last block read */
    int btoken, bcount, active_only, started, has_last;
    int64_t cur, lr_id, lr_ts;
    int lr_len;
} conn;

typedef struct { int64_t id, ts; int len; off_t data; } blk;

enum { F_FIRST, F_LAST, F_ID, F_TS, F_NEXT, F_PREV };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static conn *conns;
static jlong next_handle = 1;
static unsigned next_serial;

static void put64(unsigned char *p, int64_t v)
{
    for (int i = 7; i >= 0; i--, v >>= 8)
        p[i] = (unsigned char)v;
}

static int64_t get64(const unsigned char *p)
{
    uint64_t v = 0;
    for (int i = 0; i < 8; i++)
        v = v << 8 | p[i];
    return (int64_t)v;
}

static void lthrow(JNIEnv *env, const char *msg, int reason)
{
    stub_throw_new(env, "com/ibm/jzos/ZLogstreamException", "(Ljava/lang/String;II)V",
                   (*env)->NewStringUTF(env, msg), (jint)8, (jint)reason);
}

static int64_t tod_now(void)
{
    return (int64_t)(stub_tod() & ~0xFFFULL);
}

/* Offset of local time from GMT at GMT TOD tod, in TOD units */
static int64_t local_offset(int64_t tod)
{
    time_t s = (time_t)(((int64_t)((uint64_t)tod >> 12) - TOD_1970) / 1000000);
    struct tm tm;
    tzset();
    localtime_r(&s, &tm);
    return tm.tm_gmtoff * 1000000LL * 4096;
}

static int64_t out_ts(conn *c, int64_t gmt_tod)
{
    return c->gmt ? gmt_tod : gmt_tod + local_offset(gmt_tod);
}

/* The connection for a handle (call with mu held), or NULL after throwing */
static conn *find_conn(JNIEnv *env, jlong h, int throw_ls)
{
    for (conn *c = conns; c; c = c->next)
        if (c->handle == h)
            return c;
    if (throw_ls)
        lthrow(env, "Log stream connection not open", RSN_BADREQ);
    else
        stub_throw(env, "java/lang/IllegalStateException", "Log stream connection not open");
    return NULL;
}

/* The connection for a request, valid only while its connecting thread lives */
static conn *live_conn(JNIEnv *env, jlong h)
{
    conn *c = find_conn(env, h, 1);
    if (c == NULL)
        return NULL;
    jclass tc = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID alive = (*env)->GetMethodID(env, tc, "isAlive", "()Z");
    if (!(*env)->CallBooleanMethod(env, c->thread, alive)) {
        lthrow(env, "Connect token no longer valid: the connecting thread has ended", RSN_TOKEN);
        return NULL;
    }
    return c;
}

static int read_hdr(conn *c, int64_t *first_active, int64_t *last_ts)
{
    unsigned char h[HDR];
    if (pread(c->fd, h, HDR, 0) != HDR)
        return -1;
    *first_active = get64(h);
    *last_ts = get64(h + 8);
    return 0;
}

static int write_hdr(conn *c, int64_t first_active, int64_t last_ts)
{
    unsigned char h[HDR];
    put64(h, first_active);
    put64(h + 8, last_ts);
    return pwrite(c->fd, h, HDR, 0) == HDR ? 0 : -1;
}

/*
 * Finds a block (caller holds a flock): F_FIRST/F_LAST oldest/youngest, F_ID id == key, F_TS first
 * with timestamp >= key, F_NEXT first with id > key, F_PREV last with id < key; active_only skips
 * deleted blocks. Returns 1 found, 0 none, -1 I/O error.
 */
static int find_block(conn *c, int how, int64_t key, int active_only, blk *out)
{
    int64_t first_active, last_ts;
    struct stat st;
    if (read_hdr(c, &first_active, &last_ts) || fstat(c->fd, &st))
        return -1;
    int found = 0;
    unsigned char b[BLKHDR];
    for (off_t off = HDR; off + BLKHDR <= st.st_size;) {
        if (pread(c->fd, b, BLKHDR, off) != BLKHDR)
            return -1;
        blk k = { get64(b + 4), get64(b + 12), (int)((uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]),
                  off + BLKHDR };
        if (k.len < 0 || k.data + k.len > st.st_size)
            break; /* a block cut short by a failed write ends the log stream */
        off += BLKHDR + k.len;
        if (active_only && k.id < first_active)
            continue;
        if ((how == F_ID && k.id != key) || (how == F_TS && (uint64_t)k.ts < (uint64_t)key)
            || (how == F_NEXT && k.id <= key) || (how == F_PREV && k.id >= key))
            continue;
        *out = k;
        found = 1;
        if (how != F_LAST && how != F_PREV)
            break;
    }
    return found;
}

/* Whether any block is in view (for telling an empty log stream from a missing block) */
static int any_block(conn *c, int active_only)
{
    blk k;
    return find_block(c, F_FIRST, 0, active_only, &k) == 1;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZLogstream_nativeConnect(JNIEnv *env, jobject self, jstring jname,
                                                                   jboolean readOnly)
{
    char *name = stub_str(env, jname);
    char dir[4096], path[4400];
    if (name == NULL || !*name || strchr(name, '/') || !strcmp(name, ".") || !strcmp(name, "..")
        || strlen(name) > 255) {
        lthrow(env, "Log stream name not valid", RSN_BADREQ);
        free(name);
        return 0;
    }
    stub_path(dir, sizeof dir, "LOGSTREAMS");
    mkdir(dir, 0755);
    snprintf(path, sizeof path, "%s/%s", dir, name);
    free(name);
    int fd = open(path, O_RDWR | O_CREAT, 0644);
    if (fd < 0) {
        lthrow(env, strerror(errno), RSN_BADREQ);
        return 0;
    }
    conn *c = calloc(1, sizeof *c);
    c->fd = fd;
    flock(fd, LOCK_EX);
    struct stat st;
    if (fstat(fd, &st) == 0 && st.st_size < HDR)
        write_hdr(c, HDR, 0);
    flock(fd, LOCK_UN);
    jclass tc = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID cur = (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;");
    c->thread = (*env)->NewGlobalRef(env, (*env)->CallStaticObjectMethod(env, tc, cur));
    c->gmt = 1;
    c->connect_tod = tod_now();
    pthread_mutex_lock(&mu);
    c->handle = next_handle++;
    c->serial = ++next_serial;
    c->next = conns;
    conns = c;
    pthread_mutex_unlock(&mu);
    return c->handle;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZLogstream_nativeDisconnect(JNIEnv *env, jobject self, jlong h)
{
    pthread_mutex_lock(&mu);
    conn **p = &conns;
    while (*p && (*p)->handle != h)
        p = &(*p)->next;
    conn *c = *p;
    if (c)
        *p = c->next;
    pthread_mutex_unlock(&mu);
    if (c == NULL) {
        lthrow(env, "Log stream connection not open", RSN_BADREQ);
        return;
    }
    close(c->fd);
    (*env)->DeleteGlobalRef(env, c->thread);
    free(c);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZLogstream_nativeWrite(JNIEnv *env, jobject self, jlong h,
                                                                jbyteArray bytes, jint offset, jint len,
                                                                jboolean synch)
{
    pthread_mutex_lock(&mu);
    conn *c = live_conn(env, h);
    if (c == NULL)
        goto out;
    if (len < 1 || len > MAXBLK) {
        lthrow(env, "Block length not valid", RSN_BADREQ);
        goto out;
    }
    unsigned char *buf = malloc(BLKHDR + (size_t)len);
    (*env)->GetByteArrayRegion(env, bytes, offset, len, (jbyte *)buf + BLKHDR);
    if ((*env)->ExceptionCheck(env)) {
        free(buf);
        goto out;
    }
    flock(c->fd, LOCK_EX);
    int64_t first_active, last_ts;
    struct stat st;
    int ok = read_hdr(c, &first_active, &last_ts) == 0 && fstat(c->fd, &st) == 0;
    if (ok) {
        int64_t ts = tod_now();
        if ((uint64_t)ts <= (uint64_t)last_ts)
            ts = last_ts + 1; /* TOD values are unique, like the hardware clock's */
        buf[0] = (unsigned char)(len >> 24), buf[1] = (unsigned char)(len >> 16);
        buf[2] = (unsigned char)(len >> 8), buf[3] = (unsigned char)len;
        put64(buf + 4, st.st_size);
        put64(buf + 12, ts);
        ok = pwrite(c->fd, buf, BLKHDR + (size_t)len, st.st_size) == BLKHDR + len
             && write_hdr(c, first_active, ts) == 0 && (!synch || fdatasync(c->fd) == 0);
        if (ok)
            c->last_id = st.st_size, c->last_ts = ts;
    }
    flock(c->fd, LOCK_UN);
    free(buf);
    if (!ok)
        lthrow(env, strerror(errno), RSN_BADREQ);
out:
    pthread_mutex_unlock(&mu);
}

/* Opens a browse session at the block found by how/key; returns its token or 0 after throwing */
static jint browse_start(JNIEnv *env, jlong h, int active_only, int how, int64_t key)
{
    jint token = 0;
    pthread_mutex_lock(&mu);
    conn *c = live_conn(env, h);
    if (c == NULL)
        goto out;
    if (how == F_TS && !c->gmt)
        key -= local_offset(key);
    blk k;
    flock(c->fd, LOCK_SH);
    int r = find_block(c, how, key, active_only, &k);
    int empty = r == 0 && !any_block(c, active_only);
    flock(c->fd, LOCK_UN);
    if (r < 0)
        lthrow(env, strerror(errno), RSN_BADREQ);
    else if (empty)
        lthrow(env, "Log stream is empty", RSN_EMPTY);
    else if (r == 0)
        lthrow(env, "No block with that id or timestamp", RSN_NOBLOCK);
    else {
        c->btoken = token = ++c->bcount;
        c->active_only = active_only;
        c->cur = k.id;
        c->started = c->has_last = 0;
    }
out:
    pthread_mutex_unlock(&mu);
    return token;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseStart(JNIEnv *env, jobject self, jlong h,
                                                                      jboolean activeOnly, jboolean oldest)
{
    return browse_start(env, h, activeOnly, oldest ? F_FIRST : F_LAST, 0);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseStartBlockid(JNIEnv *env, jobject self,
                                                                             jlong h, jboolean activeOnly,
                                                                             jlong blockID)
{
    return browse_start(env, h, activeOnly, F_ID, blockID);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseStartSearch(JNIEnv *env, jobject self,
                                                                            jlong h, jboolean activeOnly,
                                                                            jlong timestamp)
{
    return browse_start(env, h, activeOnly, F_TS, timestamp);
}

/* Reads the block found by how/key into bytes at offset and moves the cursor to it */
static jint browse_read(JNIEnv *env, jlong h, jint token, int how, int64_t key, int miss,
                        jbyteArray bytes, jint offset)
{
    jint n = -1;
    pthread_mutex_lock(&mu);
    conn *c = live_conn(env, h);
    if (c == NULL)
        goto out;
    if (token == 0 || token != c->btoken) {
        lthrow(env, "Browse token not valid", RSN_BADREQ);
        goto out;
    }
    if (how == F_NEXT || how == F_PREV) /* from the cursor; a fresh one reads its own block first */
        key = c->cur + (c->started ? 0 : how == F_NEXT ? -1 : 1);
    else if (how == F_TS && !c->gmt)
        key -= local_offset(key);
    blk k;
    flock(c->fd, LOCK_SH);
    int r = find_block(c, how, key, c->active_only, &k);
    unsigned char *buf = r == 1 ? malloc(k.len + 1) : NULL;
    if (buf && pread(c->fd, buf, k.len, k.data) != k.len)
        r = -1;
    flock(c->fd, LOCK_UN);
    if (r < 0)
        lthrow(env, strerror(errno), RSN_BADREQ);
    else if (r == 0)
        lthrow(env, miss == RSN_END ? "End of the log stream" : "No block with that id or timestamp", miss);
    else {
        (*env)->SetByteArrayRegion(env, bytes, offset, k.len, (jbyte *)buf);
        if (!(*env)->ExceptionCheck(env)) {
            c->cur = c->lr_id = k.id;
            c->lr_ts = k.ts;
            c->lr_len = n = k.len;
            c->started = c->has_last = 1;
        }
    }
    free(buf);
out:
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseReadCursor(JNIEnv *env, jobject self, jlong h,
                                                                           jint token, jbyteArray bytes,
                                                                           jint offset, jboolean forward)
{
    return browse_read(env, h, token, forward ? F_NEXT : F_PREV, 0, RSN_END, bytes, offset);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseReadBlock(JNIEnv *env, jobject self, jlong h,
                                                                          jint token, jboolean search,
                                                                          jlong key, jbyteArray bytes,
                                                                          jint offset)
{
    return browse_read(env, h, token, search ? F_TS : F_ID, key, RSN_NOBLOCK, bytes, offset);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseEnd(JNIEnv *env, jobject self, jlong h,
                                                                    jint token)
{
    pthread_mutex_lock(&mu);
    conn *c = live_conn(env, h);
    if (c && (token == 0 || token != c->btoken))
        lthrow(env, "Browse token not valid", RSN_BADREQ);
    else if (c)
        c->btoken = c->has_last = 0;
    pthread_mutex_unlock(&mu);
}

/*
 * The last block read in the browse session, as a 20-byte record: block id (8 bytes), timestamp
 * (8, GMT or local as set) and data length (4), big-endian. 0 if none was read.
 */
JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeBrowseGetLastRecordRead(JNIEnv *env, jobject self,
                                                                                  jlong h, jbyteArray bytes,
                                                                                  jint offset)
{
    jint n = 0;
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 1);
    if (c && c->has_last) {
        unsigned char r[20];
        put64(r, c->lr_id);
        put64(r + 8, out_ts(c, c->lr_ts));
        r[16] = (unsigned char)(c->lr_len >> 24), r[17] = (unsigned char)(c->lr_len >> 16);
        r[18] = (unsigned char)(c->lr_len >> 8), r[19] = (unsigned char)c->lr_len;
        (*env)->SetByteArrayRegion(env, bytes, offset, sizeof r, (jbyte *)r);
        n = sizeof r;
    }
    pthread_mutex_unlock(&mu);
    return n;
}

/* Deletes every block (range false) or every block older than blockID */
JNIEXPORT void JNICALL Java_com_ibm_jzos_ZLogstream_nativeDelete(JNIEnv *env, jobject self, jlong h,
                                                                 jboolean range, jlong blockID)
{
    pthread_mutex_lock(&mu);
    conn *c = live_conn(env, h);
    if (c == NULL)
        goto out;
    flock(c->fd, LOCK_EX);
    int64_t first_active, last_ts, upto = 0;
    struct stat st;
    blk k;
    int r = read_hdr(c, &first_active, &last_ts) || fstat(c->fd, &st) ? -1 : 1;
    if (r == 1 && range)
        r = find_block(c, F_ID, blockID, 0, &k), upto = blockID;
    else if (r == 1)
        upto = st.st_size;
    if (r == 1 && upto > first_active && write_hdr(c, upto, last_ts))
        r = -1;
    flock(c->fd, LOCK_UN);
    if (r < 0)
        lthrow(env, strerror(errno), RSN_BADREQ);
    else if (r == 0)
        lthrow(env, "No block with that id", RSN_NOBLOCK);
out:
    pthread_mutex_unlock(&mu);
}

/* The 16-byte connect token: process id, connection number, TOD of the connect */
JNIEXPORT jbyteArray JNICALL Java_com_ibm_jzos_ZLogstream_nativeGetToken(JNIEnv *env, jobject self, jlong h)
{
    jbyteArray a = NULL;
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 0);
    if (c) {
        unsigned char t[16];
        put64(t, (int64_t)getpid() << 32 | c->serial);
        put64(t + 8, c->connect_tod);
        a = (*env)->NewByteArray(env, 16);
        if (a)
            (*env)->SetByteArrayRegion(env, a, 0, 16, (jbyte *)t);
    }
    pthread_mutex_unlock(&mu);
    return a;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZLogstream_nativeGetBlockid(JNIEnv *env, jobject self, jlong h)
{
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 0);
    jlong v = c ? c->last_id : 0;
    pthread_mutex_unlock(&mu);
    return v;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZLogstream_nativeGetTimestamp(JNIEnv *env, jobject self, jlong h)
{
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 0);
    jlong v = c && c->last_ts ? out_ts(c, c->last_ts) : 0;
    pthread_mutex_unlock(&mu);
    return v;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZLogstream_nativeGetMaxBlockLength(JNIEnv *env, jobject self, jlong h)
{
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 0);
    pthread_mutex_unlock(&mu);
    return c ? MAXBLK : 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_jzos_ZLogstream_nativeIsGMT(JNIEnv *env, jobject self, jlong h)
{
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 0);
    jboolean v = c && c->gmt;
    pthread_mutex_unlock(&mu);
    return v;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZLogstream_nativeSetGMT(JNIEnv *env, jobject self, jlong h,
                                                                 jboolean isGMT)
{
    pthread_mutex_lock(&mu);
    conn *c = find_conn(env, h, 0);
    if (c)
        c->gmt = isGMT;
    pthread_mutex_unlock(&mu);
}
