/*
 * Shared by the native stand-ins jhome and josutils, which stand in for the macOS native layer:
 * a Java string, or a Java system property, copied into a C string the caller frees.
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

/* System.getProperty(name), as a malloc'd string or NULL. */
static char *system_property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL)
        return NULL;
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return dup_jstring(env, value);
}

#endif
