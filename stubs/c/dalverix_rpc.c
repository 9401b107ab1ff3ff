/*
 * Stand-in for libdalverix_rpc-jni.so: the chat server's client library (the natives of
 * net.dalverix.rpc.impl.*) AND, in memory, the chat server itself.  It never dials out:
 * Init only records the server address.
 *
 * The server state (accounts, sign-in codes, uploaded address books, friend statuses, user
 * info, media by uuid, missed offline calls) is shared by every core in the process, so a
 * second core made with DalveRixRPCFactory.instance().createPhoneCore(listener) plays
 * another phone.
 *
 * Settings (environment variables):
 *   DALVERIX_SMS_FILE     CreateUser "sends the SMS" by appending the line "<number> <code>\n"
 *                         to this file; unset: /tmp/dalverix-sms.txt (P_tmpdir/dalverix-sms.txt).
 *   DALVERIX_APP_VERSION  version name GetAppVersionInfo reports (unset: "", no update).
 *   DALVERIX_APP_URL      download URL GetAppVersionInfo reports (unset: "", no update).
 *
 * Answers never come inside a request call: they are queued per core and delivered to the
 * core's listener from RunEventLoop, on the thread that drives the loop.  One mutex guards
 * all state; it is never held while Java code runs (callbacks re-enter these natives).
 *
 * Value objects: the ones built by Java (ContactListImpl(), UserInfoImpl(),
 * ChatMediaResourceImpl()) are freed by their finalize/delete natives; the ones handed to
 * callbacks are owned here and freed on the core's next loop pass.  Every value object is
 * kept in a registry of live objects, so a request or getter given a freed or unknown handle
 * reads nothing from it.
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>

#define SMS_FILE_NAME "dalverix-sms.txt"
#ifndef P_tmpdir
#define P_tmpdir "/tmp"
#endif

/* Codes of RPCStatus, CreateUserStatus, OffLineRequestResault and DalveRixFriend. */
#define ST_FAILED (-1)
#define ST_SUCCESS 0
#define ST_BAD_PAYLOAD 2
#define CU_SUCCESS 0
#define CU_BAD_PARAMS 3
#define CU_UNKNOWN_ERROR 4
#define OLR_SUCCESS 0
#define OLR_NO_DEST (-1)
#define OLR_NOT_ALLOWED (-2)
#define FR_UNCHANGED 0
#define FR_INFO_CHANGED 1

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

static char *xstrdup(const char *s)
{
	char *r;
	size_t n;
	if (!s)
		return NULL;
	n = strlen(s);
	r = malloc(n + 1);
	if (r)
		memcpy(r, s, n + 1);
	return r;
}

static void set_str(char **field, const char *s)
{
	char *copy = xstrdup(s);
	free(*field);
	*field = copy;
}

static int str_eq(const char *a, const char *b)
{
	return a && b && strcmp(a, b) == 0;
}

/* Java string -> malloc'd modified UTF-8 (kept as is, so it round-trips); NULL for null. */
static char *jstr_dup(JNIEnv *env, jstring s)
{
	jsize chars, bytes;
	char *r;
	if (!s)
		return NULL;
	chars = (*env)->GetStringLength(env, s);
	bytes = (*env)->GetStringUTFLength(env, s);
	r = malloc((size_t)bytes + 1);
	if (!r)
		return NULL;
	(*env)->GetStringUTFRegion(env, s, 0, chars, r);
	r[bytes] = 0;
	return r;
}

static jstring new_jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static unsigned char *mem_dup(const unsigned char *p, int n)
{
	unsigned char *r = malloc(n > 0 ? (size_t)n : 1);
	if (r && n > 0)
		memcpy(r, p, (size_t)n);
	return r;
}

static jbyteArray new_jbytes(JNIEnv *env, const unsigned char *p, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a && n > 0)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	return a;
}

static void random_bytes(unsigned char *buf, size_t n)
{
	static unsigned long counter;
	size_t got = 0;
	int fd = open("/dev/urandom", O_RDONLY);
	if (fd >= 0) {
		while (got < n) {
			ssize_t r = read(fd, buf + got, n - got);
			if (r <= 0)
				break;
			got += (size_t)r;
		}
		close(fd);
	}
	if (got < n) {
		/* no /dev/urandom: time, pid and a counter; still unique in this process */
		unsigned long x = (unsigned long)time(NULL) ^ ((unsigned long)getpid() << 16) ^ (++counter * 2654435761UL);
		srand((unsigned)x);
		for (; got < n; got++)
			buf[got] = (unsigned char)(rand() ^ (x >> (got % 8)));
	}
}

/* ------------------------------------------------------------------ value objects */

enum { K_CONTACTS = 1, K_MEDIA, K_USERINFO, K_FRIENDS, K_APPVER };

typedef struct vobj {
	int kind;
	struct vobj *grave_next; /* callback objects waiting to be freed */
} vobj;

typedef struct {
	vobj h;
	int n, cap;
	char **names, **numbers;
} contact_list;

typedef struct {
	vobj h;
	int type, thumb;
	char *number, *uuid, *date;
	unsigned char *data;
	int size, has_data;
} media_res;

typedef struct {
	vobj h;
	char *number, *name, *signature, *email, *token;
	unsigned char *img;
	int img_size, has_img;
	long long img_len;
	int has_len;
	int allow, has_allow;
} user_info;

typedef struct {
	vobj h;
	int n;
	char **numbers;
	int *statuses;
} friend_list;

typedef struct {
	vobj h;
	int type;
	char *version, *url;
} app_version;

static vobj **g_live;
static size_t g_nlive, g_caplive;

/* Caller holds g_lock. */
static void live_add(vobj *o)
{
	if (g_nlive == g_caplive) {
		size_t cap = g_caplive ? g_caplive * 2 : 64;
		vobj **n = realloc(g_live, cap * sizeof *n);
		if (!n)
			return;
		g_live = n;
		g_caplive = cap;
	}
	g_live[g_nlive++] = o;
}

static int live_del(vobj *o)
{
	size_t i;
	for (i = 0; i < g_nlive; i++)
		if (g_live[i] == o) {
			g_live[i] = g_live[--g_nlive];
			return 1;
		}
	return 0;
}

static void *live_get(jlong ptr, int kind)
{
	size_t i;
	vobj *o = (vobj *)(intptr_t)ptr;
	if (!o)
		return NULL;
	for (i = 0; i < g_nlive; i++)
		if (g_live[i] == o)
			return o->kind == kind ? o : NULL;
	return NULL;
}

