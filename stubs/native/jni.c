/*
 * Stand-in for the native libraries that JniFfmpeg loads (sonydnaffmpeg, sonydiva,
 * sonypfdivawrapper, sonydnajni): this file is libsonydnajni, which does all the work with
 * Debian's FFmpeg libraries. It implements the native methods of sony.sdna.jniffmpeg.JniFfmpeg.
 *
 * Each JniFfmpeg object gets a slot in a table; the slot number (1-based) is kept in the
 * object's mFormatCtx field. A slot holds that object's lock, its open file and its cancel
 * flag. Slots are reused but never freed, so a slot pointer stays valid for the process.
 * Every call on an object takes its lock, except nativeSetCancelForDivaOutput, which only
 * takes the table lock for a moment to set the flag.
 */
#include <jni.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

typedef struct {
    pthread_mutex_t lock;
    int used;
    atomic_int cancel;
    AVFormatContext *fmt;
    AVCodecContext *dec;
    int vs;
    int64_t dur_us;
    AVRational rate;
} State;

typedef struct {
    int64_t duration, frames;
    int width, height, rnum, rden, tbnum, tbden, vs, seektop, profile;
    char format[32], date[32], codec[64];
} Info;

static pthread_mutex_t tab_lock = PTHREAD_MUTEX_INITIALIZER;
static State **tab;
static int ntab;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

/* ---- per-object state ---- */

static int handle_of(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, c, "mFormatCtx", "I"));
}

static State *slot(int h) /* call with tab_lock held */
{
    return (h > 0 && h <= ntab && tab[h - 1]->used) ? tab[h - 1] : NULL;
}

/* Returns the object's state with its lock held, or NULL. */
static State *lock_state(JNIEnv *env, jobject obj)
{
    int h = handle_of(env, obj);
    pthread_mutex_lock(&tab_lock);
    State *s = slot(h);
    pthread_mutex_unlock(&tab_lock);
    if (!s)
        return NULL;
    pthread_mutex_lock(&s->lock);
    if (!s->used) { /* finished meanwhile */
        pthread_mutex_unlock(&s->lock);
        return NULL;
    }
    return s;
}

static void close_file(State *s)
{
    avcodec_free_context(&s->dec);
    avformat_close_input(&s->fmt);
    s->vs = -1;
    s->dur_us = 0;
}

/* ---- Java fields ---- */

static void set_fields(JNIEnv *env, jobject obj, const Info *in)
{
    jclass c = (*env)->GetObjectClass(env, obj);
#define SETI(n, v) (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, c, n, "I"), v)
#define SETJ(n, v) (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, n, "J"), v)
#define SETS(n, v) (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, n, "Ljava/lang/String;"), \
                                          (*env)->NewStringUTF(env, v))
    SETJ("mDuration", in->duration);
    SETI("mWidth", in->width);
    SETI("mHeight", in->height);
    SETJ("mFrameNum", in->frames);
    SETI("mFrameRateNum", in->rnum);
    SETI("mFrameRateDen", in->rden);
    SETI("mTimeBaseNum", in->tbnum);
    SETI("mTimeBaseDen", in->tbden);
    SETI("mVideoStream", in->vs);
    SETI("mSeekToTop", in->seektop);
    SETI("mProfile", in->profile);
    SETS("mFormat", in->format);
    SETS("mDate", in->date);
    SETS("mCodec", in->codec);
}

/* ---- probing ---- */

static const char *ext_of(const char *path)
{
    const char *dot = strrchr(path, '.'), *sl = strrchr(path, '/');
    return (dot && (!sl || dot > sl)) ? dot + 1 : "";
}

static void upper_copy(char *dst, size_t n, const char *src, size_t len)
{
    size_t i;
    for (i = 0; i + 1 < n && i < len && src[i]; i++)
        dst[i] = (src[i] >= 'a' && src[i] <= 'z') ? src[i] - 32 : src[i];
    dst[i] = 0;
}

