/*
 * Stand-in for the z/OS host (see stubs/README.md): ZFile's allocation, catalog, VTOC, remove,
 * rename and FIFO natives, and the natives of Enqueue and Bsam, on the data set model of
 * stubs/README.md.
 *
 * - Allocation: one table with DD_<NAME> (zf_alloc_set, zf_dd_lookup in zfile.c).
 *   allocDummyDDName allocates the next free name SYSnnnnn to DUMMY (so "reuse" replaces it).
 * - BPXWDYN: "alloc" or "free" then keywords separated by blanks, each a name or name(value);
 *   a value may hold nested parentheses and 'quoted' text. Keywords are numbered from 1, the
 *   request itself being keyword 1. Return codes as ZFile.bpxwdyn decodes them:
 *     20  bad parameter list: empty or unparsable, no fi(), nothing to allocate (no da, path
 *         or dummy);
 *     -(20+n)  keyword n unknown, repeated, with a value it should not have or without one it
 *         needs, or a bad value (ddname, data set name, path, recfm, number);
 *     -10001  message processing: msg(...) is neither WTP nor an open file descriptor;
 *     S99 error << 16 | info: 0x0410 DD already allocated (without reuse), 0x0438 DD to free
 *         not allocated, 0x1708/0x0002 data set not found (shr, old), 0x4704 data set exists
 *         (new), 0x0220 data set cannot be created.
 *   alloc keywords: fi/dd/ddname/file, da/dsn/dsname, path, dummy, shr/old/mod/new (default
 *   new), reuse, msg, recfm/lrecl/blksize/dsorg/dir (for new; dsorg(po) or dir makes a PDS),
 *   and space/cyl/tracks/trk/unit/vol/volser/catalog/catlg/keep (accepted, no effect).
 *   free keywords: fi/dd/ddname/file, msg. With msg(n) or msg(WTP) an error is also written as
 *   a line to file descriptor n or to stderr.
 * - ENQ: an flock on $ZOS_STUB_ROOT/ENQ/<qname>.<rname> (characters other than letters, digits,
 *   national characters and '.', '-' as %XX; a long name by its hash), one open file per
 *   obtain, so two holders contend, in one process or two. Step scope (1) prefixes the process
 *   id. Shared control (1) is LOCK_SH, exclusive LOCK_EX. When the resource is held elsewhere,
 *   contention "fail" fails with reason 0x40404, and so does "wait" when the thread asking
 *   holds it itself (waiting would never end); otherwise "wait" waits. Bad arguments or
 *   handle: EnqueueException with rc 8.
 * - JFCB: 176 bytes, JFCBDSNM (44, EBCDIC) at 0 and JFCBELNM (8) at 44: the data set and
 *   member of the DD; NULLFILE for DUMMY, ...PATH=.SPECIFIED... for a path.
 * - obtainDSN: one Format-1 DSCB built from the data set's file and attributes (creation date
 *   from the birth time, else the modification time; reference date from the access time).
 * - remove and rename: a data set (file or PDS folder with its members) with its .attr file, a
 *   member (renamed within its PDS only), or the path of a DD. Missing: errno 129; rename onto
 *   an existing name: EEXIST (17); other errors as ENOENT -> 129, EINVAL -> 121, else as is.
 *   makeFifo: mkfifo (the umask applies), errors mapped the same way.
 */
#define _GNU_SOURCE
#include "stub.h"
#include "zfile.h"
#include "com_ibm_jzos_ZFile.h"
#include "com_ibm_jzos_Enqueue.h"
#include "com_ibm_jzos_Bsam.h"

#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t alloc_lock = PTHREAD_MUTEX_INITIALIZER;

#define S99(err, info) ((int)(((unsigned)(err) << 16) | (info)))

/* 1 to 8 of letters, national characters, then digits too */
static int valid_dd(const char *s)
{
    size_t n = strlen(s);
    if (n < 1 || n > 8 || !(isupper((unsigned char)s[0]) || strchr("@#$", s[0])))
        return 0;
    for (size_t i = 1; i < n; i++)
        if (!isupper((unsigned char)s[i]) && !isdigit((unsigned char)s[i]) && !strchr("@#$", s[i]))
            return 0;
    return 1;
}

