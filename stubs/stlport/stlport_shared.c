/*
 * Stand-in for the NDK's C++ runtime (libstlport_shared.so), which EffectActivity loads before
 * mylibrary: an empty library, since the app's native code is plain C.
 */
