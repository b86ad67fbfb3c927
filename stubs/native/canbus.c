/*
 * STAND-IN for the device's native CAN library libcanbus.so (JNI for com.car.canbus.CanBus),
 * which these machines lack (no SocketCAN device). An in-memory bus per device name:
 *  - open(device, bitrate, samplePos) gives a handle (> 0) on the named bus; bitrate and sample
 *    point have nothing to set on a memory bus.
 *  - filter(handle, CanFilter[]) keeps the filters (fields long id, mask). No filters: every frame
 *    passes. A filter passes a frame when (frame.id & mask) == (id & mask); as in SocketCAN, the
 *    bit 0x20000000 (CAN_INV_FILTER) in a filter's id inverts it.
 *  - write(handle, CanFrame) delivers the frame (fields long id, int dlc, byte[] data), on the
 *    writing thread, to every OTHER open handle on the same bus whose filters pass it: the handle
 *    records it as the last frame of its id and, when a callback is set, fills the callback frame
 *    (id, dlc, a new byte[8] holding the dlc data bytes) and calls bus.onFrameReceived(frame).
 *    Returns 1 (frames written), or -1 for a bad handle.
 *  - setCallback(handle, bus, frame) sets that callback; bus == null clears it.
 *  - getLastFrame(handle, int[] ids) returns new CanFrame objects, the last frame received per id
 *    (null where none).
 * Plain C with pthreads only, so it builds the same on Arm and x86.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HANDLES 64
#define INV_FILTER 0x20000000LL

typedef struct {
    jlong id;
    jint dlc;
    jbyte data[8];
} frame_t;

typedef struct {
    int used;
    char *device;
    jlong *filter_ids;
    jlong *filter_masks;
    int filter_count;
    frame_t *last;       /* last frame received, one per id */
    int last_count;
    int last_capacity;
    jobject bus;         /* global refs, or NULL */
    jobject frame;
} handle_t;

static handle_t handles[MAX_HANDLES];
static pthread_mutex_t lock;
static pthread_once_t lock_once = PTHREAD_ONCE_INIT;

static void init_lock(void) {
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    /* a listener may write again from inside the callback, on the same thread */
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&lock, &attr);
    pthread_mutexattr_destroy(&attr);
}

static void enter(void) {
    pthread_once(&lock_once, init_lock);
    pthread_mutex_lock(&lock);
}

static void leave(void) {
    pthread_mutex_unlock(&lock);
}

static handle_t *find(jint handle) {
    if (handle < 1 || handle > MAX_HANDLES || !handles[handle - 1].used) {
        return NULL;
    }
    return &handles[handle - 1];
}

static void clear_callback(JNIEnv *env, handle_t *h) {
    if (h->bus) {
        (*env)->DeleteGlobalRef(env, h->bus);
        (*env)->DeleteGlobalRef(env, h->frame);
    }
    h->bus = NULL;
    h->frame = NULL;
}

JNIEXPORT jint JNICALL Java_com_car_canbus_CanBus_open(JNIEnv *env, jclass cls, jstring device,
                                                        jint bitrate, jint samplePos) {
    if (device == NULL) {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, device, NULL);
    if (name == NULL) {
        return -1;
    }
    jint result = -1;
    enter();
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!handles[i].used) {
            memset(&handles[i], 0, sizeof(handle_t));
            handles[i].device = strdup(name);
            handles[i].used = handles[i].device != NULL;
            result = handles[i].used ? i + 1 : -1;
            break;
        }
    }
    leave();
    (*env)->ReleaseStringUTFChars(env, device, name);
    return result;
}

