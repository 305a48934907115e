/*
 * Stand-in for the z/OS host (see stubs/README.md): ZFile's natives for opening, reading, writing
 * and describing data sets, on the data set model of stubs/README.md.
 *
 * Record mode (type=record): F records are lrecl bytes each in the file (a short record is padded
 * with zeros); V and U records each start with a 4-byte RDW whose first 2 bytes hold the record
 * length including the RDW. Text mode is lines ending in '\n' and binary mode the bytes of the
 * file. Positions (tell, seek, getPos) are byte offsets in the file. A PDS opened for reading
 * without member reads as 256-byte directory blocks. Writing a member of a PDS that does not
 * exist yet creates the PDS.
 */
#include "stub.h"
#include "zfile.h"
#include "com_ibm_jzos_ZFile.h"

#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* strcpy that cuts at size */
static void cpy(char *dst, size_t size, const char *src)
{
    size_t n = strnlen(src, size - 1);
    memcpy(dst, src, n);
    dst[n] = 0;
}

/* ---- DD allocations ---- */

typedef struct { char dd[9]; char *value; } zf_alloc;   /* value NULL: freed */
static zf_alloc *allocs;
static int nallocs;

int zf_alloc_set(const char *ddname, const char *value)
{
    int i, rc = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < nallocs && strcmp(allocs[i].dd, ddname) != 0; i++)
        ;
    if (i == nallocs) {
        zf_alloc *n = realloc(allocs, (nallocs + 1) * sizeof *allocs);
        if (n == NULL) {
            rc = -1;
            goto out;
        }
        allocs = n;
        nallocs++;
        snprintf(allocs[i].dd, sizeof allocs[i].dd, "%s", ddname);
        allocs[i].value = NULL;
    }
    free(allocs[i].value);
    allocs[i].value = value ? strdup(value) : NULL;
    if (value == NULL) {
        char env[32];
        snprintf(env, sizeof env, "DD_%s", ddname);
        if (getenv(env) == NULL)   /* nothing to hide: drop the entry */
            allocs[i] = allocs[--nallocs];
    }
out:
    pthread_mutex_unlock(&lock);
    return rc;
}

