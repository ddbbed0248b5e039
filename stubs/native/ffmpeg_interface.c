/*
 * Stand-in for the app's native ffmpeg interface (libffmpeg_interface.so): the JNI glue for
 * com.mivoro.FFmpeg. It hands the work to the system's ffmpeg program through libffmpeg.so
 * (stubs/native/ffmpeg.c), which runs /usr/bin/ffmpeg as a child process.
 *
 *   boolean run(String[] cmd)                  -> ffmpeg_run; true only on exit status 0
 *   boolean pause() / cont() / cancel()        -> ffmpeg_pause / ffmpeg_cont / ffmpeg_cancel;
 *                                                 true when a command was running
 *   static boolean redirectSTDOUT(String[] p)  -> ffmpeg_progress_open(p[0]); true
 *   static void closeSTDOUT()                  -> ffmpeg_progress_close
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* From libffmpeg.so (stubs/native/ffmpeg.c). */
int ffmpeg_run(int argc, char **argv);
int ffmpeg_pause(void);
int ffmpeg_cont(void);
int ffmpeg_cancel(void);
void ffmpeg_progress_open(const char *path);
void ffmpeg_progress_close(void);

static void say(const char *msg)
{
    ssize_t n = write(2, msg, strlen(msg));
    (void)n;
}

/* Copies element i of a String[] into malloc'd memory; NULL when missing. */
static char *copy_element(JNIEnv *env, jobjectArray arr, jsize i)
{
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, arr, i);
    if (s == NULL)
        return NULL;
    char *copy = NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf != NULL) {
        copy = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
    (*env)->DeleteLocalRef(env, s);
    return copy;
}

JNIEXPORT jboolean JNICALL
Java_com_mivoro_FFmpeg_run(JNIEnv *env, jobject self, jobjectArray cmd)
{
    (void)self;
    if (cmd == NULL) {
        say("ffmpeg: run: no command\n");
        return JNI_FALSE;
    }
    jsize n = (*env)->GetArrayLength(env, cmd);
    if (n < 1) {
        say("ffmpeg: run: empty command\n");
        return JNI_FALSE;
    }
    char **argv = calloc((size_t)n + 1, sizeof(char *));
    if (argv == NULL)
        return JNI_FALSE;

    jboolean ok = JNI_TRUE;
    for (jsize i = 0; i < n; i++) {
        argv[i] = copy_element(env, cmd, i);
        if (argv[i] == NULL) {
            if (!(*env)->ExceptionCheck(env))
                say("ffmpeg: run: null argument\n");
            ok = JNI_FALSE;
            break;
        }
    }

    if (ok)
        ok = ffmpeg_run((int)n, argv) == 0 ? JNI_TRUE : JNI_FALSE;

    for (jsize i = 0; i < n; i++)
        free(argv[i]);
    free(argv);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_mivoro_FFmpeg_pause(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return ffmpeg_pause() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_mivoro_FFmpeg_cont(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return ffmpeg_cont() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_mivoro_FFmpeg_cancel(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return ffmpeg_cancel() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_mivoro_FFmpeg_redirectSTDOUT(JNIEnv *env, jclass cls, jobjectArray path)
{
    (void)cls;
    if (path == NULL || (*env)->GetArrayLength(env, path) < 1)
        return JNI_FALSE;
    char *p = copy_element(env, path, 0);
    if (p == NULL)
        return JNI_FALSE;
    ffmpeg_progress_open(p);
    free(p);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_mivoro_FFmpeg_closeSTDOUT(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    ffmpeg_progress_close();
}
