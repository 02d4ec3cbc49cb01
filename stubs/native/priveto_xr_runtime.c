/*
 * Stand-in for the glasses' native runtime, built into libPriveToXRClient (the glasses and their
 * driver are a device and are not rebuilt here). It implements every native method of FxrApi and
 * PriveToXRClient against one simulated pair of glasses, attached through the socket into which
 * the XR manager's service writes the glasses' model (1 byte) and firmware (4 bytes, big-endian).
 * It also makes the real AF_UNIX socket pair that the host's ParcelFileDescriptor shadow hands out.
 */
#include <jni.h>
#include <math.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { IMU_EVENT, STATE_EVENT, VSYNC_EVENT, EVENT_TYPES };    /* FxrConstant.EventCallbackType */
enum { K_DEVICE, K_IMU };                                     /* FxrConstant.FXRRuntimeStateType */
enum {                                                        /* FXRStateEvent */
    DEVICE_CONNECTED = 1, DEVICE_DISCONNECTED = 2, VOLUME_CHANGED = 5, LUMINANCE_CHANGED = 12,
    AUDIO_MODE_CHANGED = 13, GLASS_SLEEP = 14, GLASS_WAKEUP = 15, DEVICEINFO_RESPONSE_ARRIVED = 0x4000
};

#define MAX_VOLUME 15
#define MAX_LUMINANCE 9
#define HEAD_TURN_RATE (M_PI / 6)       /* the simulated head turns at 30 degrees a second */
#define IMU_PERIOD_NS 10000000L         /* 100 samples a second */
#define LINK_TIMEOUT_MS 1000

typedef struct {
    int volume, luminance, frame_rate, side_by_side, whisper, mute, psensor, audio_persistence,
        wheel_key_sbs_disabled;
} Settings;

#define FACTORY_SETTINGS { 8, 5, 60, 0, 0, 0, 1, 0, 0 }
static const Settings kFactory = FACTORY_SETTINGS;

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *gVm;
static jobject gApi;
static jclass gDeviceInfoClass, gTimeClass, gFovClass, gPoseClass;
static jmethodID gImuCallback, gStateCallback, gVsyncCallback;

static struct {
    int attached, wake_up, streams[EVENT_TYPES], xr_running, imu_open, vsync_started, imu_started;
    jbyte model;
    jint firmware;
    Settings cur, kept;   /* kept: what SaveSettings stored, where the next link starts from */
    pthread_t vsync_thread, imu_thread;
    double yaw_base, yaw_zero;
    long imu_opened_ns;
} g = { .kept = FACTORY_SETTINGS };

static long now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000L + ts.tv_nsec;
}

static void sleep_ns(long ns) {
    struct timespec ts = { ns / 1000000000L, ns % 1000000000L };
    nanosleep(&ts, NULL);
}

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    gVm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    gDeviceInfoClass = global_class(env, "com/priveto/xr/sdk/typedef/FXRDeviceInfo");
    gTimeClass = global_class(env, "com/priveto/xr/sdk/typedef/FXRDeviceInfo$TIME");
    gFovClass = global_class(env, "com/priveto/xr/sdk/typedef/FXRDeviceInfo$FOV");
    gPoseClass = global_class(env, "com/priveto/xr/sdk/typedef/FXRPoseInfo");
    jclass api = (*env)->FindClass(env, "com/priveto/xr/sdk/FxrApi");
    gImuCallback = (*env)->GetMethodID(env, api, "IMUEventCallback", "([F[F[FJ)V");
    gStateCallback = (*env)->GetMethodID(env, api, "StateEventCallback", "(IJLjava/lang/Object;)V");
    gVsyncCallback = (*env)->GetMethodID(env, api, "VsyncEventCallback", "(JJ)V");
    return JNI_VERSION_1_6;
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* State events go out on the calling thread while the state stream is on. */
static void raise_event(JNIEnv *env, int type, jobject obj) {
    pthread_mutex_lock(&gLock);
    int on = g.streams[STATE_EVENT] && gApi != NULL;
    pthread_mutex_unlock(&gLock);
    if (on) {
        (*env)->CallVoidMethod(env, gApi, gStateCallback, type, (jlong) (now_ns() / 1000), obj);
        check_exception(env);
    }
}

