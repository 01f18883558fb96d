/*
 * Stand-in for the DVR vendor's native network SDK libRMNetSDK.so (a device): plays the vehicle's
 * DVR reached directly or through the transmit server. Sign-ins and PTZ commands are printed to
 * stderr and appended to the file that the environment variable RMNETSDK_LOG names, if set. Each started channel runs a thread that every 100 ms sends one picture (176x144,
 * "RMV1" header then run-length RGB565: per-channel background, the 1-based channel number, a
 * moving bar; the centre pixel always shows the background) and, while its sound is on, 100 ms of
 * 8 kHz 16-bit mono PCM tone to DvrNet.MyFrameCallbackFunc, passing the frame as a slot id of
 * libffmpeg.so's buffer table.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

int AVS_PutBuffer(const unsigned char *data, int len);
void AVS_FreeBuffer(int id);

#define W 176
#define H 144
#define NCH 16
#define MAXS 64

/* Channel backgrounds in RGB565: red, green, blue, yellow, cyan, magenta, orange, purple, teal,
 * maroon, dark green, navy, olive, grey, pink, spring green. */
static const unsigned short BG[NCH] = { 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0xFC00,
		0x801F, 0x0410, 0x8000, 0x0400, 0x0010, 0x8400, 0x8410, 0xF810, 0x07F0 };
/* 3x5 digits, one octal digit per row, top row first. */
static const unsigned short FONT[10] = { 075557, 026227, 071747, 071717, 055711, 074717, 074757,
		071111, 075757, 075717 };

/* Prints what the device got, to stderr and to RMNETSDK_LOG's file. */
static void say(const char *fmt, ...) {
	va_list ap;
	const char *path = getenv("RMNETSDK_LOG");
	FILE *f = path ? fopen(path, "a") : NULL;
	va_start(ap, fmt);
	vfprintf(stderr, fmt, ap);
	va_end(ap);
	if (f) {
		va_start(ap, fmt);
		vfprintf(f, fmt, ap);
		va_end(ap);
		fclose(f);
	}
}

typedef struct Sess Sess;
typedef struct {
	Sess *s;
	int ch;
	volatile int stop;
	pthread_t th;
} Chan;
struct Sess {
	int id, refs; /* the table and each channel thread hold a reference */
	jobject obj;
	volatile char sound[NCH];
	Chan *chan[NCH];
};

static JavaVM *jvm;
static jmethodID cbId;
static Sess *tab[MAXS];
static int lastId;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

static Sess *find(int h) {
	for (int i = 0; i < MAXS; i++)
		if (tab[i] && tab[i]->id == h)
			return tab[i];
	return NULL;
}

static void unref(JNIEnv *env, Sess *s) {
	pthread_mutex_lock(&mu);
	int last = --s->refs == 0;
	pthread_mutex_unlock(&mu);
	if (last) {
		(*env)->DeleteGlobalRef(env, s->obj);
		free(s);
	}
}

static void str(JNIEnv *env, jstring js, char *buf, size_t n) {
	buf[0] = 0;
	if (js) {
		const char *c = (*env)->GetStringUTFChars(env, js, NULL);
		if (c) {
			snprintf(buf, n, "%s", c);
			(*env)->ReleaseStringUTFChars(env, js, c);
		}
	}
}

static void fill(unsigned short *px, int x0, int y0, int w, int h, unsigned short c) {
	for (int y = y0; y < y0 + h; y++)
		for (int x = x0; x < x0 + w; x++)
			px[y * W + x] = c;
}

