/*
 * Stand-in for libsipua4-jni.so, the JNI half of the SIP engine behind
 * net.dalverix.voip.sipengine.SipEngineCoreImpl and CallReportImpl.
 *
 * Instead of speaking SIP to a server, it is a plain in-memory registrar and call/message switch
 * shared by every core in the process, so a second core (SipEngineFactory.instance()
 * .createPhoneCore(...)) plays another phone. No audio or video is carried.
 *
 * - Registration: RegisterSipAccount(number, password, domain) binds number to the core
 *   (OnRegistrationState 1, then 2/200); an empty password fails with 4/403, and so does a bad
 *   one: when the chat server stand-in (libdalverix_rpc-jni.so) is loaded in the process, it
 *   holds the accounts, and only a signed-up number with its password registers. The domain is an
 *   opaque value that is only recorded. When two cores register one number, the later one wins.
 * - Calls: MakeCall / MakeUrlCall / MakeCallAskAutoAnswer to a registered number ring that core;
 *   AnswerCall connects both, Hangup on either side ends both and gives each an OnCallReport.
 *   An unregistered number gets OnCallFailed(404); a busy one 486; a caller that is not
 *   registered itself 403.
 * - Text messages: SendTextMessage returns an id; the receiving core gets OnNewTextMessage, the
 *   sender OnTextMessageSendStatus(id, 1) and, once the receiver has it, OnTextMessageDelivered(id).
 *   An unregistered receiver gives OnTextMessageSendStatus(id, 2). The sender's answers come
 *   TEXT_STATUS_DELAY_MS after the send at the soonest, as over a network, so the app has stored
 *   the message under its id by then.
 *
 * Every callback is queued and delivered only from CoreEventProgress of the core it belongs to,
 * on the thread that drives it, in order. The shared state is guarded by one mutex, which is never
 * held while Java is called, because callbacks re-enter the engine.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <link.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>

/* Video StreamsRunning comes this many event-loop passes after the connect, so that the video
 * screen, opened by the app on OnNewCall / before dialling, exists by then. */
#define VIDEO_STREAMS_DELAY_PASSES 5
#define TEXT_STATUS_DELAY_MS 300

enum { DIR_OUTGOING = 0, DIR_INCOMING = 1 };
enum { ST_SUCCESS = 0, ST_ABORTED = 1, ST_MISSED = 2, ST_DECLINED = 3 };

/* Event types; the order matches kMethods below. */
typedef enum {
    EV_ENGINE_STATE, EV_REGISTRATION, EV_NEW_CALL, EV_PROCESSING, EV_RINGING, EV_CONNECTED,
    EV_STREAMS_RUNNING, EV_PAUSED, EV_RESUMING, EV_PAUSED_BY_REMOTE, EV_RESUMING_BY_REMOTE,
    EV_ENDED, EV_FAILED, EV_REPORT, EV_DTMF, EV_UPDATE_REQUEST, EV_UPDATED, EV_NEW_TEXT,
    EV_TEXT_STATUS, EV_TEXT_DELIVERED, EV_COUNT
} ev_type;

static const struct { const char *name, *sig; } kMethods[EV_COUNT] = {
    { "OnSipEngineState", "(I)V" },
    { "OnRegistrationState", "(II)V" },
    { "OnNewCall", "(ILjava/lang/String;Z)V" },
    { "OnCallProcessing", "()V" },
    { "OnCallRinging", "()V" },
    { "OnCallConnected", "()V" },
    { "OnCallStreamsRunning", "(Z)V" },
    { "OnCallPaused", "()V" },
    { "OnCallResuming", "()V" },
    { "OnCallPausedByRemote", "()V" },
    { "OnCallResumingByRemote", "()V" },
    { "OnCallEnded", "()V" },
    { "OnCallFailed", "(I)V" },
    { "OnCallReport", "(J)V" },
    { "OnRemoteDtmfClicked", "(I)V" },
    { "OnCallReceivedUpdateRequest", "(Z)V" },
    { "OnCallUpdated", "(Z)V" },
    { "OnNewTextMessage", "(Ljava/lang/String;Ljava/lang/String;)V" },
    { "OnTextMessageSendStatus", "(Ljava/lang/String;I)V" },
    { "OnTextMessageDelivered", "(Ljava/lang/String;)V" },
};

/* A call report. Reports are kept for the life of the process, so a pointer handed to
 * OnCallReport never dangles. */
