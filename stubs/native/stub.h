/*
 * Stand-in for the z/OS host (see stubs/README.md): what the stand-in's JNI sources share.
 */
#ifndef STUB_H
#define STUB_H

#include <jni.h>
#include <stddef.h>

/* z/OS errno values that the Java side tests */
#define ZOS_ENOENT 129
#define ZOS_EINVAL 121

/* The folder that holds the stand-in system: $ZOS_STUB_ROOT, default "zos"; made if missing */
const char *stub_root(void);
/* out = root "/" name */
void stub_path(char *out, size_t size, const char *name);
/* The login name of the process in upper case */
const char *stub_user(void);
/* The one volume that holds every data set: $ZOS_STUB_VOLSER, default STUB01 */
const char *stub_volser(void);
/* The TOD clock: microseconds since 1900, shifted left 12 (bit 51 = 1 microsecond) */
unsigned long long stub_tod(void);
/* A Linux errno as z/OS reports it (ENOENT 129, EINVAL 121, others as they are) */
int stub_zos_errno(int e);

/* ISO-8859-1 -> EBCDIC (IBM-1047), in place */
void stub_a2e(unsigned char *buf, size_t len);

/* A Java string as a malloc'd UTF-8 C string (NULL for null); free() it */
char *stub_str(JNIEnv *env, jstring s);

/* Throw new <cls>(args...) through its constructor of JNI signature sig, e.g. "(Ljava/lang/String;I)V" */
void stub_throw_new(JNIEnv *env, const char *cls, const char *sig, ...);
/* Throw new <cls>(String msg, int code), e.g. com/ibm/jzos/RcException */
void stub_throw_code(JNIEnv *env, const char *cls, const char *msg, int code);
/* Throw new ZFileException(fileName, msg, errno) */
void stub_throw_zfile(JNIEnv *env, const char *file, const char *msg, int err);
/* Throw new <cls>(msg), e.g. java/lang/IllegalStateException */
void stub_throw(JNIEnv *env, const char *cls, const char *msg);

#endif