/* Draws and run-length encodes one picture into out; returns its length. */
static int makePicture(unsigned char *out, int ch, unsigned seq) {
	static const int scale = 8;
	unsigned short px[W * H], bg = BG[ch];
	int n = ch + 1, nd = n >= 10 ? 2 : 1, i, r = bg >> 11, g = bg >> 5 & 63, b = bg & 31;
	unsigned char *p = out + 16;
	fill(px, 0, 0, W, H, bg);
	for (int pass = 0; pass < 2; pass++) /* black shadow, then the white digits */
		for (int k = 0; k < nd; k++) {
			int d = nd == 2 && k == 0 ? n / 10 : n % 10, off = pass ? 0 : 2;
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 3; col++)
					if (FONT[d] >> (14 - row * 3 - col) & 1)
						fill(px, 8 + k * 32 + col * scale + off, 8 + row * scale + off,
								scale, scale, pass ? 0xFFFF : 0);
		}
	fill(px, seq * 8 % (W - 24), 116, 24, 20, 2 * r + g + 2 * b > 80 ? 0 : 0xFFFF);
	memcpy(out, "RMV1", 4);
	unsigned v[6] = { W, H, ch, 0, seq & 0xFFFF, seq >> 16 };
	for (i = 0; i < 6; i++) {
		out[4 + 2 * i] = v[i] & 255;
		out[5 + 2 * i] = v[i] >> 8 & 255;
	}
	for (i = 0; i < W * H;) {
		int run = 1;
		while (run < 255 && i + run < W * H && px[i + run] == px[i])
			run++;
		*p++ = run;
		*p++ = px[i] & 255;
		*p++ = px[i] >> 8;
		i += run;
	}
	return p - out;
}

static void deliver(JNIEnv *env, Chan *c, int type, const unsigned char *d, int len, jlong st) {
	int id = AVS_PutBuffer(d, len);
	if (id <= 0)
		return;
	(*env)->CallIntMethod(env, c->s->obj, cbId, c->s->id, type, 0, c->ch, id, len, st);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	AVS_FreeBuffer(id);
}

