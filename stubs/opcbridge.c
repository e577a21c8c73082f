/*
 * STAND-IN for the native bridge of the OPC client (the maker's Windows library that talks
 * COM/DCOM to OPC servers), which cannot be had here. It is not that library: it serves no other
 * host and speaks no COM. Maven builds it (pom.xml) as lib.so, the file that OpcClientApi loads,
 * and it implements the native methods that the Java code calls over two simulated OPC servers of
 * its own, on this machine only. Each server has the same address space (ITEMS below) with values
 * of its own, shared by every connection to it: a read/write item of each data type that the Java
 * side handles, and one read-only item that the simulated device advances each second. Quality is
 * always good (192). While a connection is open, a thread of its own reports the changes in its
 * active groups through OpcClientApi.valueChanged, as the real bridge's call-backs do.
 * isDemoMode() answers false unless a test calls OpcStub.setDemoMode (src/test/java).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include "dk_garteto_io_opc_opcclient_OpcClientApi.h"

/* IOItem's data types and access rights */
enum { T_BOOL = 1, T_INT = 2, T_DOUBLE = 3, T_STRING = 4, T_BOOLARRAY = 6, T_INTARRAY = 7,
       T_FLOAT = 8, T_FLOATARRAY = 9, T_DOUBLEARRAY = 10 };
#define READ_ONLY 1
#define READ_AND_WRITE 3
#define QUALITY_GOOD 192
#define DEBUG_LEVEL_DEBUG 2

#define MAX_ELEMS 16
#define MAX_STR 256
#define MAX_CONNS 32
#define MAX_GROUPS 256
#define MAX_ITEMS 1024

typedef struct {
    const char *id; /* the full item ID; its '.'-separated segments are the branches */
    int type;
    int rights;
} ItemDef;

static const ItemDef ITEMS[] = {
    { "Static.Bool", T_BOOL, READ_AND_WRITE },
    { "Static.Int", T_INT, READ_AND_WRITE },
    { "Static.Float", T_FLOAT, READ_AND_WRITE },
    { "Static.Double", T_DOUBLE, READ_AND_WRITE },
    { "Static.String", T_STRING, READ_AND_WRITE },
    { "Static.Arrays.BoolArray", T_BOOLARRAY, READ_AND_WRITE },
    { "Static.Arrays.IntArray", T_INTARRAY, READ_AND_WRITE },
    { "Static.Arrays.FloatArray", T_FLOATARRAY, READ_AND_WRITE },
    { "Static.Arrays.DoubleArray", T_DOUBLEARRAY, READ_AND_WRITE },
    { "Device.Counter", T_INT, READ_ONLY },
};
#define NITEMS ((int) (sizeof ITEMS / sizeof ITEMS[0]))
#define COUNTER (NITEMS - 1)

typedef struct {
    int n;                 /* number of elements; 1 for a scalar */
    double num[MAX_ELEMS]; /* numbers; a boolean is 0 or 1 */
    char str[MAX_STR];
} Value;

typedef struct {
    const char *progId, *description, *vendor;
    Value values[NITEMS];
    long version[NITEMS]; /* counts the changes of each value */
    long long started;    /* ms, when the device started counting */
} Server;

typedef struct {
    int used, stop;
    Server *server;
    jobject api;
    pthread_t notifier;
} Conn;

typedef struct {
    int used, conn, active, rate;
    long long due;
    char name[MAX_STR];
} Group;

typedef struct {
    int used, group, def, type, active;
    long reported; /* the value's version last reported to the group */
} Item;

typedef struct {
    int group, item, from, type;
    Value value;
} Change;

static Server servers[] = {
    { "Stub.OpcSim.1", "Simulated OPC server 1 (stand-in)", "stubs/ stand-in" },
    { "Stub.OpcSim.2", "Simulated OPC server 2 (stand-in)", "stubs/ stand-in" },
};
#define NSERVERS ((int) (sizeof servers / sizeof servers[0]))