typedef struct report {
    struct report *next;
    char *from, *to, *date_time;
    int direction, status, duration, video;
} report_t;

struct core;

typedef struct event {
    struct event *next;
    ev_type type;
    long due;                 /* first pass of the owner's loop that may deliver it */
    long not_before_ms;       /* and not before this monotonic time (0: no such bound) */
    int a, b;
    char *s1, *s2;
    long call_id;             /* EV_STREAMS_RUNNING: dropped unless this call is still up */
    report_t *report;         /* EV_REPORT */
    struct core *sender;      /* EV_NEW_TEXT: told of the delivery afterwards */
    char *msg_id;             /* EV_NEW_TEXT */
} event_t;

typedef struct call {
    long id;
    struct core *caller, *callee;
    char *from, *to;
    int video;
    int connected;
    int ask_auto_answer;      /* recorded from MakeCallAskAutoAnswer */
    int update_pending;       /* UpdateCall sent, no AcceptCallUpdate yet */
    int update_video;
    struct core *update_from;
    time_t started;
    struct timespec connected_at;
} call_t;

typedef struct core {
    struct core *next;        /* cores are never freed: the loop may still run after terminate */
    jobject listener;         /* global ref */
    jmethodID mid[EV_COUNT];
    int initialized;
    char *number, *password, *domain;   /* the account; number NULL when none was set */
    int registered;
    long reg_seq;             /* the newest registration of a number wins */
    /* recorded settings */
    int reachable, use_ice, ns, ns_mode, agc, aec, vo_fec, debug, rc4;
    char *rc4_password;
    int loudspeaker, mic_muted, spk_muted, speaker_volume, auto_answer;
    int has_local_view, has_remote_view, camera, rotation, video_channel;
    /* call */
    call_t *call;
    int on_hold;
    /* queued callbacks */
    event_t *head, *tail;
    long pass;
} core_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static core_t *g_cores;
static report_t *g_reports;
static long g_reg_seq, g_call_seq, g_msg_seq;

#define CORE(p) ((core_t *)(intptr_t)(p))

static char *dupstr(const char *s)
{
    return strdup(s ? s : "");
}