/* A command changes one value only while glasses are attached, and raises its event on a change. */
static void change(JNIEnv *env, int *field, int value, int event) {
    pthread_mutex_lock(&gLock);
    int changed = g.attached && *field != value;
    if (changed) *field = value;
    pthread_mutex_unlock(&gLock);
    if (changed && event) raise_event(env, event, NULL);
}

/* The head's yaw since the last recentre; call with gLock held. */
static double head_yaw(void) {
    double yaw = g.yaw_base;
    if (g.imu_open) yaw += HEAD_TURN_RATE * (now_ns() - g.imu_opened_ns) / 1e9;
    return yaw - g.yaw_zero;
}

static jfloatArray floats(JNIEnv *env, const float *values, int n) {
    jfloatArray array = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    return array;
}

static void yaw_quaternion(double yaw, float *q) {
    q[0] = 0; q[1] = (float) sin(yaw / 2); q[2] = 0; q[3] = (float) cos(yaw / 2);
}

static void *imu_loop(void *unused) {
    JNIEnv *env;
    (*gVm)->AttachCurrentThreadAsDaemon(gVm, (void **) &env, NULL);
    for (;;) {
        sleep_ns(IMU_PERIOD_NS);
        pthread_mutex_lock(&gLock);
        int open = g.imu_open, on = g.streams[IMU_EVENT];
        double yaw = head_yaw();
        pthread_mutex_unlock(&gLock);
        if (!open) break;
        if (!on) continue;
        float gyro[3] = { 0, (float) HEAD_TURN_RATE, 0 }, euler[3] = { 0, (float) remainder(yaw, 2 * M_PI), 0 }, rotation[4];
        yaw_quaternion(yaw, rotation);
        jfloatArray a = floats(env, gyro, 3), b = floats(env, euler, 3), c = floats(env, rotation, 4);
        (*env)->CallVoidMethod(env, gApi, gImuCallback, a, b, c, (jlong) now_ns());
        check_exception(env);
        (*env)->DeleteLocalRef(env, a);
        (*env)->DeleteLocalRef(env, b);
        (*env)->DeleteLocalRef(env, c);
    }
    (*gVm)->DetachCurrentThread(gVm);
    return NULL;
}

static void *vsync_loop(void *unused) {
    JNIEnv *env;
    (*gVm)->AttachCurrentThreadAsDaemon(gVm, (void **) &env, NULL);
    for (;;) {
        pthread_mutex_lock(&gLock);
        long period = 1000000000L / g.cur.frame_rate;
        pthread_mutex_unlock(&gLock);
        sleep_ns(period);
        pthread_mutex_lock(&gLock);
        int running = g.xr_running, on = g.streams[VSYNC_EVENT];
        pthread_mutex_unlock(&gLock);
        if (!running) break;
        if (!on) continue;
        jlong t = now_ns();
        (*env)->CallVoidMethod(env, gApi, gVsyncCallback, t, t);
        check_exception(env);
    }
    (*gVm)->DetachCurrentThread(gVm);
    return NULL;
}

/* Waits for a stream thread whose loop was told to end (a listener on it may be the caller). */
static void join(pthread_t thread, int *started) {
    pthread_mutex_lock(&gLock);
    int was = *started;
    *started = 0;
    pthread_mutex_unlock(&gLock);
    if (!was) return;
    if (pthread_equal(thread, pthread_self())) pthread_detach(thread);
    else pthread_join(thread, NULL);
}

static void close_imu(void) {
    pthread_mutex_lock(&gLock);
    if (g.imu_open) {
        g.yaw_base = head_yaw() + g.yaw_zero;
        g.imu_open = 0;
    }
    pthread_mutex_unlock(&gLock);
    join(g.imu_thread, &g.imu_started);
}

static void stop_xr(void) {
    pthread_mutex_lock(&gLock);
    g.xr_running = 0;
    pthread_mutex_unlock(&gLock);
    join(g.vsync_thread, &g.vsync_started);
}

