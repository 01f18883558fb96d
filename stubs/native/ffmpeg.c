/*
 * Stand-in for the DVR vendor's native decoder library libffmpeg.so (the decoder side of the
 * vendor's SDK): a mutex-protected buffer slot table through which libRMNetSDK.so hands frames to
 * Java as int ids, and the natives of com.symetia.avstream.AVStream. A decoder turns the device's
 * "RMV1" run-length RGB565 pictures back into pixels for AVStream.onVideo and passes PCM audio to
 * AVStream.onAudio unless muted; it records received frames (per frame: type u8, subtype u8,
 * reserved u16, length u32 LE, stamp u64 LE, payload), writes its last picture as a 24-bit BMP
 * and plays a recorded file back on its own thread.
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NSLOT 64
#define NDEC 64

static struct {
	unsigned char *p;
	int len;
} slot[NSLOT];
static pthread_mutex_t slotMu = PTHREAD_MUTEX_INITIALIZER;

int AVS_PutBuffer(const unsigned char *data, int len) {
	unsigned char *p;
	int id = -1;
	if (!data || len <= 0 || !(p = malloc(len)))
		return -1;
	memcpy(p, data, len);
	pthread_mutex_lock(&slotMu);
	for (int i = 0; i < NSLOT && id < 0; i++)
		if (!slot[i].p) {
			slot[i].p = p;
			slot[i].len = len;
			id = i + 1;
		}
	pthread_mutex_unlock(&slotMu);
	if (id < 0)
		free(p);
	return id;
}

static const unsigned char *getBuffer(int id, int *len) {
	const unsigned char *p = NULL;
	pthread_mutex_lock(&slotMu);
	if (id > 0 && id <= NSLOT && slot[id - 1].p) {
		p = slot[id - 1].p;
		*len = slot[id - 1].len;
	}
	pthread_mutex_unlock(&slotMu);
	return p;
}

void AVS_FreeBuffer(int id) {
	unsigned char *p = NULL;
	pthread_mutex_lock(&slotMu);
	if (id > 0 && id <= NSLOT) {
		p = slot[id - 1].p;
		slot[id - 1].p = NULL;
	}
	pthread_mutex_unlock(&slotMu);
	free(p);
}

/* A decoder. refs (under dmu) counts the table and every thread using it; the last one frees it.
 * The other fields are guarded by mu. gen changes on StopPlay, PlayFile and CloseHandle, which
 * ends a running file play. */
typedef struct {
	int id, refs, ch, playing, mute, gen, w, h;
	FILE *rec;
	unsigned char *pic;
	jobject obj;
	pthread_mutex_t mu;
} Dec;

typedef struct {
	Dec *d;
	FILE *f;
	int gen;
} Play;

static Dec *dtab[NDEC];
static int lastId;
static pthread_mutex_t dmu = PTHREAD_MUTEX_INITIALIZER;
static jmethodID onVideo, onAudio;
static JavaVM *jvm;

static Dec *get(int id) {
	Dec *d = NULL;
	pthread_mutex_lock(&dmu);
	for (int i = 0; i < NDEC && !d; i++)
		if (dtab[i] && dtab[i]->id == id) {
			d = dtab[i];
			d->refs++;
		}
	pthread_mutex_unlock(&dmu);
	return d;
}

/* Closes the recording, if any; the caller holds d->mu or the last reference. */
static void endRecord(Dec *d) {
	if (d->rec)
		fclose(d->rec);
	d->rec = NULL;
}

static void put(JNIEnv *env, Dec *d) {
	pthread_mutex_lock(&dmu);
	int last = --d->refs == 0;
	pthread_mutex_unlock(&dmu);
	if (last) {
		endRecord(d);
		(*env)->DeleteGlobalRef(env, d->obj);
		pthread_mutex_destroy(&d->mu);
		free(d->pic);
		free(d);
	}
}

static void le(unsigned char *p, unsigned long long v, int n) {
	for (int i = 0; i < n; i++, v >>= 8)
		p[i] = v & 255;
}

static unsigned long long rd(const unsigned char *p, int n) {
	unsigned long long v = 0;
	while (n--)
		v = v << 8 | p[n];
	return v;
}

/* Decodes an "RMV1" picture into RGB565 little-endian bytes, or returns NULL. */
static unsigned char *decode(const unsigned char *b, int len, int *w, int *h) {
	if (len < 16 || memcmp(b, "RMV1", 4))
		return NULL;
	*w = rd(b + 4, 2);
	*h = rd(b + 6, 2);
	int n = *w * *h, i = 0;
	unsigned char *o = n > 0 ? malloc(n * 2) : NULL;
	for (int p = 16; o && p + 3 <= len && i < n; p += 3)
		for (int k = b[p]; k > 0 && i < n; k--, i++) {
			o[2 * i] = b[p + 1];
			o[2 * i + 1] = b[p + 2];
		}
	if (o && i < n) {
		free(o);
		o = NULL;
	}
	return o;
}

/* One received frame: recorded when live (gen < 0), kept as the last picture, and delivered to
 * Java while playing (a file play only while its gen is current). */