static Conn conns[MAX_CONNS];
static Group groups[MAX_GROUPS];
static Item items[MAX_ITEMS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;
static int debugLevel;
static int demo;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void trace(const char *call) {
    if (debugLevel >= DEBUG_LEVEL_DEBUG) {
        fprintf(stderr, "opc stand-in: %s\n", call);
    }
}

static int is_array(int type) {
    return type == T_BOOLARRAY || type == T_INTARRAY || type == T_FLOATARRAY || type == T_DOUBLEARRAY;
}

static int is_known_type(int type) {
    return is_array(type) || type == T_BOOL || type == T_INT || type == T_FLOAT || type == T_DOUBLE
        || type == T_STRING;
}

/* A number as an item of the type stores it. */
static double coerce(int type, double d) {
    switch (type) {
    case T_BOOL: case T_BOOLARRAY: return d != 0;
    case T_INT: case T_INTARRAY: return (double) (jint) lround(d);
    case T_FLOAT: case T_FLOATARRAY: return (float) d;
    default: return d;
    }
}

static void init_servers(void) {
    static int done;
    if (done) return;
    done = 1;
    for (int s = 0; s < NSERVERS; s++) {
        Server *srv = &servers[s];
        srv->started = now_ms();
        for (int i = 0; i < NITEMS; i++) {
            Value *v = &srv->values[i];
            v->n = is_array(ITEMS[i].type) ? 4 : 1;
            for (int k = 0; k < v->n; k++) {
                v->num[k] = coerce(ITEMS[i].type, (s + 1) * (k + 1.25));
            }
            snprintf(v->str, MAX_STR, "value of %s", srv->progId);
            srv->version[i] = 1;
        }
        srv->values[COUNTER].num[0] = 0;
    }
}

/* The device advances its counter each second. */
static void advance(Server *srv) {
    double seconds = (double) ((now_ms() - srv->started) / 1000);
    if (srv->values[COUNTER].num[0] != seconds) {
        srv->values[COUNTER].num[0] = seconds;
        srv->version[COUNTER]++;
    }
}

static void throw_io(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "dk/garteto/io/RbxIOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static Conn *conn_of(int handle) {
    return handle >= 0 && handle < MAX_CONNS && conns[handle].used ? &conns[handle] : NULL;
}

static Group *group_of(int handle) {
    return handle >= 0 && handle < MAX_GROUPS && groups[handle].used ? &groups[handle] : NULL;
}

static Item *item_of(int handle) {
    return handle >= 0 && handle < MAX_ITEMS && items[handle].used ? &items[handle] : NULL;
}

static Server *server_of_item(Item *item) {
    return conns[groups[item->group].conn].server;
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue arg) {
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &arg);
}

/* The value of an item of type 'from' as a Java object of data type 'to'; NULL with err set if it can't be. */
static jobject to_java(JNIEnv *env, const Value *v, int from, int to, char *err) {
    jvalue arg;
    double d = v->num[0];
    if (is_array(to)) {
        int n = v->n;
        jarray arr = to == T_BOOLARRAY ? (jarray) (*env)->NewBooleanArray(env, n)
                   : to == T_INTARRAY ? (jarray) (*env)->NewIntArray(env, n)
                   : to == T_FLOATARRAY ? (jarray) (*env)->NewFloatArray(env, n)
                   : (jarray) (*env)->NewDoubleArray(env, n);
        for (int k = 0; k < n; k++) {
            double e = coerce(to, v->num[k]);
            jboolean z = (jboolean) e; jint i = (jint) e; jfloat f = (jfloat) e;
            if (to == T_BOOLARRAY) (*env)->SetBooleanArrayRegion(env, arr, k, 1, &z);
            else if (to == T_INTARRAY) (*env)->SetIntArrayRegion(env, arr, k, 1, &i);
            else if (to == T_FLOATARRAY) (*env)->SetFloatArrayRegion(env, arr, k, 1, &f);
            else (*env)->SetDoubleArrayRegion(env, arr, k, 1, &e);
        }
        return arr;
    }
    if (to == T_STRING) {
        char text[MAX_STR];
        if (from == T_STRING) return (*env)->NewStringUTF(env, v->str);
        if (from == T_BOOL) return (*env)->NewStringUTF(env, d != 0 ? "true" : "false");
        snprintf(text, sizeof text, "%.15g", d);
        return (*env)->NewStringUTF(env, text);
    }
    if (from == T_STRING) {
        char *end;
        d = strtod(v->str, &end);
        if (end == v->str || *end != '\0') {
            snprintf(err, MAX_STR, "'%.200s' is no number", v->str);
            return NULL;
        }
    }
    switch (to) {
    case T_BOOL: arg.z = d != 0; return box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", arg);
    case T_INT: arg.i = (jint) coerce(T_INT, d); return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", arg);
    case T_FLOAT: arg.f = (jfloat) d; return box(env, "java/lang/Float", "(F)Ljava/lang/Float;", arg);
    default: arg.d = d; return box(env, "java/lang/Double", "(D)Ljava/lang/Double;", arg);
    }
}