static void detach(JNIEnv *env) {
    close_imu();
    stop_xr();
    pthread_mutex_lock(&gLock);
    int was = g.attached;
    g.attached = 0;
    pthread_mutex_unlock(&gLock);
    if (was) raise_event(env, DEVICE_DISCONNECTED, NULL);
}

static void put(JNIEnv *env, jobject o, const char *name, const char *sig, jvalue v) {
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    switch (sig[0]) {
    case 'Z': (*env)->SetBooleanField(env, o, f, v.z); break;
    case 'B': (*env)->SetByteField(env, o, f, v.b); break;
    case 'I': (*env)->SetIntField(env, o, f, v.i); break;
    case 'F': (*env)->SetFloatField(env, o, f, v.f); break;
    default: (*env)->SetObjectField(env, o, f, v.l);
    }
}

#define PUT(o, name, sig, member, value) put(env, o, name, sig, (jvalue) { .member = (value) })

/* The private no-argument constructors are the only way to make these objects. */
static jobject create(JNIEnv *env, jclass c) {
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static jobject device_info(JNIEnv *env) {
    pthread_mutex_lock(&gLock);
    int attached = g.attached, wake_up = g.wake_up;
    jbyte model = g.model;
    jint firmware = g.firmware;
    Settings s = g.cur;
    pthread_mutex_unlock(&gLock);
    if (!attached) return NULL;

    jobject info = create(env, gDeviceInfoClass), time = create(env, gTimeClass), fov = create(env, gFovClass);
    /* Firmware versions are build dates, yyyymmdd. */
    PUT(time, "year", "I", i, firmware / 10000);
    PUT(time, "month", "I", i, firmware / 100 % 100);
    PUT(time, "day", "I", i, firmware % 100);
    PUT(fov, "horizontalLeft", "F", f, 22.5f);
    PUT(fov, "horizontalRight", "F", f, 22.5f);
    PUT(fov, "verticalUp", "F", f, 12.7f);
    PUT(fov, "verticalDown", "F", f, 12.7f);
    char id[24];
    snprintf(id, sizeof id, "%02X%08X", (unsigned char) model, (unsigned) firmware);
    PUT(info, "deviceType", "B", b, model);
    PUT(info, "firmwareVersion", "I", i, firmware);
    PUT(info, "manufacturer", "Ljava/lang/String;", l, (*env)->NewStringUTF(env, "PriveTo"));
    PUT(info, "glassesId", "Ljava/lang/String;", l, (*env)->NewStringUTF(env, id));
    PUT(info, "time", "Lcom/priveto/xr/sdk/typedef/FXRDeviceInfo$TIME;", l, time);
    PUT(info, "fov", "Lcom/priveto/xr/sdk/typedef/FXRDeviceInfo$FOV;", l, fov);
    PUT(info, "dpStatus", "Z", z, JNI_TRUE);
    PUT(info, "wakeUp", "Z", z, wake_up);
    PUT(info, "sideBySide", "Z", z, s.side_by_side);
    PUT(info, "whisper", "Z", z, s.whisper);
    PUT(info, "muteMode", "Z", z, s.mute);
    PUT(info, "psensorState", "Z", z, s.psensor);
    PUT(info, "psensorValid", "Z", z, JNI_TRUE);
    PUT(info, "lsensorValid", "Z", z, JNI_TRUE);
    PUT(info, "gsensorValid", "Z", z, JNI_TRUE);
    PUT(info, "msensorValid", "Z", z, JNI_TRUE);
    PUT(info, "volume", "I", i, s.volume);
    PUT(info, "maxVolume", "I", i, MAX_VOLUME);
    PUT(info, "luminance", "I", i, s.luminance);
    PUT(info, "maxLuminance", "I", i, MAX_LUMINANCE);
    PUT(info, "frameRate", "I", i, s.frame_rate);
    return info;
}

static jobject pose(JNIEnv *env, double yaw) {
    float rotation[4], position[3] = { 0, 0, 0 };
    yaw_quaternion(yaw, rotation);
    jobject p = create(env, gPoseClass);
    PUT(p, "rotation", "[F", l, floats(env, rotation, 4));
    PUT(p, "position", "[F", l, floats(env, position, 3));
    return p;
}

/* Reads exactly n bytes, waiting at most LINK_TIMEOUT_MS for each part. */
static int read_full(int fd, unsigned char *buf, int n) {
    struct pollfd p = { fd, POLLIN, 0 };
    for (int got = 0; got < n;) {
        if (poll(&p, 1, LINK_TIMEOUT_MS) <= 0) return -1;
        ssize_t r = read(fd, buf + got, n - got);
        if (r <= 0) return -1;
        got += r;
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_priveto_xr_client_PriveToXRClient_EstablishServiceConnection(JNIEnv *env, jobject thiz, jint fd) {
    unsigned char b[5];
    if (read_full(fd, b, 5) != 0) return -1;
    pthread_mutex_lock(&gLock);
    g.model = (jbyte) b[0];
    g.firmware = (jint) ((unsigned) b[1] << 24 | b[2] << 16 | b[3] << 8 | b[4]);
    g.cur = g.kept;
    g.wake_up = 1;
    g.yaw_base = g.yaw_zero = 0;
    g.attached = 1;
    pthread_mutex_unlock(&gLock);
    raise_event(env, DEVICE_CONNECTED, NULL);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_priveto_xr_client_PriveToXRClient_ReleaseServiceConnection(JNIEnv *env, jobject thiz) {
    detach(env);
}

JNIEXPORT jintArray JNICALL
Java_com_priveto_xr_host_ShadowSocketPairParcelFileDescriptor_socketPair(JNIEnv *env, jclass c) {
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, sv) != 0) return NULL;
    jintArray fds = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, fds, 0, 2, sv);
    return fds;
}

#define API(ret, name, ...) JNIEXPORT ret JNICALL Java_com_priveto_xr_sdk_FxrApi_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)

API(jboolean, InitJNI, jobject context) {
    pthread_mutex_lock(&gLock);
    if (gApi == NULL) gApi = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&gLock);
    return JNI_TRUE;
}

