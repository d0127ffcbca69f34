/*
 * Native side of EffectActivity: plays and saves the recording through FMOD. Every setting is read
 * from the activity's fmod* callbacks: the effect headers by ordinal, their values by property
 * index, the loop flag and the range in percent.
 */
#include <jni.h>
#include <pthread.h>
#include <unistd.h>
#include "fmod.h"

#define HEADER_COUNT 11

/* Per header ordinal: the DSP type (-1: the channel frequency), its first property index and count. */
static const struct { int mType, mFirst, mCount; } kHeaders[HEADER_COUNT] = {
    {-1, 41, 1}, {FMOD_DSP_TYPE_PITCHSHIFT, 0, 2}, {FMOD_DSP_TYPE_HIGHPASS, 2, 2},
    {FMOD_DSP_TYPE_LOWPASS, 4, 2}, {FMOD_DSP_TYPE_ECHO, 6, 4}, {FMOD_DSP_TYPE_FLANGE, 10, 3},
    {FMOD_DSP_TYPE_DISTORTION, 13, 1}, {FMOD_DSP_TYPE_TREMOLO, 14, 8}, {FMOD_DSP_TYPE_NORMALIZE, 22, 3},
    {FMOD_DSP_TYPE_SFXREVERB, 25, 13}, {FMOD_DSP_TYPE_CHORUS, 38, 3}
};

/* Raised by every start and stop; a playing loop ends when it no longer holds the latest value. */
static volatile int sPlayGeneration;
static pthread_mutex_t sPlayLock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    JNIEnv *mEnv;
    jobject mActivity;
    jmethodID mActive, mValue, mLoop;
    FMOD_SYSTEM *mSystem;
    FMOD_SOUND *mSound;
    FMOD_CHANNEL *mChannel;
    FMOD_DSP *mDsps[HEADER_COUNT];
    unsigned int mFrom, mTo;
    float mSampleRate;
} Player;

