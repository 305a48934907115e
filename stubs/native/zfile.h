/*
 * Stand-in for the z/OS host (see stubs/README.md): ZFile's open handle and the data set helpers
 * that the other ZFile parts (allocation, VSAM) build on. The model is that of stubs/README.md:
 * data set A.B.C = file $ZOS_STUB_ROOT/A.B.C, PDS A.B = folder $ZOS_STUB_ROOT/A.B/ with one file
 * per member, attributes in the file A.B.C.attr (A.B.attr for a PDS) beside them.
 */
#ifndef ZFILE_H
#define ZFILE_H

#include <jni.h>
#include <stdio.h>
#include <sys/types.h>

#define ZF_PATH_MAX 4096

/* Record format bits, as ZFile.getRecfm decodes them */
#define ZF_RECFM_F 0x01
#define ZF_RECFM_V 0x02
#define ZF_RECFM_U 0x04
#define ZF_RECFM_B 0x08
#define ZF_RECFM_S 0x10
#define ZF_RECFM_M 0x20
#define ZF_RECFM_A 0x40

/* getDsorg bits and getDevice values (ZFileConstants) */
#define ZF_DSORG_MEM 0x02
#define ZF_DSORG_VSAM 0x10
#define ZF_DSORG_HFS 0x20
#define ZF_DSORG_PO 0x40
#define ZF_DSORG_PS 0x200
#define ZF_DEVICE_DISK 0
#define ZF_DEVICE_TERMINAL 1
#define ZF_DEVICE_DUMMY 5
#define ZF_DEVICE_HFS 9

/* getOpenMode: the C runtime's open modes */
#define ZF_OPEN_TEXT 0
#define ZF_OPEN_BINARY 1
#define ZF_OPEN_RECORD 2

/* getModeFlags bits */
#define ZF_MODE_APPEND 0x01
#define ZF_MODE_READ 0x02
#define ZF_MODE_UPDATE 0x04
#define ZF_MODE_WRITE 0x08

/* The attributes kept beside a data set, as lines key=value in its .attr file */
typedef struct zf_attr {
    char recfm[8];   /* "FB", "VB", "U", "FBA"... */
    int lrecl;
    int blksize;
    char dsorg[4];   /* "PS", "PO" or "VS" (VSAM cluster) */
    char vsam[8];    /* VSAM type: "KSDS" or "ESDS"; "" if not VSAM */
    int keyoff;      /* VSAM key offset and length */
    int keylen;
} zf_attr;

/* A data set name mapped onto the stand-in's files */
typedef struct zf_dsn {
    char dsn[48];               /* the data set name, no member, upper case ("" for a path) */
    char member[12];            /* member name or "" */
    char path[ZF_PATH_MAX];     /* the file (member file; a PDS's folder when no member) */
    char dspath[ZF_PATH_MAX];   /* the data set's own file or folder */
    char attrpath[ZF_PATH_MAX]; /* its attributes file ("" for a path) */
    int hfs;                    /* a path given in a DD (absolute path), not a data set */
    int dummy;                  /* a DD allocated DUMMY: reads end at once, writes vanish */
} zf_dsn;

/* The open handle behind ZFile's hFileInfo */
typedef struct zf_handle zf_handle;

/* What the VSAM part does for a handle it opened */
typedef struct zf_vsam_ops {
    int (*read)(JNIEnv *env, zf_handle *h, unsigned char *buf, int len);   /* bytes or -1 at end */
    int (*write)(JNIEnv *env, zf_handle *h, const unsigned char *buf, int len); /* 0 or -1 thrown */
    int (*close)(JNIEnv *env, zf_handle *h);                                /* 0 or -1 thrown */
    int (*rewind)(JNIEnv *env, zf_handle *h);
} zf_vsam_ops;