static void *chanMain(void *arg) {
	Chan *c = arg;
	JNIEnv *env;
	unsigned char *buf = malloc(16 + W * H * 3), pcm[1600];
	struct timespec t0, next, now;
	if (!buf || (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != 0) {
		free(buf);
		return NULL;
	}
	clock_gettime(CLOCK_MONOTONIC, &t0);
	next = t0;
	for (unsigned seq = 0; !c->stop; seq++) {
		clock_gettime(CLOCK_MONOTONIC, &now);
		jlong st = (now.tv_sec - t0.tv_sec) * 1000LL + (now.tv_nsec - t0.tv_nsec) / 1000000;
		deliver(env, c, seq % 10 == 0 ? 1 : 2, buf, makePicture(buf, c->ch, seq), st);
		if (c->s->sound[c->ch] && !c->stop) {
			for (int i = 0; i < 800; i++) { /* sine by Bhaskara's approximation, no libm */
				int ph = (400 + 100 * c->ch) * (seq % 10 * 800 + i) % 8000;
				double t = (ph % 4000) / 4000.0, v = 16 * t * (1 - t) / (5 - 4 * t * (1 - t));
				short s = (short) (ph < 4000 ? 6000 * v : -6000 * v);
				pcm[2 * i] = s & 255;
				pcm[2 * i + 1] = (s >> 8) & 255;
			}
			deliver(env, c, 4, pcm, sizeof pcm, st);
		}
		if ((next.tv_nsec += 100000000) >= 1000000000) {
			next.tv_nsec -= 1000000000;
			next.tv_sec++;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	free(buf);
	unref(env, c->s);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static jint newSess(JNIEnv *env, jobject thiz) {
	Sess *s = calloc(1, sizeof *s);
	int h = -1;
	if (!s)
		return -1;
	if (!cbId) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		cbId = (*env)->GetMethodID(env, cls, "MyFrameCallbackFunc", "(IIIIIIJ)I");
		(*env)->DeleteLocalRef(env, cls);
	}
	memset((char *) s->sound, 1, NCH);
	s->obj = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_lock(&mu);
	for (int i = 0; i < MAXS && cbId && h < 0; i++)
		if (!tab[i]) {
			tab[i] = s;
			s->refs = 1;
			h = s->id = ++lastId;
		}
	pthread_mutex_unlock(&mu);
	if (h < 0) {
		(*env)->DeleteGlobalRef(env, s->obj);
		free(s);
	}
	return h;
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_login(JNIEnv *env, jobject thiz, jstring ip,
		jint port, jstring user, jstring pass) {
	char sip[256], su[256];
	str(env, ip, sip, sizeof sip);
	str(env, user, su, sizeof su);
	int h = sip[0] && port > 0 ? newSess(env, thiz) : -1;
	if (h > 0)
		say("RMNetSDK: login device=%s:%d user=%s handle=%d\n", sip, port, su, h);
	else
		say("RMNetSDK: login device=%s:%d user=%s failed\n", sip, port, su);
	return h;
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_CMSLogin(JNIEnv *env, jobject thiz,
		jint devType, jstring dvrIp, jint dvrPort, jstring user, jstring pass, jstring transIp,
		jint transPort) {
	char term[256], su[256], tip[256];
	str(env, dvrIp, term, sizeof term);
	str(env, user, su, sizeof su);
	str(env, transIp, tip, sizeof tip);
	int h = newSess(env, thiz);
	say("RMNetSDK: CMSLogin devType=%d terminal=%s dvrPort=%d user=%s transmit=%s:%d "
			"handle=%d\n", devType, term, dvrPort, su, tip, transPort, h);
	return h;
}

static void stopChan(Chan *c) {
	if (c && pthread_equal(c->th, pthread_self()))
		pthread_detach(c->th); /* stopped from its own callback: it ends by itself, c is kept */
	else if (c) {
		pthread_join(c->th, NULL);
		free(c);
	}
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_Logout(JNIEnv *env, jobject thiz, jint h) {
	Sess *s = NULL;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < MAXS; i++)
		if (tab[i] && tab[i]->id == h) {
			s = tab[i];
			tab[i] = NULL;
		}
	pthread_mutex_unlock(&mu);
	if (!s)
		return -1;
	for (int i = 0; i < NCH; i++)
		if (s->chan[i])
			s->chan[i]->stop = 1;
	for (int i = 0; i < NCH; i++)
		stopChan(s->chan[i]);
	unref(env, s);
	say("RMNetSDK: Logout handle=%d\n", h);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_RealPlay(JNIEnv *env, jobject thiz, jint h,
		jint ch, jint streamType) {
	int r = -1;
	pthread_mutex_lock(&mu);
	Sess *s = find(h);
	if (s && ch >= 0 && ch < NCH) {
		r = 0;
		if (!s->chan[ch]) {
			Chan *c = calloc(1, sizeof *c);
			if (c) {
				c->s = s;
				c->ch = ch;
			}
			if (c && pthread_create(&c->th, NULL, chanMain, c) == 0) {
				s->chan[ch] = c;
				s->refs++;
			} else {
				free(c);
				r = -1;
			}
		}
	}
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_StopRealPlay(JNIEnv *env, jobject thiz,
		jint h, jint ch) {
	Chan *c = NULL;
	int r = -1;
	pthread_mutex_lock(&mu);
	Sess *s = find(h);
	if (s && ch >= 0 && ch < NCH) {
		c = s->chan[ch];
		s->chan[ch] = NULL;
		if (c)
			c->stop = 1;
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	stopChan(c);
	return r;
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_SetStreamSound(JNIEnv *env, jobject thiz,
		jint h, jint ch, jint streamType, jboolean on) {
	int r = -1;
	pthread_mutex_lock(&mu);
	Sess *s = find(h);
	if (s && ch >= 0 && ch < NCH) {
		s->sound[ch] = on ? 1 : 0;
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_symetia_net_DvrNet_PTZControl(JNIEnv *env, jobject thiz, jint h,
		jint ch, jint cmd) {
	say("RMNetSDK: PTZControl handle=%d channel=%d cmd=%d\n", h, ch, cmd);
	return 0;
}