static void format_name(AVFormatContext *fmt, const char *path, char *out, size_t n)
{
    const char *name = fmt->iformat->name, *ext = ext_of(path);
    if (!strncmp(name, "mov,", 4)) {
        AVDictionaryEntry *e = av_dict_get(fmt->metadata, "major_brand", NULL, 0);
        const char *b = e ? e->value : "";
        if (!strncasecmp(b, "3gp", 3) || !strcasecmp(ext, "3gp")) snprintf(out, n, "3GP");
        else if (!strncasecmp(b, "3g2", 3) || !strcasecmp(ext, "3g2")) snprintf(out, n, "3G2");
        else if (!strncmp(b, "qt", 2) || !strcasecmp(ext, "mov")) snprintf(out, n, "MOV");
        else snprintf(out, n, "MP4");
    } else if (*ext) {
        upper_copy(out, n, ext, strlen(ext));
    } else {
        upper_copy(out, n, name, strcspn(name, ","));
    }
}

/* creation_time of the container (or video stream) as y/m/d h:m:s; 0 when there is none. */
static int creation_time(AVFormatContext *fmt, int vs, int t[6])
{
    AVDictionaryEntry *e = av_dict_get(fmt->metadata, "creation_time", NULL, 0);
    if (!e && vs >= 0)
        e = av_dict_get(fmt->streams[vs]->metadata, "creation_time", NULL, 0);
    return e && sscanf(e->value, "%d-%d-%d%*c%d:%d:%d", &t[0], &t[1], &t[2], &t[3], &t[4], &t[5]) == 6;
}