/** Looks up a method of the activity's own class (never FindClass, which may see another class loader). */
static jmethodID method(JNIEnv *env, jobject activity, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void callVoid(Player *p, const char *name, const char *sig, int arg) {
    (*p->mEnv)->CallVoidMethod(p->mEnv, p->mActivity, method(p->mEnv, p->mActivity, name, sig), arg);
}

static float callFloat(Player *p, const char *name) {
    return (*p->mEnv)->CallFloatMethod(p->mEnv, p->mActivity, method(p->mEnv, p->mActivity, name, "()F"));
}

/**
 * Brings the effects, frequency and loop in line with the activity: one DSP per checked header,
 * removed again when its header is unchecked. Returns the channel frequency.
 */
static float applySettings(Player *p) {
    JNIEnv *env = p->mEnv;
    float frequency = p->mSampleRate;
    int i, j;
    for (i = 0; i < HEADER_COUNT; i++) {
        int active = (*env)->CallBooleanMethod(env, p->mActivity, p->mActive, i);
        if (kHeaders[i].mType < 0) {
            if (active) frequency *= (*env)->CallFloatMethod(env, p->mActivity, p->mValue, kHeaders[i].mFirst);
        } else if (active) {
            if (!p->mDsps[i] && FMOD_System_CreateDSPByType(p->mSystem, kHeaders[i].mType, &p->mDsps[i]) == FMOD_OK)
                FMOD_Channel_AddDSP(p->mChannel, 0, p->mDsps[i]);
            for (j = 0; p->mDsps[i] && j < kHeaders[i].mCount; j++)
                FMOD_DSP_SetParameterFloat(p->mDsps[i], j, (*env)->CallFloatMethod(env, p->mActivity, p->mValue, kHeaders[i].mFirst + j));
        } else if (p->mDsps[i]) {
            FMOD_DSP_Release(p->mDsps[i]);
            p->mDsps[i] = NULL;
        }
    }
    FMOD_Channel_SetFrequency(p->mChannel, frequency);
    FMOD_Channel_SetLoopCount(p->mChannel, (*env)->CallBooleanMethod(env, p->mActivity, p->mLoop) ? -1 : 0);
    return frequency;
}

/**
 * Loads the sound and readies a paused channel at the start of the range, looping over the range.
 * savePath names the WAV file of a non-realtime render, or is NULL to play. Returns 0 on failure.
 */
static int openPlayer(Player *p, jstring path, const char *savePath, float sampleRate) {
    JNIEnv *env = p->mEnv;
    jobject activity = p->mActivity;
    unsigned int length;
    const char *file;
    int ok;
    p->mActive = method(env, activity, "fmodEffectActive", "(I)Z");
    p->mValue = method(env, activity, "fmodGetPropertyValue", "(I)F");
    p->mLoop = method(env, activity, "fmodSoundLoopActive", "()Z");
    p->mSampleRate = sampleRate;
    if (FMOD_System_Create(&p->mSystem) != FMOD_OK) return 0;
    if (savePath) FMOD_System_SetOutput(p->mSystem, FMOD_OUTPUTTYPE_WAVWRITER_NRT);
    if (FMOD_System_Init(p->mSystem, 1, 0, (void *)savePath) != FMOD_OK) return 0;
    file = (*env)->GetStringUTFChars(env, path, NULL);
    ok = FMOD_System_CreateSound(p->mSystem, file, 0, NULL, &p->mSound) == FMOD_OK;
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (!ok || FMOD_Sound_GetLength(p->mSound, &length, FMOD_TIMEUNIT_PCM) != FMOD_OK) return 0;
    p->mFrom = (unsigned int)(length * (double)callFloat(p, "fmodGetStartPosition") / 100);
    p->mTo = (unsigned int)(length * (double)callFloat(p, "fmodGetEndPosition") / 100);
    if (p->mTo > length) p->mTo = length;
    if (p->mTo <= p->mFrom || FMOD_System_PlaySound(p->mSystem, p->mSound, NULL, 1, &p->mChannel) != FMOD_OK) return 0;
    FMOD_Channel_SetPosition(p->mChannel, p->mFrom, FMOD_TIMEUNIT_PCM);
    FMOD_Channel_SetLoopPoints(p->mChannel, p->mFrom, FMOD_TIMEUNIT_PCM, p->mTo - 1, FMOD_TIMEUNIT_PCM);
    return 1;
}

/** Releases what openPlayer made. */
static void closePlayer(Player *p) {
    int i;
    for (i = 0; i < HEADER_COUNT; i++)
        if (p->mDsps[i]) FMOD_DSP_Release(p->mDsps[i]);
    if (p->mSound) FMOD_Sound_Release(p->mSound);
    if (p->mSystem) FMOD_System_Release(p->mSystem);
}

/** Milliseconds the range lasts at the given channel frequency. */
static int rangeMs(Player *p, float frequency) {
    return frequency > 0 ? (int)((p->mTo - p->mFrom) * 1000.0 / frequency) : 0;
}

JNIEXPORT void JNICALL Java_com_solmerel_voice_nw_EffectActivity_fmodStartPlay(JNIEnv *env, jobject thiz, jstring path, jfloat sampleRate) {
    Player p = {env, thiz};
    int generation = __sync_add_and_fetch(&sPlayGeneration, 1), playing = 1;
    pthread_mutex_lock(&sPlayLock);
    if (generation == sPlayGeneration && openPlayer(&p, path, NULL, sampleRate)) {
        float frequency = applySettings(&p);
        FMOD_Channel_SetPaused(p.mChannel, 0);
        callVoid(&p, "fmodSoundStarted", "(I)V", rangeMs(&p, frequency));
        while (playing && generation == sPlayGeneration) {
            float now;
            usleep(20000);
            FMOD_System_Update(p.mSystem);
            FMOD_Channel_IsPlaying(p.mChannel, &playing);
            now = applySettings(&p);
            if (now != frequency) callVoid(&p, "fmodSoundDurationUpdated", "(I)V", rangeMs(&p, frequency = now));
        }
    }
    closePlayer(&p);
    callVoid(&p, "fmodSoundStoped", "()V", 0);
    pthread_mutex_unlock(&sPlayLock);
}

JNIEXPORT void JNICALL Java_com_solmerel_voice_nw_EffectActivity_fmodStopPlay(JNIEnv *env, jobject thiz) {
    __sync_add_and_fetch(&sPlayGeneration, 1);
}

JNIEXPORT void JNICALL Java_com_solmerel_voice_nw_EffectActivity_fmodSaveEffect(JNIEnv *env, jobject thiz, jstring soundPath, jstring savePath, jfloat sampleRate) {
    Player p = {env, thiz};
    const char *out = (*env)->GetStringUTFChars(env, savePath, NULL);
    int playing = 1;
    callVoid(&p, "fmodCallLoading", "()V", 0);
    if (openPlayer(&p, soundPath, out, sampleRate)) {
        applySettings(&p);
        FMOD_Channel_SetLoopCount(p.mChannel, 0);
        FMOD_Channel_SetPaused(p.mChannel, 0);
        while (playing) {
            FMOD_System_Update(p.mSystem);
            FMOD_Channel_IsPlaying(p.mChannel, &playing);
        }
    }
    closePlayer(&p);
    (*env)->ReleaseStringUTFChars(env, savePath, out);
    callVoid(&p, "fmodFinishSaveing", "()V", 0);
}