/* Copies an item's value and type under the lock; 0 and err set for an unknown handle. */
static int snapshot(int handle, Value *v, int *type, int *defType, char *err) {
    pthread_mutex_lock(&lock);
    Item *item = item_of(handle);
    if (item != NULL) {
        Server *srv = server_of_item(item);
        advance(srv);
        *v = srv->values[item->def];
        *type = item->type;
        *defType = ITEMS[item->def].type;
    } else {
        snprintf(err, MAX_STR, "unknown item handle %d", handle);
    }
    pthread_mutex_unlock(&lock);
    return item != NULL;
}

static jobject read_item(JNIEnv *env, jobject opcItem, int type) {
    char err[MAX_STR];
    Value v;
    int itemType, defType;
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, opcItem), "itemHandle", "I");
    jobject result = NULL;
    if (snapshot((*env)->GetIntField(env, opcItem, fid), &v, &itemType, &defType, err)) {
        result = to_java(env, &v, defType, type, err);
    }
    if (result == NULL && !(*env)->ExceptionCheck(env)) throw_io(env, err);
    return result;
}

/*
 * Writes to an item: a string s, or n numbers (scalar: n == 0 with the one number in nums[0];
 * array: n elements). Returns 0 with err set where the item refuses it.
 */
static int write_item(int handle, const double *nums, int n, const char *s, int isArray, char *err) {
    int ok = 0;
    pthread_mutex_lock(&lock);
    Item *item = item_of(handle);
    if (item == NULL) {
        snprintf(err, MAX_STR, "unknown item handle %d", handle);
    } else {
        const ItemDef *def = &ITEMS[item->def];
        Server *srv = server_of_item(item);
        Value *v = &srv->values[item->def];
        char *end = NULL;
        double d = s != NULL ? strtod(s, &end) : isArray ? 0 : nums[0];
        if (def->rights == READ_ONLY) {
            snprintf(err, MAX_STR, "item %s is read-only", def->id);
        } else if (isArray != is_array(def->type)) {
            snprintf(err, MAX_STR, "item %s takes %s", def->id, isArray ? "no array" : "an array");
        } else if (n > MAX_ELEMS) {
            snprintf(err, MAX_STR, "item %s takes at most %d elements", def->id, MAX_ELEMS);
        } else if (def->type == T_STRING) {
            if (s != NULL) snprintf(v->str, MAX_STR, "%s", s);
            else snprintf(v->str, MAX_STR, "%.15g", d);
            ok = 1;
        } else if (s != NULL && (end == s || *end != '\0')) {
            snprintf(err, MAX_STR, "'%.200s' is no number", s);
        } else if (isArray) {
            v->n = n;
            for (int k = 0; k < n; k++) v->num[k] = coerce(def->type, nums[k]);
            ok = 1;
        } else {
            v->num[0] = coerce(def->type, d);
            ok = 1;
        }
        if (ok) srv->version[item->def]++;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* A Java array of booleans or numbers as doubles; -1 where it is none. */
static int from_java_array(JNIEnv *env, jobject arr, double *out, int max) {
    const char *sigs[] = { "[Z", "[I", "[F", "[D" };
    int kind = -1;
    for (int k = 0; k < 4 && arr != NULL; k++) {
        if ((*env)->IsInstanceOf(env, arr, (*env)->FindClass(env, sigs[k]))) kind = k;
    }
    if (kind < 0) return -1;
    int n = (*env)->GetArrayLength(env, arr);
    for (int k = 0; k < n && k < max; k++) {
        jboolean z; jint i; jfloat f; jdouble d;
        switch (kind) {
        case 0: (*env)->GetBooleanArrayRegion(env, arr, k, 1, &z); out[k] = z; break;
        case 1: (*env)->GetIntArrayRegion(env, arr, k, 1, &i); out[k] = i; break;
        case 2: (*env)->GetFloatArrayRegion(env, arr, k, 1, &f); out[k] = f; break;
        default: (*env)->GetDoubleArrayRegion(env, arr, k, 1, &d); out[k] = d;
        }
    }
    return n;
}

static void write_number(JNIEnv *env, jint handle, double d) {
    char err[MAX_STR];
    if (!write_item(handle, &d, 0, NULL, 0, err)) throw_io(env, err);
}

static void write_array(JNIEnv *env, jint handle, jarray values) {
    char err[MAX_STR];
    double nums[MAX_ELEMS];
    int n = from_java_array(env, values, nums, MAX_ELEMS);
    if (!write_item(handle, nums, n, NULL, 1, err)) throw_io(env, err);
}

/* Reports the changes in the active groups of one connection, until it is released. */
static void *notify_changes(void *arg) {
    Conn *conn = &conns[(intptr_t) arg];
    JNIEnv *env;
    Change *changes = malloc(sizeof(Change) * MAX_ITEMS);
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    jmethodID valueChanged = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conn->api),
                                                 "valueChanged", "(IILjava/lang/Object;IZ)V");
    for (;;) {
        int n = 0;
        pthread_mutex_lock(&lock);
        if (conn->stop) {
            pthread_mutex_unlock(&lock);
            break;
        }
        long long now = now_ms();
        advance(conn->server);
        for (int g = 0; g < MAX_GROUPS; g++) {
            Group *group = &groups[g];
            if (!group->used || group->conn != conn - conns || !group->active || now < group->due) continue;
            group->due = now + group->rate;
            for (int i = 0; i < MAX_ITEMS; i++) {
                Item *item = &items[i];
                long version = conn->server->version[item->def];
                if (!item->used || item->group != g || !item->active || item->reported == version) continue;
                item->reported = version;
                changes[n++] = (Change) { g, i, ITEMS[item->def].type, item->type, conn->server->values[item->def] };
            }
        }
        pthread_mutex_unlock(&lock);

        /* into Java without the lock, so that a call back into the bridge cannot deadlock */
        for (int k = 0; k < n; k++) {
            char err[MAX_STR];
            jobject value = to_java(env, &changes[k].value, changes[k].from, changes[k].type, err);
            if (value != NULL) {
                (*env)->CallVoidMethod(env, conn->api, valueChanged, changes[k].group, changes[k].item,
                                       value, QUALITY_GOOD, JNI_FALSE);
            }
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, value);
        }
        usleep(10000);
    }
    free(changes);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcStub_setDemoMode(JNIEnv *env, jclass cls, jboolean on) {
    demo = on;
}

