/*
 * libVideoDecoder: the natives of com.obnonor.ipcamapplet.codec.VideoDecoder (decode the camera's
 * H.264 or MPEG-4 frames into the two RGB bitmaps that Java draws) and of
 * com.obnonor.ipcamapplet.stream.RecordToAVI (copy the camera's video and mu-law sound into an
 * AVI file), over FFmpeg.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

/* Codes of VideoDecoder.decoderError() */
#define ERROR_NO_CODEC            -1
#define ERROR_ALLOC_CODEC_CONTEXT -2
#define ERROR_OPEN_CODEC          -3
#define ERROR_ALLOC_FRAME1        -4
#define ERROR_ALLOC_FRAME2        -5

#define FORMAT_MPEG4 1

/* ---------------------------------------------------------------- decoder */

static pthread_mutex_t dec_lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *dec_ctx;
static AVFrame *dec_frame;
static AVPacket *dec_packet;
static struct SwsContext *dec_sws;
static uint8_t *dec_out[2];
static int dec_width, dec_height;

static void free_decoder(void)
{
	avcodec_free_context(&dec_ctx);
	av_frame_free(&dec_frame);
	av_packet_free(&dec_packet);
	sws_freeContext(dec_sws);
	dec_sws = NULL;
}

JNIEXPORT jint JNICALL Java_com_obnonor_ipcamapplet_codec_VideoDecoder_openDecoder(
		JNIEnv *env, jclass cls, jint width, jint height, jint format, jobjectArray output)
{
	int ret = 0;
	const AVCodec *codec = avcodec_find_decoder(format == FORMAT_MPEG4 ? AV_CODEC_ID_MPEG4 : AV_CODEC_ID_H264);

	pthread_mutex_lock(&dec_lock);
	free_decoder();
	if (!codec) {
		ret = ERROR_NO_CODEC;
	} else if (!(dec_ctx = avcodec_alloc_context3(codec))) {
		ret = ERROR_ALLOC_CODEC_CONTEXT;
	} else {
		/* one frame in, one picture out */
		dec_ctx->thread_count = 1;
		dec_ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
		if (avcodec_open2(dec_ctx, codec, NULL) < 0)
			ret = ERROR_OPEN_CODEC;
		else if (!(dec_frame = av_frame_alloc()))
			ret = ERROR_ALLOC_FRAME1;
		else if (!(dec_packet = av_packet_alloc()))
			ret = ERROR_ALLOC_FRAME2;
	}
	if (ret < 0) {
		free_decoder();
	} else {
		dec_width = width;
		dec_height = height;
		for (int i = 0; i < 2; i++)
			dec_out[i] = (*env)->GetDirectBufferAddress(env, (*env)->GetObjectArrayElement(env, output, i));
	}
	pthread_mutex_unlock(&dec_lock);
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ipcamapplet_codec_VideoDecoder_decode(
		JNIEnv *env, jclass cls, jbyteArray data, jint length, jint bufferPtr)
{
	jboolean written = JNI_FALSE;

	pthread_mutex_lock(&dec_lock);
	if (dec_ctx && length > 0 && av_new_packet(dec_packet, length) == 0) {
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)dec_packet->data);
		if (avcodec_send_packet(dec_ctx, dec_packet) == 0) {
			while (avcodec_receive_frame(dec_ctx, dec_frame) == 0) {
				uint8_t *dst[4] = { dec_out[bufferPtr & 1] };
				int dst_linesize[4] = { dec_width * 3 };

				dec_sws = sws_getCachedContext(dec_sws, dec_frame->width, dec_frame->height,
						dec_frame->format, dec_width, dec_height, AV_PIX_FMT_RGB24,
						SWS_BILINEAR, NULL, NULL, NULL);
				if (dec_sws && sws_scale(dec_sws, (const uint8_t * const *)dec_frame->data,
						dec_frame->linesize, 0, dec_frame->height, dst, dst_linesize) > 0)
					written = JNI_TRUE;
			}
		}
		av_packet_unref(dec_packet);
	}
	pthread_mutex_unlock(&dec_lock);
	return written;
}

JNIEXPORT void JNICALL Java_com_obnonor_ipcamapplet_codec_VideoDecoder_closeDecoder(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&dec_lock);
	free_decoder();
	pthread_mutex_unlock(&dec_lock);
}

/* ---------------------------------------------------------------- recorder */

/* inputType of RecordToAVI.setVideoParam; any other value is H.264 */
#define INPUT_MPEG4 4
/* the AVI is timed in ticks of at least 1/30 s: a frame's tick comes from the time it arrives */
#define MIN_TICKS_PER_SECOND 30

static pthread_mutex_t rec_lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *rec_ctx;
static AVStream *rec_video, *rec_audio;
static int rec_width, rec_height, rec_frame_rate, rec_input_type;
static int rec_sample_rate, rec_channels;
static int64_t rec_start_us, rec_last_tick, rec_samples;
static int rec_key_seen;

static int64_t now_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

