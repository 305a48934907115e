/*
 * Stand-in for the z/OS host (see stubs/README.md): VSAM clusters, for ZFile's keyed access
 * (flocate, fupdate, fdelrec, getVsam*, and fread/fwrite through zf_vsam_open) and for JesVsam's
 * buffered records, on the one cluster format of stubs/README.md.
 *
 * A cluster is defined by writing its attributes file A.B.C.attr (stands in for IDCAMS DEFINE):
 *   dsorg=VS  vsam=KSDS|ESDS  lrecl=<max record length>  keyoff=<offset>  keylen=<length>
 * (keyoff and keylen for a KSDS only; RRDS is not supported). The data file A.B.C holds the records,
 * each a 4-byte big-endian length and then the data; a missing data file is an empty cluster. The
 * RBA of a record is the offset of its length word.
 *
 * An ESDS keeps its records in the order written (appended). A KSDS keeps the file in key order:
 * an insert, a delete or an update that changes a record's length rewrites the file from that record
 * on, so the RBAs of the KSDS records after it change (as a CI split would move them). A handle
 * loads the cluster when it opens and holds it; every change goes to the file at once.
 *
 * ZFile: mode "w" empties the cluster (a REUSE cluster opened for output), "r" and "a" keep it;
 * fupdate and fdelrec need an update mode ("+"). A write inserts by key (KSDS; a duplicate key is
 * refused) or appends (ESDS). fread reads the next record in key (KSDS) or RBA (ESDS) order.
 * flocate positions the next read: RBA_EQ (the key bytes are a big-endian RBA), KEY_FIRST,
 * KEY_LAST (then reads go backwards, as on z/OS), KEY_EQ and KEY_GE (KSDS; a key shorter than the
 * key length is generic); it returns false when no record matches. fupdate rewrites the record
 * just read (same key; an ESDS record keeps its length); fdelrec deletes it (KSDS only).
 * getVsamRBA gives the RBA of the last record read or written (0 before any).
 *
 * JesVsam: open(ddname) needs a DD (allocation table or DD_<NAME>) naming a defined cluster; a
 * writer inserts by key (KSDS) or appends (ESDS) the frames that put gets (4-byte big-endian
 * length + data, each at most LRECL). getBuffer reads up to maxRecords whole records that fit:
 * MODE_RECORD as frames (length word + data), MODE_BINARY the data only, MODE_TEXT the data and
 * '\n'; it returns records << 32 | bytes, or -1 at end of file. advance moves by records (clamped
 * to the cluster, buflen unused) and returns the records moved; point takes the RBA of a record
 * (or of the end); getRbar and close give the RBA of the last record read or written.
 * JesVsamException(function, rc, reason, msg): function 1 open, 2 close, 3 put, 4 getBuffer,
 * 5 advance, 6 point, 7 getRbar, 8 getLrecl; rc 4 for a caller's error, 8 for the system's; reason
 * as enum below (2 not open and 3 longer than LRECL, as the Java side uses them).
 */
#include "stub.h"
#include "zfile.h"
#include "com_ibm_jzos_ZFile.h"
#include "com_ibm_jzos_JesVsam.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { ESDS = 1, KSDS = 2 };
enum { V_OK, V_NOTFOUND, V_NOTOPEN, V_LONG, V_INVAL, V_IO, V_DUPKEY, V_NOTVSAM, V_SHORT,
       V_NOREC, V_DIR, V_ESDS, V_KEY };
static const char *const msgs[] = {
    "", "Not found", "The VSAM file is not open", "The record is longer than LRECL",
    "Invalid argument", "I/O error on the cluster", "Duplicate key", "Not a VSAM cluster",
    "The record is shorter than its key", "No record was read before", "The file is not open for that request",
    "Not possible on an ESDS", "The key of the record may not change"
};

typedef struct { long long rba; int len; unsigned char *data; } vrec;

typedef struct {
    char path[ZF_PATH_MAX];
    int type, keyoff, keylen, lrecl;
    vrec *r;
    int n, cap;
    int pos, dir;      /* the next record to read, and +1 forward or -1 backward */
    int last;          /* the record just read (for update and delete), or -1 */
    long long rba;     /* RBA of the last record read or written */
    int output;        /* JesVsam: opened for writing */
} vcl;