JNIEXPORT jboolean JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_isDemoMode(JNIEnv *env, jobject api) {
    trace("isDemoMode");
    return (jboolean) demo;
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_setDebugLevelNative(JNIEnv *env, jobject api, jint level) {
    debugLevel = level;
    trace("setDebugLevelNative");
}

JNIEXPORT jobjectArray JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_getServerInfo(JNIEnv *env, jclass cls) {
    trace("getServerInfo");
    jclass infoClass = (*env)->FindClass(env, "dk/garteto/io/opc/opcclient/OpcServerInfo");
    jmethodID init = (*env)->GetMethodID(env, infoClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jobjectArray result = (*env)->NewObjectArray(env, NSERVERS, (*env)->FindClass(env, "dk/garteto/io/IOServerInfo"), NULL);
    for (int s = 0; s < NSERVERS; s++) {
        jobject info = (*env)->NewObject(env, infoClass, init, (*env)->NewStringUTF(env, servers[s].progId),
                                         (*env)->NewStringUTF(env, servers[s].description),
                                         (*env)->NewStringUTF(env, servers[s].vendor));
        (*env)->SetObjectArrayElement(env, result, s, info);
    }
    return result;
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_connectToServer(JNIEnv *env, jobject api, jstring host, jstring name, jobject replySync) {
    trace("connectToServer");
    char reason[MAX_STR] = "";
    int handle = -1;
    const char *h = host != NULL ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    const char *n = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    Server *srv = NULL;
    for (int s = 0; s < NSERVERS && n != NULL; s++) {
        if (strcasecmp(n, servers[s].progId) == 0) srv = &servers[s];
    }
    if (h != NULL && *h != '\0' && strcasecmp(h, "localhost") != 0) {
        snprintf(reason, MAX_STR, "the stand-in serves this machine only, not host %s", h);
    } else if (srv == NULL) {
        snprintf(reason, MAX_STR, "unknown OPC server: %s", n != NULL ? n : "(null)");
    } else {
        pthread_mutex_lock(&lock);
        init_servers();
        for (int c = 0; c < MAX_CONNS && handle < 0; c++) {
            if (!conns[c].used) handle = c;
        }
        if (handle >= 0) {
            (*env)->GetJavaVM(env, &jvm);
            conns[handle] = (Conn) { 1, 0, srv, (*env)->NewGlobalRef(env, api) };
            pthread_create(&conns[handle].notifier, NULL, notify_changes, (void *) (intptr_t) handle);
        } else {
            snprintf(reason, MAX_STR, "too many connections");
        }
        pthread_mutex_unlock(&lock);
    }
    if (h != NULL) (*env)->ReleaseStringUTFChars(env, host, h);
    if (n != NULL) (*env)->ReleaseStringUTFChars(env, name, n);

    jvalue arg;
    arg.i = handle;
    jobject reply = handle >= 0 ? box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", arg)
                                : (*env)->NewStringUTF(env, reason);
    jmethodID sendMsg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, replySync), "sendMsg", "(Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, replySync, sendMsg, reply);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_releaseConnectionNative(JNIEnv *env, jobject api, jint server) {
    trace("releaseConnectionNative");
    pthread_mutex_lock(&lock);
    Conn *conn = conn_of(server);
    if (conn != NULL) conn->stop = 1;
    pthread_mutex_unlock(&lock);
    if (conn == NULL) return;

    pthread_join(conn->notifier, NULL);
    pthread_mutex_lock(&lock);
    for (int g = 0; g < MAX_GROUPS; g++) {
        if (groups[g].used && groups[g].conn == server) {
            for (int i = 0; i < MAX_ITEMS; i++) {
                if (items[i].group == g) items[i].used = 0;
            }
            groups[g].used = 0;
        }
    }
    (*env)->DeleteGlobalRef(env, conn->api);
    conn->used = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_getServerName(JNIEnv *env, jobject api, jint server) {
    trace("getServerName");
    pthread_mutex_lock(&lock);
    Conn *conn = conn_of(server);
    const char *name = conn != NULL ? conn->server->progId : NULL;
    pthread_mutex_unlock(&lock);
    return name != NULL ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT jint JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_addGroupNative(JNIEnv *env, jobject api, jint server, jstring name, jboolean active, jint rate, jfloat deadBand) {
    trace("addGroupNative");
    int handle = -1;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    if (conn_of(server) == NULL) {
        handle = -2;
    }
    for (int g = 0; g < MAX_GROUPS && handle == -1; g++) {
        if (groups[g].used && groups[g].conn == server && strcmp(groups[g].name, n) == 0) handle = -3;
    }
    for (int g = 0; g < MAX_GROUPS && handle == -1; g++) {
        if (!groups[g].used) {
            groups[g] = (Group) { 1, server, active, rate > 10 ? rate : 10, 0 };
            snprintf(groups[g].name, MAX_STR, "%s", n);
            handle = g;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return handle;
}

JNIEXPORT jboolean JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_setGroupActiveNative(JNIEnv *env, jobject api, jint group, jboolean active) {
    trace("setGroupActiveNative");
    pthread_mutex_lock(&lock);
    Group *g = group_of(group);
    if (g != NULL) g->active = active;
    pthread_mutex_unlock(&lock);
    return g != NULL;
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_removeGroupNative(JNIEnv *env, jobject api, jint server, jint group, jboolean force) {
    trace("removeGroupNative");
    pthread_mutex_lock(&lock);
    Group *g = group_of(group);
    int found = g != NULL && g->conn == server;
    for (int i = 0; i < MAX_ITEMS && found; i++) {
        if (items[i].group == group) items[i].used = 0;
    }
    if (found) g->used = 0;
    pthread_mutex_unlock(&lock);
    if (!found) throw_io(env, "unknown group");
}

JNIEXPORT jint JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_addItemNative(JNIEnv *env, jobject api, jint server, jint group, jstring itemID, jstring accessPath, jboolean active, jint reqType) {
    trace("addItemNative");
    char err[MAX_STR] = "";
    int handle = -1, def = -1;
    const char *id = (*env)->GetStringUTFChars(env, itemID, NULL);
    for (int d = 0; d < NITEMS; d++) {
        if (strcmp(id, ITEMS[d].id) == 0) def = d;
    }
    pthread_mutex_lock(&lock);
    Group *g = group_of(group);
    int type = reqType == -1 && def >= 0 ? ITEMS[def].type : reqType;
    if (g == NULL || g->conn != server) {
        snprintf(err, MAX_STR, "unknown group");
    } else if (def < 0) {
        snprintf(err, MAX_STR, "unknown item: %s", id);
    } else if (!is_known_type(type) || is_array(type) != is_array(ITEMS[def].type)) {
        snprintf(err, MAX_STR, "item %s cannot be served as data type %d", id, type);
    }
    for (int i = 0; i < MAX_ITEMS && err[0] == '\0' && handle < 0; i++) {
        if (!items[i].used) {
            items[i] = (Item) { 1, group, def, type, active, 0 };
            handle = i;
        }
    }
    if (err[0] == '\0' && handle < 0) snprintf(err, MAX_STR, "too many items");
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, itemID, id);
    if (handle < 0) throw_io(env, err);
    return handle;
}

static jint item_property(JNIEnv *env, jint handle, int rights) {
    pthread_mutex_lock(&lock);
    Item *item = item_of(handle);
    int result = item == NULL ? -1 : rights ? ITEMS[item->def].rights : item->type;
    pthread_mutex_unlock(&lock);
    if (item == NULL) throw_io(env, "unknown item handle");
    return result;
}

JNIEXPORT jint JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_getNativeItemDatatype(JNIEnv *env, jobject api, jint item) {
    trace("getNativeItemDatatype");
    return item_property(env, item, 0);
}

JNIEXPORT jint JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_getNativeAccessRights(JNIEnv *env, jobject api, jint item) {
    trace("getNativeAccessRights");
    return item_property(env, item, 1);
}

static int drop_item(jint server, jint group, jint item) {
    pthread_mutex_lock(&lock);
    Item *it = item_of(item);
    int found = it != NULL && it->group == group && groups[group].conn == server;
    if (found) it->used = 0;
    pthread_mutex_unlock(&lock);
    return found;
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_removeItemNative(JNIEnv *env, jobject api, jint server, jint group, jint item) {
    trace("removeItemNative");
    if (!drop_item(server, group, item)) throw_io(env, "unknown item handle");
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_discardItemNative(JNIEnv *env, jobject api, jint server, jint group, jint item) {
    trace("discardItemNative");
    drop_item(server, group, item);
}

JNIEXPORT jobject JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_readValueNative__Ldk_garteto_io_opc_opcclient_OpcItem_2IIZ(JNIEnv *env, jobject api, jobject opcItem, jint type, jint maxAge, jboolean notifyChange) {
    trace("readValueNative");
    return read_item(env, opcItem, type);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_readValueNative___3Ldk_garteto_io_opc_opcclient_OpcItem_2_3Ljava_lang_Object_2_3III(JNIEnv *env, jobject api, jobjectArray opcItems, jobjectArray values, jintArray qualities, jint n, jint maxAge) {
    trace("readValueNative (group)");
    jint good = QUALITY_GOOD;
    jmethodID getDataType = (*env)->GetMethodID(env, (*env)->FindClass(env, "dk/garteto/io/IOItem"), "getDataType", "()I");
    for (int k = 0; k < n; k++) {
        jobject opcItem = (*env)->GetObjectArrayElement(env, opcItems, k);
        jobject value = read_item(env, opcItem, (*env)->CallIntMethod(env, opcItem, getDataType));
        if (value == NULL) return;
        (*env)->SetObjectArrayElement(env, values, k, value);
        (*env)->SetIntArrayRegion(env, qualities, k, 1, &good);
    }
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeIntValueNative(JNIEnv *env, jobject api, jint item, jint value) {
    trace("writeIntValueNative");
    write_number(env, item, value);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeFloatValueNative(JNIEnv *env, jobject api, jint item, jfloat value) {
    trace("writeFloatValueNative");
    write_number(env, item, value);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeDoubleValueNative(JNIEnv *env, jobject api, jint item, jdouble value) {
    trace("writeDoubleValueNative");
    write_number(env, item, value);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeStringValueNative(JNIEnv *env, jobject api, jint item, jstring value) {
    trace("writeStringValueNative");
    char err[MAX_STR];
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    int ok = write_item(item, NULL, 0, s, 0, err);
    (*env)->ReleaseStringUTFChars(env, value, s);
    if (!ok) throw_io(env, err);
}

/* The arrays carry their own length: the last argument is not needed. */
JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeIntArrayNative(JNIEnv *env, jobject api, jint item, jintArray values, jint length) {
    trace("writeIntArrayNative");
    write_array(env, item, values);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeFloatArrayNative(JNIEnv *env, jobject api, jint item, jfloatArray values, jint length) {
    trace("writeFloatArrayNative");
    write_array(env, item, values);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeDoubleArrayNative(JNIEnv *env, jobject api, jint item, jdoubleArray values, jint length) {
    trace("writeDoubleArrayNative");
    write_array(env, item, values);
}

JNIEXPORT void JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeBooleanArrayNative(JNIEnv *env, jobject api, jint item, jbooleanArray values, jint length) {
    trace("writeBooleanArrayNative");
    write_array(env, item, values);
}

JNIEXPORT jboolean JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_writeMultipleItemsNative(JNIEnv *env, jobject api, jintArray handles, jobjectArray writes, jint n) {
    trace("writeMultipleItemsNative");
    jclass writeClass = (*env)->FindClass(env, "dk/garteto/io/IOItemWriteValue");
    jmethodID getItemValue = (*env)->GetMethodID(env, writeClass, "getItemValue", "()Ljava/lang/Object;");
    jmethodID setErrorText = (*env)->GetMethodID(env, writeClass, "setErrorText", "(Ljava/lang/String;)V");
    jclass numberClass = (*env)->FindClass(env, "java/lang/Number");
    jclass booleanClass = (*env)->FindClass(env, "java/lang/Boolean");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    int written = 0;
    for (int k = 0; k < n; k++) {
        char err[MAX_STR] = "unsupported value";
        double nums[MAX_ELEMS];
        jint handle;
        int ok = 0, len;
        (*env)->GetIntArrayRegion(env, handles, k, 1, &handle);
        jobject write = (*env)->GetObjectArrayElement(env, writes, k);
        jobject value = (*env)->CallObjectMethod(env, write, getItemValue);
        if (value != NULL && (*env)->IsInstanceOf(env, value, numberClass)) {
            nums[0] = (*env)->CallDoubleMethod(env, value, (*env)->GetMethodID(env, numberClass, "doubleValue", "()D"));
            ok = write_item(handle, nums, 0, NULL, 0, err);
        } else if (value != NULL && (*env)->IsInstanceOf(env, value, booleanClass)) {
            nums[0] = (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, booleanClass, "booleanValue", "()Z"));
            ok = write_item(handle, nums, 0, NULL, 0, err);
        } else if (value != NULL && (*env)->IsInstanceOf(env, value, stringClass)) {
            const char *s = (*env)->GetStringUTFChars(env, value, NULL);
            ok = write_item(handle, NULL, 0, s, 0, err);
            (*env)->ReleaseStringUTFChars(env, value, s);
        } else if ((len = from_java_array(env, value, nums, MAX_ELEMS)) >= 0) {
            ok = write_item(handle, nums, len, NULL, 1, err);
        }
        if (ok) written++;
        else (*env)->CallVoidMethod(env, write, setErrorText, (*env)->NewStringUTF(env, err));
    }
    return written > 0;
}

/* Adds under parent the children of the branch with the long name prefix ("" for the root). */
static void add_children(JNIEnv *env, jobject parent, const char *prefix, int deep) {
    jclass nodeClass = (*env)->FindClass(env, "dk/garteto/io/DefaultIOItemBrowseTreeNode");
    jmethodID init = (*env)->GetMethodID(env, nodeClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;ZLdk/garteto/io/IOItemBrowseTreeNode;)V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, parent), "add", "(Ldk/garteto/io/IOItemBrowseTreeNode;)V");
    size_t plen = strlen(prefix);
    for (int d = 0; d < NITEMS && add != NULL; d++) {
        const char *id = ITEMS[d].id, *rest = id;
        if (plen > 0) {
            if (strncmp(id, prefix, plen) != 0 || id[plen] != '.') continue;
            rest = id + plen + 1;
        }
        size_t seglen = strcspn(rest, ".");
        size_t longlen = (size_t) (rest - id) + seglen;
        int seen = 0;
        for (int e = 0; e < d; e++) {
            seen |= strncmp(ITEMS[e].id, id, longlen) == 0 && (ITEMS[e].id[longlen] == '.' || ITEMS[e].id[longlen] == '\0');
        }
        if (seen) continue;

        char shortName[MAX_STR], longName[MAX_STR];
        int leaf = rest[seglen] == '\0';
        snprintf(shortName, MAX_STR, "%.*s", (int) seglen, rest);
        snprintf(longName, MAX_STR, "%.*s", (int) longlen, id);
        jobject node = (*env)->NewObject(env, nodeClass, init, (*env)->NewStringUTF(env, shortName),
                                         (*env)->NewStringUTF(env, longName), (jboolean) !leaf, parent);
        (*env)->CallVoidMethod(env, parent, add, node);
        if (!leaf && deep) add_children(env, node, longName, deep);
        (*env)->DeleteLocalRef(env, node);
    }
}

JNIEXPORT jobject JNICALL Java_dk_garteto_io_opc_opcclient_OpcClientApi_getServerItemsInfoNative(JNIEnv *env, jobject api, jint server, jobject node, jboolean includeChildren) {
    trace("getServerItemsInfoNative");
    pthread_mutex_lock(&lock);
    Conn *conn = conn_of(server);
    const char *progId = conn != NULL ? conn->server->progId : NULL;
    pthread_mutex_unlock(&lock);
    if (progId == NULL) {
        throw_io(env, "not connected");
        return NULL;
    }
    char prefix[MAX_STR] = "";
    if (node == NULL) {
        jclass nodeClass = (*env)->FindClass(env, "dk/garteto/io/DefaultIOItemBrowseTreeNode");
        jmethodID init = (*env)->GetMethodID(env, nodeClass, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
        node = (*env)->NewObject(env, nodeClass, init, (*env)->NewStringUTF(env, progId), (*env)->NewStringUTF(env, ""));
    } else {
        jmethodID getLongName = (*env)->GetMethodID(env, (*env)->FindClass(env, "dk/garteto/io/IOItemBrowseTreeNode"), "getLongName", "()Ljava/lang/String;");
        jstring longName = (*env)->CallObjectMethod(env, node, getLongName);
        if (longName != NULL) {
            const char *s = (*env)->GetStringUTFChars(env, longName, NULL);
            snprintf(prefix, MAX_STR, "%s", s);
            (*env)->ReleaseStringUTFChars(env, longName, s);
        }
    }
    add_children(env, node, prefix, includeChildren);
    return node;
}