static void set_stream(int type, int on) {
    pthread_mutex_lock(&gLock);
    if (type >= 0 && type < EVENT_TYPES) g.streams[type] = on;
    pthread_mutex_unlock(&gLock);
}

API(void, RegisterCallback, jint type) { set_stream(type, 1); }

API(void, UnRegisterCallback, jint type) { set_stream(type, 0); }

API(void, StartXR) {
    pthread_mutex_lock(&gLock);
    if (g.attached && !g.xr_running) {
        g.xr_running = 1;
        g.vsync_started = pthread_create(&g.vsync_thread, NULL, vsync_loop, NULL) == 0;
    }
    pthread_mutex_unlock(&gLock);
}

API(void, StopXR) { stop_xr(); }

API(void, OpenIMU) {
    pthread_mutex_lock(&gLock);
    if (g.attached && !g.imu_open) {
        g.imu_open = 1;
        g.imu_opened_ns = now_ns();
        g.imu_started = pthread_create(&g.imu_thread, NULL, imu_loop, NULL) == 0;
    }
    pthread_mutex_unlock(&gLock);
}

API(void, CloseIMU) { close_imu(); }

API(void, SwitchTo2DMode) { change(env, &g.cur.side_by_side, 0, 0); }

API(void, SwitchTo3DMode) { change(env, &g.cur.side_by_side, 1, 0); }

API(void, SwitchSideBySide) { change(env, &g.cur.side_by_side, !g.cur.side_by_side, 0); }

API(void, DisableWheelKeySideBySide, jbyte disable) { change(env, &g.cur.wheel_key_sbs_disabled, disable != 0, 0); }

API(void, SetAudioMode, jbyte type) { change(env, &g.cur.whisper, type != 0, AUDIO_MODE_CHANGED); }

API(void, SetAudioVolume, jbyte volume) { change(env, &g.cur.volume, clamp(volume, 0, MAX_VOLUME), VOLUME_CHANGED); }