/* ---- the cluster ---- */

static void vcl_free(vcl *v)
{
    for (int i = 0; i < v->n; i++)
        free(v->r[i].data);
    free(v->r);
    v->r = NULL;
    v->n = v->cap = 0;
}

static long long end_rba(vcl *v, int i)
{
    return i == 0 ? 0 : v->r[i - 1].rba + 4 + v->r[i - 1].len;
}

static int vcl_load(vcl *v, const char *path, const zf_attr *a, int reset)
{
    memset(v, 0, sizeof *v);
    snprintf(v->path, sizeof v->path, "%s", path);
    v->type = !strcmp(a->vsam, "ESDS") ? ESDS : !strcmp(a->vsam, "KSDS") ? KSDS
              : a->vsam[0] == 0 && a->keylen > 0 ? KSDS : a->vsam[0] == 0 ? ESDS : 0;
    v->keyoff = a->keyoff;
    v->keylen = a->keylen;
    v->lrecl = a->lrecl > 0 ? a->lrecl : 32761;
    v->dir = 1;
    v->last = -1;
    if (v->type == 0 || (v->type == KSDS && (v->keylen <= 0 || v->keyoff < 0)))
        return V_NOTVSAM;
    FILE *f = fopen(path, reset ? "w+b" : "a+b");
    if (f == NULL)
        return V_IO;
    rewind(f);
    unsigned char w[4];
    int rc = V_OK;
    size_t got;
    while ((got = fread(w, 1, 4, f)) == 4) {
        int len = (w[0] << 24) | (w[1] << 16) | (w[2] << 8) | w[3];
        if (v->n == v->cap) {
            v->cap = v->cap ? v->cap * 2 : 16;
            v->r = realloc(v->r, v->cap * sizeof *v->r);
        }
        vrec *r = &v->r[v->n];
        r->rba = end_rba(v, v->n);
        r->len = len;
        r->data = len >= 0 ? malloc(len ? len : 1) : NULL;
        if (r->data == NULL || fread(r->data, 1, len, f) != (size_t)len) {
            free(r->data);
            rc = V_IO;
            break;
        }
        v->n++;
    }
    if (got != 0 && rc == V_OK)
        rc = V_IO;
    fclose(f);
    if (rc != V_OK)
        vcl_free(v);
    return rc;
}

/* Writes the records from index from on to the file, and sets their RBAs */
static int vcl_persist(vcl *v, int from)
{
    FILE *f = fopen(v->path, "r+b");
    int rc = V_OK;
    long long at = end_rba(v, from);
    if (f == NULL || fseeko(f, at, SEEK_SET) != 0) {
        rc = V_IO;
        goto out;
    }
    for (int i = from; i < v->n; i++) {
        vrec *r = &v->r[i];
        unsigned char w[4] = { r->len >> 24, r->len >> 16, r->len >> 8, r->len };
        r->rba = at;
        at += 4 + r->len;
        if (fwrite(w, 1, 4, f) != 4 || fwrite(r->data, 1, r->len, f) != (size_t)r->len)
            rc = V_IO;
    }
    if (fflush(f) != 0 || ftruncate(fileno(f), at) != 0)
        rc = V_IO;
out:
    if (f != NULL && fclose(f) != 0)
        rc = V_IO;
    return rc;
}

static int keycmp(vcl *v, int i, const unsigned char *key, int klen)
{
    return memcmp(v->r[i].data + v->keyoff, key, klen);
}

/* The first record whose key (its first klen bytes) is >= key */
static int lower_bound(vcl *v, const unsigned char *key, int klen)
{
    int lo = 0, hi = v->n;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (keycmp(v, mid, key, klen) < 0)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo;
}

/* The record at rba, v->n for the end of the data, or -1 */
static int find_rba(vcl *v, long long rba)
{
    int lo = 0, hi = v->n;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (v->r[mid].rba < rba)
            lo = mid + 1;
        else
            hi = mid;
    }
    return (lo < v->n && v->r[lo].rba == rba) || (lo == v->n && rba == end_rba(v, v->n)) ? lo : -1;
}

