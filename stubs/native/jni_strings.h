/*
 * Shared by the native stand-ins jhome and josutils, which stand in for the macOS native layer:
 * a Java string copied into a C string the caller frees.
 */
#ifndef JNI_STRINGS_H
#define JNI_STRINGS_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *dup_jstring(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL)
        return NULL;
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

#endif