/* Opens path and fills info; keeps the file open in s when s is not NULL. */
static int probe(const char *path, Info *in, State *s)
{
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    const AVCodec *codec = NULL;
    AVPacket *pkt = NULL;
    int vs, t[6], ret = -1;

    memset(in, 0, sizeof(*in));
    if (avformat_open_input(&fmt, path, NULL, NULL) < 0)
        return -1;
    if (avformat_find_stream_info(fmt, NULL) < 0 ||
        (vs = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0 ||
        !(dec = avcodec_alloc_context3(codec)) ||
        avcodec_parameters_to_context(dec, fmt->streams[vs]->codecpar) < 0 ||
        avcodec_open2(dec, codec, NULL) < 0) {
        ret = -2;
        goto out;
    }
    AVStream *st = fmt->streams[vs];
    AVRational rate = st->avg_frame_rate.num && st->avg_frame_rate.den ? st->avg_frame_rate : st->r_frame_rate;
    in->duration = st->duration > 0 ? av_rescale_q(st->duration, st->time_base, AV_TIME_BASE_Q)
                 : fmt->duration > 0 ? fmt->duration : 0;
    in->width = st->codecpar->width;
    in->height = st->codecpar->height;
    in->frames = st->nb_frames > 0 ? st->nb_frames
               : rate.den ? av_rescale(in->duration, rate.num, (int64_t)rate.den * AV_TIME_BASE) : 0;
    in->rnum = rate.num;
    in->rden = rate.den;
    in->tbnum = st->time_base.num;
    in->tbden = st->time_base.den;
    in->vs = vs;
    format_name(fmt, path, in->format, sizeof(in->format));
    if (creation_time(fmt, vs, t))
        snprintf(in->date, sizeof(in->date), "%04d/%02d/%02d %02d:%02d:%02d", t[0], t[1], t[2], t[3], t[4], t[5]);
    switch (st->codecpar->codec_id) {
    case AV_CODEC_ID_MPEG4: snprintf(in->codec, sizeof(in->codec), "MPEG-4"); in->profile = 1; break;
    case AV_CODEC_ID_H263: snprintf(in->codec, sizeof(in->codec), "H.263"); in->profile = 1; break;
    case AV_CODEC_ID_H264: snprintf(in->codec, sizeof(in->codec), "AVC"); in->profile = 1; break;
    default: snprintf(in->codec, sizeof(in->codec), "%s", codec->name);
    }
    pkt = av_packet_alloc();
    for (int i = 0; pkt && i < 10000 && av_read_frame(fmt, pkt) >= 0; i++) {
        int mine = pkt->stream_index == vs;
        if (mine)
            in->seektop = (pkt->flags & AV_PKT_FLAG_KEY) != 0;
        av_packet_unref(pkt);
        if (mine)
            break;
    }
    av_packet_free(&pkt);
    ret = 0;
    if (s) {
        s->fmt = fmt;
        s->dec = dec;
        s->vs = vs;
        s->dur_us = in->duration;
        s->rate = rate;
        return 0;
    }
out:
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    if (ret < 0)
        memset(in, 0, sizeof(*in));
    return ret;
}

/* ---- decoding ---- */

/* Puts into out the keyframe at or before ts (key_only) or the frame shown at ts. */
static int decode_at(State *s, int64_t ts, int key_only, AVFrame *out)
{
    AVStream *st = s->fmt->streams[s->vs];
    int64_t fdur = s->rate.num && s->rate.den ? av_rescale_q(1, av_inv_q(s->rate), st->time_base) : 0;
    int64_t last = AV_NOPTS_VALUE;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *f = av_frame_alloc();
    int got = 0, done = 0, eof = 0, ret = -5;

    if (!pkt || !f)
        goto out;
    if (avformat_seek_file(s->fmt, s->vs, INT64_MIN, ts, ts, 0) < 0 &&
        av_seek_frame(s->fmt, s->vs, ts, AVSEEK_FLAG_BACKWARD) < 0)
        goto out;
    avcodec_flush_buffers(s->dec);
    while (!done && !eof) {
        if (av_read_frame(s->fmt, pkt) < 0) {
            eof = 1;
            avcodec_send_packet(s->dec, NULL);
        } else {
            int mine = pkt->stream_index == s->vs;
            if (mine)
                avcodec_send_packet(s->dec, pkt);
            av_packet_unref(pkt);
            if (!mine)
                continue;
        }
        while (!done && avcodec_receive_frame(s->dec, f) >= 0) {
            int64_t pts = f->best_effort_timestamp;
            if (got && pts != AV_NOPTS_VALUE && pts > ts) {
                done = 1; /* the frame held in out is the one shown at ts */
            } else {
                av_frame_unref(out);
                av_frame_move_ref(out, f);
                got = 1;
                last = pts;
                done = key_only || (pts != AV_NOPTS_VALUE && fdur > 0 && pts + fdur > ts);
            }
            av_frame_unref(f);
        }
    }
    ret = !got ? -5 : (!done && last != AV_NOPTS_VALUE && fdur > 0 && last + fdur <= ts) ? -4 : 0;
out:
    av_packet_free(&pkt);
    av_frame_free(&f);
    return ret;
}

/* The DIVA step: picture processing selected by the five flags. This stand-in passes the pixels
 * through unchanged. Only a call with a flag on goes through it; a cancel asked before or during
 * the step is taken (and cleared) here. */
static int diva_step(AVFrame *pic, const jboolean flags[5], int threads, atomic_int *cancel)
{
    (void)pic; (void)threads;
    if (!(flags[0] || flags[1] || flags[2] || flags[3] || flags[4]))
        return 0;
    return atomic_exchange(cancel, 0) ? -99 : 0;
}

/* Scales src to w x h in pix_fmt. */
static AVFrame *scale(const AVFrame *src, int w, int h, enum AVPixelFormat pf)
{
    AVFrame *dst = av_frame_alloc();
    struct SwsContext *sws = sws_getContext(src->width, src->height, src->format, w, h, pf,
                                            SWS_BICUBIC, NULL, NULL, NULL);
    if (dst) {
        dst->width = w;
        dst->height = h;
        dst->format = pf;
    }
    if (!dst || !sws || av_frame_get_buffer(dst, 0) < 0 ||
        sws_scale(sws, (const uint8_t *const *)src->data, src->linesize, 0, src->height,
                  dst->data, dst->linesize) <= 0)
        av_frame_free(&dst);
    sws_freeContext(sws);
    return dst;
}

/* Encodes pic with the given encoder and writes it to path. */
static int write_picture(AVFrame *pic, enum AVCodecID id, const char *path)
{
    const AVCodec *c = avcodec_find_encoder(id);
    AVCodecContext *enc = c ? avcodec_alloc_context3(c) : NULL;
    AVPacket *pkt = av_packet_alloc();
    FILE *fp = NULL;
    int ret = -6;

    if (!enc || !pkt)
        goto out;
    enc->width = pic->width;
    enc->height = pic->height;
    enc->pix_fmt = pic->format;
    enc->time_base = (AVRational){1, 25};
    if (id == AV_CODEC_ID_MJPEG) {
        enc->color_range = AVCOL_RANGE_JPEG;
        enc->flags |= AV_CODEC_FLAG_QSCALE;
        enc->global_quality = pic->quality = 2 * FF_QP2LAMBDA;
    }
    pic->pts = 0;
    if (avcodec_open2(enc, c, NULL) < 0 || avcodec_send_frame(enc, pic) < 0 ||
        avcodec_send_frame(enc, NULL) < 0 || avcodec_receive_packet(enc, pkt) < 0)
        goto out;
    if (!(fp = fopen(path, "wb")))
        goto out;
    ret = fwrite(pkt->data, 1, pkt->size, fp) == (size_t)pkt->size ? 0 : -6;
    if (fclose(fp) != 0)
        ret = -6;
    if (ret < 0)
        remove(path);
out:
    av_packet_free(&pkt);
    avcodec_free_context(&enc);
    return ret;
}

/* ---- EXIF ---- */

static uint8_t *put16(uint8_t *p, unsigned v) { p[0] = v >> 8; p[1] = v; return p + 2; }
static uint8_t *put32(uint8_t *p, uint32_t v) { p = put16(p, v >> 16); return put16(p, v & 0xffff); }
static uint8_t *entry(uint8_t *p, unsigned tag, unsigned type, uint32_t count, uint32_t value)
{
    p = put16(p, tag);
    p = put16(p, type);
    p = put32(p, count);
    return put32(p, type == 3 ? value << 16 : value); /* a SHORT sits in the first two bytes */
}

/* Builds an APP1 Exif segment (big-endian TIFF): IFD0 with resolution, DateTime and the Exif IFD
 * pointer; Exif IFD with version, DateTimeOriginal, DateTimeDigitized, colour and size tags.
 * Returns its length. */
static int exif_segment(uint8_t *seg, const char *dt /* 19 chars */, int w, int h)
{
    const uint32_t ifd0 = 8, exif = ifd0 + 2 + 6 * 12 + 4, data = exif + 2 + 8 * 12 + 4;
    uint8_t *p = seg + 10; /* the TIFF header follows FFE1, the length and "Exif\0\0" */
    memcpy(seg, "\xff\xe1\0\0Exif\0\0", 10);
    memcpy(p, "MM\0\x2a", 4);
    p = put32(p + 4, ifd0);
    p = put16(p, 6);                            /* IFD0 */
    p = entry(p, 0x011a, 5, 1, data);           /* XResolution 72/1 */
    p = entry(p, 0x011b, 5, 1, data + 8);       /* YResolution 72/1 */
    p = entry(p, 0x0128, 3, 1, 2);              /* ResolutionUnit: inch */
    p = entry(p, 0x0132, 2, 20, data + 16);     /* DateTime */
    p = entry(p, 0x0213, 3, 1, 1);              /* YCbCrPositioning: centred */
    p = entry(p, 0x8769, 4, 1, exif);           /* Exif IFD pointer */
    p = put32(p, 0);
    p = put16(p, 8);                            /* Exif IFD */
    p = entry(p, 0x9000, 7, 4, 0x30323330);     /* ExifVersion "0230" */
    p = entry(p, 0x9003, 2, 20, data + 36);     /* DateTimeOriginal */
    p = entry(p, 0x9004, 2, 20, data + 56);     /* DateTimeDigitized */
    p = entry(p, 0x9101, 7, 4, 0x01020300);     /* ComponentsConfiguration YCbCr */
    p = entry(p, 0xa000, 7, 4, 0x30313030);     /* FlashpixVersion "0100" */
    p = entry(p, 0xa001, 3, 1, 1);              /* ColorSpace sRGB */
    p = entry(p, 0xa002, 4, 1, w);              /* PixelXDimension */
    p = entry(p, 0xa003, 4, 1, h);              /* PixelYDimension */
    p = put32(p, 0);
    for (int i = 0; i < 2; i++)
        p = put32(put32(p, 72), 1);
    for (int i = 0; i < 3; i++, p += 20) {
        memcpy(p, dt, 19);
        p[19] = 0;
    }
    put16(seg + 2, (unsigned)(p - seg - 2));
    return (int)(p - seg);
}

/* Width and height from the JPEG's SOF segment; 0 when none is found. */
static int jpeg_size(const uint8_t *in, long n, int *w, int *h)
{
    for (long i = 2; i + 9 <= n && in[i] == 0xff; i += 2 + (in[i + 2] << 8 | in[i + 3])) {
        int m = in[i + 1];
        if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
            *h = in[i + 5] << 8 | in[i + 6];
            *w = in[i + 7] << 8 | in[i + 8];
            return *w > 0 && *h > 0;
        }
    }
    return 0;
}