static void vobj_free(vobj *o)
{
	int i;
	if (!o)
		return;
	switch (o->kind) {
	case K_CONTACTS: {
		contact_list *l = (contact_list *)o;
		for (i = 0; i < l->n; i++) {
			free(l->names[i]);
			free(l->numbers[i]);
		}
		free(l->names);
		free(l->numbers);
		break;
	}
	case K_MEDIA: {
		media_res *m = (media_res *)o;
		free(m->number);
		free(m->uuid);
		free(m->date);
		free(m->data);
		break;
	}
	case K_USERINFO: {
		user_info *u = (user_info *)o;
		free(u->number);
		free(u->name);
		free(u->signature);
		free(u->email);
		free(u->token);
		free(u->img);
		break;
	}
	case K_FRIENDS: {
		friend_list *f = (friend_list *)o;
		for (i = 0; i < f->n; i++)
			free(f->numbers[i]);
		free(f->numbers);
		free(f->statuses);
		break;
	}
	case K_APPVER: {
		app_version *a = (app_version *)o;
		free(a->version);
		free(a->url);
		break;
	}
	}
	free(o);
}

/* Allocates a zeroed value object and registers it.  Caller holds g_lock. */
static void *vobj_new(int kind, size_t size)
{
	vobj *o = calloc(1, size);
	if (!o)
		return NULL;
	o->kind = kind;
	live_add(o);
	return o;
}

/* Unregisters and frees; a handle that is not live is left alone.  Caller holds g_lock. */
static void vobj_release(vobj *o)
{
	if (o && live_del(o))
		vobj_free(o);
}

/* ------------------------------------------------------------------ server state */

typedef struct {
	char *from, *date;
	int video;
} missed_call;

typedef struct user {
	struct user *next;
	char *number;
	int registered;
	char code[16];
	int has_code;
	char *dev_token, *password;
	char *name, *signature, *email, *token;
	int allow_offline;
	unsigned char *img;
	int img_size;
	/* the uploaded address book, with a friend status per entry */
	int ncontacts;
	char **c_names, **c_numbers;
	int *c_status;
	missed_call *missed;
	int nmissed;
} user;

typedef struct media_item {
	struct media_item *next;
	char *uuid, *peer, *date;
	int type;
	unsigned char *data;
	int size;
} media_item;

static user *g_users;
static media_item *g_media;

static user *user_find(const char *number)
{
	user *u;
	if (!number)
		return NULL;
	for (u = g_users; u; u = u->next)
		if (strcmp(u->number, number) == 0)
			return u;
	return NULL;
}

/* For the SIP registrar stand-in (sipua4.c), which looks it up in the process: 1 when the number
 * is a signed-up account with this password. */
__attribute__((visibility("default"))) int dalverix_standin_account_ok(const char *number,
		const char *password)
{
	user *u;
	int ok;
	LOCK();
	u = user_find(number);
	ok = u && u->registered && u->password && password && strcmp(u->password, password) == 0;
	UNLOCK();
	return ok;
}

static user *user_get(const char *number)
{
	user *u = user_find(number);
	if (u || !number)
		return u;
	u = calloc(1, sizeof *u);
	if (!u)
		return NULL;
	u->number = xstrdup(number);
	u->allow_offline = 1;
	u->next = g_users;
	g_users = u;
	return u;
}

static int is_registered(const char *number)
{
	user *u = user_find(number);
	return u && u->registered;
}

/* Tells everyone who has `number` in their address book that this user changed. */
static void mark_changed(const char *number)
{
	user *u;
	int i;
	for (u = g_users; u; u = u->next) {
		if (strcmp(u->number, number) == 0)
			continue;
		for (i = 0; i < u->ncontacts; i++)
			if (str_eq(u->c_numbers[i], number))
				u->c_status[i] = FR_INFO_CHANGED;
	}
}

/* Registered users in u's address book (not u itself, each once); only_changed keeps those
 * whose status is not UnChanged.  Caller holds g_lock. */
static friend_list *friends_of(user *u, int only_changed)
{
	friend_list *f = vobj_new(K_FRIENDS, sizeof(friend_list));
	int i, j;
	if (!f || !u)
		return f;
	f->numbers = calloc((size_t)u->ncontacts + 1, sizeof(char *));
	f->statuses = calloc((size_t)u->ncontacts + 1, sizeof(int));
	if (!f->numbers || !f->statuses)
		return f;
	for (i = 0; i < u->ncontacts; i++) {
		const char *num = u->c_numbers[i];
		int dup = 0;
		if (!num || strcmp(num, u->number) == 0 || !is_registered(num))
			continue;
		if (only_changed && u->c_status[i] == FR_UNCHANGED)
			continue;
		for (j = 0; j < f->n; j++)
			if (strcmp(f->numbers[j], num) == 0) {
				dup = 1;
				if (u->c_status[i] != FR_UNCHANGED)
					f->statuses[j] = u->c_status[i];
			}
		if (dup)
			continue;
		f->numbers[f->n] = xstrdup(num);
		f->statuses[f->n] = u->c_status[i];
		f->n++;
	}
	return f;
}

static user_info *user_info_of(const char *number, user *u)
{
	user_info *i = vobj_new(K_USERINFO, sizeof(user_info));
	if (!i)
		return NULL;
	i->number = xstrdup(number ? number : "");
	i->name = xstrdup(u && u->name ? u->name : "");
	i->signature = xstrdup(u && u->signature ? u->signature : "");
	i->email = xstrdup(u && u->email ? u->email : "");
	i->token = xstrdup(u && u->token ? u->token : "");
	i->img = mem_dup(u ? u->img : NULL, u ? u->img_size : 0);
	i->img_size = u ? u->img_size : 0;
	i->has_img = 1;
	i->img_len = i->img_size;
	i->has_len = 1;
	i->allow = u ? u->allow_offline : 0;
	i->has_allow = 1;
	return i;
}

static const char *sms_file(void)
{
	static char def[512];
	const char *f = getenv("DALVERIX_SMS_FILE");
	if (f && *f)
		return f;
	snprintf(def, sizeof def, "%s/%s", P_tmpdir, SMS_FILE_NAME);
	return def;
}

/* Appends "<number> <code>\n" in one write.  Returns 0 on success. */
static int send_sms(const char *number, const char *code)
{
	char line[1024];
	int n, fd, ok;
	n = snprintf(line, sizeof line, "%s %s\n", number, code);
	if (n < 0 || (size_t)n >= sizeof line)
		return -1;
	fd = open(sms_file(), O_WRONLY | O_CREAT | O_APPEND, 0644);
	if (fd < 0)
		return -1;
	ok = write(fd, line, (size_t)n) == n;
	close(fd);
	return ok ? 0 : -1;
}