int zf_dd_lookup(const char *ddname, char *out, size_t size)
{
    int found = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < nallocs; i++) {
        if (strcmp(allocs[i].dd, ddname) == 0) {
            found = allocs[i].value != NULL;
            if (found)
                snprintf(out, size, "%s", allocs[i].value);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (found >= 0)
        return found;
    char env[32];
    snprintf(env, sizeof env, "DD_%s", ddname);
    const char *v = getenv(env);
    if (v == NULL || *v == 0)
        return 0;
    snprintf(out, size, "%s", v);
    return 1;
}

/* ---- names ---- */

static int national_or_alpha(int c)
{
    return (c >= 'A' && c <= 'Z') || c == '@' || c == '#' || c == '$';
}

/* 1 to 8 characters: a letter or national character, then those or digits (or '-' if dash) */
static int valid_name(const char *s, size_t len, int dash)
{
    if (len < 1 || len > 8 || !national_or_alpha((unsigned char)s[0]))
        return 0;
    for (size_t i = 1; i < len; i++)
        if (!national_or_alpha((unsigned char)s[i]) && !isdigit((unsigned char)s[i])
            && !(dash && s[i] == '-'))
            return 0;
    return 1;
}

int zf_dsn_map(const char *name, zf_dsn *out)
{
    char buf[ZF_PATH_MAX];
    memset(out, 0, sizeof *out);
    while (isspace((unsigned char)*name))
        name++;
    snprintf(buf, sizeof buf, "%s", name);
    size_t len = strlen(buf);
    while (len > 0 && isspace((unsigned char)buf[len - 1]))
        buf[--len] = 0;
    char *s = buf;
    if (s[0] == '\'') {
        s++;
        len--;
        if (len > 0 && s[len - 1] == '\'')
            s[--len] = 0;
    }
    if (s[0] == '/') {
        out->hfs = 1;
        snprintf(out->path, sizeof out->path, "%s", s);
        snprintf(out->dspath, sizeof out->dspath, "%s", s);
        return 0;
    }
    for (char *p = s; *p; p++)
        *p = toupper((unsigned char)*p);
    if (strcmp(s, "DUMMY") == 0 || strcmp(s, "NULLFILE") == 0) {
        out->dummy = 1;
        snprintf(out->path, sizeof out->path, "/dev/null");
        return 0;
    }
    char *lp = strchr(s, '(');
    if (lp != NULL) {
        char *rp = strchr(lp, ')');
        if (rp == NULL || rp[1] != 0 || !valid_name(lp + 1, rp - lp - 1, 0))
            return ZOS_EINVAL;
        snprintf(out->member, sizeof out->member, "%.*s", (int)(rp - lp - 1), lp + 1);
        *lp = 0;
    }
    len = strlen(s);
    if (len < 1 || len > 44)
        return ZOS_EINVAL;
    for (char *q = s;;) {
        char *dot = strchr(q, '.');
        size_t qlen = dot ? (size_t)(dot - q) : strlen(q);
        if (!valid_name(q, qlen, 1))
            return ZOS_EINVAL;
        if (dot == NULL)
            break;
        q = dot + 1;
    }
    cpy(out->dsn, sizeof out->dsn, s);
    stub_path(out->dspath, sizeof out->dspath, s);
    if (snprintf(out->attrpath, sizeof out->attrpath, "%s.attr", out->dspath) >= ZF_PATH_MAX
        || snprintf(out->path, sizeof out->path, "%s%s%s", out->dspath, out->member[0] ? "/" : "",
                    out->member) >= ZF_PATH_MAX)
        return ZOS_EINVAL;
    return 0;
}

int zf_resolve(const char *filename, zf_dsn *out)
{
    char up[ZF_PATH_MAX];
    const char *s = filename;
    if (strncmp(s, "//", 2) == 0)
        s += 2;
    snprintf(up, sizeof up, "%s", s);
    for (char *p = up; *p; p++)
        *p = toupper((unsigned char)*p);
    char *u = up[0] == '*' && strncmp(up + 1, "DD:", 3) == 0 ? up + 1 : up;
    if (strncmp(u, "DD:", 3) == 0) {
        char dd[16], member[16] = "", value[ZF_PATH_MAX];
        char *lp = strchr(u + 3, '(');
        size_t ddlen = lp ? (size_t)(lp - u - 3) : strlen(u + 3);
        if (!valid_name(u + 3, ddlen, 0))
            return ZOS_EINVAL;
        snprintf(dd, sizeof dd, "%.*s", (int)ddlen, u + 3);
        if (lp != NULL) {
            char *rp = strchr(lp, ')');
            if (rp == NULL || rp[1] != 0 || !valid_name(lp + 1, rp - lp - 1, 0))
                return ZOS_EINVAL;
            snprintf(member, sizeof member, "%.*s", (int)(rp - lp - 1), lp + 1);
        }
        if (!zf_dd_lookup(dd, value, sizeof value))
            return ZOS_ENOENT;
        int rc = zf_dsn_map(value, out);
        if (rc == 0 && member[0]) {
            if (out->member[0] || out->hfs || out->dummy)
                return ZOS_EINVAL;
            cpy(out->member, sizeof out->member, member);
            if (snprintf(out->path, sizeof out->path, "%s/%s", out->dspath, member) >= ZF_PATH_MAX)
                return ZOS_EINVAL;
        }
        return rc;
    }
    if (s[0] == '/' || s[0] == '\'')
        return zf_dsn_map(s, out);
    const char *tp = getenv("ZOS_STUB_TSO_PREFIX");
    char full[ZF_PATH_MAX];
    if (tp && *tp)   /* under TSO the prefix comes first, 7 characters at most as the UPT holds it */
        snprintf(full, sizeof full, "%.7s.%s", tp, s);
    else
        snprintf(full, sizeof full, "%s.%s", stub_user(), s);
    return zf_dsn_map(full, out);
}

int zf_exists(const zf_dsn *ds)
{
    struct stat st;
    zf_attr a;
    return stat(ds->dspath, &st) == 0
           || (zf_attr_read(ds->attrpath, &a) == 0 && zf_attr_is_vsam(&a));
}

int zf_resolve_or_throw(JNIEnv *env, const char *filename, zf_dsn *out)
{
    int err = zf_resolve(filename, out);
    if (err != 0)
        stub_throw_zfile(env, filename, err == ZOS_ENOENT ? "The DD is not allocated"
                                                          : "Invalid file name", err);
    return err ? -1 : 0;
}

/* ---- attributes ---- */

int zf_attr_read(const char *attrpath, zf_attr *a)
{
    memset(a, 0, sizeof *a);
    FILE *f = attrpath[0] ? fopen(attrpath, "r") : NULL;
    if (f == NULL)
        return -1;
    char line[256], key[64], val[128];
    while (fgets(line, sizeof line, f)) {
        val[0] = 0;
        if (sscanf(line, "%63[^=]=%127s", key, val) < 1)
            continue;
        if (!strcmp(key, "recfm"))
            cpy(a->recfm, sizeof a->recfm, val);
        else if (!strcmp(key, "lrecl"))
            a->lrecl = atoi(val);
        else if (!strcmp(key, "blksize"))
            a->blksize = atoi(val);
        else if (!strcmp(key, "dsorg"))
            cpy(a->dsorg, sizeof a->dsorg, val);
        else if (!strcmp(key, "vsam"))
            cpy(a->vsam, sizeof a->vsam, val);
        else if (!strcmp(key, "keyoff"))
            a->keyoff = atoi(val);
        else if (!strcmp(key, "keylen"))
            a->keylen = atoi(val);
    }
    fclose(f);
    return 0;
}

int zf_attr_write(const char *attrpath, const zf_attr *a)
{
    FILE *f = fopen(attrpath, "w");
    if (f == NULL)
        return -1;
    fprintf(f, "recfm=%s\nlrecl=%d\nblksize=%d\ndsorg=%s\nvsam=%s\nkeyoff=%d\nkeylen=%d\n",
            a->recfm, a->lrecl, a->blksize, a->dsorg, a->vsam, a->keyoff, a->keylen);
    return fclose(f) == 0 ? 0 : -1;
}

int zf_recfm_bits(const char *recfm)
{
    int bits = 0;
    switch (toupper((unsigned char)recfm[0])) {
    case 'F': bits = ZF_RECFM_F; break;
    case 'V': bits = ZF_RECFM_V; break;
    case 'U': bits = ZF_RECFM_U; break;
    default: return 0;
    }
    for (const char *p = recfm + 1; *p; p++) {
        switch (toupper((unsigned char)*p)) {
        case 'B': bits |= ZF_RECFM_B; break;
        case 'S': bits |= ZF_RECFM_S; break;
        case 'M': bits |= ZF_RECFM_M; break;
        case 'A': bits |= ZF_RECFM_A; break;
        }
    }
    return bits;
}

void zf_attr_defaults(zf_attr *a)
{
    if (a->recfm[0] == 0) {
        strcpy(a->recfm, "VB");
        if (a->lrecl == 0)
            a->lrecl = 1028;
        if (a->blksize == 0)
            a->blksize = 6144;
    }
    int bits = zf_recfm_bits(a->recfm);
    if (a->lrecl == 0)
        a->lrecl = (bits & ZF_RECFM_F) ? 80 : (bits & ZF_RECFM_V) ? 1028 : 0;
    if (a->blksize == 0) {
        if (bits & ZF_RECFM_F)
            a->blksize = (bits & ZF_RECFM_B) && a->lrecl > 0 ? 27998 / a->lrecl * a->lrecl : a->lrecl;
        else if (bits & ZF_RECFM_V)
            a->blksize = (bits & ZF_RECFM_B) ? 27998 : a->lrecl + 4;
        else
            a->blksize = 6144;
    }
    if (a->dsorg[0] == 0)
        strcpy(a->dsorg, "PS");
}

int zf_attr_is_vsam(const zf_attr *a)
{
    return a->vsam[0] || !strcmp(a->dsorg, "VS");
}

int zf_attr_create(const char *attrpath, zf_attr *a, const char *dsorg)
{
    snprintf(a->dsorg, sizeof a->dsorg, "%s", dsorg);
    zf_attr_defaults(a);
    return zf_attr_write(attrpath, a);
}

/* ---- handles ---- */

static zf_handle **handles;
static int nhandles;

static jlong zf_register(zf_handle *h)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < nhandles && handles[i] != NULL; i++)
        ;
    if (i == nhandles) {
        zf_handle **n = realloc(handles, (nhandles + 16) * sizeof *handles);
        if (n == NULL) {
            pthread_mutex_unlock(&lock);
            return 0;
        }
        handles = n;
        memset(handles + nhandles, 0, 16 * sizeof *handles);
        nhandles += 16;
    }
    handles[i] = h;
    pthread_mutex_unlock(&lock);
    return i + 1;
}