static int check_rec(vcl *v, int len)
{
    if (len > v->lrecl)
        return V_LONG;
    return v->type == KSDS && len < v->keyoff + v->keylen ? V_SHORT : V_OK;
}

/* Inserts a record (by key, or at the end of an ESDS) in memory; *idx gets its index */
static int vcl_add(vcl *v, const unsigned char *data, int len, int *idx)
{
    int rc = check_rec(v, len), i = v->n;
    if (rc != V_OK)
        return rc;
    if (v->type == KSDS) {
        i = lower_bound(v, data + v->keyoff, v->keylen);
        if (i < v->n && keycmp(v, i, data + v->keyoff, v->keylen) == 0)
            return V_DUPKEY;
    }
    if (v->n == v->cap) {
        v->cap = v->cap ? v->cap * 2 : 16;
        v->r = realloc(v->r, v->cap * sizeof *v->r);
    }
    memmove(v->r + i + 1, v->r + i, (v->n - i) * sizeof *v->r);
    v->r[i].len = len;
    v->r[i].data = malloc(len ? len : 1);
    memcpy(v->r[i].data, data, len);
    v->n++;
    if (i < v->pos || (v->dir < 0 && i == v->pos))
        v->pos++;
    v->last = -1;
    *idx = i;
    return V_OK;
}

/* The next record to read (and it becomes the last one), or -1 at end of file */
static int vcl_next(vcl *v)
{
    if (v->pos < 0 || v->pos >= v->n)
        return -1;
    int i = v->pos;
    v->pos += v->dir;
    v->last = i;
    v->rba = v->r[i].rba;
    return i;
}

/* ---- ZFile ---- */

static int zv_fail(JNIEnv *env, zf_handle *h, int reason)
{
    stub_throw_zfile(env, h->name, msgs[reason], reason == V_NOTFOUND ? ZOS_ENOENT : ZOS_EINVAL);
    return -1;
}

static int zv_read(JNIEnv *env, zf_handle *h, unsigned char *buf, int len)
{
    vcl *v = h->vsam_data;
    int i = vcl_next(v);
    if (i < 0)
        return -1;
    int n = v->r[i].len < len ? v->r[i].len : len;
    memcpy(buf, v->r[i].data, n);
    h->records++;
    h->bytes += n;
    return n;
}

static int zv_write(JNIEnv *env, zf_handle *h, const unsigned char *buf, int len)
{
    vcl *v = h->vsam_data;
    int i, rc = vcl_add(v, buf, len, &i);
    if (rc == V_OK)
        rc = vcl_persist(v, i);
    if (rc != V_OK)
        return zv_fail(env, h, rc);
    v->rba = v->r[i].rba;
    h->records++;
    h->bytes += len;
    return 0;
}

static int zv_close(JNIEnv *env, zf_handle *h)
{
    vcl_free(h->vsam_data);
    free(h->vsam_data);
    h->vsam_data = NULL;
    return 0;
}

static int zv_rewind(JNIEnv *env, zf_handle *h)
{
    vcl *v = h->vsam_data;
    v->pos = 0;
    v->dir = 1;
    v->last = -1;
    return 0;
}

static const zf_vsam_ops zv_ops = { zv_read, zv_write, zv_close, zv_rewind };

int zf_vsam_open(JNIEnv *env, zf_handle *h, const char *options)
{
    const char *m = options ? options : "";
    while (*m == ' ')
        m++;
    vcl *v = malloc(sizeof *v);
    int rc = v ? vcl_load(v, h->ds.path, &h->attr, *m == 'w') : V_IO;
    if (rc != V_OK) {
        free(v);
        return zv_fail(env, h, rc);
    }
    h->open_mode = ZF_OPEN_RECORD;
    h->vsam = &zv_ops;
    h->vsam_data = v;
    return 0;
}

/* The cluster of a ZFile handle, or NULL after throwing */
static vcl *zv_get(JNIEnv *env, jlong hFile, zf_handle **hp)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL)
        return NULL;
    if (h->vsam != &zv_ops) {
        zv_fail(env, h, V_NOTVSAM);
        return NULL;
    }
    *hp = h;
    return h->vsam_data;
}