static void now_string(char *buf, size_t n)
{
	time_t t = time(NULL);
	struct tm tmv;
	localtime_r(&t, &tmv);
	strftime(buf, n, "%Y-%m-%d %H:%M:%S", &tmv);
}

/* ------------------------------------------------------------------ cores and events */

enum {
	EV_CREATE_USER,
	EV_CHECK_AUTH,
	EV_PUT_CONTACTS,
	EV_FRIEND_CHANGED,
	EV_USER_INFO,
	EV_CHANGE_USER,
	EV_RESET_FRIEND,
	EV_OFFLINE_CALL,
	EV_APP_VERSION,
	EV_UP_PROGRESS,
	EV_DOWN_PROGRESS,
	EV_PUT_MEDIA,
	EV_GET_MEDIA,
	EV_COUNT
};

static const char *const cb_name[EV_COUNT] = {
	"OnCreateUser", "OnCheckAuthCode", "OnPutContacts", "OnGetFriendChangedList",
	"OnGetUserInfo", "OnChangeUserInfo", "OnResetFriendStatus", "OnMakeOffLineCall",
	"OnGetAppVersionInfo", "TransferProgressUpload", "TransferProgressDownload",
	"OnPutMediaResourceStatus", "OnGetMediaResourceStatus"
};

static const char *const cb_sig[EV_COUNT] = {
	"(Lnet/dalverix/rpc/RPCStatus;Lnet/dalverix/rpc/CreateUserStatus;Ljava/lang/String;)V",
	"(Lnet/dalverix/rpc/RPCStatus;I)V",
	"(Lnet/dalverix/rpc/RPCStatus;Lnet/dalverix/rpc/DalveRixFriendList;)V",
	"(Lnet/dalverix/rpc/RPCStatus;Lnet/dalverix/rpc/DalveRixFriendList;)V",
	"(Lnet/dalverix/rpc/RPCStatus;Lnet/dalverix/rpc/UserInfo;)V",
	"(Lnet/dalverix/rpc/RPCStatus;I)V",
	"(Lnet/dalverix/rpc/RPCStatus;I)V",
	"(Lnet/dalverix/rpc/RPCStatus;Lnet/dalverix/rpc/OffLineRequestResault;)V",
	"(Lnet/dalverix/rpc/RPCStatus;Lnet/dalverix/rpc/AppVersionInfo;)V",
	"(Ljava/lang/String;Ljava/lang/String;DDD)V",
	"(Ljava/lang/String;Ljava/lang/String;DDD)V",
	"(ILjava/lang/String;Ljava/lang/String;)V",
	"(ILnet/dalverix/rpc/ChatMediaResource;)V"
};

typedef struct event {
	struct event *next;
	int type, status, ival;
	char *s1, *s2;
	double d1, d2, d3;
	vobj *obj;
} event;

typedef struct core {
	struct core *next_core;
	int dead, busy;
	jobject listener; /* global ref; released once dead and no loop pass is running */
	jclass c_status, c_cus, c_olr, c_uinfo, c_flist, c_media, c_appver;
	jmethodID m_status, m_cus, m_olr, k_uinfo, k_flist, k_media, k_appver;
	jmethodID cb[EV_COUNT];
	event *head, *tail;
	vobj *grave;
	char *server, *auth_number, *auth_password;
	int port;
} core;

/* Cores are never freed (a loop pass or a late call may still name one); delete marks them dead. */
static core *g_cores;

static core *core_find(jlong ptr)
{
	core *c;
	for (c = g_cores; c; c = c->next_core)
		if ((jlong)(intptr_t)c == ptr)
			return c;
	return NULL;
}

static core *core_alive(jlong ptr)
{
	core *c = core_find(ptr);
	return c && !c->dead ? c : NULL;
}

static void event_free(event *e)
{
	free(e->s1);
	free(e->s2);
	if (e->obj) {
		LOCK();
		vobj_release(e->obj);
		UNLOCK();
	}
	free(e);
}

/* Queues an answer (takes s1, s2 and obj).  Caller holds g_lock. */
static void post(core *c, int type, int status, int ival, char *s1, char *s2, vobj *obj)
{
	event *e = calloc(1, sizeof *e);
	if (!e) {
		free(s1);
		free(s2);
		vobj_release(obj);
		return;
	}
	e->type = type;
	e->status = status;
	e->ival = ival;
	e->s1 = s1;
	e->s2 = s2;
	e->obj = obj;
	if (c->tail)
		c->tail->next = e;
	else
		c->head = e;
	c->tail = e;
}

static void post_progress(core *c, int type, const char *peer, const char *uuid, double total, double done)
{
	post(c, type, 0, 0, xstrdup(peer), xstrdup(uuid), NULL);
	if (c->tail && c->tail->type == type) {
		c->tail->d1 = total;
		c->tail->d2 = done;
		c->tail->d3 = 0.0;
	}
}

static void free_grave(core *c)
{
	while (c->grave) {
		vobj *o = c->grave;
		c->grave = o->grave_next;
		vobj_release(o);
	}
}

/* Drops the listener once the core is dead and no loop pass uses it.  Caller holds g_lock. */
static void core_release(JNIEnv *env, core *c)
{
	event *e;
	if (!c->dead || c->busy)
		return;
	while ((e = c->head)) {
		c->head = e->next;
		free(e->s1);
		free(e->s2);
		vobj_release(e->obj);
		free(e);
	}
	c->tail = NULL;
	free_grave(c);
	if (c->listener) {
		(*env)->DeleteGlobalRef(env, c->listener);
		c->listener = NULL;
	}
}

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass l = (*env)->FindClass(env, name), g;
	if (!l)
		return NULL;
	g = (*env)->NewGlobalRef(env, l);
	(*env)->DeleteLocalRef(env, l);
	return g;
}

/* ------------------------------------------------------------------ DalveRixPRCImpl */

#define RPC(name) Java_net_dalverix_rpc_impl_DalveRixPRCImpl_##name

