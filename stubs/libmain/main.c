/*
 * Stand-in for the game's native library (libmain), which is not part of this project. It holds
 * only the two JNI methods that the Java code declares. GameState's table is read from the text
 * file named by GAME_STATE_FILE: whitespace-separated numbers in GameState's slot order.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jint frame;

/* Fills out from the state file (missing slots are 0); the frame number, or -1 without a file. */
JNIEXPORT jint JNICALL
Java_io_github_mitero_GameState_nativeRead(JNIEnv *env, jclass cls, jfloatArray out) {
    const char *path = getenv("GAME_STATE_FILE");
    FILE *file = path != NULL ? fopen(path, "r") : NULL;
    if (file == NULL)
        return -1;

    jsize count = (*env)->GetArrayLength(env, out);
    jfloat *values = (*env)->GetFloatArrayElements(env, out, NULL);
    jsize i = 0;
    float value;
    while (i < count && fscanf(file, "%f", &value) == 1)
        values[i++] = value;
    while (i < count)
        values[i++] = 0;
    fclose(file);
    (*env)->ReleaseFloatArrayElements(env, out, values, 0);
    return ++frame;
}

/* Standard error, not output: output would corrupt the test runner's stream. */
JNIEXPORT void JNICALL
Java_io_github_mitero_ShadowActivity_nativeSetRefreshRate(JNIEnv *env, jclass cls, jfloat hz) {
    fprintf(stderr, "libmain stand-in: refresh rate %.2f Hz\n", hz);
}