/* The bytes of buf[off, off+len) in a malloc'd array, or NULL after throwing */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray buf, jint off, jint len)
{
    if (zf_check_range(env, buf, off, len) != 0)
        return NULL;
    unsigned char *b = malloc(len ? len : 1);
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)b);
    return b;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_jzos_ZFile_flocate(JNIEnv *env, jobject self, jlong hFile,
                                                          jbyteArray jkey, jint off, jint len,
                                                          jint options)
{
    zf_handle *h;
    vcl *v = zv_get(env, hFile, &h);
    unsigned char *key = v ? get_bytes(env, jkey, off, len) : NULL;
    if (key == NULL)
        return JNI_FALSE;
    int i = -1, dir = 1, rc = V_OK;
    switch (options) {
    case 0:   /* RBA_EQ */
        if (len < 1 || len > 8) {
            rc = V_INVAL;
        } else {
            unsigned long long rba = 0;
            for (int k = 0; k < len; k++)
                rba = rba << 8 | key[k];
            i = find_rba(v, (long long)rba);
            i = i == v->n ? -1 : i;
        }
        break;
    case 1:   /* KEY_FIRST */
        i = v->n > 0 ? 0 : -1;
        break;
    case 2:   /* KEY_LAST */
        i = v->n - 1;
        dir = -1;
        break;
    case 3:   /* KEY_EQ */
    case 5:   /* KEY_GE */
        if (v->type != KSDS) {
            rc = V_ESDS;
        } else if (len < 1 || len > v->keylen) {
            rc = V_INVAL;
        } else {
            i = lower_bound(v, key, len);
            if (i == v->n || (options == 3 && keycmp(v, i, key, len) != 0))
                i = -1;
        }
        break;
    default:
        rc = V_INVAL;
    }
    free(key);
    if (rc != V_OK) {
        zv_fail(env, h, rc);
        return JNI_FALSE;
    }
    if (i < 0)
        return JNI_FALSE;
    v->pos = i;
    v->dir = dir;
    v->last = -1;
    return JNI_TRUE;
}