JNIEXPORT jlong JNICALL RPC(newDalveRixPRCImpl)(JNIEnv *env, jobject thiz, jobject listener)
{
	core *c = calloc(1, sizeof *c);
	jclass lcls;
	int i;
	(void)thiz;
	if (!c)
		return 0;
	c->c_status = global_class(env, "net/dalverix/rpc/RPCStatus");
	c->c_cus = c->c_status ? global_class(env, "net/dalverix/rpc/CreateUserStatus") : NULL;
	c->c_olr = c->c_cus ? global_class(env, "net/dalverix/rpc/OffLineRequestResault") : NULL;
	c->c_uinfo = c->c_olr ? global_class(env, "net/dalverix/rpc/impl/UserInfoImpl") : NULL;
	c->c_flist = c->c_uinfo ? global_class(env, "net/dalverix/rpc/impl/DalveRixFriendListImpl") : NULL;
	c->c_media = c->c_flist ? global_class(env, "net/dalverix/rpc/impl/ChatMediaResourceImpl") : NULL;
	c->c_appver = c->c_media ? global_class(env, "net/dalverix/rpc/impl/AppVersionInfoImpl") : NULL;
	lcls = c->c_appver ? (*env)->FindClass(env, "net/dalverix/rpc/DalveRixRPCListener") : NULL;
	if (!lcls)
		goto fail;
	if (!(c->m_status = (*env)->GetStaticMethodID(env, c->c_status, "fromInt", "(I)Lnet/dalverix/rpc/RPCStatus;"))
	    || !(c->m_cus = (*env)->GetStaticMethodID(env, c->c_cus, "fromInt", "(I)Lnet/dalverix/rpc/CreateUserStatus;"))
	    || !(c->m_olr = (*env)->GetStaticMethodID(env, c->c_olr, "fromInt", "(I)Lnet/dalverix/rpc/OffLineRequestResault;"))
	    || !(c->k_uinfo = (*env)->GetMethodID(env, c->c_uinfo, "<init>", "(J)V"))
	    || !(c->k_flist = (*env)->GetMethodID(env, c->c_flist, "<init>", "(J)V"))
	    || !(c->k_media = (*env)->GetMethodID(env, c->c_media, "<init>", "(J)V"))
	    || !(c->k_appver = (*env)->GetMethodID(env, c->c_appver, "<init>", "(J)V")))
		goto fail;
	for (i = 0; i < EV_COUNT; i++)
		if (!(c->cb[i] = (*env)->GetMethodID(env, lcls, cb_name[i], cb_sig[i])))
			goto fail;
	(*env)->DeleteLocalRef(env, lcls);
	c->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	LOCK();
	c->next_core = g_cores;
	g_cores = c;
	UNLOCK();
	return (jlong)(intptr_t)c;
fail:
	/* a missing class or method: report no core (Init then logs "Init failed") */
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (lcls)
		(*env)->DeleteLocalRef(env, lcls);
	{
		jclass *cls[] = { &c->c_status, &c->c_cus, &c->c_olr, &c->c_uinfo, &c->c_flist, &c->c_media, &c->c_appver };
		for (i = 0; i < (int)(sizeof cls / sizeof cls[0]); i++)
			if (*cls[i])
				(*env)->DeleteGlobalRef(env, *cls[i]);
	}
	free(c);
	return 0;
}