JNIEXPORT jint JNICALL Java_com_car_canbus_CanBus_close(JNIEnv *env, jclass cls, jint handle) {
    enter();
    handle_t *h = find(handle);
    if (h != NULL) {
        clear_callback(env, h);
        free(h->device);
        free(h->filter_ids);
        free(h->filter_masks);
        free(h->last);
        memset(h, 0, sizeof(handle_t));
    }
    leave();
    return h != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_car_canbus_CanBus_filter(JNIEnv *env, jclass cls, jint handle,
                                                          jobjectArray filters) {
    jclass fc = (*env)->FindClass(env, "com/car/canbus/CanFilter");
    jfieldID idField = fc ? (*env)->GetFieldID(env, fc, "id", "J") : NULL;
    jfieldID maskField = idField ? (*env)->GetFieldID(env, fc, "mask", "J") : NULL;
    if (maskField == NULL) {
        return -1; /* the Java error is pending */
    }
    jsize count = filters == NULL ? 0 : (*env)->GetArrayLength(env, filters);
    jlong *ids = calloc(count > 0 ? count : 1, sizeof(jlong));
    jlong *masks = calloc(count > 0 ? count : 1, sizeof(jlong));
    int n = 0;
    if (ids == NULL || masks == NULL) {
        free(ids);
        free(masks);
        return -1;
    }
    for (jsize i = 0; i < count; i++) {
        jobject f = (*env)->GetObjectArrayElement(env, filters, i);
        if (f == NULL) {
            continue;
        }
        ids[n] = (*env)->GetLongField(env, f, idField);
        masks[n] = (*env)->GetLongField(env, f, maskField);
        n++;
        (*env)->DeleteLocalRef(env, f);
    }
    enter();
    handle_t *h = find(handle);
    if (h != NULL) {
        free(h->filter_ids);
        free(h->filter_masks);
        h->filter_ids = ids;
        h->filter_masks = masks;
        h->filter_count = n;
    }
    leave();
    if (h == NULL) {
        free(ids);
        free(masks);
        return -1;
    }
    return 0;
}

static int passes(const handle_t *h, jlong id) {
    if (h->filter_count == 0) {
        return 1;
    }
    for (int i = 0; i < h->filter_count; i++) {
        jlong fid = h->filter_ids[i];
        jlong mask = h->filter_masks[i];
        int match = (id & mask) == (fid & ~INV_FILTER & mask);
        if ((fid & INV_FILTER) ? !match : match) {
            return 1;
        }
    }
    return 0;
}

static void remember(handle_t *h, const frame_t *f) {
    for (int i = 0; i < h->last_count; i++) {
        if (h->last[i].id == f->id) {
            h->last[i] = *f;
            return;
        }
    }
    if (h->last_count == h->last_capacity) {
        int capacity = h->last_capacity ? h->last_capacity * 2 : 16;
        frame_t *grown = realloc(h->last, capacity * sizeof(frame_t));
        if (grown == NULL) {
            return;
        }
        h->last = grown;
        h->last_capacity = capacity;
    }
    h->last[h->last_count++] = *f;
}

JNIEXPORT jint JNICALL Java_com_car_canbus_CanBus_write(JNIEnv *env, jclass cls, jint handle,
                                                         jobject frame) {
    if (frame == NULL) {
        return -1;
    }
    frame_t f;
    memset(&f, 0, sizeof(f));
    jclass fc = (*env)->GetObjectClass(env, frame);
    jfieldID idField = (*env)->GetFieldID(env, fc, "id", "J");
    jfieldID dlcField = (*env)->GetFieldID(env, fc, "dlc", "I");
    jfieldID dataField = (*env)->GetFieldID(env, fc, "data", "[B");
    if (idField == NULL || dlcField == NULL || dataField == NULL) {
        return -1; /* the Java error is pending */
    }
    f.id = (*env)->GetLongField(env, frame, idField);
    f.dlc = (*env)->GetIntField(env, frame, dlcField);
    if (f.dlc < 0) {
        f.dlc = 0;
    }
    if (f.dlc > 8) {
        f.dlc = 8;
    }
    jbyteArray data = (*env)->GetObjectField(env, frame, dataField);
    if (data != NULL) {
        jsize length = (*env)->GetArrayLength(env, data);
        (*env)->GetByteArrayRegion(env, data, 0, length < f.dlc ? length : f.dlc, f.data);
    }

    enter();
    handle_t *from = find(handle);
    /* a listener may close handles while it is called: keep the bus name */
    char *device = from != NULL ? strdup(from->device) : NULL;
    if (device == NULL) {
        leave();
        return -1;
    }
    for (int i = 0; i < MAX_HANDLES; i++) {
        handle_t *to = &handles[i];
        if (!to->used || i == handle - 1 || strcmp(to->device, device) != 0 || !passes(to, f.id)) {
            continue;
        }
        remember(to, &f);
        if (to->bus != NULL) {
            jbyteArray bytes = (*env)->NewByteArray(env, 8);
            if (bytes == NULL) {
                break;
            }
            (*env)->SetByteArrayRegion(env, bytes, 0, f.dlc, f.data);
            (*env)->SetLongField(env, to->frame, idField, f.id);
            (*env)->SetIntField(env, to->frame, dlcField, f.dlc);
            (*env)->SetObjectField(env, to->frame, dataField, bytes);
            (*env)->DeleteLocalRef(env, bytes);
            jclass bc = (*env)->GetObjectClass(env, to->bus);
            jmethodID onFrame = (*env)->GetMethodID(env, bc, "onFrameReceived", "(Lcom/car/canbus/CanFrame;)V");
            (*env)->DeleteLocalRef(env, bc);
            if (onFrame == NULL) {
                break; /* NoSuchMethodError is pending for the caller */
            }
            (*env)->CallVoidMethod(env, to->bus, onFrame, to->frame);
            if ((*env)->ExceptionCheck(env)) {
                break; /* a listener threw: the exception goes to the writer */
            }
        }
    }
    leave();
    free(device);
    return (*env)->ExceptionCheck(env) ? -1 : 1;
}

JNIEXPORT jint JNICALL Java_com_car_canbus_CanBus_setCallback(JNIEnv *env, jclass cls, jint handle,
                                                               jobject bus, jobject frame) {
    enter();
    handle_t *h = find(handle);
    if (h != NULL) {
        clear_callback(env, h);
        if (bus != NULL && frame != NULL) {
            h->bus = (*env)->NewGlobalRef(env, bus);
            h->frame = (*env)->NewGlobalRef(env, frame);
        }
    }
    leave();
    return h != NULL ? 0 : -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_car_canbus_CanBus_getLastFrame(JNIEnv *env, jclass cls,
                                                                        jint handle, jintArray ids) {
    jclass fc = (*env)->FindClass(env, "com/car/canbus/CanFrame");
    if (fc == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, fc, "<init>", "(JI[B)V");
    jsize count = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
    jobjectArray result = (*env)->NewObjectArray(env, count, fc, NULL);
    if (ctor == NULL || result == NULL) {
        return NULL;
    }
    for (jsize i = 0; i < count; i++) {
        jint id;
        (*env)->GetIntArrayRegion(env, ids, i, 1, &id);
        frame_t f;
        int found = 0;
        enter();
        handle_t *h = find(handle);
        for (int k = 0; h != NULL && k < h->last_count; k++) {
            if ((h->last[k].id & 0xFFFFFFFFLL) == ((jlong) id & 0xFFFFFFFFLL)) {
                f = h->last[k];
                found = 1;
                break;
            }
        }
        leave();
        if (!found) {
            continue;
        }
        jbyteArray bytes = (*env)->NewByteArray(env, 8);
        if (bytes == NULL) {
            return NULL;
        }
        (*env)->SetByteArrayRegion(env, bytes, 0, f.dlc, f.data);
        jobject object = (*env)->NewObject(env, fc, ctor, f.id, f.dlc, bytes);
        if (object == NULL) {
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, result, i, object);
        (*env)->DeleteLocalRef(env, object);
        (*env)->DeleteLocalRef(env, bytes);
    }
    return result;
}