struct zf_handle {
    FILE *fp;                 /* the open file (NULL for a PDS directory, DUMMY or VSAM) */
    zf_dsn ds;
    zf_attr attr;
    char name[ZF_PATH_MAX];   /* actual file name: //'DSN(MEM)' or the path */
    int mode_flags;           /* ZF_MODE_* */
    int open_mode;            /* ZF_OPEN_* */
    int recfm;                /* ZF_RECFM_* bits of attr.recfm */
    int dsorg;                /* ZF_DSORG_* bits */
    int device;               /* ZF_DEVICE_* */
    int is_stderr;
    int last_write;           /* last I/O was a write (stdio needs a seek before reading) */
    long long bytes;          /* bytes read or written through this handle */
    long long records;        /* records (lines in text mode) read or written */
    unsigned char *dir;       /* a PDS read without member: its directory blocks */
    size_t dirlen, dirpos;
    const zf_vsam_ops *vsam;  /* set by zf_vsam_open for a VSAM cluster */
    void *vsam_data;          /* the VSAM part's own state */
};

/* DD allocations made at run time (bpxwdyn); value NULL frees the DD (hiding DD_<NAME> too).
 * Returns 0, or -1 if the table is full. */
int zf_alloc_set(const char *ddname, const char *value);
/* The value of an allocated DD: the run-time table first, then DD_<NAME>. Returns 1 and copies
 * the value (DSN, DSN(MEMBER), absolute path or DUMMY) into out, or 0 if not allocated. */
int zf_dd_lookup(const char *ddname, char *out, size_t size);

/* Maps a fully qualified data set name ("A.B.C", "A.B(MEM)", optionally in quotes), an absolute
 * path or DUMMY onto its files. Returns 0, or an errno (ZOS_EINVAL for a bad name). */
int zf_dsn_map(const char *name, zf_dsn *out);
/* Resolves a name as ZFile passes it to fopen: //'A.B', //A.B (TSO prefix or user id prefixed), //DD:NAME,
 * //DD:NAME(MEM), DD:NAME. Returns 0 or an errno (ZOS_ENOENT for a DD not allocated). */
int zf_resolve(const char *filename, zf_dsn *out);
/* 1 if the data set is there: its file or folder, or a VSAM cluster defined by its attributes alone */
int zf_exists(const zf_dsn *ds);
/* zf_resolve, throwing ZFileException when it fails; 0, or -1 after throwing */
int zf_resolve_or_throw(JNIEnv *env, const char *filename, zf_dsn *out);

/* Attributes: read returns 0, or -1 if the data set has none; write returns 0 or -1 */
int zf_attr_read(const char *attrpath, zf_attr *a);
int zf_attr_write(const char *attrpath, const zf_attr *a);
/* Record format bits of a recfm string such as "FB" */
int zf_recfm_bits(const char *recfm);
/* Fills in defaults: lrecl and blksize as the z/OS C runtime would for a new data set */
void zf_attr_defaults(zf_attr *a);
/* 1 if the attributes are those of a VSAM cluster (a VSAM type, or dsorg VS) */
int zf_attr_is_vsam(const zf_attr *a);
/* Sets dsorg, fills in the defaults and writes the attributes of a new data set; 0 or -1 */
int zf_attr_create(const char *attrpath, zf_attr *a, const char *dsorg);

/* 0 if buf[off, off+len) is in the array, or -1 after throwing NullPointerException or
 * IndexOutOfBoundsException */
int zf_check_range(JNIEnv *env, jbyteArray buf, jint off, jint len);

/* The handle of hFile, or NULL after throwing ZFileException (0 or closed handle) */
zf_handle *zf_get(JNIEnv *env, jlong hFile);

/* Defined by the VSAM part: opens h (ds and attr filled in, attr.vsam set) with the fopen
 * options; sets h->vsam. Returns 0, or -1 after throwing. */
int zf_vsam_open(JNIEnv *env, zf_handle *h, const char *options);

/* ZFile.basicLocateDSN lives in zfile.c. */

#endif