static int write_exif(const char *video, const char *picture)
{
    AVFormatContext *fmt = NULL;
    char dt[32] = "";
    int t[6];
    if (avformat_open_input(&fmt, video, NULL, NULL) >= 0) {
        int vs = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
        if (creation_time(fmt, vs, t))
            snprintf(dt, sizeof(dt), "%04d:%02d:%02d %02d:%02d:%02d", t[0], t[1], t[2], t[3], t[4], t[5]);
        avformat_close_input(&fmt);
    }
    if (!*dt) {
        struct stat sb;
        struct tm tm;
        time_t when = stat(video, &sb) == 0 ? sb.st_mtime : time(NULL);
        strftime(dt, sizeof(dt), "%Y:%m:%d %H:%M:%S", localtime_r(&when, &tm));
    }

    FILE *fp = fopen(picture, "rb");
    if (!fp)
        return -1;
    fseek(fp, 0, SEEK_END);
    long n = ftell(fp);
    uint8_t *in = n > 4 ? malloc(n) : NULL, *out = in ? malloc(n + 512) : NULL;
    int w = 0, h = 0;
    rewind(fp);
    int ok = out && fread(in, 1, n, fp) == (size_t)n && in[0] == 0xff && in[1] == 0xd8 &&
             jpeg_size(in, n, &w, &h);
    fclose(fp);
    if (!ok) {
        free(in);
        free(out);
        return -2;
    }
    /* SOI, our APP1, then the input's segments minus any old Exif APP1. */
    long i = 2, o = 2;
    memcpy(out, in, 2);
    o += exif_segment(out + o, dt, w, h);
    while (i + 4 <= n && in[i] == 0xff && in[i + 1] >= 0xe0 && in[i + 1] <= 0xef) {
        long len = 2 + (in[i + 2] << 8 | in[i + 3]);
        if (i + len > n)
            break;
        if (!(in[i + 1] == 0xe1 && len >= 10 && !memcmp(in + i + 4, "Exif", 4))) {
            memcpy(out + o, in + i, len);
            o += len;
        }
        i += len;
    }
    memcpy(out + o, in + i, n - i);
    o += n - i;
    ok = (fp = fopen(picture, "wb")) != NULL;
    if (ok) {
        ok = fwrite(out, 1, o, fp) == (size_t)o;
        ok = fclose(fp) == 0 && ok;
    }
    free(in);
    free(out);
    return ok ? 0 : -3;
}