zf_handle *zf_get(JNIEnv *env, jlong hFile)
{
    zf_handle *h = NULL;
    pthread_mutex_lock(&lock);
    if (hFile > 0 && hFile <= nhandles)
        h = handles[hFile - 1];
    pthread_mutex_unlock(&lock);
    if (h == NULL)
        stub_throw_zfile(env, NULL, "The file is not open", ZOS_EINVAL);
    return h;
}

static int fail(JNIEnv *env, zf_handle *h, const char *msg, int err)
{
    stub_throw_zfile(env, h ? h->name : NULL, msg, err);
    return -1;
}

static int fail_errno(JNIEnv *env, zf_handle *h, const char *what)
{
    char msg[256];
    int e = errno;
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(e));
    return fail(env, h, msg, stub_zos_errno(e));
}

/* ---- open ---- */

typedef struct {
    char mode[8];
    int record, binary;
    char recfm[8];
    int lrecl, blksize;
} zf_opts;

static int parse_opts(const char *options, zf_opts *o)
{
    char buf[1024];
    memset(o, 0, sizeof *o);
    snprintf(buf, sizeof buf, "%s", options ? options : "");
    char *save = NULL;
    int first = 1;
    for (char *tok = strtok_r(buf, ",", &save); tok; tok = strtok_r(NULL, ",", &save), first = 0) {
        while (isspace((unsigned char)*tok))
            tok++;
        char *end = tok + strlen(tok);
        while (end > tok && isspace((unsigned char)end[-1]))
            *--end = 0;
        if (first) {
            if (strlen(tok) > 3 || strchr("rwa", tok[0]) == NULL || tok[strspn(tok, "rwab+")])
                return -1;
            snprintf(o->mode, sizeof o->mode, "%s", tok);
            o->binary = strchr(tok, 'b') != NULL;
            continue;
        }
        char *eq = strchr(tok, '=');
        if (eq == NULL)
            continue;   /* keywords such as noseek or byteseek */
        *eq++ = 0;
        for (char *p = tok; *p; p++)
            *p = tolower((unsigned char)*p);
        if (!strcmp(tok, "type"))
            o->record = !strcasecmp(eq, "record");
        else if (!strcmp(tok, "recfm")) {
            snprintf(o->recfm, sizeof o->recfm, "%s", eq);
            for (char *p = o->recfm; *p; p++)
                *p = toupper((unsigned char)*p);
            if (o->recfm[0] != '*' && zf_recfm_bits(o->recfm) == 0)
                return -1;
        } else if (!strcmp(tok, "lrecl"))
            o->lrecl = atoi(eq);
        else if (!strcmp(tok, "blksize"))
            o->blksize = atoi(eq);
    }
    return first ? -1 : 0;
}

