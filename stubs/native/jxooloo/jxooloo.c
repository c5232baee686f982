/*
 * libjxooloo: stands in, on Linux, for the native URL list engine behind jni.com.garvivel.engine.XolFile
 * and XolUpdater.
 *
 * A list is a plain text file, one "<host> <category mask>" line per host ('#' starts a comment; the
 * mask is decimal or 0x hex, and 0 when left out). checkURL finds the URL's host, or the nearest
 * parent domain of it, and answers its mask, or 0xffff when the host is not listed. The content date
 * is the file's modification time. The updater copies the list from a file: URL over the list's file
 * and loads it again; other URLs cannot be fetched here and fail.
 */
#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define NO_CATEGORY 0xffff

typedef struct {
    char *host;
    int category;
} entry;

typedef struct {
    char path[PATH_MAX];
    int type;
    pthread_rwlock_t lock;
    entry *table;               /* open addressing, size a power of two */
    size_t size;
    size_t count;
    long long date;             /* milliseconds */
    int valid;
} xol_list;

typedef struct {
    xol_list *list;
    volatile int aborted;
} xol_updater;

static uint64_t hash(const char *s, size_t len)
{
    uint64_t h = 1469598103934665603ULL;
    for (size_t i = 0; i < len; i++) {
        h ^= (unsigned char)tolower((unsigned char)s[i]);
        h *= 1099511628211ULL;
    }
    return h;
}

static void table_free(entry *table, size_t size)
{
    for (size_t i = 0; i < size; i++)
        free(table[i].host);
    free(table);
}

static int table_put(entry **table, size_t *size, size_t *count, char *host, int category)
{
    if (*size == 0 || 2 * (*count + 1) > *size) {
        size_t newSize = *size ? 2 * *size : 1024;
        entry *grown = calloc(newSize, sizeof(entry));
        if (grown == NULL)
            return -1;
        for (size_t i = 0; i < *size; i++) {
            if ((*table)[i].host == NULL)
                continue;
            size_t k = hash((*table)[i].host, strlen((*table)[i].host)) & (newSize - 1);
            while (grown[k].host != NULL)
                k = (k + 1) & (newSize - 1);
            grown[k] = (*table)[i];
        }
        free(*table);
        *table = grown;
        *size = newSize;
    }
    size_t k = hash(host, strlen(host)) & (*size - 1);
    while ((*table)[k].host != NULL) {
        if (strcasecmp((*table)[k].host, host) == 0) {
            (*table)[k].category = category;
            free(host);
            return 0;
        }
        k = (k + 1) & (*size - 1);
    }
    (*table)[k].host = host;
    (*table)[k].category = category;
    (*count)++;
    return 0;
}

static int table_get(const xol_list *list, const char *host, size_t len)
{
    if (list->size == 0)
        return NO_CATEGORY;
    size_t k = hash(host, len) & (list->size - 1);
    while (list->table[k].host != NULL) {
        if (strlen(list->table[k].host) == len && strncasecmp(list->table[k].host, host, len) == 0)
            return list->table[k].category;
        k = (k + 1) & (list->size - 1);
    }
    return NO_CATEGORY;
}

/* Reads the list's file into a new table and swaps it in; 0 on success. */
static int list_load(xol_list *list)
{
    FILE *in = fopen(list->path, "r");
    if (in == NULL) {
        pthread_rwlock_wrlock(&list->lock);
        list->valid = 0;
        pthread_rwlock_unlock(&list->lock);
        return -1;
    }
    entry *table = NULL;
    size_t size = 0, count = 0;
    char *line = NULL;
    size_t cap = 0;
    int failed = 0;
    while (!failed && getline(&line, &cap, in) > 0) {
        char *hash_mark = strchr(line, '#');
        if (hash_mark != NULL)
            *hash_mark = 0;
        char host[512], mask[64] = "0";
        if (sscanf(line, "%511s %63s", host, mask) < 1)
            continue;
        char *end;
        long category = strtol(mask, &end, 0);
        if (*end != 0)
            continue;
        for (char *p = host; *p; p++)
            *p = (char)tolower((unsigned char)*p);
        failed = table_put(&table, &size, &count, strdup(host), (int)category) != 0;
    }
    free(line);
    struct stat st;
    long long date = fstat(fileno(in), &st) == 0 ? (long long)st.st_mtime * 1000LL : 0;
    fclose(in);
    if (failed) {
        table_free(table, size);
        return -1;
    }
    pthread_rwlock_wrlock(&list->lock);
    entry *old = list->table;
    size_t oldSize = list->size;
    list->table = table;
    list->size = size;
    list->count = count;
    list->date = date;
    list->valid = 1;
    pthread_rwlock_unlock(&list->lock);
    table_free(old, oldSize);
    return 0;
}

#define LIST(p) ((xol_list *)(intptr_t)(p))

