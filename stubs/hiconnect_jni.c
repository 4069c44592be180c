/* Stand-in for the vendor's native hiconnect SDK (libhiconnect_jni.so), not its code: every native of
 * com.ixtero.easylink.localjni.HiConnect over plain UDP text with stand-in appliances (stubs/device.py).
 * The stack listens on IP:56800; smart config goes to IP:56801. */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define J(name) JNICALL Java_com_ixtero_easylink_localjni_HiConnect_##name
#define STR(s) (*env)->NewStringUTF(env, s)
#define MAX_DEV 64

struct dev { char did[64]; char *json; struct sockaddr_in addr; };

static JavaVM *jvm;
static jobject jcb;
static jmethodID devCb, statusCb, dataCb;
static int sock = -1, seq, ndev;
static volatile int running, smart_on;
static struct sockaddr_in local;
static pthread_t recv_thread, smart_thread;
static char smart_msg[512];
static struct dev devs[MAX_DEV];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *cstr(JNIEnv *env, jstring s, char *buf, size_t n) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, n, "%s", c ? c : "");
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

static char *next(char **p) {
	char *w = *p, *e = strchr(w, ' ');
	if (e) { *e = 0; *p = e + 1; } else *p = w + strlen(w);
	return w;
}

/* call with lock held */
static struct dev *find(const char *did) {
	for (int i = 0; i < ndev; i++)
		if (!strcmp(devs[i].did, did)) return &devs[i];
	return NULL;
}

static void forget_all(void) {
	for (int i = 0; i < ndev; i++) free(devs[i].json);
	ndev = 0;
}

/* records an "on" (json) or "off" (NULL) message; returns the act to report, or -1 for none */
static int device(const char *did, const char *json, struct sockaddr_in *from) {
	int act = -1;
	pthread_mutex_lock(&lock);
	struct dev *d = find(did);
	if (!json) {
		act = 2;
		if (d) { free(d->json); *d = devs[--ndev]; }
	} else if (d) {
		d->addr = *from;
		if (strcmp(d->json, json)) { free(d->json); d->json = strdup(json); act = 1; }
	} else if (ndev < MAX_DEV) {
		d = &devs[ndev++];
		snprintf(d->did, sizeof d->did, "%s", did);
		d->json = strdup(json);
		d->addr = *from;
		act = 0;
	}
	pthread_mutex_unlock(&lock);
	return act;
}

static void handle(JNIEnv *env, char *p, struct sockaddr_in *from) {
	(*env)->PushLocalFrame(env, 8);
	char *cmd = next(&p);
	if (!strcmp(cmd, "on") || !strcmp(cmd, "off")) {
		char *did = next(&p);
		int act = device(did, strcmp(cmd, "on") ? NULL : p, from);
		if (act >= 0)
			(*env)->CallVoidMethod(env, jcb, devCb, STR(did), act, act == 2 ? NULL : STR(p));
	} else if (!strcmp(cmd, "status")) {
		int s = atoi(next(&p)), err = atoi(next(&p));
		char *did = next(&p), *devId = next(&p);
		(*env)->CallVoidMethod(env, jcb, statusCb, s, err, STR(did), STR(devId), STR(p));
	} else if (!strcmp(cmd, "data")) {
		int s = atoi(next(&p));
		char *did = next(&p), *devId = next(&p);
		(*env)->CallVoidMethod(env, jcb, dataCb, s, STR(did), STR(devId), STR(p));
	}
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->PopLocalFrame(env, NULL);
}