static void feed(JNIEnv *env, Dec *d, int type, int sub, const unsigned char *b, int len,
		jlong st, int gen) {
	int w = 0, h = 0, play, ch, mute;
	unsigned char *pix = type >= 1 && type <= 3 ? decode(b, len, &w, &h) : NULL;
	pthread_mutex_lock(&d->mu);
	if (gen < 0 && d->rec) {
		unsigned char hd[16] = { type, sub };
		le(hd + 4, len, 4);
		le(hd + 8, st, 8);
		fwrite(hd, 1, 16, d->rec);
		fwrite(b, 1, len, d->rec);
		fflush(d->rec);
	}
	if (pix) {
		unsigned char *q = d->w * d->h == w * h ? d->pic : realloc(d->pic, w * h * 2);
		if (q) {
			memcpy(q, pix, w * h * 2);
			d->pic = q;
			d->w = w;
			d->h = h;
		}
	}
	play = d->playing && (gen < 0 || gen == d->gen);
	ch = d->ch;
	mute = d->mute;
	pthread_mutex_unlock(&d->mu);
	if (play && (pix || (type == 4 && !mute))) {
		int n = pix ? w * h * 2 : len;
		jbyteArray a = (*env)->NewByteArray(env, n);
		if (a) {
			(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) (pix ? pix : b));
			if (pix)
				(*env)->CallVoidMethod(env, d->obj, onVideo, ch, a, w, h);
			else
				(*env)->CallVoidMethod(env, d->obj, onAudio, ch, a, len);
			(*env)->DeleteLocalRef(env, a);
		}
		if (gen >= 0 && (*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
	free(pix);
}

static int current(Play *p) {
	pthread_mutex_lock(&p->d->mu);
	int r = p->d->gen == p->gen;
	pthread_mutex_unlock(&p->d->mu);
	return r;
}

static long long msSince(const struct timespec *t0) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (t.tv_sec - t0->tv_sec) * 1000LL + (t.tv_nsec - t0->tv_nsec) / 1000000;
}

static void *playMain(void *arg) {
	Play *p = arg;
	JNIEnv *env;
	unsigned char hd[16], *buf = NULL, *q;
	long long s0 = -1;
	struct timespec t0, nap = { 0, 10000000 };
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != 0)
		return NULL;
	while (current(p) && fread(hd, 1, 16, p->f) == 16) {
		unsigned len = rd(hd + 4, 4);
		long long st = rd(hd + 8, 8);
		if (len > (16u << 20) || !(q = realloc(buf, len + 1)))
			break;
		buf = q;
		if (fread(buf, 1, len, p->f) != len)
			break;
		if (s0 < 0) {
			s0 = st;
			clock_gettime(CLOCK_MONOTONIC, &t0);
		}
		while (current(p) && msSince(&t0) < st - s0)
			nanosleep(&nap, NULL);
		if (current(p))
			feed(env, p->d, hd[0], hd[1], buf, len, st, p->gen);
	}
	pthread_mutex_lock(&p->d->mu);
	if (p->d->gen == p->gen)
		p->d->playing = 0;
	pthread_mutex_unlock(&p->d->mu);
	fclose(p->f);
	free(buf);
	put(env, p->d);
	free(p);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static char *jstr(JNIEnv *env, jstring js) {
	const char *c = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
	char *s = c ? strdup(c) : NULL;
	if (c)
		(*env)->ReleaseStringUTFChars(env, js, c);
	return s;
}

static FILE *openPath(JNIEnv *env, jstring path, const char *mode) {
	char *s = jstr(env, path);
	FILE *f = s ? fopen(s, mode) : NULL;
	free(s);
	return f;
}

#define NAT(name) JNIEXPORT jint JNICALL Java_com_symetia_avstream_AVStream_##name

NAT(nOpen)(JNIEnv *env, jobject thiz, jint h, jint ch) {
	Dec *d = get(h);
	if (d) {
		pthread_mutex_lock(&d->mu);
		d->ch = ch;
		pthread_mutex_unlock(&d->mu);
		put(env, d);
		return h;
	}
	if (!onVideo) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		onAudio = (*env)->GetMethodID(env, cls, "onAudio", "(I[BI)V");
		onVideo = (*env)->GetMethodID(env, cls, "onVideo", "(I[BII)V");
		(*env)->DeleteLocalRef(env, cls);
		(*env)->GetJavaVM(env, &jvm);
	}
	if (!onVideo || !onAudio || !(d = calloc(1, sizeof *d)))
		return -1;
	pthread_mutex_init(&d->mu, NULL);
	d->ch = ch;
	d->refs = 1;
	d->obj = (*env)->NewGlobalRef(env, thiz);
	h = -1;
	pthread_mutex_lock(&dmu);
	for (int i = 0; i < NDEC && h < 0; i++)
		if (!dtab[i]) {
			dtab[i] = d;
			h = d->id = ++lastId;
		}
	pthread_mutex_unlock(&dmu);
	if (h < 0)
		put(env, d);
	return h;
}