JNIEXPORT jlong JNICALL Java_jni_com_garvivel_engine_XolFile_create(JNIEnv *env, jobject self, jstring filename, jint type)
{
    xol_list *list = calloc(1, sizeof *list);
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    snprintf(list->path, sizeof list->path, "%s", path);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    list->type = type;
    pthread_rwlock_init(&list->lock, NULL);
    return (jlong)(intptr_t)list;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_engine_XolFile_load(JNIEnv *env, jobject self, jlong baseptr)
{
    return list_load(LIST(baseptr)) == 0;
}

JNIEXPORT void JNICALL Java_jni_com_garvivel_engine_XolFile_destroy(JNIEnv *env, jobject self, jlong baseptr)
{
    xol_list *list = LIST(baseptr);
    table_free(list->table, list->size);
    pthread_rwlock_destroy(&list->lock);
    free(list);
}

JNIEXPORT jlong JNICALL Java_jni_com_garvivel_engine_XolFile_getDate(JNIEnv *env, jobject self, jlong baseptr)
{
    xol_list *list = LIST(baseptr);
    pthread_rwlock_rdlock(&list->lock);
    jlong date = list->date;
    pthread_rwlock_unlock(&list->lock);
    return date;
}

JNIEXPORT jlong JNICALL Java_jni_com_garvivel_engine_XolFile_getCountOfDomain(JNIEnv *env, jobject self, jlong baseptr)
{
    xol_list *list = LIST(baseptr);
    pthread_rwlock_rdlock(&list->lock);
    jlong count = (jlong)list->count;
    pthread_rwlock_unlock(&list->lock);
    return count;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_engine_XolFile_isValid(JNIEnv *env, jobject self, jlong baseptr)
{
    xol_list *list = LIST(baseptr);
    pthread_rwlock_rdlock(&list->lock);
    jboolean valid = list->valid ? JNI_TRUE : JNI_FALSE;
    pthread_rwlock_unlock(&list->lock);
    return valid;
}

/* The host of "scheme://user@host:port/path", of "host/path" or of a bare host; throws for none. */
JNIEXPORT jint JNICALL Java_jni_com_garvivel_engine_XolFile_checkURL(JNIEnv *env, jobject self, jlong baseptr, jstring url)
{
    if (url == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "null url");
        return NO_CATEGORY;
    }
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    const char *start = strstr(chars, "://");
    start = start != NULL ? start + 3 : chars;
    size_t len = strcspn(start, "/?#");
    const char *at = memchr(start, '@', len);
    if (at != NULL) {
        len -= (size_t)(at + 1 - start);
        start = at + 1;
    }
    const char *colon = memchr(start, ':', len);
    if (colon != NULL)
        len = (size_t)(colon - start);
    while (len > 0 && start[len - 1] == '.')
        len--;
    if (len == 0) {
        (*env)->ReleaseStringUTFChars(env, url, chars);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "no host in url");
        return NO_CATEGORY;
    }
    xol_list *list = LIST(baseptr);
    int category = NO_CATEGORY;
    pthread_rwlock_rdlock(&list->lock);
    for (const char *host = start; category == NO_CATEGORY; ) {
        category = table_get(list, host, len - (size_t)(host - start));
        const char *dot = memchr(host, '.', len - (size_t)(host - start));
        if (dot == NULL)
            break;
        host = dot + 1;
    }
    pthread_rwlock_unlock(&list->lock);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    return category;
}

/* ---------------------------------------------------------------- XolUpdater */

JNIEXPORT jlong JNICALL Java_jni_com_garvivel_engine_XolUpdater_create(JNIEnv *env, jclass cls, jlong baseptr)
{
    xol_updater *u = calloc(1, sizeof *u);
    u->list = LIST(baseptr);
    return (jlong)(intptr_t)u;
}

JNIEXPORT void JNICALL Java_jni_com_garvivel_engine_XolUpdater_destroy(JNIEnv *env, jclass cls, jlong baseptr)
{
    free((xol_updater *)(intptr_t)baseptr);
}

JNIEXPORT void JNICALL Java_jni_com_garvivel_engine_XolUpdater_abort(JNIEnv *env, jclass cls, jlong baseptr)
{
    ((xol_updater *)(intptr_t)baseptr)->aborted = 1;
}

/* The local path of a file: URL (file:/p, file:///p, file://localhost/p), percent-decoded. */
static int file_url_path(const char *url, char *path, size_t size)
{
    if (strncasecmp(url, "file:", 5) != 0)
        return -1;
    const char *p = url + 5;
    if (strncmp(p, "//", 2) == 0) {
        p += 2;
        if (strncasecmp(p, "localhost", 9) == 0)
            p += 9;
        if (*p != '/')
            return -1;
    }
    size_t n = 0;
    for (; *p && n + 1 < size; p++) {
        unsigned int c;
        if (*p == '%' && isxdigit((unsigned char)p[1]) && isxdigit((unsigned char)p[2]) && sscanf(p + 1, "%2x", &c) == 1) {
            path[n++] = (char)c;
            p += 2;
        } else {
            path[n++] = *p;
        }
    }
    path[n] = 0;
    return *p == 0 && n > 0 ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_engine_XolUpdater_run(JNIEnv *env, jclass cls, jlong baseptr, jstring url)
{
    xol_updater *u = (xol_updater *)(intptr_t)baseptr;
    if (url == NULL)
        return JNI_FALSE;
    char source[PATH_MAX], tmp[PATH_MAX + 32];
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    int bad = file_url_path(chars, source, sizeof source);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    if (bad)
        return JNI_FALSE;
    u->aborted = 0;
    FILE *in = fopen(source, "rb");
    if (in == NULL)
        return JNI_FALSE;
    snprintf(tmp, sizeof tmp, "%s.%ld.update", u->list->path, (long)getpid());
    FILE *out = fopen(tmp, "wb");
    if (out == NULL) {
        fclose(in);
        return JNI_FALSE;
    }
    char buf[65536];
    size_t n;
    int failed = 0;
    while (!failed && !u->aborted && (n = fread(buf, 1, sizeof buf, in)) > 0)
        failed = fwrite(buf, 1, n, out) != n;
    failed |= ferror(in) != 0;
    fclose(in);
    failed |= fclose(out) != 0;
    if (failed || u->aborted || rename(tmp, u->list->path) != 0) {
        unlink(tmp);
        return JNI_FALSE;
    }
    return list_load(u->list) == 0;
}