JNIEXPORT jboolean JNICALL RPC(Init)(JNIEnv *env, jobject thiz, jlong ptr, jstring server, jint port)
{
	char *s = jstr_dup(env, server);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		free(c->server);
		c->server = s;
		c->port = port;
		s = NULL;
	}
	UNLOCK();
	free(s);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(SetChatAuthInfo)(JNIEnv *env, jobject thiz, jlong ptr, jstring number, jstring password)
{
	char *n = jstr_dup(env, number), *p = jstr_dup(env, password);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		free(c->auth_number);
		free(c->auth_password);
		c->auth_number = n;
		c->auth_password = p;
		n = p = NULL;
	}
	UNLOCK();
	free(n);
	free(p);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(CreateUser)(JNIEnv *env, jobject thiz, jlong ptr, jstring number, jstring dev_token)
{
	char *num = jstr_dup(env, number), *tok = jstr_dup(env, dev_token);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		int rpc = ST_SUCCESS, cu = CU_SUCCESS;
		user *u = (num && *num) ? user_get(num) : NULL;
		if (!num || !*num || strchr(num, ' ') || strchr(num, '\n')) {
			cu = CU_BAD_PARAMS;
		} else if (!u) {
			cu = CU_UNKNOWN_ERROR;
		} else {
			unsigned char r[4];
			unsigned long v;
			char code[16];
			random_bytes(r, sizeof r);
			v = ((unsigned long)r[0] << 24 | (unsigned long)r[1] << 16 | (unsigned long)r[2] << 8 | r[3]) % 1000000UL;
			snprintf(code, sizeof code, "%06lu", v);
			if (send_sms(num, code) != 0) {
				/* the SMS could not go out */
				rpc = ST_FAILED;
				cu = CU_UNKNOWN_ERROR;
			} else {
				memcpy(u->code, code, sizeof code);
				u->has_code = 1;
				set_str(&u->dev_token, tok);
			}
		}
		post(c, EV_CREATE_USER, rpc, cu, xstrdup(num), NULL, NULL);
	}
	UNLOCK();
	free(num);
	free(tok);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(CheckAuthCode)(JNIEnv *env, jobject thiz, jlong ptr, jstring number, jstring dev_token, jstring sms_code)
{
	char *num = jstr_dup(env, number), *tok = jstr_dup(env, dev_token), *code = jstr_dup(env, sms_code);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		user *u = user_find(num);
		int res = -1;
		if (u && u->has_code && str_eq(code, u->code)) {
			int was = u->registered;
			res = 0;
			u->registered = 1;
			u->has_code = 0;
			set_str(&u->password, code);
			if (tok)
				set_str(&u->dev_token, tok);
			if (!u->token)
				u->token = xstrdup(u->dev_token);
			if (!was)
				mark_changed(u->number);
		}
		post(c, EV_CHECK_AUTH, ST_SUCCESS, res, NULL, NULL, NULL);
	}
	UNLOCK();
	free(num);
	free(tok);
	free(code);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(PutContacts)(JNIEnv *env, jobject thiz, jlong ptr, jstring my_number, jlong contacts)
{
	char *me = jstr_dup(env, my_number);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		contact_list *l = live_get(contacts, K_CONTACTS);
		user *u = me ? user_get(me) : NULL;
		if (!l || !u) {
			post(c, EV_PUT_CONTACTS, l ? ST_FAILED : ST_BAD_PAYLOAD, 0, NULL, NULL,
			     (vobj *)vobj_new(K_FRIENDS, sizeof(friend_list)));
		} else {
			/* deep copy now: the Java list may be finalized as soon as this returns */
			int n = l->n, i, j;
			char **names = calloc((size_t)n + 1, sizeof(char *));
			char **numbers = calloc((size_t)n + 1, sizeof(char *));
			int *status = calloc((size_t)n + 1, sizeof(int));
			if (!names || !numbers || !status) {
				free(names);
				free(numbers);
				free(status);
				post(c, EV_PUT_CONTACTS, ST_FAILED, 0, NULL, NULL,
				     (vobj *)vobj_new(K_FRIENDS, sizeof(friend_list)));
			} else {
				for (i = 0; i < n; i++) {
					names[i] = xstrdup(l->names[i]);
					numbers[i] = xstrdup(l->numbers[i]);
					/* a number already in the old book keeps its status; a registered
					 * user new to this book is a new friend, so InfoChanged */
					status[i] = is_registered(numbers[i]) ? FR_INFO_CHANGED : FR_UNCHANGED;
					for (j = 0; j < u->ncontacts; j++)
						if (str_eq(u->c_numbers[j], numbers[i])) {
							status[i] = u->c_status[j];
							break;
						}
				}
				for (j = 0; j < u->ncontacts; j++) {
					free(u->c_names[j]);
					free(u->c_numbers[j]);
				}
				free(u->c_names);
				free(u->c_numbers);
				free(u->c_status);
				u->c_names = names;
				u->c_numbers = numbers;
				u->c_status = status;
				u->ncontacts = n;
				post(c, EV_PUT_CONTACTS, ST_SUCCESS, 0, NULL, NULL, (vobj *)friends_of(u, 0));
			}
		}
	}
	UNLOCK();
	free(me);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(GetFriendChangedList)(JNIEnv *env, jobject thiz, jlong ptr, jstring my_number)
{
	char *me = jstr_dup(env, my_number);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c)
		post(c, EV_FRIEND_CHANGED, ST_SUCCESS, 0, NULL, NULL, (vobj *)friends_of(user_find(me), 1));
	UNLOCK();
	free(me);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(ResetFriendStatus)(JNIEnv *env, jobject thiz, jlong ptr, jstring my_number, jint status)
{
	char *me = jstr_dup(env, my_number);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		user *u = user_find(me);
		int i;
		if (u)
			for (i = 0; i < u->ncontacts; i++)
				u->c_status[i] = status;
		post(c, EV_RESET_FRIEND, ST_SUCCESS, u ? 0 : -1, NULL, NULL, NULL);
	}
	UNLOCK();
	free(me);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(GetUserInfo)(JNIEnv *env, jobject thiz, jlong ptr, jstring number)
{
	char *num = jstr_dup(env, number);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		user *u = user_find(num);
		if (u && u->registered)
			post(c, EV_USER_INFO, ST_SUCCESS, 0, NULL, NULL, (vobj *)user_info_of(num, u));
		else
			post(c, EV_USER_INFO, ST_FAILED, 0, NULL, NULL, (vobj *)user_info_of(num, NULL));
	}
	UNLOCK();
	free(num);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(ChangeUserInfo)(JNIEnv *env, jobject thiz, jlong ptr, jstring my_number, jlong info)
{
	char *me = jstr_dup(env, my_number);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		user_info *i = live_get(info, K_USERINFO);
		user *u = user_find(me);
		if (!i) {
			post(c, EV_CHANGE_USER, ST_BAD_PAYLOAD, -1, NULL, NULL, NULL);
		} else if (!u || !u->registered) {
			post(c, EV_CHANGE_USER, ST_SUCCESS, -1, NULL, NULL, NULL);
		} else {
			/* copied now: the Java object may be finalized right after this call */
			if (i->name)
				set_str(&u->name, i->name);
			if (i->signature)
				set_str(&u->signature, i->signature);
			if (i->email)
				set_str(&u->email, i->email);
			if (i->token)
				set_str(&u->token, i->token);
			if (i->has_allow)
				u->allow_offline = i->allow;
			if (i->has_img) {
				int n = i->img_size;
				if (i->has_len && i->img_len >= 0 && i->img_len < n)
					n = (int)i->img_len;
				free(u->img);
				u->img = mem_dup(i->img, n);
				u->img_size = u->img ? n : 0;
			}
			mark_changed(u->number);
			post(c, EV_CHANGE_USER, ST_SUCCESS, 0, NULL, NULL, NULL);
		}
	}
	UNLOCK();
	free(me);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(MakeOffLineCall)(JNIEnv *env, jobject thiz, jlong ptr, jstring my_number, jstring called, jboolean video)
{
	char *me = jstr_dup(env, my_number), *to = jstr_dup(env, called);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		user *u = user_find(to);
		int res;
		if (!u || !u->registered) {
			res = OLR_NO_DEST;
		} else if (!u->allow_offline) {
			res = OLR_NOT_ALLOWED;
		} else {
			missed_call *m = realloc(u->missed, ((size_t)u->nmissed + 1) * sizeof *m);
			char date[32];
			res = OLR_SUCCESS;
			if (m) {
				now_string(date, sizeof date);
				u->missed = m;
				m[u->nmissed].from = xstrdup(me ? me : "");
				m[u->nmissed].date = xstrdup(date);
				m[u->nmissed].video = video ? 1 : 0;
				u->nmissed++;
			}
		}
		post(c, EV_OFFLINE_CALL, ST_SUCCESS, res, NULL, NULL, NULL);
	}
	UNLOCK();
	free(me);
	free(to);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(GetAppVersionInfo)(JNIEnv *env, jobject thiz, jlong ptr, jint type)
{
	core *c;
	(void)env;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		app_version *a = vobj_new(K_APPVER, sizeof(app_version));
		const char *v = getenv("DALVERIX_APP_VERSION"), *u = getenv("DALVERIX_APP_URL");
		if (a) {
			a->type = type;
			a->version = xstrdup(v ? v : "");
			a->url = xstrdup(u ? u : "");
		}
		post(c, EV_APP_VERSION, ST_SUCCESS, 0, NULL, NULL, (vobj *)a);
	}
	UNLOCK();
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL RPC(CreateUUID)(JNIEnv *env, jobject thiz, jlong ptr)
{
	unsigned char b[16];
	char s[37];
	(void)thiz;
	(void)ptr;
	random_bytes(b, sizeof b);
	b[6] = (unsigned char)((b[6] & 0x0f) | 0x40); /* version 4 */
	b[8] = (unsigned char)((b[8] & 0x3f) | 0x80); /* variant */
	snprintf(s, sizeof s, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
		 b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jboolean JNICALL RPC(PutMediaResource)(JNIEnv *env, jobject thiz, jlong ptr, jstring peer, jstring uuid, jstring date, jlong media)
{
	char *p = jstr_dup(env, peer), *id = jstr_dup(env, uuid), *d = jstr_dup(env, date);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		media_res *m = live_get(media, K_MEDIA);
		int res = -1;
		if (m && id && m->has_data && m->size > 0) {
			/* bytes copied now: the Java object may be finalized right after */
			media_item *it;
			for (it = g_media; it; it = it->next)
				if (strcmp(it->uuid, id) == 0)
					break;
			if (!it && (it = calloc(1, sizeof *it))) {
				it->uuid = xstrdup(id);
				it->next = g_media;
				g_media = it;
			}
			if (it) {
				free(it->data);
				it->data = mem_dup(m->data, m->size);
				it->size = it->data ? m->size : 0;
				it->type = m->type;
				set_str(&it->peer, p);
				set_str(&it->date, d ? d : m->date);
				if (it->data) {
					res = 0;
					post_progress(c, EV_UP_PROGRESS, p, id, it->size, it->size);
				}
			}
		}
		post(c, EV_PUT_MEDIA, 0, res, xstrdup(p), xstrdup(id), NULL);
	}
	UNLOCK();
	free(p);
	free(id);
	free(d);
	return c ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RPC(GetMediaResource)(JNIEnv *env, jobject thiz, jlong ptr, jstring peer, jstring uuid, jstring date, jboolean thumb)
{
	char *p = jstr_dup(env, peer), *id = jstr_dup(env, uuid), *d = jstr_dup(env, date);
	core *c;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (c) {
		media_item *it;
		media_res *m = vobj_new(K_MEDIA, sizeof(media_res));
		int res = -1;
		for (it = g_media; it && id; it = it->next)
			if (strcmp(it->uuid, id) == 0)
				break;
		if (!id)
			it = NULL;
		if (m) {
			m->number = xstrdup(p);
			m->uuid = xstrdup(id);
			m->thumb = thumb ? 1 : 0;
			m->has_data = 1;
			if (it) {
				m->type = it->type;
				m->date = xstrdup(it->date);
				m->data = mem_dup(it->data, it->size);
				m->size = m->data ? it->size : 0;
				res = m->data ? 0 : -1;
			} else {
				m->date = xstrdup(d);
				m->data = mem_dup(NULL, 0);
				m->size = 0;
			}
		}
		if (res == 0)
			post_progress(c, EV_DOWN_PROGRESS, p, id, m->size, m->size);
		post(c, EV_GET_MEDIA, 0, res, NULL, NULL, (vobj *)m);
	}
	UNLOCK();
	free(p);
	free(id);
	free(d);
	return c ? JNI_TRUE : JNI_FALSE;
}

static jobject wrap(JNIEnv *env, jclass cls, jmethodID ctor, vobj *o)
{
	return o ? (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)o) : NULL;
}

static jobject status_obj(JNIEnv *env, core *c, int status)
{
	return (*env)->CallStaticObjectMethod(env, c->c_status, c->m_status, status);
}

static void deliver(JNIEnv *env, core *c, jobject l, event *e)
{
	jmethodID m = c->cb[e->type];
	jobject st = NULL, o = NULL;
	if ((*env)->PushLocalFrame(env, 8) != 0)
		return;
	switch (e->type) {
	case EV_UP_PROGRESS:
	case EV_DOWN_PROGRESS:
	case EV_PUT_MEDIA:
	case EV_GET_MEDIA:
		break;
	default:
		st = status_obj(env, c, e->status);
	}
	if ((*env)->ExceptionCheck(env))
		goto out;
	switch (e->type) {
	case EV_CREATE_USER:
		o = (*env)->CallStaticObjectMethod(env, c->c_cus, c->m_cus, e->ival);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, l, m, st, o, new_jstr(env, e->s1));
		break;
	case EV_CHECK_AUTH:
	case EV_CHANGE_USER:
	case EV_RESET_FRIEND:
		(*env)->CallVoidMethod(env, l, m, st, e->ival);
		break;
	case EV_PUT_CONTACTS:
	case EV_FRIEND_CHANGED:
		o = wrap(env, c->c_flist, c->k_flist, e->obj);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, l, m, st, o);
		break;
	case EV_USER_INFO:
		o = wrap(env, c->c_uinfo, c->k_uinfo, e->obj);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, l, m, st, o);
		break;
	case EV_OFFLINE_CALL:
		o = (*env)->CallStaticObjectMethod(env, c->c_olr, c->m_olr, e->ival);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, l, m, st, o);
		break;
	case EV_APP_VERSION:
		o = wrap(env, c->c_appver, c->k_appver, e->obj);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, l, m, st, o);
		break;
	case EV_UP_PROGRESS:
	case EV_DOWN_PROGRESS:
		(*env)->CallVoidMethod(env, l, m, new_jstr(env, e->s1), new_jstr(env, e->s2), e->d1, e->d2, e->d3);
		break;
	case EV_PUT_MEDIA:
		(*env)->CallVoidMethod(env, l, m, e->ival, new_jstr(env, e->s1), new_jstr(env, e->s2));
		break;
	case EV_GET_MEDIA:
		o = wrap(env, c->c_media, c->k_media, e->obj);
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, l, m, e->ival, o);
		break;
	}
