/*
 * Stand-in for the FMOD engine's C interface: only the calls that src/main/jni/mylibrary.c makes.
 * See fmod.c for what the stand-in does.
 */
#ifndef FMOD_STANDIN_H
#define FMOD_STANDIN_H

typedef int FMOD_RESULT;
#define FMOD_OK 0
#define FMOD_ERR_FILE_NOTFOUND 1
#define FMOD_ERR_FORMAT 2
#define FMOD_ERR_INVALID_PARAM 3
#define FMOD_ERR_MEMORY 4
#define FMOD_ERR_CHANNEL_ALLOC 5

typedef struct FMOD_SYSTEM FMOD_SYSTEM;
typedef struct FMOD_SOUND FMOD_SOUND;
typedef struct FMOD_CHANNEL FMOD_CHANNEL;
typedef struct FMOD_DSP FMOD_DSP;

/* Output types: no sound device, or the non-realtime WAV writer (file name passed to Init). */
typedef enum { FMOD_OUTPUTTYPE_NOSOUND, FMOD_OUTPUTTYPE_WAVWRITER_NRT } FMOD_OUTPUTTYPE;

/* Effect types; a DSP keeps up to FMOD_DSP_MAXPARAMETERS float parameters by index. */
typedef enum {
    FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_TYPE_HIGHPASS, FMOD_DSP_TYPE_LOWPASS, FMOD_DSP_TYPE_ECHO,
    FMOD_DSP_TYPE_FLANGE, FMOD_DSP_TYPE_DISTORTION, FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TYPE_NORMALIZE,
    FMOD_DSP_TYPE_SFXREVERB, FMOD_DSP_TYPE_CHORUS, FMOD_DSP_TYPE_MAX
} FMOD_DSP_TYPE;
#define FMOD_DSP_MAXPARAMETERS 16

/* Time units for lengths and positions: sample frames. */
#define FMOD_TIMEUNIT_PCM 2

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system);
FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output);
/* extradriverdata: the output file name for FMOD_OUTPUTTYPE_WAVWRITER_NRT. */
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, unsigned int flags, void *extradriverdata);
/* Advances playing channels: by the clock, or by one mix block for the non-realtime writer. */
FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system);
/* Stops everything and closes the output file. */
FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system);
/* Loads a 16-bit PCM WAV file. */
FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name, unsigned int mode, void *exinfo, FMOD_SOUND **sound);
FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp);
FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, void *channelgroup, int paused, FMOD_CHANNEL **channel);

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, unsigned int lengthtype);
FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound);

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, int paused);
/* Frames per second the channel plays. */
FMOD_RESULT FMOD_Channel_SetFrequency(FMOD_CHANNEL *channel, float frequency);
FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, unsigned int postype);
/* The channel plays up to loopend (inclusive); there it ends, or goes back to loopstart while its loop count is not 0. */
FMOD_RESULT FMOD_Channel_SetLoopPoints(FMOD_CHANNEL *channel, unsigned int loopstart, unsigned int loopstarttype, unsigned int loopend, unsigned int loopendtype);
/* -1 loops for ever, 0 plays once. */
FMOD_RESULT FMOD_Channel_SetLoopCount(FMOD_CHANNEL *channel, int loopcount);
FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, int *isplaying);
FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, int index, FMOD_DSP *dsp);

FMOD_RESULT FMOD_DSP_SetParameterFloat(FMOD_DSP *dsp, int index, float value);
FMOD_RESULT FMOD_DSP_Release(FMOD_DSP *dsp);

#endif