static int cmp_str(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The directory of the PDS h->ds.dspath as 256-byte blocks: 2-byte count of bytes in use, then
 * entries of name (8, EBCDIC), TTR (3), flags (1); a name of 8 x 0xFF ends it */
static int build_dir(zf_handle *h)
{
    DIR *d = opendir(h->ds.dspath);
    if (d == NULL)
        return -1;
    char **names = NULL;
    size_t n = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (!valid_name(e->d_name, strlen(e->d_name), 0))
            continue;
        char **nn = realloc(names, (n + 1) * sizeof *names);
        if (nn == NULL)
            break;
        names = nn;
        names[n++] = strdup(e->d_name);
    }
    closedir(d);
    qsort(names, n, sizeof *names, cmp_str);
    size_t nblocks = (n + 1 + 20) / 21;   /* 21 entries of 12 bytes fit in a block */
    h->dir = calloc(nblocks, 256);
    h->dirlen = nblocks * 256;
    for (size_t i = 0; i <= n; i++) {
        unsigned char *blk = h->dir + (i / 21) * 256;
        unsigned char *ent = blk + 2 + (i % 21) * 12;
        if (i < n) {
            memset(ent, ' ', 8);
            memcpy(ent, names[i], strlen(names[i]));
            stub_a2e(ent, 8);
            ent[8] = (i + 1) >> 16;
            ent[9] = (i + 1) >> 8;
            ent[10] = i + 1;
            free(names[i]);
        } else {
            memset(ent, 0xFF, 8);
        }
        int used = 2 + (i % 21 + 1) * 12;
        blk[0] = used >> 8;
        blk[1] = used;
    }
    free(names);
    return 0;
}

/* Opens h->ds with the options: the work of fopen and freopen. Returns 0, or -1 after throwing. */
static int zf_open(JNIEnv *env, zf_handle *h, const char *options)
{
    zf_opts o;
    if (parse_opts(options, &o) != 0)
        return fail(env, h, "Invalid open options", ZOS_EINVAL);
    int rd = o.mode[0] == 'r', upd = strchr(o.mode, '+') != NULL;
    h->mode_flags = (rd ? ZF_MODE_READ : o.mode[0] == 'w' ? ZF_MODE_WRITE : ZF_MODE_APPEND)
                    | (upd ? ZF_MODE_UPDATE : 0);
    h->open_mode = o.record ? ZF_OPEN_RECORD : o.binary ? ZF_OPEN_BINARY : ZF_OPEN_TEXT;
    h->bytes = h->records = 0;
    h->last_write = 0;
    char cmode[8];
    snprintf(cmode, sizeof cmode, "%c%sb", o.mode[0], upd ? "+" : "");

    zf_attr given;
    memset(&given, 0, sizeof given);
    snprintf(given.recfm, sizeof given.recfm, "%s", o.recfm[0] == '*' ? "" : o.recfm);
    given.lrecl = o.lrecl;
    given.blksize = o.blksize;

    if (h->ds.dummy || h->ds.hfs) {
        h->attr = given;
        h->recfm = zf_recfm_bits(given.recfm);
        h->dsorg = h->ds.hfs ? ZF_DSORG_HFS : ZF_DSORG_PS;
        h->device = h->ds.hfs ? ZF_DEVICE_HFS : ZF_DEVICE_DUMMY;
        snprintf(h->name, sizeof h->name, "%s", h->ds.hfs ? h->ds.path : "DUMMY");
        if (h->ds.dummy)
            return 0;
        h->fp = fopen(h->ds.path, cmode);
        return h->fp ? 0 : fail_errno(env, h, "Cannot open the file");
    }

    if (h->ds.member[0])
        snprintf(h->name, sizeof h->name, "//'%s(%s)'", h->ds.dsn, h->ds.member);
    else
        snprintf(h->name, sizeof h->name, "//'%s'", h->ds.dsn);
    h->device = ZF_DEVICE_DISK;
    struct stat st;
    int exists = stat(h->ds.dspath, &st) == 0, pds = exists && S_ISDIR(st.st_mode);
    zf_attr stored;
    int have = zf_attr_read(h->ds.attrpath, &stored) == 0;

    /* A VSAM cluster: its attributes say so; the VSAM part opens it */
    if (have && zf_attr_is_vsam(&stored)) {
        h->attr = stored;
        h->dsorg = ZF_DSORG_VSAM;
        return zf_vsam_open(env, h, options);
    }

    if (h->ds.member[0]) {
        if (exists && !pds)
            return fail(env, h, "The data set is not a PDS", ZOS_ENOENT);
        if (!exists) {
            if (rd)
                return fail(env, h, "No such data set", ZOS_ENOENT);
            if (mkdir(h->ds.dspath, 0755) != 0 && errno != EEXIST)
                return fail_errno(env, h, "Cannot create the PDS");
            if (zf_attr_create(h->ds.attrpath, &given, "PO") != 0)
                return fail_errno(env, h, "Cannot write the attributes");
            stored = given;
            have = 1;
        }
        if (rd && access(h->ds.path, F_OK) != 0)
            return fail(env, h, "No such member", ZOS_ENOENT);
        h->dsorg = ZF_DSORG_PO | ZF_DSORG_MEM;
    } else if (pds) {
        if (!rd || upd)
            return fail(env, h, "A PDS without member can only be read", ZOS_EINVAL);
        if (build_dir(h) != 0)
            return fail_errno(env, h, "Cannot read the directory");
        h->attr = have ? stored : given;
        zf_attr_defaults(&h->attr);
        h->recfm = ZF_RECFM_U;
        h->dsorg = ZF_DSORG_PO;
        return 0;
    } else {
        if (rd && !exists)
            return fail(env, h, "No such data set", ZOS_ENOENT);
        int newds = !exists || o.mode[0] == 'w';
        if (have && newds && (given.recfm[0] || given.lrecl || given.blksize)) {
            if (given.recfm[0] == 0)
                strcpy(given.recfm, stored.recfm);
            if (given.lrecl == 0 && zf_recfm_bits(given.recfm) == zf_recfm_bits(stored.recfm))
                given.lrecl = stored.lrecl;
            have = 0;   /* the new attributes replace the stored ones */
        }
        if (!have && newds) {
            if (zf_attr_create(h->ds.attrpath, &given, "PS") != 0)
                return fail_errno(env, h, "Cannot write the attributes");
            stored = given;
            have = 1;
        }
        h->dsorg = ZF_DSORG_PS;
    }
    if (!have) {
        stored = given;
        zf_attr_defaults(&stored);
    }
    h->attr = stored;
    h->recfm = zf_recfm_bits(stored.recfm);
    if (rd && o.recfm[0] && o.recfm[0] != '*'
        && (zf_recfm_bits(o.recfm) & 7) != (h->recfm & 7))
        return fail(env, h, "The record format does not match the data set", 49);
    h->fp = fopen(h->ds.path, cmode);
    return h->fp ? 0 : fail_errno(env, h, "Cannot open the data set");
}