/* The record just read, for update and delete, or -1 after throwing */
static int zv_last(JNIEnv *env, zf_handle *h, vcl *v)
{
    if (!(h->mode_flags & ZF_MODE_UPDATE))
        return zv_fail(env, h, V_DIR);
    if (v->last < 0)
        return zv_fail(env, h, V_NOREC);
    return v->last;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_fupdate(JNIEnv *env, jobject self, jlong hFile,
                                                       jbyteArray jbuf, jint off, jint len)
{
    zf_handle *h;
    vcl *v = zv_get(env, hFile, &h);
    int i = v ? zv_last(env, h, v) : -1;
    unsigned char *b = i >= 0 ? get_bytes(env, jbuf, off, len) : NULL;
    if (b == NULL)
        return 0;
    vrec *r = &v->r[i];
    int rc = check_rec(v, len);
    if (rc == V_OK && v->type == ESDS && len != r->len)
        rc = V_INVAL;
    if (rc == V_OK && v->type == KSDS && keycmp(v, i, b + v->keyoff, v->keylen) != 0)
        rc = V_KEY;
    if (rc == V_OK) {
        free(r->data);
        r->data = b;
        r->len = len;
        b = NULL;
        rc = vcl_persist(v, i);
        v->rba = r->rba;
    }
    free(b);
    return rc == V_OK ? len : zv_fail(env, h, rc) + 1;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fdelrec(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h;
    vcl *v = zv_get(env, hFile, &h);
    int i = v ? zv_last(env, h, v) : -1;
    if (i < 0)
        return;
    if (v->type != KSDS) {
        zv_fail(env, h, V_ESDS);
        return;
    }
    free(v->r[i].data);
    memmove(v->r + i, v->r + i + 1, (v->n - i - 1) * sizeof *v->r);
    v->n--;
    if (i < v->pos || (v->dir < 0 && i == v->pos))
        v->pos--;
    v->last = -1;
    int rc = vcl_persist(v, i);
    if (rc != V_OK)
        zv_fail(env, h, rc);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_getVsamType(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    return h && h->vsam == &zv_ops ? ((vcl *)h->vsam_data)->type : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_getVsamKeyLength(JNIEnv *env, jobject self,
                                                                jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    vcl *v = h && h->vsam == &zv_ops ? h->vsam_data : NULL;
    return v && v->type == KSDS ? v->keylen : 0;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_getVsamRBA(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h;
    vcl *v = zv_get(env, hFile, &h);
    return v ? v->rba : 0;
}

/* ---- JesVsam ---- */

static pthread_mutex_t jv_lock = PTHREAD_MUTEX_INITIALIZER;
static vcl **jv;
static int njv;

static void jv_throw(JNIEnv *env, int function, int reason, const char *detail)
{
    char msg[512];
    snprintf(msg, sizeof msg, "%s%s%s", msgs[reason], detail ? ": " : "", detail ? detail : "");
    int rc = reason == V_NOTFOUND || reason == V_IO || reason == V_NOTVSAM ? 8 : 4;
    stub_throw_new(env, "com/ibm/jzos/JesVsamException", "(IIILjava/lang/String;)V", (jint)function,
                   (jint)rc, (jint)reason, (*env)->NewStringUTF(env, msg));
}

/* The cluster of a JesVsam handle, or NULL after throwing; remove takes it out of the table */
static vcl *jv_get(JNIEnv *env, jlong hJVI, int function, int remove)
{
    vcl *v = NULL;
    pthread_mutex_lock(&jv_lock);
    if (hJVI > 0 && hJVI <= njv) {
        v = jv[hJVI - 1];
        if (remove)
            jv[hJVI - 1] = NULL;
    }
    pthread_mutex_unlock(&jv_lock);
    if (v == NULL)
        jv_throw(env, function, V_NOTOPEN, NULL);
    return v;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_JesVsam_open(JNIEnv *env, jobject self, jstring jdd,
                                                       jboolean isWrite)
{
    char *dd = stub_str(env, jdd), value[ZF_PATH_MAX];
    zf_dsn ds;
    zf_attr a;
    int rc = V_OK;
    if (dd == NULL || !zf_dd_lookup(dd, value, sizeof value))
        rc = V_NOTFOUND;
    else if (zf_dsn_map(value, &ds) != 0 || ds.member[0] || zf_attr_read(ds.attrpath, &a) != 0
             || !zf_attr_is_vsam(&a))
        rc = V_NOTVSAM;
    vcl *v = rc == V_OK ? malloc(sizeof *v) : NULL;
    if (rc == V_OK)
        rc = v ? vcl_load(v, ds.path, &a, 0) : V_IO;
    jlong id = 0;
    if (rc == V_OK) {
        v->output = isWrite;
        pthread_mutex_lock(&jv_lock);
        for (id = 0; id < njv && jv[id] != NULL; id++)
            ;
        if (id == njv) {
            vcl **n = realloc(jv, (njv + 1) * sizeof *jv);
            if (n != NULL) {
                jv = n;
                jv[njv++] = NULL;
            }
        }
        if (id < njv)
            jv[id++] = v;
        else
            id = 0;
        pthread_mutex_unlock(&jv_lock);
        if (id == 0) {
            vcl_free(v);
            rc = V_IO;
        }
    }
    if (rc != V_OK) {
        free(v);
        jv_throw(env, 1, rc, dd ? dd : "null");
    }
    free(dd);
    return id;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_JesVsam_close(JNIEnv *env, jobject self, jlong hJVI)
{
    vcl *v = jv_get(env, hJVI, 2, 1);
    if (v == NULL)
        return 0;
    long long rbar = v->rba;
    vcl_free(v);
    free(v);
    return rbar;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_JesVsam_put(JNIEnv *env, jobject self, jlong hJVI,
                                                     jbyteArray jbuf, jint length)
{
    vcl *v = jv_get(env, hJVI, 3, 0);
    if (v == NULL)
        return;
    if (!v->output) {
        jv_throw(env, 3, V_DIR, "open for input");
        return;
    }
    if (jbuf == NULL || length < 0 || length > (*env)->GetArrayLength(env, jbuf)) {
        jv_throw(env, 3, V_INVAL, "buffer or length");
        return;
    }
    unsigned char *b = get_bytes(env, jbuf, 0, length);
    int rc = V_OK, from = v->n, last = -1, off = 0;
    while (off < length && rc == V_OK) {
        int len = off + 4 <= length ? (b[off] << 24) | (b[off + 1] << 16) | (b[off + 2] << 8)
                                      | b[off + 3] : -1;
        if (len < 0 || len > length - off - 4) {
            rc = V_INVAL;
            break;
        }
        int i;
        rc = vcl_add(v, b + off + 4, len, &i);
        if (rc == V_OK) {
            last = i;
            from = i < from ? i : from;
        }
        off += 4 + len;
    }
    free(b);
    if (from < v->n) {
        int prc = vcl_persist(v, from);
        rc = rc == V_OK ? prc : rc;
    }
    if (last >= 0)
        v->rba = v->r[last].rba;
    if (rc != V_OK) {
        char at[48];
        snprintf(at, sizeof at, "frame at offset %d", off);
        jv_throw(env, 3, rc, at);
    }
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_JesVsam_getBuffer(JNIEnv *env, jobject self, jlong hJVI,
                                                            jbyteArray jbuf, jint mode,
                                                            jint maxRecords)
{
    vcl *v = jv_get(env, hJVI, 4, 0);
    if (v == NULL)
        return -1;
    if (v->output) {
        jv_throw(env, 4, V_DIR, "open for output");
        return -1;
    }
    if (jbuf == NULL || (mode != 4 && mode != 2 && mode != 1)) {
        jv_throw(env, 4, V_INVAL, "buffer or mode");
        return -1;
    }
    if (v->pos >= v->n)
        return -1;
    int size = (*env)->GetArrayLength(env, jbuf), bytes = 0, recs = 0;
    unsigned char *out = malloc(size ? size : 1);
    while (recs < maxRecords && v->pos < v->n) {
        vrec *r = &v->r[v->pos];
        int need = r->len + (mode == 4 ? 4 : mode == 1 ? 1 : 0);
        if (need > size - bytes)
            break;
        if (mode == 4) {
            unsigned char w[4] = { r->len >> 24, r->len >> 16, r->len >> 8, r->len };
            memcpy(out + bytes, w, 4);
            bytes += 4;
        }
        memcpy(out + bytes, r->data, r->len);
        bytes += r->len;
        if (mode == 1)
            out[bytes++] = '\n';
        vcl_next(v);
        recs++;
    }
    if (recs == 0 && maxRecords > 0) {
        free(out);
        jv_throw(env, 4, V_INVAL, "the buffer is too short for the record");
        return -1;
    }
    (*env)->SetByteArrayRegion(env, jbuf, 0, bytes, (jbyte *)out);
    free(out);
    return (jlong)recs << 32 | bytes;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_JesVsam_advance(JNIEnv *env, jobject self, jlong hJVI,
                                                         jint numrecs, jint buflen)
{
    vcl *v = jv_get(env, hJVI, 5, 0);
    if (v == NULL)
        return 0;
    long long to = (long long)v->pos + numrecs;
    to = to < 0 ? 0 : to > v->n ? v->n : to;
    int moved = (int)(to - v->pos);
    v->pos = (int)to;
    return moved;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_JesVsam_point(JNIEnv *env, jobject self, jlong hJVI,
                                                       jlong rba)
{
    vcl *v = jv_get(env, hJVI, 6, 0);
    if (v == NULL)
        return;
    int i = rba < 0 ? -1 : find_rba(v, rba);
    if (i < 0) {
        char at[48];
        snprintf(at, sizeof at, "no record at RBA %lld", (long long)rba);
        jv_throw(env, 6, V_NOTFOUND, at);
        return;
    }
    v->pos = i;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_JesVsam_getRbar(JNIEnv *env, jobject self, jlong hJVI)
{
    vcl *v = jv_get(env, hJVI, 7, 0);
    return v ? v->rba : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_JesVsam_getLrecl(JNIEnv *env, jobject self, jlong hJVI)
{
    vcl *v = jv_get(env, hJVI, 8, 0);
    return v ? v->lrecl : 0;
}
