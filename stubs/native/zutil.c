/*
 * Stand-in for the z/OS host (see stubs/README.md): the natives of com.ibm.jzos.ZUtil, and JesVsam's
 * two logging natives, which share ZUtil's logger.
 *
 * - Environment: the process environment (environ, getenv, setenv; a null value unsets).
 * - Job identity: a small simulated storage area, built when the library loads, holding the control
 *   blocks that ZUtil.cacheJobInfo() and getCurrentTsoPrefix() walk (PSA, CVT, TCB words, TCB, TIOT,
 *   JSCB, SSIB, and with ZOS_STUB_TSO_PREFIX a PSCB and UPT). Addresses are offsets in that area,
 *   pointers are 4 bytes big-endian. peekOSMemory outside it raises RcException with rc 0x0C4, the
 *   abend a bad fetch takes on z/OS. Settings: ZOS_STUB_JOBNAME (default the user id, 8 chars at
 *   most), ZOS_STUB_STEPNAME (default STEP1), ZOS_STUB_PROCSTEP (default none), ZOS_STUB_JOBID
 *   (default "J" and the process id in 7 digits), ZOS_STUB_TSO_PREFIX (set, even empty: running
 *   under TSO with that prefix, 7 chars at most; unset: no PSCB).
 * - System name: the host name's first label, upper case, letters and digits only, 8 chars at most.
 * - Logging: one level for the process, default LOG_NOTICE (2); a message at or below it goes to
 *   stderr as "[L] message", L one of E W N I D T.
 * - Code page of the current locale: the CODESET of the locale the environment names (LC_ALL,
 *   LC_CTYPE, LANG), a Java charset name; plain ASCII ("ANSI_X3.4-1968", the C locale) is given as
 *   ISO8859-1 so that no byte is lost.
 * - TOD clock: microseconds since 1900-01-01 UTC shifted left 12 (bit 51 = 1 microsecond), with the
 *   nanoseconds below it; STCKE form: epoch index 0, the 8 TOD bytes, 7 zero bytes.
 * - SMF: a record's header is completed (RDW length, flag X'40' subtypes valid, type, local time in
 *   hundredths of a second since midnight, date 0cyydddF, system id = first 4 chars of the system
 *   name, subtype at 22) and the record appended to $ZOS_STUB_ROOT/smf.data, which thus is a run of
 *   V records, each starting with its RDW.
 * - System symbols: &SYSNAME. &SYSCLONE. (last 2 chars of SYSNAME) &SYSUID. &JOBNAME., and in UTC
 *   &YYMMDD. &HHMMSS. &YR2. &YR4. &MON. &DAY. &HR. &MIN. &SEC. &JDAY. &WDAY., each also with an L
 *   in front for local time (&LYYMMDD. ...). The period is optional; unknown symbols stay as they
 *   are (and are logged at LOG_WARN when warn is true).
 */
#define _GNU_SOURCE
#include "stub.h"
#include "com_ibm_jzos_ZUtil.h"
#include "com_ibm_jzos_JesVsam.h"

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <langinfo.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

#ifndef BUILD_VERSION
#define BUILD_VERSION "unknown"
#endif

/* Simulated storage: offsets of the control blocks in the area */
enum { PSA = 0, CVT = 0x40, TCBW = 0x80, TCB = 0xA0, TIOT = 0x160, JSCB = 0x180, SSIB = 0x2C0,
       PSCB = 0x2E0, UPT = 0x330, AREA = 0x348 };
static unsigned char area[AREA];

static char jobname[9], stepname[9], procstep[9], jobid[9], prefix[8], sysname[9];
static int tso;
static volatile int log_level = 2;

static void put32(int off, unsigned v)
{
    area[off] = v >> 24; area[off + 1] = v >> 16; area[off + 2] = v >> 8; area[off + 3] = v;
}

/* blank-padded EBCDIC name of n bytes */
static void putname(int off, const char *s, int n)
{
    memset(area + off, ' ', n);
    memcpy(area + off, s, strlen(s) < (size_t)n ? strlen(s) : (size_t)n);
    stub_a2e(area + off, n);
}

