/*
 * Stand-in for the z/OS host (see stubs/README.md): the WLM enclave services behind
 * com.ibm.jzos.wlm.ServerClassification and WorkUnit.
 *
 * The stand-in keeps, in the process, the number of classifications made, whether each enclave is live,
 * and which threads (pthread_self) are joined to which enclave. Handles and
 * enclave tokens are table index + 1 and are never reused, so a deleted enclave's token stays invalid.
 * Every failure raises ErrnoException with errno 121 (EINVAL): a classification handle or enclave token
 * that is 0, unknown or deleted, an arrival time that is not 8 bytes, a join by a thread already joined
 * to an enclave, a leave by a thread not joined to that enclave, a continue by a thread joined to none.
 * Deleting an enclave also leaves it for every thread still joined to it.
 */
#include "stub.h"
#include "com_ibm_jzos_wlm_ServerClassification.h"
#include "com_ibm_jzos_wlm_WorkUnit.h"

#include <pthread.h>
#include <stdlib.h>

struct enclave { int live; };
struct join { pthread_t thread; jlong token; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong nclasses;
static struct enclave *enclaves;
static jlong nenclaves;
static struct join *joins;
static int njoins;

static void fail(JNIEnv *env, const char *msg)
{
    stub_throw_code(env, "com/ibm/jzos/ErrnoException", msg, ZOS_EINVAL);
}

/* The live enclave of a token, or NULL; call with lock held */
static struct enclave *find_enclave(jlong token)
{
    return token > 0 && token <= nenclaves && enclaves[token - 1].live ? &enclaves[token - 1] : NULL;
}

/* Index of the calling thread in joins, or -1; call with lock held */
static int find_join(void)
{
    for (int i = 0; i < njoins; i++)
        if (pthread_equal(joins[i].thread, pthread_self()))
            return i;
    return -1;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_wlm_ServerClassification_createClassification(JNIEnv *env,
        jobject self, jstring type, jstring instance, jstring proc, jstring number)
{
    pthread_mutex_lock(&lock);
    jlong handle = ++nclasses;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_wlm_WorkUnit_createWorkUnit(JNIEnv *env, jobject self,
        jlong hCda, jbyteArray arrival, jstring function)
{
    if (arrival == NULL || (*env)->GetArrayLength(env, arrival) != 8) {
        fail(env, "createWorkUnit: arrival time must be an 8-byte TOD clock value");
        return 0;
    }
    struct enclave e = { 1 };
    pthread_mutex_lock(&lock);
    jlong token = 0;
    if (hCda > 0 && hCda <= nclasses) {
        enclaves = realloc(enclaves, (nenclaves + 1) * sizeof *enclaves);
        enclaves[nenclaves++] = e;
        token = nenclaves;
    }
    pthread_mutex_unlock(&lock);
    if (token == 0)
        fail(env, "createWorkUnit: invalid server classification handle");
    return token;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_wlm_WorkUnit_continueWorkUnit(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int i = find_join();
    jlong token = i < 0 ? 0 : joins[i].token;
    pthread_mutex_unlock(&lock);
    if (token == 0)
        fail(env, "continueWorkUnit: the calling thread is not joined to an enclave");
    return token;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_wlm_WorkUnit_joinWorkUnit(JNIEnv *env, jobject self, jlong token)
{
    const char *err = NULL;
    pthread_mutex_lock(&lock);
    if (!find_enclave(token))
        err = "joinWorkUnit: invalid enclave token";
    else if (find_join() >= 0)
        err = "joinWorkUnit: the calling thread is already joined to an enclave";
    else {
        joins = realloc(joins, (njoins + 1) * sizeof *joins);
        joins[njoins].thread = pthread_self();
        joins[njoins++].token = token;
    }
    pthread_mutex_unlock(&lock);
    if (err)
        fail(env, err);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_wlm_WorkUnit_leaveWorkUnit(JNIEnv *env, jobject self, jlong token)
{
    const char *err = NULL;
    pthread_mutex_lock(&lock);
    int i = find_join();
    if (!find_enclave(token))
        err = "leaveWorkUnit: invalid enclave token";
    else if (i < 0 || joins[i].token != token)
        err = "leaveWorkUnit: the calling thread is not joined to this enclave";
    else
        joins[i] = joins[--njoins];
    pthread_mutex_unlock(&lock);
    if (err)
        fail(env, err);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_wlm_WorkUnit_deleteWorkUnit(JNIEnv *env, jobject self, jlong token)
{
    pthread_mutex_lock(&lock);
    struct enclave *e = find_enclave(token);
    if (e) {
        e->live = 0;
        for (int i = njoins - 1; i >= 0; i--)
            if (joins[i].token == token)
                joins[i] = joins[--njoins];
    }
    pthread_mutex_unlock(&lock);
    if (!e)
        fail(env, "deleteWorkUnit: invalid enclave token");
}