/* 'text' -> text */
static void unquote(char *s)
{
    size_t n = strlen(s);
    if (n >= 2 && s[0] == '\'' && s[n - 1] == '\'') {
        memmove(s, s + 1, n - 2);
        s[n - 2] = 0;
    }
}

static void upper(char *s)
{
    for (; *s; s++)
        *s = toupper((unsigned char)*s);
}

/* ---- allocDummyDDName ---- */

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZFile_allocDummyDDName(JNIEnv *env, jclass cls)
{
    static int next;
    char dd[16], value[ZF_PATH_MAX];
    pthread_mutex_lock(&alloc_lock);
    int i;
    for (i = 0; i < 99999; i++) {
        next = next % 99999 + 1;
        snprintf(dd, sizeof dd, "SYS%05d", next);
        if (!zf_dd_lookup(dd, value, sizeof value))
            break;
    }
    int rc = i < 99999 ? zf_alloc_set(dd, "DUMMY") : -1;
    pthread_mutex_unlock(&alloc_lock);
    if (rc != 0) {
        stub_throw_code(env, "com/ibm/jzos/RcException", "No DD name is free", S99(0x0410, 0));
        return NULL;
    }
    return (*env)->NewStringUTF(env, dd);
}

/* ---- BPXWDYN ---- */

#define MAXKW 32
typedef struct { char key[16]; char *val; } kw;   /* val NULL: no value */

/* Splits cmd (changed in place) into keywords; returns their count or -1 if unparsable */
static int bpx_parse(char *p, kw *k)
{
    int n = 0;
    for (;;) {
        while (*p == ' ' || *p == '\t')
            p++;
        if (*p == 0)
            return n;
        if (n == MAXKW)
            return -1;
        size_t kl = 0;
        while (isalnum((unsigned char)*p) || (*p && strchr("@#$", *p))) {
            if (kl == sizeof k[n].key - 1)
                return -1;
            k[n].key[kl++] = tolower((unsigned char)*p++);
        }
        k[n].key[kl] = 0;
        k[n].val = NULL;
        if (kl == 0)
            return -1;
        if (*p == '(') {
            char *start = ++p;
            int depth = 1, quote = 0;
            for (; *p && depth; p++) {
                if (*p == '\'')
                    quote = !quote;
                else if (!quote && *p == '(')
                    depth++;
                else if (!quote && *p == ')')
                    depth--;
            }
            if (depth)
                return -1;
            p[-1] = 0;
            k[n].val = start;
        }
        if (*p && *p != ' ' && *p != '\t')
            return -1;
        if (*p)
            *p++ = 0;
        n++;
    }
}

static int is(const char *key, const char *list)
{
    char buf[128];
    snprintf(buf, sizeof buf, "%s", list);
    for (char *s = NULL, *t = strtok_r(buf, " ", &s); t; t = strtok_r(NULL, " ", &s))
        if (!strcmp(key, t))
            return 1;
    return 0;
}

static int number(const char *v, int max)
{
    if (v == NULL || !*v || strspn(v, "0123456789") != strlen(v) || strlen(v) > 6)
        return -1;
    int n = atoi(v);
    return n <= max ? n : -1;
}

/* Creates a data set that does not exist yet, for alloc ... new/mod. Returns 0 or an S99 code. */
static int bpx_create(const zf_dsn *ds, zf_attr *a, int pds)
{
    pds = pds || ds->member[0];
    if (pds) {
        if (mkdir(ds->dspath, 0755) != 0)
            return S99(0x0220, 0);
    } else {
        int fd = open(ds->dspath, O_WRONLY | O_CREAT | O_EXCL, 0644);
        if (fd < 0)
            return S99(0x0220, 0);
        close(fd);
    }
    return zf_attr_create(ds->attrpath, a, pds ? "PO" : "PS") == 0 ? 0 : S99(0x0220, 0);
}