static void zf_close_files(zf_handle *h)
{
    free(h->dir);
    h->dir = NULL;
    h->dirlen = h->dirpos = 0;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_fopen(JNIEnv *env, jobject self, jstring jname,
                                                      jstring jopts)
{
    char *name = stub_str(env, jname), *opts = stub_str(env, jopts);
    jlong result = 0;
    zf_handle *h = calloc(1, sizeof *h);
    if (name == NULL || h == NULL) {
        stub_throw_zfile(env, name, "Invalid file name", ZOS_EINVAL);
        goto out;
    }
    if (zf_resolve_or_throw(env, name, &h->ds) != 0)
        goto out;
    if (zf_open(env, h, opts) != 0)
        goto out;
    result = zf_register(h);
    if (result == 0) {
        stub_throw_zfile(env, name, "Out of memory", ZOS_EINVAL);
        if (h->fp)
            fclose(h->fp);
        goto out;
    }
    h = NULL;
out:
    if (h != NULL) {
        zf_close_files(h);
        free(h);
    }
    free(name);
    free(opts);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_openStderr(JNIEnv *env, jobject self)
{
    zf_handle *h = calloc(1, sizeof *h);
    int fd = dup(2);
    h->fp = fd >= 0 ? fdopen(fd, "w") : NULL;
    snprintf(h->name, sizeof h->name, "stderr");
    if (h->fp == NULL) {
        fail_errno(env, h, "Cannot open stderr");
        free(h);
        return 0;
    }
    setvbuf(h->fp, NULL, _IONBF, 0);
    h->is_stderr = 1;
    h->mode_flags = ZF_MODE_WRITE;
    h->open_mode = ZF_OPEN_TEXT;
    h->device = ZF_DEVICE_TERMINAL;
    jlong r = zf_register(h);
    if (r == 0) {
        fclose(h->fp);
        free(h);
        stub_throw_zfile(env, "stderr", "Out of memory", ZOS_EINVAL);
    }
    return r;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_freopen(JNIEnv *env, jobject self, jlong hFile,
                                                       jstring jopts)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL || h->is_stderr || h->vsam) {
        if (h != NULL)
            fail(env, h, "The file cannot be reopened", ZOS_EINVAL);
        return;
    }
    if (h->fp && fclose(h->fp) != 0) {
        h->fp = NULL;
        fail_errno(env, h, "Cannot close the file");
        return;
    }
    h->fp = NULL;
    zf_close_files(h);
    char *opts = stub_str(env, jopts);
    zf_open(env, h, opts);
    free(opts);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fclose(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL)
        return;
    pthread_mutex_lock(&lock);
    handles[hFile - 1] = NULL;
    pthread_mutex_unlock(&lock);
    int rc = 0;
    if (h->vsam)
        rc = h->vsam->close(env, h);
    if (h->fp && fclose(h->fp) != 0 && rc == 0)
        fail_errno(env, h, "Cannot close the file");
    zf_close_files(h);
    free(h);
}

/* ---- reading and writing ---- */

int zf_check_range(JNIEnv *env, jbyteArray buf, jint off, jint len)
{
    if (buf == NULL) {
        stub_throw(env, "java/lang/NullPointerException", "buffer");
        return -1;
    }
    if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, buf) - len) {
        stub_throw(env, "java/lang/IndexOutOfBoundsException", "offset or length");
        return -1;
    }
    return 0;
}