/* Copy of a Java string in modified UTF-8 (round-trips through NewStringUTF); "" for null. */
static char *jdup(JNIEnv *env, jstring js)
{
    const char *c;
    char *r;
    if (js == NULL)
        return strdup("");
    c = (*env)->GetStringUTFChars(env, js, NULL);
    r = strdup(c ? c : "");
    if (c)
        (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

/* "sip:+8613800138000@domain;x" → "+8613800138000"; a plain number stays as it is. */
static char *target_number(const char *uri)
{
    const char *p = uri, *e;
    if (strncmp(p, "sip:", 4) == 0)
        p += 4;
    else if (strncmp(p, "sips:", 5) == 0)
        p += 5;
    e = p + strcspn(p, "@;>");
    return strndup(p, (size_t)(e - p));
}

static event_t *ev_new(ev_type type, int a, int b, const char *s1, const char *s2)
{
    event_t *e = calloc(1, sizeof *e);
    e->type = type;
    e->a = a;
    e->b = b;
    e->s1 = s1 ? strdup(s1) : NULL;
    e->s2 = s2 ? strdup(s2) : NULL;
    return e;
}

static void ev_free(event_t *e)
{
    free(e->s1);
    free(e->s2);
    free(e->msg_id);
    free(e);
}

/* Queue e on c, deliverable delay passes from now. Lock held. */
static void post_delayed(core_t *c, event_t *e, int delay)
{
    e->due = c->pass + delay;
    e->next = NULL;
    if (c->tail)
        c->tail->next = e;
    else
        c->head = e;
    c->tail = e;
}

static long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Queue e on c, deliverable no sooner than ms from now. Lock held. */
static void post_after_ms(core_t *c, event_t *e, long ms)
{
    e->not_before_ms = now_ms() + ms;
    post_delayed(c, e, 0);
}

static void post(core_t *c, event_t *e)
{
    post_delayed(c, e, 0);
}

/* The core that holds number's newest registration, or NULL. Lock held. */
static core_t *lookup(const char *number)
{
    core_t *c, *best = NULL;
    for (c = g_cores; c; c = c->next)
        if (c->registered && c->number && strcmp(c->number, number) == 0
                && (best == NULL || c->reg_seq > best->reg_seq))
            best = c;
    return best;
}

static report_t *new_report(int direction, const char *from, const char *to, int video,
        int status, int duration, time_t started)
{
    report_t *r = calloc(1, sizeof *r);
    char buf[32];
    struct tm tm;
    localtime_r(&started, &tm);
    strftime(buf, sizeof buf, "%Y-%m-%d %H:%M:%S", &tm);
    r->direction = direction;
    r->from = dupstr(from);
    r->to = dupstr(to);
    r->date_time = strdup(buf);
    r->video = video;
    r->status = status;
    r->duration = duration;
    r->next = g_reports;
    g_reports = r;
    return r;
}

static void post_report(core_t *c, report_t *r)
{
    event_t *e = ev_new(EV_REPORT, 0, 0, NULL, NULL);
    e->report = r;
    post(c, e);
}

/* Finds the chat server stand-in's account check among the loaded libraries. */
static int find_accounts(struct dl_phdr_info *info, size_t size, void *data)
{
    static const char lib[] = "/libdalverix_rpc-jni.so";
    size_t n = strlen(info->dlpi_name), m = strlen(lib);
    void *h;
    (void)size;
    if (n < m || strcmp(info->dlpi_name + n - m, lib) != 0)
        return 0;
    h = dlopen(info->dlpi_name, RTLD_LAZY | RTLD_NOLOAD);
    if (h != NULL)
        *(void **)data = dlsym(h, "dalverix_standin_account_ok");
    return 1;
}

/* Whether the chat server knows this number with this password (yes when it is not loaded). */
static int account_ok(const char *number, const char *password)
{
    int (*ok)(const char *, const char *) = NULL;
    dl_iterate_phdr(find_accounts, &ok);
    return ok == NULL || ok(number, password);
}

/* Registration callbacks for c's account. Lock held. */
static void start_registration(core_t *c)
{
    post(c, ev_new(EV_REGISTRATION, 1, 0, NULL, NULL));
    if (c->number[0] == '\0') {
        c->registered = 0;
        post(c, ev_new(EV_REGISTRATION, 4, 400, NULL, NULL));
    } else if (c->password[0] == '\0' || !account_ok(c->number, c->password)) {
        c->registered = 0;
        post(c, ev_new(EV_REGISTRATION, 4, 403, NULL, NULL));
    } else {
        c->registered = 1;
        c->reg_seq = ++g_reg_seq;
        post(c, ev_new(EV_REGISTRATION, 2, 200, NULL, NULL));
    }
}

static core_t *peer_of(call_t *call, core_t *c)
{
    return call->caller == c ? call->callee : call->caller;
}

static void post_streams_running(core_t *c, call_t *call)
{
    event_t *e = ev_new(EV_STREAMS_RUNNING, call->video, 0, NULL, NULL);
    e->call_id = call->id;
    post_delayed(c, e, call->video ? VIDEO_STREAMS_DELAY_PASSES : 0);
}

/* Both sides connected. Lock held. */
static void connect_call(call_t *call, int video)
{
    call->connected = 1;
    call->video = video;
    clock_gettime(CLOCK_MONOTONIC, &call->connected_at);
    post(call->caller, ev_new(EV_CONNECTED, 0, 0, NULL, NULL));
    post_streams_running(call->caller, call);
    post(call->callee, ev_new(EV_CONNECTED, 0, 0, NULL, NULL));
    post_streams_running(call->callee, call);
}

/* Ends call, hung up by c: OnCallEnded and OnCallReport on both sides. Lock held.
 * Statuses are those the app's call log (CallLog.getState) reads:
 *   connected                  → CallSuccess on both, talk time in whole seconds (rounded up);
 *   cancelled by the caller    → caller CallSuccess with duration 0 ("cancelled"), callee CallMissed;
 *   declined by the callee     → CallDeclined on both, duration 0. */
static void end_call(call_t *call, core_t *c)
{
    int caller_status, callee_status, duration = 0;
    report_t *r;
    if (call->connected) {
        struct timespec now;
        long ms;
        clock_gettime(CLOCK_MONOTONIC, &now);
        ms = (now.tv_sec - call->connected_at.tv_sec) * 1000L
                + (now.tv_nsec - call->connected_at.tv_nsec) / 1000000L;
        duration = (int)((ms + 999) / 1000);
        if (duration < 1)
            duration = 1;
        caller_status = callee_status = ST_SUCCESS;
    } else if (c == call->caller) {
        caller_status = ST_SUCCESS;
        callee_status = ST_MISSED;
    } else {
        caller_status = callee_status = ST_DECLINED;
    }

    post(call->caller, ev_new(EV_ENDED, 0, 0, NULL, NULL));
    r = new_report(DIR_OUTGOING, call->from, call->to, call->video, caller_status, duration,
            call->started);
    post_report(call->caller, r);

    post(call->callee, ev_new(EV_ENDED, 0, 0, NULL, NULL));
    r = new_report(DIR_INCOMING, call->from, call->to, call->video, callee_status, duration,
            call->started);
    post_report(call->callee, r);

    call->caller->call = NULL;
    call->caller->on_hold = 0;
    call->callee->call = NULL;
    call->callee->on_hold = 0;
    free(call->from);
    free(call->to);
    free(call);
}

/* Outgoing call from c to uri. */
static jboolean place_call(JNIEnv *env, core_t *c, jstring juri, int video, int ask_auto)
{
    char *uri = jdup(env, juri);
    char *to = target_number(uri);
    core_t *callee;
    int fail = 0;
    free(uri);

    pthread_mutex_lock(&g_lock);
    if (c->call) {
        pthread_mutex_unlock(&g_lock);
        free(to);
        return JNI_FALSE;
    }
    post(c, ev_new(EV_NEW_CALL, DIR_OUTGOING, video, to, NULL));
    post(c, ev_new(EV_PROCESSING, 0, 0, NULL, NULL));

    callee = lookup(to);
    if (!c->registered)
        fail = 403;
    else if (callee == NULL)
        fail = 404;
    else if (callee == c || callee->call)
        fail = 486;

    if (fail) {
        post(c, ev_new(EV_FAILED, fail, 0, NULL, NULL));
        post_report(c, new_report(DIR_OUTGOING, c->registered ? c->number : "", to, video,
                ST_ABORTED, 0, time(NULL)));
    } else {
        call_t *call = calloc(1, sizeof *call);
        call->id = ++g_call_seq;
        call->caller = c;
        call->callee = callee;
        call->from = strdup(c->number);
        call->to = strdup(to);
        call->video = video;
        call->ask_auto_answer = ask_auto;
        call->started = time(NULL);
        c->call = call;
        callee->call = call;
        post(c, ev_new(EV_RINGING, 0, 0, NULL, NULL));
        post(callee, ev_new(EV_NEW_CALL, DIR_INCOMING, video, call->from, NULL));
        if (callee->auto_answer) {
            /* AllowAutoAnswer(true) answers the next incoming call at once, once. */
            callee->auto_answer = 0;
            connect_call(call, video);
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(to);
    return JNI_TRUE;
}

static jboolean answer_call(core_t *c, int video_wanted)
{
    call_t *call;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    call = c->call;
    if (call && call->callee == c && !call->connected) {
        connect_call(call, call->video && video_wanted);
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

/* A fresh message id: 32 random hex digits in UUID form, no '/'. */
static void new_message_id(char out[40])
{
    unsigned char b[16];
    int fd = open("/dev/urandom", O_RDONLY), i;
    ssize_t n = fd >= 0 ? read(fd, b, sizeof b) : -1;
    if (fd >= 0)
        close(fd);
    if (n != (ssize_t)sizeof b) {
        unsigned long long t = (unsigned long long)time(NULL);
        for (i = 0; i < 16; i++)
            b[i] = (unsigned char)((i < 8 ? t >> (8 * i) : (unsigned long long)g_msg_seq >> (8 * (i - 8))) & 0xff);
    }
    g_msg_seq++;
    b[6] = (unsigned char)((b[6] & 0x0f) | 0x40);
    b[8] = (unsigned char)((b[8] & 0x3f) | 0x80);
    snprintf(out, 40, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
            b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12],
            b[13], b[14], b[15]);
}

/* Calls the listener method for e. No lock held. */
static void deliver(JNIEnv *env, core_t *c, event_t *e)
{
    jobject l = c->listener;
    jmethodID m = c->mid[e->type];
    jstring s1 = NULL, s2 = NULL;
    if (l == NULL || m == NULL)
        return;
    switch (e->type) {
    case EV_ENGINE_STATE:
    case EV_FAILED:
    case EV_DTMF:
        (*env)->CallVoidMethod(env, l, m, (jint)e->a);
        break;
    case EV_STREAMS_RUNNING:
    case EV_UPDATE_REQUEST:
    case EV_UPDATED:
        (*env)->CallVoidMethod(env, l, m, (jboolean)(e->a ? JNI_TRUE : JNI_FALSE));
        break;
    case EV_REGISTRATION:
        (*env)->CallVoidMethod(env, l, m, (jint)e->a, (jint)e->b);
        break;
    case EV_NEW_CALL:
        s1 = (*env)->NewStringUTF(env, e->s1);
        (*env)->CallVoidMethod(env, l, m, (jint)e->a, s1, (jboolean)(e->b ? JNI_TRUE : JNI_FALSE));
        break;
    case EV_REPORT:
        (*env)->CallVoidMethod(env, l, m, (jlong)(intptr_t)e->report);
        break;
    case EV_NEW_TEXT:
        s1 = (*env)->NewStringUTF(env, e->s1);
        s2 = (*env)->NewStringUTF(env, e->s2);
        (*env)->CallVoidMethod(env, l, m, s1, s2);
        break;
    case EV_TEXT_STATUS:
        s1 = (*env)->NewStringUTF(env, e->s1);
        (*env)->CallVoidMethod(env, l, m, s1, (jint)e->a);
        break;
    case EV_TEXT_DELIVERED:
        s1 = (*env)->NewStringUTF(env, e->s1);
        (*env)->CallVoidMethod(env, l, m, s1);
        break;
    default:
        (*env)->CallVoidMethod(env, l, m);
        break;
    }
    /* An exception thrown by the app's callback is reported and cleared, so the event loop and
     * the Timer thread driving it go on. */
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (s1)
        (*env)->DeleteLocalRef(env, s1);
    if (s2)
        (*env)->DeleteLocalRef(env, s2);
}

/* ================================ SipEngineCoreImpl ================================ */

#define FN(name) Java_net_dalverix_voip_sipengine_SipEngineCoreImpl_##name

JNIEXPORT jlong JNICALL FN(newSipEngineCoreImpl)(JNIEnv *env, jobject thiz, jobject listener)
{
    core_t *c = calloc(1, sizeof *c);
    int i;
    (void)thiz;
    if (listener != NULL) {
        jclass cls = (*env)->GetObjectClass(env, listener);
        c->listener = (*env)->NewGlobalRef(env, listener);
        for (i = 0; i < EV_COUNT; i++)
            c->mid[i] = (*env)->GetMethodID(env, cls, kMethods[i].name, kMethods[i].sig);
        (*env)->DeleteLocalRef(env, cls);
    }
    c->reachable = 1;
    pthread_mutex_lock(&g_lock);
    c->next = g_cores;
    g_cores = c;
    pthread_mutex_unlock(&g_lock);
    return (jlong)(intptr_t)c;
}

JNIEXPORT jboolean JNICALL FN(CoreInit)(JNIEnv *env, jobject thiz, jlong ptr)
{
    core_t *c = CORE(ptr);
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (!c->initialized) {
        c->initialized = 1;
        post(c, ev_new(EV_ENGINE_STATE, 0, 0, NULL, NULL));
        post(c, ev_new(EV_ENGINE_STATE, 1, 0, NULL, NULL));
    }
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* Delivers this core's due callbacks, in order, on the calling thread. */
JNIEXPORT jboolean JNICALL FN(CoreEventProgress)(JNIEnv *env, jobject thiz, jlong ptr)
{
    core_t *c = CORE(ptr);
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    c->pass++;
    pthread_mutex_unlock(&g_lock);
    for (;;) {
        event_t *e;
        pthread_mutex_lock(&g_lock);
        e = c->head;
        if (e == NULL || e->due > c->pass || (e->not_before_ms && now_ms() < e->not_before_ms)) {
            pthread_mutex_unlock(&g_lock);
            break;
        }
        c->head = e->next;
        if (c->head == NULL)
            c->tail = NULL;
        if (e->type == EV_STREAMS_RUNNING
                && !(c->call && c->call->id == e->call_id && c->call->connected)) {
            pthread_mutex_unlock(&g_lock);
            ev_free(e);
            continue;
        }
        pthread_mutex_unlock(&g_lock);

        deliver(env, c, e);

        if (e->type == EV_NEW_TEXT && e->sender) {
            pthread_mutex_lock(&g_lock);
            post(e->sender, ev_new(EV_TEXT_DELIVERED, 0, 0, e->msg_id, NULL));
            pthread_mutex_unlock(&g_lock);
        }
        ev_free(e);
    }
    return JNI_TRUE;
}

/* Hangs up, unregisters and stops; the core stays allocated, its loop may still run. */
JNIEXPORT jboolean JNICALL FN(CoreTerminate)(JNIEnv *env, jobject thiz, jlong ptr)
{
    core_t *c = CORE(ptr);
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (c->call)
        end_call(c->call, c);
    if (c->registered) {
        c->registered = 0;
        post(c, ev_new(EV_REGISTRATION, 3, 200, NULL, NULL));
    }
    c->initialized = 0;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(IsInitialized)(JNIEnv *env, jobject thiz, jlong ptr)
{
    jboolean r;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    r = CORE(ptr)->initialized ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(RegisterSipAccount)(JNIEnv *env, jobject thiz, jlong ptr,
        jstring number, jstring password, jstring domain)
{
    core_t *c = CORE(ptr);
    char *n = jdup(env, number), *p = jdup(env, password), *d = jdup(env, domain);
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    free(c->number);
    free(c->password);
    free(c->domain);
    c->number = n;
    c->password = p;
    c->domain = d;
    start_registration(c);
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* Drops the binding but keeps the account, so ForceReRegster can bring it back. */
JNIEXPORT jboolean JNICALL FN(DeRegisterSipAccount)(JNIEnv *env, jobject thiz, jlong ptr)
{
    core_t *c = CORE(ptr);
    jboolean r = JNI_FALSE;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (c->number) {
        c->registered = 0;
        post(c, ev_new(EV_REGISTRATION, 3, 200, NULL, NULL));
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

static jboolean reregister(core_t *c)
{
    jboolean r = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (c->number) {
        start_registration(c);
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(ForceReRegster)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return reregister(CORE(ptr));
}

JNIEXPORT jboolean JNICALL FN(RefreshRegisters)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return reregister(CORE(ptr));
}

/* Settings that are only recorded. */
#define RECORD_BOOL(name, field) \
    JNIEXPORT jboolean JNICALL FN(name)(JNIEnv *env, jobject thiz, jlong ptr, jboolean v) \
    { \
        (void)env; (void)thiz; \
        pthread_mutex_lock(&g_lock); \
        CORE(ptr)->field = v ? 1 : 0; \
        pthread_mutex_unlock(&g_lock); \
        return JNI_TRUE; \
    }

RECORD_BOOL(SetNetworkStateReachable, reachable)
RECORD_BOOL(SetUseICE, use_ice)
RECORD_BOOL(SetAGC, agc)
RECORD_BOOL(SetAEC, aec)
RECORD_BOOL(SetVoFEC, vo_fec)
RECORD_BOOL(EnableDebug, debug)
/* The app reads these two results as "did it work", not as the new state. */
RECORD_BOOL(MuteMic, mic_muted)
RECORD_BOOL(SetLoudspeakerStatus, loudspeaker)
RECORD_BOOL(MuteSpk, spk_muted)

JNIEXPORT jboolean JNICALL FN(SetNS)(JNIEnv *env, jobject thiz, jlong ptr, jboolean on, jint mode)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->ns = on ? 1 : 0;
    CORE(ptr)->ns_mode = mode;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SetSpeakerVolume)(JNIEnv *env, jobject thiz, jlong ptr, jint volume)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->speaker_volume = volume;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SetRC4Crypt)(JNIEnv *env, jobject thiz, jlong ptr, jboolean on,
        jstring password)
{
    core_t *c = CORE(ptr);
    char *p = jdup(env, password);
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    c->rc4 = on ? 1 : 0;
    free(c->rc4_password);
    c->rc4_password = p;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* The next incoming call is answered at once (once); false withdraws it. */
RECORD_BOOL(AllowAutoAnswer, auto_answer)

JNIEXPORT jboolean JNICALL FN(MakeCall)(JNIEnv *env, jobject thiz, jlong ptr, jstring uri)
{
    (void)thiz;
    return place_call(env, CORE(ptr), uri, 0, 0);
}

JNIEXPORT jboolean JNICALL FN(MakeCallWithVideo)(JNIEnv *env, jobject thiz, jlong ptr,
        jstring uri, jboolean video)
{
    (void)thiz;
    return place_call(env, CORE(ptr), uri, video ? 1 : 0, 0);
}

JNIEXPORT jboolean JNICALL FN(MakeUrlCall)(JNIEnv *env, jobject thiz, jlong ptr, jstring url)
{
    (void)thiz;
    return place_call(env, CORE(ptr), url, 0, 0);
}

/* Whether the callee answers by itself is up to the callee (AllowAutoAnswer); the request flag
 * is recorded with the call. */
JNIEXPORT jboolean JNICALL FN(MakeCallAskAutoAnswer)(JNIEnv *env, jobject thiz, jlong ptr,
        jstring url, jboolean auto_answer)
{
    (void)thiz;
    return place_call(env, CORE(ptr), url, 0, auto_answer ? 1 : 0);
}

/* Answers with the media offered. */
JNIEXPORT jboolean JNICALL FN(AnswerCall)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return answer_call(CORE(ptr), 1);
}

/* Answers with video only when it was offered and video is true. */
JNIEXPORT jboolean JNICALL FN(AnswerCallWithVideo)(JNIEnv *env, jobject thiz, jlong ptr,
        jboolean video)
{
    (void)env; (void)thiz;
    return answer_call(CORE(ptr), video ? 1 : 0);
}

JNIEXPORT jboolean JNICALL FN(Hangup)(JNIEnv *env, jobject thiz, jlong ptr)
{
    core_t *c = CORE(ptr);
    jboolean r = JNI_FALSE;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (c->call) {
        end_call(c->call, c);
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(InCalling)(JNIEnv *env, jobject thiz, jlong ptr)
{
    jboolean r;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    r = CORE(ptr)->call ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(HaveIncomingCall)(JNIEnv *env, jobject thiz, jlong ptr)
{
    core_t *c = CORE(ptr);
    jboolean r;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    r = (c->call && c->call->callee == c && !c->call->connected) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(HoldCall)(JNIEnv *env, jobject thiz, jlong ptr, jboolean hold)
{
    core_t *c = CORE(ptr);
    jboolean r = JNI_FALSE;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (c->call && c->call->connected) {
        core_t *peer = peer_of(c->call, c);
        c->on_hold = hold ? 1 : 0;
        post(c, ev_new(hold ? EV_PAUSED : EV_RESUMING, 0, 0, NULL, NULL));
        post(peer, ev_new(hold ? EV_PAUSED_BY_REMOTE : EV_RESUMING_BY_REMOTE, 0, 0, NULL, NULL));
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* RFC 2833 event code of a key: 0-9, * = 10, # = 11, A-D = 12-15; -1 otherwise. */
static int dtmf_event(char k)
{
    if (k >= '0' && k <= '9')
        return k - '0';
    if (k == '*')
        return 10;
    if (k == '#')
        return 11;
    if (k >= 'A' && k <= 'D')
        return 12 + (k - 'A');
    if (k >= 'a' && k <= 'd')
        return 12 + (k - 'a');
    return -1;
}

JNIEXPORT jboolean JNICALL FN(SendDtmf)(JNIEnv *env, jobject thiz, jlong ptr, jstring code)
{
    core_t *c = CORE(ptr);
    char *k = jdup(env, code), *p;
    jboolean r = JNI_FALSE;
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (c->call && c->call->connected) {
        core_t *peer = peer_of(c->call, c);
        for (p = k; *p; p++)
            if (dtmf_event(*p) >= 0)
                post(peer, ev_new(EV_DTMF, dtmf_event(*p), 0, NULL, NULL));
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    free(k);
    return r;
}

JNIEXPORT jint JNICALL FN(GetCallStatisticsfractionLost)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz; (void)ptr;
    return 0;
}

/* Asks the peer to switch video on or off. */
JNIEXPORT jboolean JNICALL FN(UpdateCall)(JNIEnv *env, jobject thiz, jlong ptr, jboolean video)
{
    core_t *c = CORE(ptr);
    jboolean r = JNI_FALSE;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (c->call && c->call->connected) {
        c->call->update_pending = 1;
        c->call->update_video = video ? 1 : 0;
        c->call->update_from = c;
        post(peer_of(c->call, c), ev_new(EV_UPDATE_REQUEST, video ? 1 : 0, 0, NULL, NULL));
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* Answers the peer's UpdateCall: OnCallUpdated on both sides; when accepted the media restart
 * with the new video state (OnCallStreamsRunning, like after the connect). */
JNIEXPORT jboolean JNICALL FN(AcceptCallUpdate)(JNIEnv *env, jobject thiz, jlong ptr,
        jboolean accept)
{
    core_t *c = CORE(ptr);
    call_t *call;
    jboolean r = JNI_FALSE;
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    call = c->call;
    if (call && call->connected && call->update_pending && call->update_from != c) {
        call->update_pending = 0;
        if (accept)
            call->video = call->update_video;
        post(call->caller, ev_new(EV_UPDATED, call->video, 0, NULL, NULL));
        post(call->callee, ev_new(EV_UPDATED, call->video, 0, NULL, NULL));
        if (accept) {
            post_streams_running(call->caller, call);
            post_streams_running(call->callee, call);
        }
        r = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* Video plumbing: nothing is rendered, the arguments are only recorded. */
JNIEXPORT jboolean JNICALL FN(SetVideoWindowId)(JNIEnv *env, jobject thiz, jlong ptr,
        jobject remote_view, jobject local_view)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->has_remote_view = remote_view != NULL;
    CORE(ptr)->has_local_view = local_view != NULL;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(StartVideoChannel)(JNIEnv *env, jobject thiz, jlong ptr,
        jint camera, jobject remote_view, jobject local_view)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->camera = camera;
    CORE(ptr)->has_remote_view = remote_view != NULL;
    CORE(ptr)->has_local_view = local_view != NULL;
    CORE(ptr)->video_channel = 1;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(StopVideoChannel)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->video_channel = 0;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SwapCamera)(JNIEnv *env, jobject thiz, jlong ptr, jint camera,
        jobject local_view)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->camera = camera;
    CORE(ptr)->has_local_view = local_view != NULL;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SetCameraOutputRotation)(JNIEnv *env, jobject thiz, jlong ptr,
        jint rotation)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    CORE(ptr)->rotation = rotation;
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* No camera: every camera reports orientation 0. */
JNIEXPORT jint JNICALL FN(GetCameraOrientation)(JNIEnv *env, jobject thiz, jlong ptr, jint camera)
{
    (void)env; (void)thiz; (void)ptr; (void)camera;
    return 0;
}

JNIEXPORT jstring JNICALL FN(SendTextMessage)(JNIEnv *env, jobject thiz, jlong ptr, jstring jto,
        jstring jtext)
{
    core_t *c = CORE(ptr), *dest;
    char *to = jdup(env, jto), *text = jdup(env, jtext);
    char id[40];
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    new_message_id(id);
    dest = c->registered ? lookup(to) : NULL;
    if (dest == NULL) {
        post_after_ms(c, ev_new(EV_TEXT_STATUS, 2, 0, id, NULL), TEXT_STATUS_DELAY_MS);
    } else {
        event_t *e = ev_new(EV_NEW_TEXT, 0, 0, c->number, text);
        e->sender = c;
        e->msg_id = strdup(id);
        post(dest, e);
        post_after_ms(c, ev_new(EV_TEXT_STATUS, 1, 0, id, NULL), TEXT_STATUS_DELAY_MS);
    }
    pthread_mutex_unlock(&g_lock);
    free(to);
    free(text);
    return (*env)->NewStringUTF(env, id);
}

/* ================================ CallReportImpl ================================ */

#define RFN(name) Java_net_dalverix_voip_sipengine_CallReportImpl_##name
#define REPORT(p) ((report_t *)(intptr_t)(p))

JNIEXPORT jstring JNICALL RFN(getFrom)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, REPORT(ptr)->from);
}

JNIEXPORT jstring JNICALL RFN(getTo)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, REPORT(ptr)->to);
}

JNIEXPORT jstring JNICALL RFN(getDateTime)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, REPORT(ptr)->date_time);
}

JNIEXPORT jboolean JNICALL RFN(isVideoCall)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return REPORT(ptr)->video ? JNI_TRUE : JNI_FALSE;
}

/* Calls are never recorded. */
JNIEXPORT jboolean JNICALL RFN(getCallRecord)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz; (void)ptr;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL RFN(getDirection)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return REPORT(ptr)->direction;
}

JNIEXPORT jint JNICALL RFN(getCallStatus)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return REPORT(ptr)->status;
}

JNIEXPORT jint JNICALL RFN(getDuration)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return REPORT(ptr)->duration;
}

JNIEXPORT jstring JNICALL RFN(getRecordFile)(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)thiz; (void)ptr;
    return (*env)->NewStringUTF(env, "");
}