static void free_recorder(void)
{
	if (rec_ctx) {
		avio_closep(&rec_ctx->pb);
		avformat_free_context(rec_ctx);
		rec_ctx = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_obnonor_ipcamapplet_stream_RecordToAVI_setVideoParam(
		JNIEnv *env, jclass cls, jint width, jint height, jint frameRate, jint inputType)
{
	rec_width = width;
	rec_height = height;
	rec_frame_rate = frameRate;
	rec_input_type = inputType;
}

/* audioType 1 is mu-law, the only sound the camera sends; its bit rate follows from the sample rate */
JNIEXPORT void JNICALL Java_com_obnonor_ipcamapplet_stream_RecordToAVI_setAudioParam(
		JNIEnv *env, jclass cls, jint bitRate, jint sampleRate, jint channel, jint audioType)
{
	rec_sample_rate = sampleRate;
	rec_channels = channel;
}

/* 0 when open; 1 without the AVI format, 2 without a context or streams, 3 when the file can't be written */
JNIEXPORT jint JNICALL Java_com_obnonor_ipcamapplet_stream_RecordToAVI_openRecorder(
		JNIEnv *env, jclass cls, jstring path)
{
	const AVOutputFormat *format = av_guess_format("avi", NULL, NULL);
	const char *file;
	int ret = 0;

	if (!format)
		return 1;
	pthread_mutex_lock(&rec_lock);
	free_recorder();
	file = (*env)->GetStringUTFChars(env, path, NULL);
	if (avformat_alloc_output_context2(&rec_ctx, format, NULL, file) < 0
			|| !(rec_video = avformat_new_stream(rec_ctx, NULL))
			|| !(rec_audio = avformat_new_stream(rec_ctx, NULL))) {
		ret = 2;
	} else {
		AVCodecParameters *video = rec_video->codecpar, *audio = rec_audio->codecpar;
		int ticks = rec_frame_rate > MIN_TICKS_PER_SECOND ? rec_frame_rate : MIN_TICKS_PER_SECOND;

		video->codec_type = AVMEDIA_TYPE_VIDEO;
		video->codec_id = rec_input_type == INPUT_MPEG4 ? AV_CODEC_ID_MPEG4 : AV_CODEC_ID_H264;
		video->width = rec_width;
		video->height = rec_height;
		rec_video->time_base = (AVRational){ 1, ticks };

		audio->codec_type = AVMEDIA_TYPE_AUDIO;
		audio->codec_id = AV_CODEC_ID_PCM_MULAW;
		audio->sample_rate = rec_sample_rate;
		av_channel_layout_default(&audio->ch_layout, rec_channels);
		audio->bits_per_coded_sample = 8;
		audio->block_align = rec_channels;
		audio->bit_rate = (int64_t)rec_sample_rate * 8 * rec_channels;
		rec_audio->time_base = (AVRational){ 1, rec_sample_rate };

		if (avio_open(&rec_ctx->pb, file, AVIO_FLAG_WRITE) < 0 || avformat_write_header(rec_ctx, NULL) < 0)
			ret = 3;
	}
	(*env)->ReleaseStringUTFChars(env, path, file);
	if (ret)
		free_recorder();
	rec_last_tick = -1;
	rec_samples = 0;
	rec_key_seen = 0;
	pthread_mutex_unlock(&rec_lock);
	return ret;
}

static jboolean write_packet(JNIEnv *env, AVStream *stream, jbyteArray data, jint len, int64_t pts, int key)
{
	AVPacket *packet = av_packet_alloc();
	int ok = packet && len > 0 && av_new_packet(packet, len) == 0;

	if (ok) {
		(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)packet->data);
		packet->stream_index = stream->index;
		packet->pts = packet->dts = pts;
		if (key)
			packet->flags |= AV_PKT_FLAG_KEY;
		ok = av_write_frame(rec_ctx, packet) == 0;
	}
	av_packet_free(&packet);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Stream copy of one camera frame. The file begins at the first key frame; each frame's tick is
 * the time it arrives since then, so the file plays at the real speed whatever frameRate said
 * (the AVI muxer fills skipped ticks). The camera's timestamps are not used: frames left over from
 * an earlier recording would open a gap.
 */
JNIEXPORT jboolean JNICALL Java_com_obnonor_ipcamapplet_stream_RecordToAVI_writeVideoFrame(
		JNIEnv *env, jclass cls, jint len, jboolean keyFrame, jbyteArray data, jint seconds, jint microseconds)
{
	jboolean ok = JNI_FALSE;

	pthread_mutex_lock(&rec_lock);
	if (rec_ctx && !rec_key_seen && !keyFrame) {
		ok = JNI_TRUE;
	} else if (rec_ctx) {
		int64_t now = now_us(), tick;

		if (!rec_key_seen) {
			rec_key_seen = 1;
			rec_start_us = now;
		}
		tick = av_rescale_q(now - rec_start_us, AV_TIME_BASE_Q, rec_video->time_base);
		if (tick <= rec_last_tick)
			tick = rec_last_tick + 1;
		rec_last_tick = tick;
		ok = write_packet(env, rec_video, data, len, tick, keyFrame);
	}
	pthread_mutex_unlock(&rec_lock);
	return ok;
}

/* mu-law sound, one byte a sample, from the first key frame on */
JNIEXPORT jboolean JNICALL Java_com_obnonor_ipcamapplet_stream_RecordToAVI_writeAudioFrame(
		JNIEnv *env, jclass cls, jint len, jbyteArray data)
{
	jboolean ok = JNI_FALSE;

	pthread_mutex_lock(&rec_lock);
	if (rec_ctx && !rec_key_seen) {
		ok = JNI_TRUE;
	} else if (rec_ctx) {
		int64_t pts = av_rescale_q(rec_samples, (AVRational){ 1, rec_sample_rate }, rec_audio->time_base);

		rec_samples += len / rec_channels;
		ok = write_packet(env, rec_audio, data, len, pts, 1);
	}
	pthread_mutex_unlock(&rec_lock);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ipcamapplet_stream_RecordToAVI_closeRecorder(JNIEnv *env, jclass cls)
{
	jboolean ok;

	pthread_mutex_lock(&rec_lock);
	ok = rec_ctx && av_write_trailer(rec_ctx) == 0;
	free_recorder();
	pthread_mutex_unlock(&rec_lock);
	return ok;
}