/* the setting if set and not empty, else dflt; at most size-1 chars */
static void ident(char *out, size_t size, const char *var, const char *dflt)
{
    const char *v = getenv(var);
    snprintf(out, size, "%s", v && *v ? v : dflt);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    char h[256] = "", def[16];
    int n = 0;
    gethostname(h, sizeof h - 1);
    for (char *p = h; *p && *p != '.' && n < 8; p++)
        if (isalnum((unsigned char)*p))
            sysname[n++] = toupper((unsigned char)*p);
    if (!n)
        strcpy(sysname, "STUB");

    ident(jobname, sizeof jobname, "ZOS_STUB_JOBNAME", stub_user());
    ident(stepname, sizeof stepname, "ZOS_STUB_STEPNAME", "STEP1");
    ident(procstep, sizeof procstep, "ZOS_STUB_PROCSTEP", "");
    snprintf(def, sizeof def, "J%07d", (int)(getpid() % 10000000));
    ident(jobid, sizeof jobid, "ZOS_STUB_JOBID", def);
    const char *tp = getenv("ZOS_STUB_TSO_PREFIX");
    tso = tp != NULL;
    snprintf(prefix, sizeof prefix, "%s", tp ? tp : "");

    put32(PSA + 16, CVT);
    put32(CVT + 0, TCBW);
    put32(TCBW + 4, TCB);
    put32(TCB + 12, TIOT);
    put32(TCB + 180, JSCB);
    putname(TIOT, jobname, 8);
    /* in a proc: proc step at 8, step at 16; else the step name at 8 and blanks at 16 */
    putname(TIOT + 8, *procstep ? procstep : stepname, 8);
    putname(TIOT + 16, *procstep ? stepname : "", 8);
    put32(JSCB + 316, SSIB);
    putname(SSIB + 12, jobid, 8);
    if (tso) {
        put32(JSCB + 264, PSCB);
        put32(PSCB + 52, UPT);
        putname(UPT + 16, prefix, 7);
        area[UPT + 23] = (unsigned char)strlen(prefix);
    }
    return JNI_VERSION_1_8;
}

static void throw_errno(JNIEnv *env, const char *what, int e)
{
    char msg[512];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(e));
    stub_throw_code(env, "com/ibm/jzos/ErrnoException", msg, stub_zos_errno(e));
}