/* stdio wants a seek between a write and a read */
static void before(zf_handle *h, int writing)
{
    if (h->fp && h->last_write != writing)
        fseeko(h->fp, 0, SEEK_CUR);
    h->last_write = writing;
}

static long long count_lines(const unsigned char *p, int n)
{
    long long c = 0;
    for (int i = 0; i < n; i++)
        c += p[i] == '\n';
    return c;
}

/* Reads into buf: bytes read, -1 at end of file, -2 after throwing */
static int do_read(JNIEnv *env, zf_handle *h, unsigned char *buf, int len)
{
    if (h->dir) {
        if (h->dirpos >= h->dirlen)
            return -1;
        size_t left = h->open_mode == ZF_OPEN_RECORD ? 256 - h->dirpos % 256 : h->dirlen - h->dirpos;
        int n = (size_t)len < left ? len : (int)left;
        memcpy(buf, h->dir + h->dirpos, n);
        h->dirpos += h->open_mode == ZF_OPEN_RECORD ? left : (size_t)n;
        return n;
    }
    if (h->ds.dummy)
        return -1;
    if (h->fp == NULL)
        return fail(env, h, "The file is not open", ZOS_EINVAL) - 1;
    before(h, 0);
    if (h->open_mode == ZF_OPEN_RECORD && (((h->recfm & ZF_RECFM_F) && h->attr.lrecl > 0)
                                           || (h->recfm & (ZF_RECFM_V | ZF_RECFM_U)))) {
        size_t reclen, got;
        if (h->recfm & ZF_RECFM_F) {
            reclen = h->attr.lrecl;
        } else {
            unsigned char rdw[4];
            got = fread(rdw, 1, 4, h->fp);
            if (got == 0 && !ferror(h->fp))
                return -1;
            if (got < 4 || ((rdw[0] << 8) | rdw[1]) < 4)
                return fail(env, h, "Invalid record descriptor word", ZOS_EINVAL) - 1;
            reclen = ((rdw[0] << 8) | rdw[1]) - 4;
        }
        unsigned char *rec = malloc(reclen ? reclen : 1);
        got = fread(rec, 1, reclen, h->fp);
        if (ferror(h->fp)) {
            free(rec);
            return fail_errno(env, h, "Read error") - 1;
        }
        if (got == 0 && reclen > 0 && (h->recfm & ZF_RECFM_F)) {
            free(rec);
            return -1;
        }
        int n = got < (size_t)len ? (int)got : len;
        memcpy(buf, rec, n);
        free(rec);
        h->records++;
        h->bytes += n;
        return n;
    }
    size_t got = fread(buf, 1, len, h->fp);
    if (got == 0)
        return ferror(h->fp) ? fail_errno(env, h, "Read error") - 1 : -1;
    h->bytes += got;
    if (h->open_mode == ZF_OPEN_TEXT)
        h->records += count_lines(buf, got);
    return got;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_fread(JNIEnv *env, jobject self, jlong hFile,
                                                     jbyteArray jbuf, jint off, jint len)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL || zf_check_range(env, jbuf, off, len) != 0)
        return -1;
    if (!(h->mode_flags & (ZF_MODE_READ | ZF_MODE_UPDATE)))
        return fail(env, h, "The file is not open for reading", ZOS_EINVAL);
    unsigned char *buf = malloc(len ? len : 1);
    int n = h->vsam ? h->vsam->read(env, h, buf, len) : do_read(env, h, buf, len);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, jbuf, off, n, (jbyte *)buf);
    free(buf);
    return n < -1 ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_freadNop(JNIEnv *env, jobject self, jlong hFile,
                                                        jbyteArray jbuf, jint off, jint len)
{
    if (zf_get(env, hFile) == NULL || zf_check_range(env, jbuf, off, len) != 0)
        return -1;
    return len;
}