NAT(nClose)(JNIEnv *env, jobject thiz, jint h) {
	Dec *d = NULL;
	pthread_mutex_lock(&dmu);
	for (int i = 0; i < NDEC; i++)
		if (dtab[i] && dtab[i]->id == h) {
			d = dtab[i];
			dtab[i] = NULL;
		}
	pthread_mutex_unlock(&dmu);
	if (!d)
		return -1;
	pthread_mutex_lock(&d->mu);
	d->playing = 0;
	d->gen++;
	endRecord(d);
	pthread_mutex_unlock(&d->mu);
	put(env, d);
	return 0;
}

/* what: 0 play, 1 mute */
NAT(nSet)(JNIEnv *env, jobject thiz, jint h, jint what, jboolean on) {
	Dec *d = get(h);
	if (!d)
		return -1;
	pthread_mutex_lock(&d->mu);
	if (what)
		d->mute = on;
	else if (!(d->playing = on))
		d->gen++;
	pthread_mutex_unlock(&d->mu);
	put(env, d);
	return 0;
}

NAT(nInput)(JNIEnv *env, jobject thiz, jint h, jint id, jint len, jint type, jint sub,
		jlong st) {
	int n;
	Dec *d = get(h);
	const unsigned char *b = getBuffer(id, &n);
	if (d && b && len > 0)
		feed(env, d, type, sub, b, len < n ? len : n, st, -1);
	if (d)
		put(env, d);
	return d && b ? 0 : -1;
}

NAT(nStartRecord)(JNIEnv *env, jobject thiz, jint h, jstring path) {
	Dec *d = get(h);
	FILE *f = d ? openPath(env, path, "wb") : NULL;
	if (f) {
		pthread_mutex_lock(&d->mu);
		endRecord(d);
		d->rec = f;
		pthread_mutex_unlock(&d->mu);
	}
	if (d)
		put(env, d);
	return f ? 0 : -1;
}

NAT(nStopRecord)(JNIEnv *env, jobject thiz, jint h) {
	Dec *d = get(h);
	if (!d)
		return -1;
	pthread_mutex_lock(&d->mu);
	endRecord(d);
	pthread_mutex_unlock(&d->mu);
	put(env, d);
	return 0;
}

NAT(nCapture)(JNIEnv *env, jobject thiz, jint h, jstring path) {
	Dec *d = get(h);
	int w = 0, ht = 0, r = -1;
	unsigned char *pix = NULL;
	if (!d)
		return -1;
	pthread_mutex_lock(&d->mu);
	if (d->pic && (pix = malloc(d->w * d->h * 2))) {
		w = d->w;
		ht = d->h;
		memcpy(pix, d->pic, w * ht * 2);
	}
	pthread_mutex_unlock(&d->mu);
	put(env, d);
	int rs = (w * 3 + 3) & ~3;
	unsigned char hd[54] = { 'B', 'M' }, *row = pix ? calloc(1, rs) : NULL;
	FILE *f = row ? openPath(env, path, "wb") : NULL;
	if (f) {
		le(hd + 2, 54 + rs * ht, 4);
		le(hd + 10, 54, 4);
		le(hd + 14, 40, 4);
		le(hd + 18, w, 4);
		le(hd + 22, ht, 4);
		le(hd + 26, 1, 2);
		le(hd + 28, 24, 2);
		le(hd + 34, rs * ht, 4);
		le(hd + 38, 2835, 4);
		le(hd + 42, 2835, 4);
		r = fwrite(hd, 1, 54, f) == 54 ? 0 : -1;
		for (int y = ht - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				unsigned v = rd(pix + 2 * (y * w + x), 2), r5 = v >> 11, g6 = v >> 5 & 63,
						b5 = v & 31;
				row[3 * x] = b5 << 3 | b5 >> 2;
				row[3 * x + 1] = g6 << 2 | g6 >> 4;
				row[3 * x + 2] = r5 << 3 | r5 >> 2;
			}
			if (fwrite(row, 1, rs, f) != (size_t) rs)
				r = -1;
		}
		if (fclose(f))
			r = -1;
	}
	free(row);
	free(pix);
	return r;
}

NAT(nPlayFile)(JNIEnv *env, jobject thiz, jint h, jstring path) {
	pthread_t th;
	pthread_attr_t at;
	Dec *d = get(h);
	Play *p = d ? malloc(sizeof *p) : NULL;
	FILE *f = p ? openPath(env, path, "rb") : NULL;
	if (!f) {
		free(p);
		if (d)
			put(env, d);
		return -1;
	}
	p->d = d;
	p->f = f;
	pthread_mutex_lock(&d->mu);
	p->gen = ++d->gen;
	d->playing = 1;
	pthread_mutex_unlock(&d->mu);
	pthread_attr_init(&at);
	pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
	int r = pthread_create(&th, &at, playMain, p);
	pthread_attr_destroy(&at);
	if (r) {
		fclose(f);
		free(p);
		put(env, d);
		return -1;
	}
	return 0;
}