out:
	/* an exception thrown by the app's callback is printed and the loop goes on */
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT jboolean JNICALL RPC(RunEventLoop)(JNIEnv *env, jobject thiz, jlong ptr)
{
	core *c;
	event *e;
	jobject l = NULL;
	(void)thiz;
	LOCK();
	c = core_alive(ptr);
	if (!c) {
		UNLOCK();
		return JNI_FALSE;
	}
	/* objects handed to callbacks in the previous pass */
	free_grave(c);
	e = c->head;
	c->head = c->tail = NULL;
	if (c->listener)
		l = (*env)->NewLocalRef(env, c->listener);
	c->busy++;
	UNLOCK();

	while (e) {
		event *next = e->next;
		int dead;
		LOCK();
		dead = c->dead;
		UNLOCK();
		if (l && !dead)
			deliver(env, c, l, e);
		LOCK();
		if (e->obj && !c->dead) {
			e->obj->grave_next = c->grave;
			c->grave = e->obj;
			e->obj = NULL;
		}
		UNLOCK();
		event_free(e);
		e = next;
	}

	LOCK();
	c->busy--;
	core_release(env, c);
	UNLOCK();
	if (l)
		(*env)->DeleteLocalRef(env, l);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL RPC(delete)(JNIEnv *env, jobject thiz, jlong ptr)
{
	core *c;
	(void)thiz;
	LOCK();
	c = core_find(ptr);
	if (c && !c->dead) {
		c->dead = 1;
		free(c->server);
		free(c->auth_number);
		free(c->auth_password);
		c->server = c->auth_number = c->auth_password = NULL;
		core_release(env, c); /* or at the end of a loop pass still running */
	}
	UNLOCK();
}

/* ------------------------------------------------------------------ ContactListImpl */

#define CL(name) Java_net_dalverix_rpc_impl_ContactListImpl_##name

JNIEXPORT jlong JNICALL CL(newContactListImpl)(JNIEnv *env, jobject thiz)
{
	void *l;
	(void)env;
	(void)thiz;
	LOCK();
	l = vobj_new(K_CONTACTS, sizeof(contact_list));
	UNLOCK();
	return (jlong)(intptr_t)l;
}

JNIEXPORT void JNICALL CL(addContactItem)(JNIEnv *env, jobject thiz, jlong ptr, jstring name, jstring number)
{
	char *na = jstr_dup(env, name), *nu = jstr_dup(env, number);
	contact_list *l;
	(void)thiz;
	LOCK();
	l = live_get(ptr, K_CONTACTS);
	if (l && l->n == l->cap) {
		int cap = l->cap ? l->cap * 2 : 16;
		char **a = realloc(l->names, (size_t)cap * sizeof(char *));
		char **b = a ? realloc(l->numbers, (size_t)cap * sizeof(char *)) : NULL;
		if (a)
			l->names = a;
		if (b) {
			l->numbers = b;
			l->cap = cap;
		}
	}
	if (l && l->n < l->cap) {
		l->names[l->n] = na;
		l->numbers[l->n] = nu;
		l->n++;
		na = nu = NULL;
	}
	UNLOCK();
	free(na);
	free(nu);
}

JNIEXPORT jint JNICALL CL(getContactListSize)(JNIEnv *env, jobject thiz, jlong ptr)
{
	contact_list *l;
	jint n;
	(void)env;
	(void)thiz;
	LOCK();
	l = live_get(ptr, K_CONTACTS);
	n = l ? l->n : 0;
	UNLOCK();
	return n;
}

JNIEXPORT void JNICALL CL(finalize)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)env;
	(void)thiz;
	LOCK();
	vobj_release(live_get(ptr, K_CONTACTS));
	UNLOCK();
}