/* Carries out a BPXWDYN request; returns its return code, msg in *what */
static int bpxwdyn(char *cmd, char *what, size_t wsize, int *msgfd)
{
    kw k[MAXKW];
    int n = bpx_parse(cmd, k);
    *msgfd = -1;
    if (n <= 0) {
        snprintf(what, wsize, "bad parameter list");
        return 20;
    }
    int alloc = !strcmp(k[0].key, "alloc");
    if ((!alloc && strcmp(k[0].key, "free")) || k[0].val) {
        snprintf(what, wsize, "unknown request %s", k[0].key);
        return -21;
    }
    char dd[16] = "", value[ZF_PATH_MAX] = "", *msg = NULL;
    zf_dsn ds;
    zf_attr attr;
    memset(&ds, 0, sizeof ds);
    memset(&attr, 0, sizeof attr);
    int target = 0, status = 0, reuse = 0, pds = 0;   /* status: 's'hr 'o'ld 'm'od 'n'ew */
    for (int i = 1; i < n; i++) {
        const char *key = k[i].key;
        char *v = k[i].val;
        int bad = 0;
        if (is(key, "fi dd ddname file")) {
            if (v) {
                unquote(v);
                upper(v);
            }
            bad = !v || dd[0] || !valid_dd(v);
            if (!bad)
                snprintf(dd, sizeof dd, "%s", v);
        } else if (is(key, "msg")) {
            bad = !v || msg;
            msg = v;
        } else if (!alloc) {
            bad = 1;
        } else if (is(key, "da dsn dsname")) {
            bad = !v || target || zf_dsn_map(v, &ds) != 0 || ds.hfs || ds.dummy;
            target = 'd';
        } else if (is(key, "path")) {
            if (v)
                unquote(v);
            bad = !v || target || v[0] != '/';
            if (!bad)
                snprintf(value, sizeof value, "%s", v);
            target = 'p';
        } else if (is(key, "dummy")) {
            bad = v || target;
            target = 'u';
        } else if (is(key, "shr old mod new")) {
            bad = v || status;
            status = key[0];
        } else if (is(key, "reuse")) {
            bad = v || reuse;
            reuse = 1;
        } else if (is(key, "recfm")) {
            char r[8] = "";
            size_t rl = 0;
            for (char *p = v; p && *p && rl < sizeof r - 1; p++)
                if (*p != ',' && *p != ' ')
                    r[rl++] = toupper((unsigned char)*p);
            r[rl] = 0;
            bad = !v || zf_recfm_bits(r) == 0;
            snprintf(attr.recfm, sizeof attr.recfm, "%s", r);
        } else if (is(key, "lrecl")) {
            bad = (attr.lrecl = number(v, 32760)) < 0;
        } else if (is(key, "blksize")) {
            bad = (attr.blksize = number(v, 32760)) < 0;
        } else if (is(key, "dsorg")) {
            bad = !v || (strcasecmp(v, "ps") && strcasecmp(v, "po"));
            pds |= !bad && !strcasecmp(v, "po");
        } else if (is(key, "dir")) {
            bad = number(v, 99999) < 0;
            pds = 1;
        } else if (!is(key, "space cyl tracks trk unit vol volser catalog catlg keep")) {
            bad = 1;
        }
        if (bad) {
            snprintf(what, wsize, "error in keyword %d: %s", i + 1, key);
            return -(20 + i + 1);
        }
    }
    if (msg) {
        char m[16];
        snprintf(m, sizeof m, "%s", msg);
        int fd = number(m, 65535);
        if (!strcasecmp(m, "wtp"))
            fd = 2;
        if (fd < 0 || fcntl(fd, F_GETFD) < 0) {
            snprintf(what, wsize, "message processing error: msg(%s)", msg);
            return -10001;
        }
        *msgfd = fd;
    }
    if (!dd[0] || (alloc && !target)) {
        snprintf(what, wsize, "bad parameter list: %s", dd[0] ? "nothing to allocate" : "no fi()");
        return 20;
    }
    char old[ZF_PATH_MAX];
    int allocated = zf_dd_lookup(dd, old, sizeof old);
    if (!alloc) {
        if (!allocated) {
            snprintf(what, wsize, "DD %s is not allocated", dd);
            return S99(0x0438, 0);
        }
        zf_alloc_set(dd, NULL);
        return 0;
    }
    if (allocated && !reuse) {
        snprintf(what, wsize, "DD %s is already allocated", dd);
        return S99(0x0410, 0);
    }
    if (target == 'u') {
        strcpy(value, "DUMMY");
    } else if (target == 'd') {
        int exists = zf_exists(&ds);
        if (!status)
            status = 'n';
        if (!exists && (status == 's' || status == 'o')) {
            snprintf(what, wsize, "data set %s not found", ds.dsn);
            return S99(0x1708, 0x0002);
        }
        if (exists && status == 'n') {
            snprintf(what, wsize, "data set %s already exists", ds.dsn);
            return S99(0x4704, 0);
        }
        int rc = exists ? 0 : bpx_create(&ds, &attr, pds);
        if (rc != 0) {
            snprintf(what, wsize, "data set %s cannot be created: %s", ds.dsn, strerror(errno));
            return rc;
        }
        snprintf(value, sizeof value, "%s%s%s%s", ds.dsn, ds.member[0] ? "(" : "", ds.member,
                 ds.member[0] ? ")" : "");
    }
    if (zf_alloc_set(dd, value) != 0) {
        snprintf(what, wsize, "DD %s cannot be allocated", dd);
        return S99(0x0410, 0);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_basicBpxwdyn(JNIEnv *env, jclass cls, jstring jcmd)
{
    char *cmd = stub_str(env, jcmd), what[ZF_PATH_MAX + 64] = "";
    int msgfd = -1, rc;
    pthread_mutex_lock(&alloc_lock);
    rc = cmd ? bpxwdyn(cmd, what, sizeof what, &msgfd) : 20;
    pthread_mutex_unlock(&alloc_lock);
    if (rc != 0) {
        char msg[ZF_PATH_MAX + 96];
        snprintf(msg, sizeof msg, rc > 0xFFFF ? "BPXWDYN rc=0x%08X: %s" : "BPXWDYN rc=%d: %s", rc,
                 what[0] ? what : "bad parameter list");
        if (msgfd >= 0)
            dprintf(msgfd, "%s\n", msg);
        stub_throw_code(env, "com/ibm/jzos/RcException", msg, rc);
    }
    free(cmd);
}

/* ---- ENQ ---- */

typedef struct { int fd; dev_t dev; ino_t ino; pthread_t owner; } zf_enq;   /* fd -1: free */
static zf_enq *enqs;
static int nenq;

static void enq_fail(JNIEnv *env, const char *msg, int rc)
{
    stub_throw_code(env, "com/ibm/jzos/EnqueueException", msg, rc);
}

/* Whether this thread holds an ENQ on the lock file st (waiting for it would never end) */
static int enq_held_here(const struct stat *st)
{
    int held = 0;
    pthread_mutex_lock(&alloc_lock);
    for (int i = 0; i < nenq && !held; i++)
        held = enqs[i].fd >= 0 && enqs[i].dev == st->st_dev && enqs[i].ino == st->st_ino
               && pthread_equal(enqs[i].owner, pthread_self());
    pthread_mutex_unlock(&alloc_lock);
    return held;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_Enqueue_basicObtain(JNIEnv *env, jclass cls,
        jstring jq, jstring jr, jint scope, jint control, jboolean contentionFail)
{
    char *q = stub_str(env, jq), *r = stub_str(env, jr);
    char name[300], path[ZF_PATH_MAX], msg[ZF_PATH_MAX + 128];
    jlong handle = 0;
    if (q == NULL || r == NULL || !*q || strlen(q) > 8 || !*r || strlen(r) > 255
        || scope < 1 || scope > 3 || control < 1 || control > 2) {
        enq_fail(env, "ISGENQ: invalid QNAME, RNAME, scope or control", 8);
        goto out;
    }
    size_t len = snprintf(name, sizeof name, scope == 1 ? "S%d." : "", (int)getpid());
    for (const char *s = q; *s; s++)
        len += snprintf(name + len, sizeof name - len, isalnum((unsigned char)*s) || strchr("@#$-", *s)
                        ? "%c" : "%%%02X", (unsigned char)*s);
    name[len++] = '.';
    size_t base = len;
    for (const unsigned char *s = (unsigned char *)r; *s && len < 240; s++)
        len += snprintf(name + len, sizeof name - len,
                        isalnum(*s) || strchr("@#$.-", *s) ? "%c" : "%%%02X", *s);
    if (len >= 240) {   /* too long for a file name: its FNV-1a hash */
        unsigned long long h = 14695981039346656037ULL;
        for (const unsigned char *s = (unsigned char *)r; *s; s++)
            h = (h ^ *s) * 1099511628211ULL;
        snprintf(name + base, sizeof name - base, "#%016llx", h);
    }
    stub_path(path, sizeof path, "ENQ");
    mkdir(path, 0755);
    snprintf(path + strlen(path), sizeof path - strlen(path), "/%s", name);
    struct stat st;
    int fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0666);
    if (fd < 0 || fstat(fd, &st) != 0) {
        snprintf(msg, sizeof msg, "ISGENQ: cannot open %s: %s", path, strerror(errno));
        enq_fail(env, msg, 8);
        if (fd >= 0)
            close(fd);
        goto out;
    }
    /* Contention "wait" waits unless this thread is the holder: then it fails as "fail" would */
    int op = control == 1 ? LOCK_SH : LOCK_EX, rc;
    while ((rc = flock(fd, op | LOCK_NB)) != 0 && errno == EINTR)
        ;
    if (rc != 0 && errno == EWOULDBLOCK && !contentionFail && !enq_held_here(&st))
        while ((rc = flock(fd, op)) != 0 && errno == EINTR)
            ;
    if (rc != 0) {
        int e = errno;
        close(fd);
        char rn[256];
        snprintf(rn, sizeof rn, "%s", r);
        for (size_t n = strlen(rn); n > 0 && rn[n - 1] == ' '; n--)
            rn[n - 1] = 0;
        if (e == EWOULDBLOCK) {
            snprintf(msg, sizeof msg, "ISGENQ: %s/%s is in use", q, rn);
            enq_fail(env, msg, 0x40404);
        } else {
            snprintf(msg, sizeof msg, "ISGENQ: %s/%s: %s", q, rn, strerror(e));
            enq_fail(env, msg, 8);
        }
        goto out;
    }
    pthread_mutex_lock(&alloc_lock);
    int i;
    for (i = 0; i < nenq && enqs[i].fd >= 0; i++)
        ;
    if (i == nenq) {
        zf_enq *n = realloc(enqs, (nenq + 16) * sizeof *n);
        if (n != NULL) {
            enqs = n;
            for (int j = nenq; j < nenq + 16; j++)
                enqs[j].fd = -1;
            nenq += 16;
        }
    }
    if (i < nenq) {
        enqs[i] = (zf_enq){ fd, st.st_dev, st.st_ino, pthread_self() };
        handle = i + 1;
    }
    pthread_mutex_unlock(&alloc_lock);
    if (handle == 0) {
        close(fd);
        enq_fail(env, "ISGENQ: out of memory", 8);
    }
out:
    free(q);
    free(r);
    return handle;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_Enqueue_basicRelease(JNIEnv *env, jclass cls, jlong h)
{
    int fd = -1;
    pthread_mutex_lock(&alloc_lock);
    if (h > 0 && h <= nenq) {
        fd = enqs[h - 1].fd;
        enqs[h - 1].fd = -1;
    }
    pthread_mutex_unlock(&alloc_lock);
    if (fd < 0) {
        enq_fail(env, "ISGENQ: the ENQ is not held", 8);
        return;
    }
    flock(fd, LOCK_UN);
    close(fd);
}

/* ---- JFCB ---- */

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jzos_Bsam_basicReadJFCB(JNIEnv *env, jclass cls,
                                                                 jstring jdd)
{
    char *dd = stub_str(env, jdd), value[ZF_PATH_MAX];
    zf_dsn ds;
    jbyteArray result = NULL;
    if (dd == NULL || !zf_dd_lookup(dd, value, sizeof value)) {
        stub_throw_zfile(env, dd, "RDJFCB: the DD is not allocated", ZOS_ENOENT);
    } else if (zf_dsn_map(value, &ds) != 0) {
        stub_throw_zfile(env, dd, "RDJFCB: the DD has an invalid data set name", ZOS_EINVAL);
    } else {
        unsigned char b[176];
        memset(b, 0, sizeof b);
        memset(b, ' ', 52);
        const char *name = ds.dummy ? "NULLFILE" : ds.hfs ? "...PATH=.SPECIFIED..." : ds.dsn;
        memcpy(b, name, strlen(name));
        memcpy(b + 44, ds.member, strlen(ds.member));
        stub_a2e(b, 52);
        result = (*env)->NewByteArray(env, sizeof b);
        if (result != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, sizeof b, (jbyte *)b);
    }
    free(dd);
    return result;
}

/* ---- obtainDSN ---- */

static void put(unsigned char *b, int off, unsigned v, int len)
{
    for (int i = len - 1; i >= 0; i--, v >>= 8)
        b[off + i] = v & 0xFF;
}

/* year-1900 (1 byte) and day of the year (2 bytes) */
static unsigned date3(time_t t)
{
    struct tm tm;
    localtime_r(&t, &tm);
    return (unsigned)tm.tm_year << 16 | (tm.tm_yday + 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_ibm_jzos_ZFile_basicObtainDSN(JNIEnv *env, jclass cls,
                                                                   jstring jdsn, jstring jvol)
{
    char *dsn = stub_str(env, jdsn), *vol = stub_str(env, jvol);
    zf_dsn ds;
    struct stat st;
    int len = 0;
    unsigned char b[140];
    if (dsn != NULL && strchr(dsn, '('))
        *strchr(dsn, '(') = 0;
    if (dsn && vol && !strcasecmp(vol, stub_volser()) && zf_dsn_map(dsn, &ds) == 0 && !ds.hfs
        && !ds.dummy && stat(ds.dspath, &st) == 0) {
        zf_attr a;
        if (zf_attr_read(ds.attrpath, &a) != 0)
            strcpy(a.dsorg, S_ISDIR(st.st_mode) ? "PO" : "PS");
        time_t created = st.st_mtime;
#ifdef STATX_BTIME
        struct statx sx;
        if (statx(AT_FDCWD, ds.dspath, 0, STATX_BTIME, &sx) == 0 && (sx.stx_mask & STATX_BTIME))
            created = sx.stx_btime.tv_sec;
#endif
        memset(b, 0, sizeof b);
        memset(b, ' ', 44);
        memcpy(b, ds.dsn, strlen(ds.dsn));
        b[44] = '1';
        memset(b + 45, ' ', 6);
        memcpy(b + 45, stub_volser(), strnlen(stub_volser(), 6));
        memset(b + 62, ' ', 13);   /* DS1SYSCD */
        stub_a2e(b, 75);
        put(b, 51, 1, 2);                      /* DS1VOLSQ */
        put(b, 53, date3(created), 3);         /* DS1CREDT */
        b[59] = 1;                             /* DS1NOEPV: one extent */
        put(b, 75, date3(st.st_atime), 3);     /* DS1REFD */
        unsigned dsorg = !strcmp(a.dsorg, "PO") ? 0x0200 : zf_attr_is_vsam(&a) ? 0x0008 : 0x4000;
        put(b, 82, dsorg, 2);
        int bits = zf_recfm_bits(a.recfm), recfm = 0;
        recfm |= (bits & ZF_RECFM_U) ? 0xC0 : (bits & ZF_RECFM_V) ? 0x40 : (bits & ZF_RECFM_F) ? 0x80 : 0;
        recfm |= (bits & ZF_RECFM_B ? 0x10 : 0) | (bits & ZF_RECFM_S ? 0x08 : 0)
                 | (bits & ZF_RECFM_A ? 0x04 : 0) | (bits & ZF_RECFM_M ? 0x02 : 0);
        b[84] = recfm;
        put(b, 86, a.blksize, 2);
        put(b, 88, a.lrecl, 2);
        b[90] = a.keylen;
        put(b, 91, a.keyoff, 2);
        b[93] = 0x80;                          /* DS1DSIND: last volume */
        len = sizeof b;
    }
    free(dsn);
    free(vol);
    jbyteArray result = (*env)->NewByteArray(env, len);
    if (result != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *)b);
    return result;
}

/* ---- remove, rename, FIFOs ---- */

/* Resolves a name for remove and rename; 0, or -1 after throwing */
static int resolve(JNIEnv *env, const char *name, zf_dsn *ds)
{
    if (name != NULL && zf_resolve_or_throw(env, name, ds) != 0)
        return -1;
    if (name == NULL || ds->dummy) {
        stub_throw_zfile(env, name, "Invalid file name", ZOS_EINVAL);
        return -1;
    }
    return 0;
}

static void fail_errno(JNIEnv *env, const char *name, const char *what)
{
    char msg[256];
    int e = errno;
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(e));
    stub_throw_zfile(env, name, msg, stub_zos_errno(e));
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fremove(JNIEnv *env, jclass cls, jstring jname)
{
    char *name = stub_str(env, jname);
    zf_dsn ds;
    struct stat st;
    if (resolve(env, name, &ds) != 0)
        goto out;
    if (ds.member[0] || ds.hfs || (lstat(ds.path, &st) == 0 && !S_ISDIR(st.st_mode))) {
        if (unlink(ds.path) != 0) {
            fail_errno(env, name, "Cannot remove");
            goto out;
        }
    } else {
        DIR *d = opendir(ds.dspath);
        if (d == NULL) {
            fail_errno(env, name, "Cannot remove");
            goto out;
        }
        struct dirent *e;
        char p[ZF_PATH_MAX + 256];
        while ((e = readdir(d)) != NULL) {
            if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) {
                snprintf(p, sizeof p, "%s/%s", ds.dspath, e->d_name);
                unlink(p);
            }
        }
        closedir(d);
        if (rmdir(ds.dspath) != 0) {
            fail_errno(env, name, "Cannot remove the PDS");
            goto out;
        }
    }
    if (!ds.member[0] && !ds.hfs)
        unlink(ds.attrpath);
out:
    free(name);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_frename(JNIEnv *env, jclass cls, jstring jold,
                                                      jstring jnew)
{
    char *oldn = stub_str(env, jold), *newn = stub_str(env, jnew);
    zf_dsn o, n;
    struct stat st;
    if (resolve(env, oldn, &o) != 0 || resolve(env, newn, &n) != 0)
        goto out;
    if (!o.member[0] != !n.member[0] || o.hfs != n.hfs
        || (o.member[0] && strcmp(o.dspath, n.dspath))) {
        stub_throw_zfile(env, oldn, "Cannot rename a member to another PDS or to a data set",
                         ZOS_EINVAL);
        goto out;
    }
    if (lstat(o.path, &st) != 0) {
        fail_errno(env, oldn, "Cannot rename");
        goto out;
    }
    if (lstat(n.path, &st) == 0) {
        errno = EEXIST;
        fail_errno(env, newn, "Cannot rename");
        goto out;
    }
    if (rename(o.path, n.path) != 0) {
        fail_errno(env, oldn, "Cannot rename");
        goto out;
    }
    if (!o.member[0] && !o.hfs && access(o.attrpath, F_OK) == 0 && rename(o.attrpath, n.attrpath) != 0)
        fail_errno(env, oldn, "Cannot rename the attributes");
out:
    free(oldn);
    free(newn);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_basicMakeFifo(JNIEnv *env, jclass cls,
                                                            jstring jpath, jint mode)
{
    char *path = stub_str(env, jpath);
    if (path == NULL) {
        stub_throw_zfile(env, NULL, "mkfifo: no path", ZOS_EINVAL);
        return;
    }
    if (mkfifo(path, (mode_t)mode) != 0)
        fail_errno(env, path, "mkfifo");
    free(path);
}