static void *recv_loop(void *arg) {
	JNIEnv *env;
	char buf[8192];
	struct sockaddr_in from;
	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	while (running) {
		socklen_t len = sizeof from;
		ssize_t n = recvfrom(sock, buf, sizeof buf - 1, 0, (struct sockaddr *)&from, &len);
		if (n <= 0) continue;
		buf[n] = 0;
		handle(env, buf, &from);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void *smart_loop(void *arg) {
	struct sockaddr_in to = local;
	to.sin_port = htons(56801);
	while (smart_on) {
		sendto(sock, smart_msg, strlen(smart_msg), 0, (struct sockaddr *)&to, sizeof to);
		usleep(200000);
	}
	return NULL;
}

/* sends "cmd SEQ args" to the device DID; returns SEQ, or -1 when not started or DID unknown */
static jint command(JNIEnv *env, jstring jdid, const char *cmd, const char *fmt, ...) {
	char did[64], args[4096], msg[4200];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(args, sizeof args, fmt, ap);
	va_end(ap);
	cstr(env, jdid, did, sizeof did);
	jint ret = -1;
	pthread_mutex_lock(&lock);
	struct dev *d = find(did);
	if (sock >= 0 && d) {
		ret = ++seq;
		snprintf(msg, sizeof msg, "%s %d%s", cmd, ret, args);
		sendto(sock, msg, strlen(msg), 0, (struct sockaddr *)&d->addr, sizeof d->addr);
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint J(start)(JNIEnv *env, jclass c, jstring ip, jobject cb) {
	char addr[64];
	struct timeval tv = { 0, 200000 };
	if (sock >= 0) return -1;
	memset(&local, 0, sizeof local);
	local.sin_family = AF_INET;
	local.sin_port = htons(56800);
	if (inet_pton(AF_INET, cstr(env, ip, addr, sizeof addr), &local.sin_addr) != 1) return -1;
	int s = socket(AF_INET, SOCK_DGRAM, 0);
	if (s < 0 || bind(s, (struct sockaddr *)&local, sizeof local) < 0) { if (s >= 0) close(s); return -1; }
	setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	(*env)->GetJavaVM(env, &jvm);
	jcb = (*env)->NewGlobalRef(env, cb);
	jclass k = (*env)->GetObjectClass(env, cb);
	devCb = (*env)->GetMethodID(env, k, "devCb", "(Ljava/lang/String;ILjava/lang/String;)V");
	statusCb = (*env)->GetMethodID(env, k, "statusCb", "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	dataCb = (*env)->GetMethodID(env, k, "dataCb", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	sock = s;
	running = 1;
	pthread_create(&recv_thread, NULL, recv_loop, NULL);
	return 0;
}

JNIEXPORT jint J(smartStop)(JNIEnv *env, jclass c) {
	if (!smart_on) return -1;
	smart_on = 0;
	pthread_join(smart_thread, NULL);
	return 0;
}

JNIEXPORT jint J(finish)(JNIEnv *env, jclass c) {
	if (sock < 0) return -1;
	J(smartStop)(env, c);
	running = 0;
	pthread_join(recv_thread, NULL);
	pthread_mutex_lock(&lock);
	close(sock);
	sock = -1;
	forget_all();
	pthread_mutex_unlock(&lock);
	(*env)->DeleteGlobalRef(env, jcb);
	return 0;
}

JNIEXPORT jint J(research)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	forget_all();
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint J(smartConfig)(JNIEnv *env, jclass c, jint method, jstring ssid, jint ssidLen, jstring password, jint passwordLen) {
	char s[256], p[256];
	if (sock < 0) return -1;
	J(smartStop)(env, c);
	snprintf(smart_msg, sizeof smart_msg, "config %.*s %.*s", ssidLen, cstr(env, ssid, s, sizeof s),
			passwordLen, cstr(env, password, p, sizeof p));
	smart_on = 1;
	pthread_create(&smart_thread, NULL, smart_loop, NULL);
	return 0;
}

static jint dev_command(JNIEnv *env, jstring did, const char *cmd, jstring devId, jstring json) {
	char d[64], j[4000];
	return command(env, did, cmd, " %s %s", cstr(env, devId, d, sizeof d), cstr(env, json, j, sizeof j));
}

JNIEXPORT jint J(control)(JNIEnv *env, jclass c, jstring did, jstring devId, jstring json) {
	return dev_command(env, did, "control", devId, json);
}

JNIEXPORT jint J(getData)(JNIEnv *env, jclass c, jstring did, jstring devId, jstring json) {
	return dev_command(env, did, "getData", devId, json);
}

JNIEXPORT jint J(reset)(JNIEnv *env, jclass c, jstring did) {
	return command(env, did, "reset", "%s", "");
}

JNIEXPORT jint J(update)(JNIEnv *env, jclass c, jstring did, jint web) {
	return command(env, did, "update", " %d", web);
}

JNIEXPORT jint J(updateHost)(JNIEnv *env, jclass c, jstring did, jstring host, jint port) {
	char h[256];
	return command(env, did, "updateHost", " %s %d", cstr(env, host, h, sizeof h), port);
}

JNIEXPORT jint J(bindGW)(JNIEnv *env, jclass c, jstring did, jstring gwDid, jint port) {
	char g[64];
	return command(env, did, "bindGW", " %s %d", cstr(env, gwDid, g, sizeof g), port);
}