/* ------------------------------------------------------------------ getters/setters */

/* Field readers copy under the lock and build the Java value after unlocking. */
static jstring get_str_field(JNIEnv *env, jlong ptr, int kind, size_t off)
{
	char *copy = NULL;
	int found = 0;
	vobj *o;
	jstring r;
	LOCK();
	o = live_get(ptr, kind);
	if (o) {
		const char *s = *(char **)((char *)o + off);
		found = s != NULL;
		copy = xstrdup(s);
	}
	UNLOCK();
	if (!found)
		return NULL;
	r = new_jstr(env, copy);
	free(copy);
	return r;
}

static void set_str_field(JNIEnv *env, jlong ptr, int kind, size_t off, jstring s)
{
	char *v = jstr_dup(env, s);
	vobj *o;
	LOCK();
	o = live_get(ptr, kind);
	if (o) {
		char **f = (char **)((char *)o + off);
		free(*f);
		*f = v;
		v = NULL;
	}
	UNLOCK();
	free(v);
}

/* Copies a Java byte[] (NULL for null) at call time. */
static unsigned char *jbytes_dup(JNIEnv *env, jbyteArray a, int *n)
{
	unsigned char *p;
	*n = 0;
	if (!a)
		return NULL;
	*n = (*env)->GetArrayLength(env, a);
	p = malloc(*n > 0 ? (size_t)*n : 1);
	if (p && *n > 0)
		(*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *)p);
	if (!p)
		*n = 0;
	return p;
}

static jbyteArray get_bytes_field(JNIEnv *env, jlong ptr, int kind, size_t data_off, size_t size_off)
{
	unsigned char *copy = NULL;
	int n = 0;
	vobj *o;
	jbyteArray r;
	LOCK();
	o = live_get(ptr, kind);
	if (o) {
		n = *(int *)((char *)o + size_off);
		copy = mem_dup(*(unsigned char **)((char *)o + data_off), n);
		if (!copy)
			n = 0;
	}
	UNLOCK();
	r = new_jbytes(env, copy, n);
	free(copy);
	return r;
}

/* ------------------------------------------------------------------ ChatMediaResourceImpl */

#define MR(name) Java_net_dalverix_rpc_impl_ChatMediaResourceImpl_##name

JNIEXPORT jlong JNICALL MR(newChatMediaResourceImpl)(JNIEnv *env, jobject thiz)
{
	void *m;
	(void)env;
	(void)thiz;
	LOCK();
	m = vobj_new(K_MEDIA, sizeof(media_res));
	UNLOCK();
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL MR(delete)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)env;
	(void)thiz;
	LOCK();
	vobj_release(live_get(ptr, K_MEDIA));
	UNLOCK();
}

JNIEXPORT void JNICALL MR(setDate)(JNIEnv *env, jobject thiz, jlong ptr, jstring s)
{
	(void)thiz;
	set_str_field(env, ptr, K_MEDIA, offsetof(media_res, date), s);
}

JNIEXPORT void JNICALL MR(setUUID)(JNIEnv *env, jobject thiz, jlong ptr, jstring s)
{
	(void)thiz;
	set_str_field(env, ptr, K_MEDIA, offsetof(media_res, uuid), s);
}

JNIEXPORT void JNICALL MR(setType)(JNIEnv *env, jobject thiz, jlong ptr, jint type)
{
	media_res *m;
	(void)env;
	(void)thiz;
	LOCK();
	m = live_get(ptr, K_MEDIA);
	if (m)
		m->type = type;
	UNLOCK();
}

JNIEXPORT void JNICALL MR(setImageData)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray data)
{
	int n;
	unsigned char *p = jbytes_dup(env, data, &n);
	media_res *m;
	(void)thiz;
	LOCK();
	m = live_get(ptr, K_MEDIA);
	if (m) {
		free(m->data);
		m->data = p;
		m->size = n;
		m->has_data = p != NULL;
		p = NULL;
	}
	UNLOCK();
	free(p);
}

JNIEXPORT jstring JNICALL MR(getNumber)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)thiz;
	return get_str_field(env, ptr, K_MEDIA, offsetof(media_res, number));
}

JNIEXPORT jstring JNICALL MR(getUUID)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)thiz;
	return get_str_field(env, ptr, K_MEDIA, offsetof(media_res, uuid));
}