static int do_write(JNIEnv *env, zf_handle *h, const unsigned char *buf, int len)
{
    if (h->ds.dummy) {
        h->bytes += len;
        h->records += h->open_mode == ZF_OPEN_RECORD ? 1 : 0;
        return 0;
    }
    if (h->fp == NULL)
        return fail(env, h, "The file is not open for writing", ZOS_EINVAL);
    before(h, 1);
    size_t ok;
    if (h->open_mode == ZF_OPEN_RECORD && (h->recfm & ZF_RECFM_F) && h->attr.lrecl > 0) {
        int lrecl = h->attr.lrecl;
        if (len > lrecl)
            return fail(env, h, "The record is longer than LRECL", ZOS_EINVAL);
        unsigned char *rec = calloc(1, lrecl);
        memcpy(rec, buf, len);
        ok = fwrite(rec, 1, lrecl, h->fp) == (size_t)lrecl;
        free(rec);
        h->records++;
    } else if (h->open_mode == ZF_OPEN_RECORD && (h->recfm & (ZF_RECFM_V | ZF_RECFM_U))) {
        int max = (h->recfm & ZF_RECFM_V) ? h->attr.lrecl - 4 : h->attr.blksize;
        if (max <= 0 || max > 0xFFFF - 4)
            max = 0xFFFF - 4;
        if (len > max)
            return fail(env, h, "The record is longer than LRECL", ZOS_EINVAL);
        unsigned char rdw[4] = { (len + 4) >> 8, (len + 4) & 0xFF, 0, 0 };
        ok = fwrite(rdw, 1, 4, h->fp) == 4 && fwrite(buf, 1, len, h->fp) == (size_t)len;
        h->records++;
    } else {
        ok = fwrite(buf, 1, len, h->fp) == (size_t)len;
        if (h->open_mode == ZF_OPEN_TEXT)
            h->records += count_lines(buf, len);
    }
    if (!ok)
        return fail_errno(env, h, "Write error");
    h->bytes += len;
    return 0;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fwrite(JNIEnv *env, jobject self, jlong hFile,
                                                      jbyteArray jbuf, jint off, jint len)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL || zf_check_range(env, jbuf, off, len) != 0)
        return;
    if (!(h->mode_flags & (ZF_MODE_WRITE | ZF_MODE_APPEND | ZF_MODE_UPDATE)) || h->dir) {
        fail(env, h, "The file is not open for writing", ZOS_EINVAL);
        return;
    }
    unsigned char *buf = malloc(len ? len : 1);
    (*env)->GetByteArrayRegion(env, jbuf, off, len, (jbyte *)buf);
    if (h->vsam)
        h->vsam->write(env, h, buf, len);
    else
        do_write(env, h, buf, len);
    free(buf);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fwriteNop(JNIEnv *env, jobject self, jlong hFile,
                                                         jbyteArray jbuf, jint off, jint len)
{
    if (zf_get(env, hFile) != NULL)
        zf_check_range(env, jbuf, off, len);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fflush(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    if (h != NULL && h->fp && fflush(h->fp) != 0)
        fail_errno(env, h, "Flush error");
}

/* ---- positions ---- */

/* The handle's stream for seeking, or NULL after throwing */
static FILE *seekable(JNIEnv *env, zf_handle *h)
{
    if (h == NULL)
        return NULL;
    if (h->fp == NULL || h->is_stderr || h->vsam) {
        fail(env, h, "The file cannot be positioned", ZOS_EINVAL);
        return NULL;
    }
    return h->fp;
}

static int zf_seek(JNIEnv *env, zf_handle *h, long long offset, int origin)
{
    if (origin < 0 || origin > 2)
        return fail(env, h, "Invalid seek origin", ZOS_EINVAL);
    if (h->dir) {
        long long base = origin == 0 ? 0 : origin == 1 ? (long long)h->dirpos : (long long)h->dirlen;
        if (base + offset < 0)
            return fail(env, h, "Invalid seek offset", ZOS_EINVAL);
        h->dirpos = base + offset;
        return 0;
    }
    if (h->ds.dummy)
        return 0;
    FILE *fp = seekable(env, h);
    if (fp == NULL)
        return -1;
    h->last_write = 0;
    /* SEEK_SET, SEEK_CUR and SEEK_END are 0, 1 and 2 here as on z/OS */
    return fseeko(fp, offset, origin) == 0 ? 0 : fail_errno(env, h, "Seek error");
}

static long long zf_tell(JNIEnv *env, zf_handle *h)
{
    if (h->dir)
        return h->dirpos;
    if (h->ds.dummy)
        return 0;
    FILE *fp = seekable(env, h);
    if (fp == NULL)
        return -1;
    long long pos = ftello(fp);
    return pos >= 0 ? pos : fail_errno(env, h, "Tell error");
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fseeko(JNIEnv *env, jobject self, jlong hFile,
                                                      jlong offset, jint origin)
{
    zf_handle *h = zf_get(env, hFile);
    if (h != NULL)
        zf_seek(env, h, offset, origin);
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_ftello(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    return h ? zf_tell(env, h) : -1;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_rewind(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL)
        return;
    if (h->vsam)
        h->vsam->rewind(env, h);
    else if (zf_seek(env, h, 0, 0) == 0 && h->fp)
        clearerr(h->fp);
}

/* A position: the byte offset and the record count, 8 bytes each, big-endian */
JNIEXPORT jbyteArray JNICALL Java_com_ibm_jzos_ZFile_fgetpos(JNIEnv *env, jobject self, jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL)
        return NULL;
    long long pos = zf_tell(env, h);
    if (pos < 0)
        return NULL;
    unsigned char b[16];
    for (int i = 0; i < 8; i++) {
        b[i] = (unsigned long long)pos >> (56 - 8 * i);
        b[8 + i] = (unsigned long long)h->records >> (56 - 8 * i);
    }
    jbyteArray a = (*env)->NewByteArray(env, 16);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, 16, (jbyte *)b);
    return a;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fsetpos(JNIEnv *env, jobject self, jlong hFile,
                                                       jbyteArray jpos)
{
    zf_handle *h = zf_get(env, hFile);
    if (h == NULL)
        return;
    if (jpos == NULL || (*env)->GetArrayLength(env, jpos) != 16) {
        fail(env, h, "Invalid position", ZOS_EINVAL);
        return;
    }
    unsigned char b[16];
    (*env)->GetByteArrayRegion(env, jpos, 0, 16, (jbyte *)b);
    unsigned long long pos = 0, recs = 0;
    for (int i = 0; i < 8; i++) {
        pos = pos << 8 | b[i];
        recs = recs << 8 | b[8 + i];
    }
    if (zf_seek(env, h, (long long)pos, 0) == 0)
        h->records = recs;
}

/* ---- describing ---- */

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZFile_getActualFilename(JNIEnv *env, jobject self,
                                                                    jlong hFile)
{
    zf_handle *h = zf_get(env, hFile);
    return h ? (*env)->NewStringUTF(env, h->name) : NULL;
}

#define GETTER(jtype, fn, expr) \
    JNIEXPORT jtype JNICALL Java_com_ibm_jzos_ZFile_##fn(JNIEnv *env, jobject self, jlong hFile) \
    { \
        zf_handle *h = zf_get(env, hFile); \
        return h ? (jtype)(expr) : 0; \
    }

GETTER(jint, getBlksize, h->attr.blksize)
GETTER(jint, getLrecl, h->attr.lrecl)
GETTER(jint, getRecfm, h->recfm)
GETTER(jint, getDsorg, h->dsorg)
GETTER(jint, getDevice, h->device)
GETTER(jint, getOpenMode, h->open_mode)
GETTER(jint, getModeFlags, h->mode_flags)
GETTER(jlong, getByteCount, h->bytes)
GETTER(jlong, getRecordCount, h->records)

/* ---- DDs and the catalog ---- */

JNIEXPORT jboolean JNICALL Java_com_ibm_jzos_ZFile_basicDDExists(JNIEnv *env, jclass cls,
                                                                 jstring jdd)
{
    char *dd = stub_str(env, jdd), value[ZF_PATH_MAX];
    zf_dsn ds;
    int found = dd && zf_dd_lookup(dd, value, sizeof value) && zf_dsn_map(value, &ds) == 0
                && !ds.dummy;
    free(dd);
    return found ? JNI_TRUE : JNI_FALSE;
}

/* Fills the DatasetVolumeList buffer: volume count (2), 20 entries of device type (4), volser (6,
 * EBCDIC), sequence (2), then the data set name (44, EBCDIC) */
JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_basicLocateDSN(JNIEnv *env, jclass cls,
                                                              jstring jdsn, jbyteArray jbytes)
{
    enum { NAME_OFF = 2 + 20 * 12, LEN = NAME_OFF + 44 };
    char *dsn = stub_str(env, jdsn);
    zf_dsn ds;
    if (dsn != NULL) {
        char *lp = strchr(dsn, '(');
        if (lp != NULL)
            *lp = 0;   /* the data set holding a member */
    }
    if (dsn == NULL || zf_dsn_map(dsn, &ds) != 0 || ds.hfs || ds.dummy || !zf_exists(&ds)) {
        char msg[128];
        snprintf(msg, sizeof msg, "LOCATE: data set not found: %s", dsn ? dsn : "null");
        stub_throw_code(env, "com/ibm/jzos/RcException", msg, 8);
    } else if (jbytes == NULL || (*env)->GetArrayLength(env, jbytes) < LEN) {
        stub_throw(env, "java/lang/IllegalArgumentException", "The buffer is too short");
    } else {
        unsigned char b[LEN];
        const char *vol = stub_volser();
        memset(b, 0, sizeof b);
        b[1] = 1;
        b[2] = 0x30; b[3] = 0x10; b[4] = 0x20; b[5] = 0x0F;   /* 3390 */
        memset(b + 6, ' ', 6);
        memcpy(b + 6, vol, strnlen(vol, 6));
        stub_a2e(b + 6, 6);
        memset(b + NAME_OFF, ' ', 44);
        memcpy(b + NAME_OFF, ds.dsn, strlen(ds.dsn));
        stub_a2e(b + NAME_OFF, 44);
        (*env)->SetByteArrayRegion(env, jbytes, 0, LEN, (jbyte *)b);
    }
    free(dsn);
}
