/* Stand-in for the native dev kit (DevKit-<arch>.<suffix>), which is not part of this project and
 * can't be had: it implements only Bootstrap.load, printing the action and base directory it is handed. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_umsp_dev_runtime_Bootstrap_load(JNIEnv *env, jobject self, jstring action, jstring basedir) {
    const char *a = (*env)->GetStringUTFChars(env, action, NULL);
    const char *b = (*env)->GetStringUTFChars(env, basedir, NULL);
    printf("dev kit stand-in: action=%s basedir=%s\n", a, b);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, action, a);
    (*env)->ReleaseStringUTFChars(env, basedir, b);
}