/* ---- native methods ---- */

#define FN(name) JNICALL Java_sony_sdna_jniffmpeg_JniFfmpeg_##name

JNIEXPORT jint FN(nativeInit)(JNIEnv *env, jobject obj)
{
    int h = handle_of(env, obj), i;
    State *s;
    pthread_mutex_lock(&tab_lock);
    if (!slot(h)) {
        for (i = 0; i < ntab && tab[i]->used; i++)
            ;
        if (i == ntab) {
            State **nt = realloc(tab, (ntab + 1) * sizeof(*tab));
            s = calloc(1, sizeof(*s));
            if (!nt || !s) {
                if (nt)
                    tab = nt;
                free(s);
                pthread_mutex_unlock(&tab_lock);
                return -1;
            }
            tab = nt;
            pthread_mutex_init(&s->lock, NULL);
            s->vs = -1;
            tab[ntab++] = s;
        }
        tab[i]->used = 1;
        atomic_store(&tab[i]->cancel, 0);
        h = i + 1;
    }
    s = slot(h);
    pthread_mutex_unlock(&tab_lock);

    pthread_mutex_lock(&s->lock);
    close_file(s);
    Info in;
    memset(&in, 0, sizeof(in));
    set_fields(env, obj, &in);
    jclass c = (*env)->GetObjectClass(env, obj);
    const char *zero_j[] = {"mPrePosition", "mPreFrameNo", "mPreIndex"};
    for (i = 0; i < 3; i++)
        SETJ(zero_j[i], 0);
    SETI("mCodecCtx", 0);
    SETI("mFormatCtx", h);
    pthread_mutex_unlock(&s->lock);
    return 0;
}