API(void, EnableAudio, jbyte enable, jbyte id) {
    change(env, &g.cur.mute, enable == 0, 0);
    pthread_mutex_lock(&gLock);
    if (g.attached && g.cur.audio_persistence) g.kept.mute = g.cur.mute;
    pthread_mutex_unlock(&gLock);
}

API(void, EnableAudioPersistence, jbyte enable) { change(env, &g.cur.audio_persistence, enable != 0, 0); }

API(void, EnablePSensorDetect, jbyte enable) { change(env, &g.cur.psensor, enable != 0, 0); }

API(void, PanelPowerOn) { change(env, &g.wake_up, 1, GLASS_WAKEUP); }

API(void, PanelPowerOff) { change(env, &g.wake_up, 0, GLASS_SLEEP); }

API(void, PanelPowerSwap) {
    int awake = g.wake_up;
    change(env, &g.wake_up, !awake, awake ? GLASS_SLEEP : GLASS_WAKEUP);
}

API(void, PanelLuminanceSet, jbyte luminance) {
    change(env, &g.cur.luminance, clamp(luminance, 1, MAX_LUMINANCE), LUMINANCE_CHANGED);
}

API(void, PanelLuminanceSave) {
    pthread_mutex_lock(&gLock);
    if (g.attached) g.kept.luminance = g.cur.luminance;
    pthread_mutex_unlock(&gLock);
}

API(void, PanelFrameRateSet, jbyte framerate) { change(env, &g.cur.frame_rate, clamp(framerate, 1, 120), 0); }

API(void, SaveSettings) {
    pthread_mutex_lock(&gLock);
    if (g.attached) g.kept = g.cur;
    pthread_mutex_unlock(&gLock);
}

API(void, ResetSettings) {
    pthread_mutex_lock(&gLock);
    int attached = g.attached;
    Settings old = g.cur;
    if (attached) g.cur = g.kept = kFactory;
    pthread_mutex_unlock(&gLock);
    if (!attached) return;
    if (old.volume != kFactory.volume) raise_event(env, VOLUME_CHANGED, NULL);
    if (old.luminance != kFactory.luminance) raise_event(env, LUMINANCE_CHANGED, NULL);
    if (old.whisper != kFactory.whisper) raise_event(env, AUDIO_MODE_CHANGED, NULL);
}

API(void, RebootAndBootloader) { detach(env); }

API(jobject, FetchDeviceInfo) { return device_info(env); }

API(jobject, AcquireDeviceInfoSync, jint dataType) { return device_info(env); }

API(void, AcquireDeviceInfo) {
    jobject info = device_info(env);
    if (info != NULL) raise_event(env, DEVICEINFO_RESPONSE_ARRIVED, info);
}

API(jint, QueryRuntimeState, jint type) {
    pthread_mutex_lock(&gLock);
    int state = type == K_DEVICE ? (g.attached ? 1 + g.xr_running : 0) : type == K_IMU ? g.attached && g.imu_open : 0;
    pthread_mutex_unlock(&gLock);
    return state;
}

API(jint, GetHeadTrackerStatus) { return Java_com_priveto_xr_sdk_FxrApi_QueryRuntimeState(env, thiz, K_IMU); }

API(void, RecenterHeadTracker) {
    pthread_mutex_lock(&gLock);
    if (g.attached) g.yaw_zero += head_yaw();
    pthread_mutex_unlock(&gLock);
}

static jobject head_pose(JNIEnv *env) {
    pthread_mutex_lock(&gLock);
    int attached = g.attached;
    double yaw = head_yaw();
    pthread_mutex_unlock(&gLock);
    return attached ? pose(env, yaw) : NULL;
}

API(jobject, GetHeadTrackerPose) { return head_pose(env); }

/* The 9-axis pose adds the magnetometer, which agrees with the gyro for a steady turn. */
API(jobject, GetHeadTrackerPose9X) { return head_pose(env); }

/* The stand-in phone lies still. */
API(jobject, GetMobileTrackerPose) { return pose(env, 0); }