JNIEXPORT jbyteArray JNICALL MR(getImageData)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)thiz;
	return get_bytes_field(env, ptr, K_MEDIA, offsetof(media_res, data), offsetof(media_res, size));
}

/* ------------------------------------------------------------------ UserInfoImpl */

#define UI(name) Java_net_dalverix_rpc_impl_UserInfoImpl_##name

JNIEXPORT jlong JNICALL UI(newUserInfoImpl)(JNIEnv *env, jobject thiz)
{
	void *u;
	(void)env;
	(void)thiz;
	LOCK();
	u = vobj_new(K_USERINFO, sizeof(user_info));
	UNLOCK();
	return (jlong)(intptr_t)u;
}

JNIEXPORT void JNICALL UI(finalize)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)env;
	(void)thiz;
	LOCK();
	vobj_release(live_get(ptr, K_USERINFO));
	UNLOCK();
}

#define UI_STR(Get, Set, field)                                                                  \
	JNIEXPORT jstring JNICALL UI(Get)(JNIEnv *env, jobject thiz, jlong ptr)                    \
	{                                                                                         \
		(void)thiz;                                                                       \
		return get_str_field(env, ptr, K_USERINFO, offsetof(user_info, field));           \
	}                                                                                         \
	JNIEXPORT void JNICALL UI(Set)(JNIEnv *env, jobject thiz, jlong ptr, jstring s)            \
	{                                                                                         \
		(void)thiz;                                                                       \
		set_str_field(env, ptr, K_USERINFO, offsetof(user_info, field), s);               \
	}

UI_STR(getNumber, setNumber, number)
UI_STR(getUserName, setUserName, name)
UI_STR(getSignature, setSignature, signature)
UI_STR(getEmail, setEmail, email)
UI_STR(getDeviceToken, setDeviceToken, token)

JNIEXPORT void JNICALL UI(setHeadImageData)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray data)
{
	int n;
	unsigned char *p = jbytes_dup(env, data, &n);
	user_info *u;
	(void)thiz;
	LOCK();
	u = live_get(ptr, K_USERINFO);
	if (u) {
		free(u->img);
		u->img = p;
		u->img_size = n;
		u->has_img = p != NULL;
		p = NULL;
	}
	UNLOCK();
	free(p);
}

JNIEXPORT void JNICALL UI(setImageDataLen)(JNIEnv *env, jobject thiz, jlong ptr, jlong len)
{
	user_info *u;
	(void)env;
	(void)thiz;
	LOCK();
	u = live_get(ptr, K_USERINFO);
	if (u) {
		u->img_len = len;
		u->has_len = 1;
	}
	UNLOCK();
}

JNIEXPORT void JNICALL UI(setAllowOfflineRequest)(JNIEnv *env, jobject thiz, jlong ptr, jboolean allow)
{
	user_info *u;
	(void)env;
	(void)thiz;
	LOCK();
	u = live_get(ptr, K_USERINFO);
	if (u) {
		u->allow = allow ? 1 : 0;
		u->has_allow = 1;
	}
	UNLOCK();
}

JNIEXPORT jint JNICALL UI(getImageDataLen)(JNIEnv *env, jobject thiz, jlong ptr)
{
	user_info *u;
	jint n = 0;
	(void)env;
	(void)thiz;
	LOCK();
	u = live_get(ptr, K_USERINFO);
	if (u) {
		/* never more than the data there is */
		n = u->img_size;
		if (u->has_len && u->img_len >= 0 && u->img_len < n)
			n = (jint)u->img_len;
	}
	UNLOCK();
	return n;
}

JNIEXPORT jbyteArray JNICALL UI(getHeadImageData)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)thiz;
	return get_bytes_field(env, ptr, K_USERINFO, offsetof(user_info, img), offsetof(user_info, img_size));
}

JNIEXPORT jboolean JNICALL UI(getAllowOfflineRequest)(JNIEnv *env, jobject thiz, jlong ptr)
{
	user_info *u;
	jboolean r = JNI_FALSE;
	(void)env;
	(void)thiz;
	LOCK();
	u = live_get(ptr, K_USERINFO);
	if (u && u->allow)
		r = JNI_TRUE;
	UNLOCK();
	return r;
}

/* ------------------------------------------------------------------ AppVersionInfoImpl */

#define AV(name) Java_net_dalverix_rpc_impl_AppVersionInfoImpl_##name

JNIEXPORT jint JNICALL AV(getType)(JNIEnv *env, jobject thiz, jlong ptr)
{
	app_version *a;
	jint t = 0;
	(void)env;
	(void)thiz;
	LOCK();
	a = live_get(ptr, K_APPVER);
	if (a)
		t = a->type;
	UNLOCK();
	return t;
}

JNIEXPORT jstring JNICALL AV(getVersion)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)thiz;
	return get_str_field(env, ptr, K_APPVER, offsetof(app_version, version));
}

JNIEXPORT jstring JNICALL AV(getDownloadUrl)(JNIEnv *env, jobject thiz, jlong ptr)
{
	(void)thiz;
	return get_str_field(env, ptr, K_APPVER, offsetof(app_version, url));
}

/* ------------------------------------------------------------------ DalveRixFriendListImpl */

#define FL(name) Java_net_dalverix_rpc_impl_DalveRixFriendListImpl_##name

JNIEXPORT jint JNICALL FL(getSize)(JNIEnv *env, jobject thiz, jlong ptr)
{
	friend_list *f;
	jint n = 0;
	(void)env;
	(void)thiz;
	LOCK();
	f = live_get(ptr, K_FRIENDS);
	if (f)
		n = f->n;
	UNLOCK();
	return n;
}

JNIEXPORT jint JNICALL FL(getFriendStatusAtIndex)(JNIEnv *env, jobject thiz, jlong ptr, jint index)
{
	friend_list *f;
	jint s = 0;
	(void)env;
	(void)thiz;
	LOCK();
	f = live_get(ptr, K_FRIENDS);
	if (f && index >= 0 && index < f->n)
		s = f->statuses[index];
	UNLOCK();
	return s;
}

JNIEXPORT jstring JNICALL FL(getFriendNumberAtIndex)(JNIEnv *env, jobject thiz, jlong ptr, jint index)
{
	friend_list *f;
	char *copy = NULL;
	jstring r;
	(void)thiz;
	LOCK();
	f = live_get(ptr, K_FRIENDS);
	if (f && index >= 0 && index < f->n)
		copy = xstrdup(f->numbers[index]);
	UNLOCK();
	r = new_jstr(env, copy);
	free(copy);
	return r;
}
