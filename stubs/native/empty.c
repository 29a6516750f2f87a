/*
 * Stand-in for the native libraries that JniFfmpeg loads (sonydnaffmpeg, sonydiva,
 * sonypfdivawrapper, sonydnajni): this empty file is built as libsonydnaffmpeg, libsonydiva and
 * libsonypfdivawrapper, which JniFfmpeg only loads. All the work, including the pass-through
 * DIVA step, is in libsonydnajni (jni.c).
 */
typedef int stand_in_empty_unit;