JNIEXPORT jint FN(nativeFinish)(JNIEnv *env, jobject obj)
{
    State *s = lock_state(env, obj);
    if (!s)
        return 0;
    close_file(s);
    pthread_mutex_lock(&tab_lock);
    s->used = 0;
    atomic_store(&s->cancel, 0);
    pthread_mutex_unlock(&tab_lock);
    jclass c = (*env)->GetObjectClass(env, obj);
    SETI("mFormatCtx", 0);
    pthread_mutex_unlock(&s->lock);
    return 0;
}

JNIEXPORT jint FN(nativeOpen)(JNIEnv *env, jobject obj, jstring path, jint type)
{
    State *s = lock_state(env, obj);
    Info in;
    int ret = -1;
    if (!s)
        return -1;
    close_file(s);
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    memset(&in, 0, sizeof(in));
    if (p) {
        ret = probe(p, &in, s);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    set_fields(env, obj, &in);
    pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT jint FN(nativeClose)(JNIEnv *env, jobject obj)
{
    State *s = lock_state(env, obj);
    if (s) {
        close_file(s);
        pthread_mutex_unlock(&s->lock);
    }
    return 0;
}

JNIEXPORT jint FN(nativeGetThumbnail)(JNIEnv *env, jobject obj, jlong position, jlong frameUnit,
                                      jboolean activeOnly, jint width, jint height, jstring save_name,
                                      jint originalWidth, jboolean isSR, jboolean isDeblockDering,
                                      jboolean isNR, jboolean isATR, jboolean isTaste,
                                      jint threadNum, jint threadCount)
{
    State *s = lock_state(env, obj);
    AVFrame *frame = NULL, *pic = NULL;
    const char *name = NULL;
    int ret;

    if (!s)
        return -1;
    if (!s->fmt) { ret = -1; goto out; }
    if (frameUnit == 0 || !save_name) { ret = -2; goto out; }
    const char *ext = NULL;
    name = (*env)->GetStringUTFChars(env, save_name, NULL);
    ext = name ? ext_of(name) : "";
    enum AVCodecID id = !strcasecmp(ext, "jpg") || !strcasecmp(ext, "jpeg") ? AV_CODEC_ID_MJPEG
                      : !strcasecmp(ext, "bmp") ? AV_CODEC_ID_BMP : AV_CODEC_ID_NONE;
    if (id == AV_CODEC_ID_NONE) { ret = -3; goto out; }

    int64_t target = position / frameUnit;
    if (target < 0 || (s->dur_us > 0 && target >= s->dur_us)) { ret = -4; goto out; }
    AVStream *st = s->fmt->streams[s->vs];
    int64_t ts = av_rescale_q_rnd(target, AV_TIME_BASE_Q, st->time_base, AV_ROUND_NEAR_INF);
    if (st->start_time != AV_NOPTS_VALUE)
        ts += st->start_time;
    if (!(frame = av_frame_alloc())) { ret = -5; goto out; }
    if ((ret = decode_at(s, ts, activeOnly, frame)) < 0)
        goto out;

    int sw = frame->width, sh = frame->height, w = sw, h = sh;
    if (originalWidth > 0) {
        w = (int)((int64_t)sw * originalWidth / 100);
        h = (int)((int64_t)sh * originalWidth / 100);
    } else if (width > 0 && height > 0) {
        w = width;
        h = height;
    } else if (width > 0) {
        w = width;
        h = (int)(((int64_t)sh * width + sw / 2) / sw);
    } else if (height > 0) {
        h = height;
        w = (int)(((int64_t)sw * height + sh / 2) / sh);
    }
    w = w < 1 ? 1 : w;
    h = h < 1 ? 1 : h;
    if (!(pic = scale(frame, w, h, id == AV_CODEC_ID_MJPEG ? AV_PIX_FMT_YUVJ420P : AV_PIX_FMT_BGR24))) {
        ret = -5;
        goto out;
    }
    const jboolean flags[5] = {isSR, isDeblockDering, isNR, isATR, isTaste};
    if ((ret = diva_step(pic, flags, threadNum, &s->cancel)) < 0)
        goto out;
    ret = write_picture(pic, id, name);
out:
    if (name)
        (*env)->ReleaseStringUTFChars(env, save_name, name);
    av_frame_free(&frame);
    av_frame_free(&pic);
    pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT jint FN(nativeGetProperty)(JNIEnv *env, jobject obj, jstring path)
{
    State *s = lock_state(env, obj);
    Info in;
    int ret = -1;
    memset(&in, 0, sizeof(in));
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (p) {
        ret = probe(p, &in, NULL);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    set_fields(env, obj, &in);
    if (s)
        pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT jint FN(nativeWriteExif)(JNIEnv *env, jobject obj, jstring video, jstring picture)
{
    State *s = lock_state(env, obj);
    int ret = -1;
    const char *v = video ? (*env)->GetStringUTFChars(env, video, NULL) : NULL;
    const char *p = picture ? (*env)->GetStringUTFChars(env, picture, NULL) : NULL;
    if (v && p)
        ret = write_exif(v, p);
    if (v)
        (*env)->ReleaseStringUTFChars(env, video, v);
    if (p)
        (*env)->ReleaseStringUTFChars(env, picture, p);
    if (s)
        pthread_mutex_unlock(&s->lock);
    return ret;
}

JNIEXPORT jint FN(nativeSetCancelForDivaOutput)(JNIEnv *env, jobject obj)
{
    int h = handle_of(env, obj);
    pthread_mutex_lock(&tab_lock);
    State *s = slot(h);
    if (s)
        atomic_store(&s->cancel, 1);
    pthread_mutex_unlock(&tab_lock);
    return s ? 0 : -1;
}