/* C string <-> Java string in the platform's default charset, as the JVM treats the environment */
static jstring jstr(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray b = (*env)->NewByteArray(env, n);
    if (b == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jstring r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([B)V"), b);
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

static char *cstr(JNIEnv *env, jstring s)
{
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jbyteArray b = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, c, "getBytes", "()[B"));
    (*env)->DeleteLocalRef(env, c);
    if (b == NULL)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, b);
    char *r = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)r);
    r[n] = 0;
    (*env)->DeleteLocalRef(env, b);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_jzos_ZUtil_environ(JNIEnv *env, jclass cls)
{
    int n = 0;
    while (environ[n])
        n++;
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a && i < n; i++) {
        jstring s = jstr(env, environ[i]);
        if (s == NULL)
            return NULL;
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_getEnv(JNIEnv *env, jclass cls, jstring name)
{
    if (name == NULL)
        return NULL;
    char *n = cstr(env, name);
    const char *v = n ? getenv(n) : NULL;
    free(n);
    return v ? jstr(env, v) : NULL;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_setEnv(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    if (name == NULL) {
        throw_errno(env, "setEnv: null name", EINVAL);
        return;
    }
    char *n = cstr(env, name), *v = value ? cstr(env, value) : NULL;
    if (n && (value == NULL || v) && (v ? setenv(n, v, 1) : unsetenv(n)) != 0) {
        char what[300];
        snprintf(what, sizeof what, "setEnv %.256s", n);
        throw_errno(env, what, errno);
    }
    free(n);
    free(v);
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZUtil_getCurrentTimeMicros(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZUtil_getCpuTimeMicros(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    if (clock_gettime(CLOCK_PROCESS_CPUTIME_ID, &ts) != 0) {
        stub_throw_code(env, "com/ibm/jzos/RcException", "getCpuTimeMicros: no process CPU clock", errno);
        return 0;
    }
    return (jlong)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_basicGetJzosDllVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, BUILD_VERSION);
}

/* Logging: one level for the process, shared by ZUtil and JesVsam */
static void set_level(jint level)
{
    log_level = level < 0 ? 0 : level > 5 ? 5 : level;
}

static void log_msg(int level, const char *msg)
{
    if (level < 0 || level > 5 || level > log_level)
        return;
    fprintf(stderr, "[%c] %s\n", "EWNIDT"[level], msg);
    fflush(stderr);
}

static void log_java(JNIEnv *env, jint level, jstring msg)
{
    if (level < 0 || level > 5 || level > log_level)
        return;
    char *m = stub_str(env, msg);
    log_msg(level, m ? m : "null");
    free(m);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZUtil_getLoggingLevel(JNIEnv *env, jclass cls)
{
    return log_level;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_setLoggingLevel(JNIEnv *env, jclass cls, jint level)
{
    set_level(level);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_basicLogDiagnostic(JNIEnv *env, jclass cls, jint level, jstring msg)
{
    log_java(env, level, msg);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_JesVsam_setLoggingLevel(JNIEnv *env, jclass cls, jint level)
{
    set_level(level);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_JesVsam_basicLogDiagnostic(JNIEnv *env, jclass cls, jint level, jstring msg)
{
    log_java(env, level, msg);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_basicPeekOSMemory(JNIEnv *env, jclass cls, jlong address,
                                                                jbyteArray bytes, jint offset, jint len)
{
    if (address < 0 || len < 0 || address > AREA || len > AREA - address) {
        char msg[128];
        snprintf(msg, sizeof msg, "peekOSMemory: %d bytes at 0x%llX are outside the simulated storage",
                 (int)len, (long long)address);
        stub_throw_code(env, "com/ibm/jzos/RcException", msg, 0x0C4);
        return;
    }
    (*env)->SetByteArrayRegion(env, bytes, offset, len, (const jbyte *)area + address);
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_getCodePageCurrentLocale(JNIEnv *env, jclass cls)
{
    char cs[64] = "ISO8859-1";
    locale_t l = newlocale(LC_CTYPE_MASK, "", (locale_t)0);
    if (l) {
        const char *c = nl_langinfo_l(CODESET, l);
        if (c && *c && strcmp(c, "ANSI_X3.4-1968") != 0)
            snprintf(cs, sizeof cs, "%s", c);
        freelocale(l);
    }
    return (*env)->NewStringUTF(env, cs);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZUtil_getPid(JNIEnv *env, jclass cls)
{
    return getpid();
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZUtil_getPPid(JNIEnv *env, jclass cls)
{
    return getppid();
}

/* 8-byte TOD clock, big-endian */
static void tod(unsigned char *b)
{
    unsigned long long t = stub_tod();
    for (int i = 7; i >= 0; i--, t >>= 8)
        b[i] = (unsigned char)t;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_getTodClock(JNIEnv *env, jclass cls, jbyteArray buffer)
{
    unsigned char b[8];
    tod(b);
    (*env)->SetByteArrayRegion(env, buffer, 0, 8, (const jbyte *)b);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_getTodClockExtended(JNIEnv *env, jclass cls, jbyteArray buffer)
{
    unsigned char b[16] = { 0 };
    tod(b + 1);
    (*env)->SetByteArrayRegion(env, buffer, 0, 16, (const jbyte *)b);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_basicSmfRecord(JNIEnv *env, jclass cls, jint type, jint subtype,
                                                             jbyteArray record)
{
    jsize n = record ? (*env)->GetArrayLength(env, record) : 0;
    if (n < 24 || n > 32756 || type < 0 || type > 255 || subtype < 0 || subtype > 65535) {
        stub_throw_code(env, "com/ibm/jzos/ErrnoException",
                        "smfRecord: type 0-255, subtype 0-65535 and 24 to 32756 bytes needed", ZOS_EINVAL);
        return;
    }
    unsigned char *r = malloc(n);
    (*env)->GetByteArrayRegion(env, record, 0, n, (jbyte *)r);
    struct timespec ts;
    struct tm tm;
    clock_gettime(CLOCK_REALTIME, &ts);
    localtime_r(&ts.tv_sec, &tm);
    unsigned hs = ((tm.tm_hour * 60 + tm.tm_min) * 60 + tm.tm_sec) * 100 + ts.tv_nsec / 10000000;
    int yy = tm.tm_year % 100, ddd = tm.tm_yday + 1;
    r[0] = n >> 8; r[1] = n; r[2] = r[3] = 0;
    r[4] |= 0x40;
    r[5] = type;
    r[6] = hs >> 24; r[7] = hs >> 16; r[8] = hs >> 8; r[9] = hs;
    r[10] = tm.tm_year / 100;
    r[11] = (yy / 10) << 4 | yy % 10;
    r[12] = (ddd / 100) << 4 | (ddd / 10 % 10);
    r[13] = (ddd % 10) << 4 | 0xF;
    memset(r + 14, ' ', 4);
    memcpy(r + 14, sysname, strlen(sysname) < 4 ? strlen(sysname) : 4);
    stub_a2e(r + 14, 4);
    r[22] = subtype >> 8; r[23] = subtype;
    char path[4096];
    stub_path(path, sizeof path, "smf.data");
    errno = 0;
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd < 0 || write(fd, r, n) != n)
        throw_errno(env, path, errno ? errno : EIO);
    if (fd >= 0)
        close(fd);
    free(r);
}

/* value of a system symbol, or 0 if unknown */
static int symbol(const char *name, const struct tm *gmt, const struct tm *loc, char *out, size_t size)
{
    static const char *days[] = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
    static const char *const times[][2] = { { "YYMMDD", "%y%m%d" }, { "HHMMSS", "%H%M%S" }, { "YR2", "%y" },
        { "YR4", "%Y" }, { "MON", "%m" }, { "DAY", "%d" }, { "HR", "%H" }, { "MIN", "%M" }, { "SEC", "%S" },
        { "JDAY", "%j" }, { "WDAY", NULL } };
    size_t sl = strlen(sysname);
    if (!strcmp(name, "SYSNAME"))
        snprintf(out, size, "%s", sysname);
    else if (!strcmp(name, "SYSCLONE"))
        snprintf(out, size, "%s", sysname + (sl > 2 ? sl - 2 : 0));
    else if (!strcmp(name, "SYSUID"))
        snprintf(out, size, "%s", stub_user());
    else if (!strcmp(name, "JOBNAME"))
        snprintf(out, size, "%s", jobname);
    else {
        const struct tm *t = gmt;
        for (int pass = 0; pass < 2; pass++) {
            for (size_t i = 0; i < sizeof times / sizeof times[0]; i++) {
                if (strcmp(name, times[i][0]))
                    continue;
                if (times[i][1])
                    strftime(out, size, times[i][1], t);
                else
                    snprintf(out, size, "%s", days[t->tm_wday]);
                return 1;
            }
            if (name[0] != 'L')
                return 0;
            name++;
            t = loc;
        }
        return 0;
    }
    return 1;
}

static int symchar(char c)
{
    return isalnum((unsigned char)c) || c == '@' || c == '#' || c == '$' || c == '_';
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_subSystemSymbols(JNIEnv *env, jclass cls, jstring pattern,
                                                                  jboolean warn)
{
    if (pattern == NULL) {
        stub_throw(env, "java/lang/NullPointerException", "pattern");
        return NULL;
    }
    char *p = stub_str(env, pattern), *buf = NULL, name[64], val[128];
    size_t size = 0;
    FILE *f = open_memstream(&buf, &size);
    time_t now = time(NULL);
    struct tm gmt, loc;
    gmtime_r(&now, &gmt);
    localtime_r(&now, &loc);
    for (const char *s = p; *s;) {
        if (*s == '&' && symchar(s[1]) && !isdigit((unsigned char)s[1])) {
            size_t n = 1;
            while (symchar(s[n]))
                n++;
            snprintf(name, sizeof name, "%.*s", (int)(n - 1), s + 1);
            if (n - 1 < sizeof name && symbol(name, &gmt, &loc, val, sizeof val)) {
                fputs(val, f);
                s += n + (s[n] == '.');
                continue;
            }
            if (warn) {
                char msg[128];
                snprintf(msg, sizeof msg, "System symbol &%s is not known; left as it is", name);
                log_msg(1, msg);
            }
        }
        fputc(*s++, f);
    }
    fclose(f);
    jstring r = (*env)->NewStringUTF(env, buf);
    free(buf);
    free(p);
    return r;
}
