/*
 * Stand-in for the native library "firefly", which cannot be had here. It implements the five
 * native methods of com.obrezo.apollo.aac.NativeAACDecoder by handing on to Debian's libfaad
 * (libfaad-dev). Handles are ints, so the decoders are kept in a table and a handle is its index
 * plus one (zero means setup failed). Decoded PCM is 16-bit, interleaved, native byte order.
 * The Maven build compiles it with gcc into target/native/libfirefly.so.
 */
#include <jni.h>
#include <neaacdec.h>
#include <pthread.h>
#include <string.h>

#define MAX_DECODERS 16

typedef struct {
	NeAACDecHandle faad;      /* NULL when the slot is free */
	int initialized;          /* NeAACDecInit has seen the first ADTS header */
	unsigned long sampleRate; /* of the last decoded frame, or from the init */
	unsigned char channels;
} Decoder;

static Decoder decoders[MAX_DECODERS];
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

static NeAACDecHandle openFaad(void) {
	NeAACDecHandle faad = NeAACDecOpen();
	if (faad != NULL) {
		NeAACDecConfigurationPtr config = NeAACDecGetCurrentConfiguration(faad);
		config->outputFormat = FAAD_FMT_16BIT;
		config->downMatrix = 0;
		NeAACDecSetConfiguration(faad, config);
	}
	return faad;
}

static Decoder *lookup(jint handle) {
	if (handle < 1 || handle > MAX_DECODERS || decoders[handle - 1].faad == NULL) {
		return NULL;
	}
	return &decoders[handle - 1];
}

JNIEXPORT jint JNICALL Java_com_obrezo_apollo_aac_NativeAACDecoder_setup(JNIEnv *env, jobject self) {
	jint handle = 0;
	pthread_mutex_lock(&tableLock);
	for (int i = 0; i < MAX_DECODERS; i++) {
		if (decoders[i].faad == NULL) {
			NeAACDecHandle faad = openFaad();
			if (faad != NULL) {
				memset(&decoders[i], 0, sizeof(Decoder));
				decoders[i].faad = faad;
				handle = i + 1;
			}
			break;
		}
	}
	pthread_mutex_unlock(&tableLock);
	return handle;
}

JNIEXPORT void JNICALL Java_com_obrezo_apollo_aac_NativeAACDecoder_updateChannelConfiguration(JNIEnv *env, jobject self, jint handle) {
	Decoder *decoder = lookup(handle);
	if (decoder == NULL || !decoder->initialized) {
		return; /* not known yet: the fields stay zero */
	}
	jclass clazz = (*env)->GetObjectClass(env, self);
	jfieldID sampleRateField = (*env)->GetFieldID(env, clazz, "sampleRate", "I");
	jfieldID channelsField = (*env)->GetFieldID(env, clazz, "channels", "I");
	if (sampleRateField == NULL || channelsField == NULL) {
		return; /* NoSuchFieldError is pending */
	}
	(*env)->SetIntField(env, self, sampleRateField, (jint) decoder->sampleRate);
	(*env)->SetIntField(env, self, channelsField, (jint) decoder->channels);
}

/*
 * Decodes one ADTS frame from aacBuffer[startIndex, startIndex + numBytes) into pcmBuffer and
 * returns the number of PCM bytes written, or a negative error code (-1000 - faad's error number
 * for a decode error, -1 for a bad handle or arguments, -2 when the first header cannot be read).
 */
JNIEXPORT jint JNICALL Java_com_obrezo_apollo_aac_NativeAACDecoder_decodeAACFrame(JNIEnv *env, jobject self, jint handle, jbyteArray aacBuffer, jint startIndex, jint numBytes, jbyteArray pcmBuffer) {
	Decoder *decoder = lookup(handle);
	if (decoder == NULL || aacBuffer == NULL || pcmBuffer == NULL || startIndex < 0 || numBytes <= 0
			|| startIndex + numBytes > (*env)->GetArrayLength(env, aacBuffer)) {
		return -1;
	}
	jbyte *aac = (*env)->GetByteArrayElements(env, aacBuffer, NULL);
	unsigned char *frame = (unsigned char *) aac + startIndex;
	jint result = 0;

	if (!decoder->initialized) {
		unsigned long sampleRate = 0;
		unsigned char channels = 0;
		if (NeAACDecInit(decoder->faad, frame, (unsigned long) numBytes, &sampleRate, &channels) < 0) {
			result = -2;
		} else {
			decoder->initialized = 1;
			decoder->sampleRate = sampleRate;
			decoder->channels = channels;
		}
	}

	if (result == 0) {
		NeAACDecFrameInfo info;
		short *samples = (short *) NeAACDecDecode(decoder->faad, &info, frame, (unsigned long) numBytes);
		if (info.error != 0) {
			result = -1000 - info.error;
		} else if (samples != NULL && info.samples > 0) {
			jint bytes = (jint) (info.samples * sizeof(short));
			jint room = (*env)->GetArrayLength(env, pcmBuffer);
			if (bytes > room) {
				bytes = room;
			}
			(*env)->SetByteArrayRegion(env, pcmBuffer, 0, bytes, (const jbyte *) samples);
			decoder->sampleRate = info.samplerate;
			decoder->channels = info.channels;
			result = bytes;
		}
	}

	(*env)->ReleaseByteArrayElements(env, aacBuffer, aac, JNI_ABORT);
	return result;
}

/*
 * faad has no reset of its own, so the decoder is replaced by a fresh one; the next frame
 * initialises it again from its ADTS header.
 */
JNIEXPORT jint JNICALL Java_com_obrezo_apollo_aac_NativeAACDecoder_reset(JNIEnv *env, jobject self, jint handle) {
	Decoder *decoder = lookup(handle);
	if (decoder == NULL) {
		return -1;
	}
	NeAACDecHandle faad = openFaad();
	if (faad == NULL) {
		return -3;
	}
	NeAACDecClose(decoder->faad);
	decoder->faad = faad;
	decoder->initialized = 0;
	decoder->sampleRate = 0;
	decoder->channels = 0;
	return 0;
}

JNIEXPORT void JNICALL Java_com_obrezo_apollo_aac_NativeAACDecoder_dispose(JNIEnv *env, jobject self, jint handle) {
	pthread_mutex_lock(&tableLock);
	Decoder *decoder = lookup(handle);
	if (decoder != NULL) {
		NeAACDecClose(decoder->faad);
		memset(decoder, 0, sizeof(Decoder));
	}
	pthread_mutex_unlock(&tableLock);
}
