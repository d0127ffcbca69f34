/*
 * Stand-in for the FMOD engine (libfmod): only the calls that src/main/jni/mylibrary.c makes.
 * It reads 16-bit PCM WAV files and keeps each channel's playing time by the clock at the
 * channel's frequency, without a sound device. DSP parameters are kept but not applied. With the
 * non-realtime WAV-writer output, every update plays one mix block, and the frames that were
 * played are written, as they are, to the output file.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "fmod.h"

#define MIX_RATE 48000.0
#define MIX_BLOCK 1024.0

struct FMOD_SOUND {
    short *mData;
    unsigned int mFrames;
    int mChannels;
    int mRate;
};

struct FMOD_DSP {
    FMOD_DSP_TYPE mType;
    float mParams[FMOD_DSP_MAXPARAMETERS];
    FMOD_CHANNEL *mChannel;
};

struct FMOD_CHANNEL {
    FMOD_SYSTEM *mSystem;
    FMOD_SOUND *mSound;
    double mPosition;
    float mFrequency;
    int mPlaying, mPaused, mLoopCount;
    unsigned int mLoopStart, mLoopEnd;
    FMOD_DSP *mDsps[FMOD_DSP_TYPE_MAX];
    int mDspCount;
};

struct FMOD_SYSTEM {
    FMOD_OUTPUTTYPE mOutput;
    FILE *mFile;
    unsigned int mFileFrames;
    int mFileChannels, mFileRate;
    double mLastTime;
    FMOD_CHANNEL *mChannels;
    int mChannelCount;
};

/** Seconds on a monotonic clock. */
static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static unsigned int get32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int)p[3] << 24;
}

/** Writes the 44-byte header of a 16-bit PCM WAV file at the start of f. */
static void write_wav_header(FILE *f, int channels, int rate, unsigned int frames) {
    unsigned char h[44];
    unsigned int bytes = frames * channels * 2;
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + bytes); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); h[20] = 1; h[21] = 0; h[22] = channels; h[23] = 0;
    put32(h + 24, rate); put32(h + 28, rate * channels * 2); h[32] = channels * 2; h[33] = 0;
    h[34] = 16; h[35] = 0; memcpy(h + 36, "data", 4); put32(h + 40, bytes);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system) {
    *system = calloc(1, sizeof(FMOD_SYSTEM));
    return *system ? FMOD_OK : FMOD_ERR_MEMORY;
}

FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output) {
    system->mOutput = output;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, unsigned int flags, void *extradriverdata) {
    if (maxchannels < 1) return FMOD_ERR_INVALID_PARAM;
    system->mChannels = calloc(maxchannels, sizeof(FMOD_CHANNEL));
    if (!system->mChannels) return FMOD_ERR_MEMORY;
    system->mChannelCount = maxchannels;
    system->mLastTime = now();
    if (system->mOutput == FMOD_OUTPUTTYPE_WAVWRITER_NRT) {
        system->mFile = fopen(extradriverdata ? (const char *)extradriverdata : "fmodoutput.wav", "wb");
        if (!system->mFile) return FMOD_ERR_FILE_NOTFOUND;
        system->mFileChannels = 1;
        system->mFileRate = (int)MIX_RATE;
        write_wav_header(system->mFile, 1, (int)MIX_RATE, 0);
    }
    return FMOD_OK;
}

/** Plays up to frames frames of c, writing whole frames passed to the output file if there is one. */
static void advance(FMOD_CHANNEL *c, double frames) {
    FMOD_SYSTEM *s = c->mSystem;
    while (frames > 0 && c->mPlaying) {
        double end = c->mLoopEnd + 1.0, from = c->mPosition;
        if (frames >= end - from) {
            frames -= end - from;
            c->mPosition = end;
        } else {
            c->mPosition += frames;
            frames = 0;
        }
        if (s->mFile) {
            unsigned int first = (unsigned int)from, last = (unsigned int)c->mPosition;
            if (s->mFileFrames == 0) {
                s->mFileChannels = c->mSound->mChannels;
                s->mFileRate = c->mSound->mRate;
            }
            fwrite(c->mSound->mData + (size_t)first * c->mSound->mChannels, 2 * c->mSound->mChannels, last - first, s->mFile);
            s->mFileFrames += last - first;
        }
        if (c->mPosition >= end) {
            if (c->mLoopCount == 0) {
                c->mPlaying = 0;
            } else {
                if (c->mLoopCount > 0) c->mLoopCount--;
                c->mPosition = c->mLoopStart;
            }
        }
    }
}

FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system) {
    double t = now(), seconds = system->mFile ? MIX_BLOCK / MIX_RATE : t - system->mLastTime;
    int i;
    system->mLastTime = t;
    for (i = 0; i < system->mChannelCount; i++) {
        FMOD_CHANNEL *c = &system->mChannels[i];
        if (c->mPlaying && !c->mPaused) advance(c, seconds * c->mFrequency);
    }
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system) {
    int i, j;
    for (i = 0; i < system->mChannelCount; i++)
        for (j = 0; j < system->mChannels[i].mDspCount; j++) system->mChannels[i].mDsps[j]->mChannel = NULL;
    if (system->mFile) {
        write_wav_header(system->mFile, system->mFileChannels, system->mFileRate, system->mFileFrames);
        fclose(system->mFile);
    }
    free(system->mChannels);
    free(system);
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name, unsigned int mode, void *exinfo, FMOD_SOUND **sound) {
    unsigned char h[8], fmt[16];
    int channels = 0, rate = 0, bits = 0, format = 0;
    FMOD_SOUND *snd;
    FILE *f = fopen(name, "rb");
    *sound = NULL;
    if (!f) return FMOD_ERR_FILE_NOTFOUND;
    if (fread(h, 1, 8, f) != 8 || memcmp(h, "RIFF", 4) || fread(h, 1, 4, f) != 4 || memcmp(h, "WAVE", 4)) {
        fclose(f);
        return FMOD_ERR_FORMAT;
    }
    while (fread(h, 1, 8, f) == 8) {
        unsigned int size = get32(h + 4);
        if (!memcmp(h, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16) break;
            format = fmt[0] | fmt[1] << 8; channels = fmt[2] | fmt[3] << 8;
            rate = (int)get32(fmt + 4); bits = fmt[14] | fmt[15] << 8;
            fseek(f, (size - 16) + (size & 1), SEEK_CUR);
        } else if (!memcmp(h, "data", 4)) {
            if (format != 1 || bits != 16 || channels < 1) break;
            snd = calloc(1, sizeof(FMOD_SOUND));
            if (!snd || !(snd->mData = malloc(size ? size : 1))) {
                free(snd);
                fclose(f);
                return FMOD_ERR_MEMORY;
            }
            snd->mChannels = channels;
            snd->mRate = rate;
            snd->mFrames = (unsigned int)(fread(snd->mData, 1, size, f) / (2 * channels));
            fclose(f);
            *sound = snd;
            return FMOD_OK;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(f);
    return FMOD_ERR_FORMAT;
}

FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp) {
    if (type < 0 || type >= FMOD_DSP_TYPE_MAX) return FMOD_ERR_INVALID_PARAM;
    *dsp = calloc(1, sizeof(FMOD_DSP));
    if (!*dsp) return FMOD_ERR_MEMORY;
    (*dsp)->mType = type;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, void *channelgroup, int paused, FMOD_CHANNEL **channel) {
    int i;
    for (i = 0; i < system->mChannelCount; i++) {
        FMOD_CHANNEL *c = &system->mChannels[i];
        if (!c->mPlaying) {
            memset(c, 0, sizeof(*c));
            c->mSystem = system;
            c->mSound = sound;
            c->mFrequency = sound->mRate;
            c->mPlaying = sound->mFrames > 0;
            c->mPaused = paused;
            c->mLoopEnd = sound->mFrames ? sound->mFrames - 1 : 0;
            *channel = c;
            return FMOD_OK;
        }
    }
    return FMOD_ERR_CHANNEL_ALLOC;
}

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, unsigned int lengthtype) {
    if (lengthtype != FMOD_TIMEUNIT_PCM) return FMOD_ERR_INVALID_PARAM;
    *length = sound->mFrames;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound) {
    free(sound->mData);
    free(sound);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, int paused) {
    channel->mPaused = paused;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetFrequency(FMOD_CHANNEL *channel, float frequency) {
    if (frequency < 0) return FMOD_ERR_INVALID_PARAM;
    channel->mFrequency = frequency;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, unsigned int postype) {
    if (postype != FMOD_TIMEUNIT_PCM || position >= channel->mSound->mFrames) return FMOD_ERR_INVALID_PARAM;
    channel->mPosition = position;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetLoopPoints(FMOD_CHANNEL *channel, unsigned int loopstart, unsigned int loopstarttype, unsigned int loopend, unsigned int loopendtype) {
    if (loopstarttype != FMOD_TIMEUNIT_PCM || loopendtype != FMOD_TIMEUNIT_PCM
            || loopstart > loopend || loopend >= channel->mSound->mFrames) return FMOD_ERR_INVALID_PARAM;
    channel->mLoopStart = loopstart;
    channel->mLoopEnd = loopend;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetLoopCount(FMOD_CHANNEL *channel, int loopcount) {
    channel->mLoopCount = loopcount;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, int *isplaying) {
    *isplaying = channel->mPlaying;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, int index, FMOD_DSP *dsp) {
    if (dsp->mChannel || channel->mDspCount == FMOD_DSP_TYPE_MAX) return FMOD_ERR_INVALID_PARAM;
    if (index < 0 || index > channel->mDspCount) index = channel->mDspCount;
    memmove(channel->mDsps + index + 1, channel->mDsps + index, (channel->mDspCount - index) * sizeof(FMOD_DSP *));
    channel->mDsps[index] = dsp;
    channel->mDspCount++;
    dsp->mChannel = channel;
    return FMOD_OK;
}

/* Takes a DSP off its channel; mylibrary.c only releases DSPs, which does this. */
static FMOD_RESULT FMOD_Channel_RemoveDSP(FMOD_CHANNEL *channel, FMOD_DSP *dsp) {
    int i;
    for (i = 0; i < channel->mDspCount; i++) {
        if (channel->mDsps[i] == dsp) {
            memmove(channel->mDsps + i, channel->mDsps + i + 1, (channel->mDspCount - i - 1) * sizeof(FMOD_DSP *));
            channel->mDspCount--;
            dsp->mChannel = NULL;
            return FMOD_OK;
        }
    }
    return FMOD_ERR_INVALID_PARAM;
}

FMOD_RESULT FMOD_DSP_SetParameterFloat(FMOD_DSP *dsp, int index, float value) {
    if (index < 0 || index >= FMOD_DSP_MAXPARAMETERS) return FMOD_ERR_INVALID_PARAM;
    dsp->mParams[index] = value;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_Release(FMOD_DSP *dsp) {
    if (dsp->mChannel) FMOD_Channel_RemoveDSP(dsp->mChannel, dsp);
    free(dsp);
    return FMOD_OK;
}
