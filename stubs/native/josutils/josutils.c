/*
 * libjosutils: stands in, on Linux, for the macOS native layer of jni.com.garvivel.os.OSUtils (chmod),
 * jni.com.garvivel.os.macos.OSUtils, jni.com.garvivel.os.linux.OSUtils and
 * jni.com.garvivel.os.macos.CFPreferences.
 *
 * Preferences of a domain live in one text file, one "<type>\t<key>\t<value>" line per key (type s, i
 * or d for string, integer or hex data; tab, newline and backslash escaped): the system domain in
 * /etc/xdg/<domain>.prefs, the user domain in <user.home>/.config/<domain>.prefs. The machine id comes
 * from /etc/machine-id, the temporary and application-support folders lie under the user's home, and
 * URLs are opened with the desktop's opener (xdg-open).
 */
#include <jni.h>

#include <errno.h>
#include <dirent.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#include "../jni_strings.h"

extern char **environ;

static int mkdirs(const char *path, mode_t mode)
{
    char buf[PATH_MAX];
    if (snprintf(buf, sizeof buf, "%s", path) >= (int)sizeof buf)
        return -1;
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            if (mkdir(buf, mode) != 0 && errno != EEXIST)
                return -1;
            *p = '/';
        }
    }
    if (mkdir(buf, mode) != 0 && errno != EEXIST)
        return -1;
    return 0;
}

/* <user.home>/<sub>, created when missing; NULL when it cannot be made. */
static jstring home_subdirectory(JNIEnv *env, const char *sub)
{
    char *home = system_property(env, "user.home");
    if (home == NULL)
        return NULL;
    char path[PATH_MAX];
    int n = snprintf(path, sizeof path, "%s/%s", home, sub);
    free(home);
    if (n >= (int)sizeof path || mkdirs(path, 0700) != 0)
        return NULL;
    return (*env)->NewStringUTF(env, path);
}

/* ---------------------------------------------------------------- jni.com.garvivel.os.OSUtils */

JNIEXPORT void JNICALL Java_jni_com_garvivel_os_OSUtils_chmod(JNIEnv *env, jclass cls, jstring filename, jint mode)
{
    char *path = dup_jstring(env, filename);
    if (path != NULL)
        chmod(path, (mode_t)mode);
    free(path);
}

/* ---------------------------------------------------------------- system identifier */

static jbyteArray system_identifier(JNIEnv *env)
{
    static const char *files[] = { "/etc/machine-id", "/var/lib/dbus/machine-id" };
    for (size_t f = 0; f < sizeof files / sizeof *files; f++) {
        FILE *in = fopen(files[f], "r");
        if (in == NULL)
            continue;
        char hex[80] = "";
        char *line = fgets(hex, sizeof hex, in);
        fclose(in);
        if (line == NULL)
            continue;
        jbyte bytes[40];
        int count = 0;
        for (char *p = hex; p[0] && p[1] && count < 40; p += 2) {
            unsigned int b;
            if (sscanf(p, "%2x", &b) != 1)
                break;
            bytes[count++] = (jbyte)b;
        }
        if (count == 0)
            continue;
        jbyteArray id = (*env)->NewByteArray(env, count);
        (*env)->SetByteArrayRegion(env, id, 0, count, bytes);
        return id;
    }
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_jni_com_garvivel_os_macos_OSUtils_getSystemIdentifier(JNIEnv *env, jobject self)
{
    return system_identifier(env);
}

JNIEXPORT jbyteArray JNICALL Java_jni_com_garvivel_os_linux_OSUtils_getSystemIdentifier(JNIEnv *env, jobject self)
{
    return system_identifier(env);
}

/* ---------------------------------------------------------------- jni.com.garvivel.os.macos.OSUtils */

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_OSUtils_openURL(JNIEnv *env, jobject self, jstring url)
{
    char *target = dup_jstring(env, url);
    if (target == NULL)
        return JNI_FALSE;
    char *argv[] = { "xdg-open", target, NULL };
    pid_t pid;
    int started = posix_spawnp(&pid, "xdg-open", NULL, NULL, argv, environ) == 0;
    free(target);
    if (!started)
        return JNI_FALSE;
    /* the opener normally hands the URL on and exits; one still running after 10 s has opened it */
    for (int i = 0; i < 200; i++) {
        int status;
        pid_t done = waitpid(pid, &status, WNOHANG);
        if (done == pid)
            return WIFEXITED(status) && WEXITSTATUS(status) == 0;
        if (done < 0)
            return JNI_FALSE;
        struct timespec pause = { 0, 50 * 1000 * 1000 };
        nanosleep(&pause, NULL);
    }
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_jni_com_garvivel_os_macos_OSUtils_getTemporaryDirectory(JNIEnv *env, jobject self)
{
    return home_subdirectory(env, ".cache/tmp");
}

JNIEXPORT jstring JNICALL Java_jni_com_garvivel_os_macos_OSUtils_getApplicationSupportDirectory(JNIEnv *env, jobject self)
{
    return home_subdirectory(env, ".local/share");
}

static int copy_object(const char *from, const char *to)
{
    struct stat st;
    if (lstat(from, &st) != 0)
        return -1;
    if (S_ISLNK(st.st_mode)) {
        char link[PATH_MAX];
        ssize_t n = readlink(from, link, sizeof link - 1);
        if (n < 0)
            return -1;
        link[n] = 0;
        unlink(to);
        return symlink(link, to);
    }
    if (S_ISDIR(st.st_mode)) {
        if (mkdir(to, st.st_mode & 07777) != 0 && errno != EEXIST)
            return -1;
        DIR *dir = opendir(from);
        if (dir == NULL)
            return -1;
        int result = 0;
        struct dirent *entry;
        while (result == 0 && (entry = readdir(dir)) != NULL) {
            if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
                continue;
            char a[PATH_MAX], b[PATH_MAX];
            if (snprintf(a, sizeof a, "%s/%s", from, entry->d_name) >= (int)sizeof a
                    || snprintf(b, sizeof b, "%s/%s", to, entry->d_name) >= (int)sizeof b)
                result = -1;
            else
                result = copy_object(a, b);
        }
        closedir(dir);
        return result;
    }
    int in = open(from, O_RDONLY);
    if (in < 0)
        return -1;
    int out = open(to, O_WRONLY | O_CREAT | O_TRUNC, st.st_mode & 07777);
    if (out < 0) {
        close(in);
        return -1;
    }
    char buf[65536];
    ssize_t n;
    int result = 0;
    while ((n = read(in, buf, sizeof buf)) > 0) {
        for (ssize_t done = 0; done < n; ) {
            ssize_t w = write(out, buf + done, n - done);
            if (w < 0) {
                result = -1;
                break;
            }
            done += w;
        }
        if (result != 0)
            break;
    }
    if (n < 0)
        result = -1;
    close(in);
    if (close(out) != 0)
        result = -1;
    if (result == 0)
        chmod(to, st.st_mode & 07777);
    return result;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_OSUtils_copyFSObject(JNIEnv *env, jobject self, jstring srcPath, jstring toDir, jstring toName)
{
    char *from = dup_jstring(env, srcPath), *dir = dup_jstring(env, toDir), *name = dup_jstring(env, toName);
    jboolean ok = JNI_FALSE;
    if (from != NULL && dir != NULL) {
        const char *base = name;
        if (base == NULL || *base == 0) {
            base = strrchr(from, '/');
            base = base != NULL ? base + 1 : from;
        }
        char to[PATH_MAX];
        if (snprintf(to, sizeof to, "%s/%s", dir, base) < (int)sizeof to)
            ok = copy_object(from, to) == 0;
    }
    free(from);
    free(dir);
    free(name);
    return ok;
}

/* ---------------------------------------------------------------- jni.com.garvivel.os.macos.CFPreferences */

typedef struct {
    char type;
    char *key;
    char *value;
} pref;

typedef struct {
    pref *items;
    int count;
} prefs;

static pthread_mutex_t prefs_lock = PTHREAD_MUTEX_INITIALIZER;

static void prefs_free(prefs *p)
{
    for (int i = 0; i < p->count; i++) {
        free(p->items[i].key);
        free(p->items[i].value);
    }
    free(p->items);
    p->items = NULL;
    p->count = 0;
}

static char *unescape(const char *s, size_t len)
{
    char *out = malloc(len + 1), *o = out;
    for (size_t i = 0; i < len; i++) {
        if (s[i] == '\\' && i + 1 < len) {
            char c = s[++i];
            *o++ = c == 'n' ? '\n' : c == 't' ? '\t' : c;
        } else {
            *o++ = s[i];
        }
    }
    *o = 0;
    return out;
}

static void escape(FILE *out, const char *s)
{
    for (; *s; s++) {
        if (*s == '\n')
            fputs("\\n", out);
        else if (*s == '\t')
            fputs("\\t", out);
        else if (*s == '\\')
            fputs("\\\\", out);
        else
            fputc(*s, out);
    }
}

/* Path of the domain's file: fields "application" and "system" of the CFPreferences object. */
static int prefs_path(JNIEnv *env, jobject self, char *path, size_t size)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID appField = (*env)->GetFieldID(env, cls, "application", "Ljava/lang/String;");
    jfieldID systemField = (*env)->GetFieldID(env, cls, "system", "Z");
    if (appField == NULL || systemField == NULL)
        return -1;
    char *app = dup_jstring(env, (jstring)(*env)->GetObjectField(env, self, appField));
    if (app == NULL)
        return -1;
    int n;
    if ((*env)->GetBooleanField(env, self, systemField)) {
        n = snprintf(path, size, "/etc/xdg/%s.prefs", app);
    } else {
        char *home = system_property(env, "user.home");
        n = home != NULL ? snprintf(path, size, "%s/.config/%s.prefs", home, app) : -1;
        free(home);
    }
    free(app);
    return n >= 0 && n < (int)size ? 0 : -1;
}

static void prefs_load(const char *path, prefs *p)
{
    p->items = NULL;
    p->count = 0;
    FILE *in = fopen(path, "r");
    if (in == NULL)
        return;
    char *line = NULL;
    size_t cap = 0;
    ssize_t len;
    while ((len = getline(&line, &cap, in)) > 0) {
        if (line[len - 1] == '\n')
            line[--len] = 0;
        char *t1 = strchr(line, '\t');
        char *t2 = t1 != NULL ? strchr(t1 + 1, '\t') : NULL;
        if (t1 != line + 1 || t2 == NULL)
            continue;
        p->items = realloc(p->items, (p->count + 1) * sizeof(pref));
        pref *item = &p->items[p->count++];
        item->type = line[0];
        item->key = unescape(t1 + 1, t2 - t1 - 1);
        item->value = unescape(t2 + 1, strlen(t2 + 1));
    }
    free(line);
    fclose(in);
}

static int prefs_save(const char *path, const prefs *p)
{
    char dir[PATH_MAX], tmp[PATH_MAX + 32];
    snprintf(dir, sizeof dir, "%s", path);
    char *slash = strrchr(dir, '/');
    if (slash != NULL && slash != dir) {
        *slash = 0;
        if (mkdirs(dir, 0755) != 0)
            return -1;
    }
    snprintf(tmp, sizeof tmp, "%s.%ld.tmp", path, (long)getpid());
    FILE *out = fopen(tmp, "w");
    if (out == NULL)
        return -1;
    for (int i = 0; i < p->count; i++) {
        fputc(p->items[i].type, out);
        fputc('\t', out);
        escape(out, p->items[i].key);
        fputc('\t', out);
        escape(out, p->items[i].value);
        fputc('\n', out);
    }
    if (fclose(out) != 0 || rename(tmp, path) != 0) {
        unlink(tmp);
        return -1;
    }
    return 0;
}

static pref *prefs_find(prefs *p, const char *key)
{
    for (int i = 0; i < p->count; i++)
        if (strcmp(p->items[i].key, key) == 0)
            return &p->items[i];
    return NULL;
}

/* Looks key up; on a hit of the wanted type, *value gets a malloc'd copy of the stored text. */
static int prefs_get(JNIEnv *env, jobject self, jstring jkey, char type, char **value)
{
    char path[PATH_MAX];
    char *key = dup_jstring(env, jkey);
    int found = 0;
    if (key != NULL && prefs_path(env, self, path, sizeof path) == 0) {
        prefs p;
        pthread_mutex_lock(&prefs_lock);
        prefs_load(path, &p);
        pthread_mutex_unlock(&prefs_lock);
        pref *item = prefs_find(&p, key);
        if (item != NULL && item->type == type) {
            *value = strdup(item->value);
            found = 1;
        }
        prefs_free(&p);
    }
    free(key);
    return found;
}

/* Stores (or, with a NULL value, removes) key and writes the domain's file at once. */
static jboolean prefs_set(JNIEnv *env, jobject self, jstring jkey, char type, const char *value)
{
    char path[PATH_MAX];
    char *key = dup_jstring(env, jkey);
    jboolean ok = JNI_FALSE;
    if (key != NULL && prefs_path(env, self, path, sizeof path) == 0) {
        prefs p;
        pthread_mutex_lock(&prefs_lock);
        prefs_load(path, &p);
        pref *item = prefs_find(&p, key);
        if (value == NULL) {
            if (item != NULL) {
                free(item->key);
                free(item->value);
                *item = p.items[--p.count];
            }
        } else if (item != NULL) {
            item->type = type;
            free(item->value);
            item->value = strdup(value);
        } else {
            p.items = realloc(p.items, (p.count + 1) * sizeof(pref));
            item = &p.items[p.count++];
            item->type = type;
            item->key = strdup(key);
            item->value = strdup(value);
        }
        ok = prefs_save(path, &p) == 0;
        pthread_mutex_unlock(&prefs_lock);
        prefs_free(&p);
    }
    free(key);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_getValue(JNIEnv *env, jobject self, jstring key, jbyteArray defaultValue)
{
    char *hex;
    if (!prefs_get(env, self, key, 'd', &hex))
        return defaultValue;
    jsize len = (jsize)(strlen(hex) / 2);
    jbyteArray data = (*env)->NewByteArray(env, len);
    for (jsize i = 0; i < len; i++) {
        unsigned int b = 0;
        sscanf(hex + 2 * i, "%2x", &b);
        jbyte v = (jbyte)b;
        (*env)->SetByteArrayRegion(env, data, i, 1, &v);
    }
    free(hex);
    return data;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_setValue(JNIEnv *env, jobject self, jstring key, jbyteArray value)
{
    if (value == NULL)
        return prefs_set(env, self, key, 'd', NULL);
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    char *hex = malloc(2 * (size_t)len + 1);
    for (jsize i = 0; i < len; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char)bytes[i]);
    hex[2 * len] = 0;
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    jboolean ok = prefs_set(env, self, key, 'd', hex);
    free(hex);
    return ok;
}

JNIEXPORT jstring JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_getStringValue(JNIEnv *env, jobject self, jstring key, jstring defaultValue)
{
    char *value;
    if (!prefs_get(env, self, key, 's', &value))
        return defaultValue;
    jstring result = (*env)->NewStringUTF(env, value);
    free(value);
    return result;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_setStringValue(JNIEnv *env, jobject self, jstring key, jstring value)
{
    char *text = dup_jstring(env, value);
    jboolean ok = prefs_set(env, self, key, 's', text);
    free(text);
    return ok;
}

JNIEXPORT jint JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_getIntegerValue(JNIEnv *env, jobject self, jstring key, jint defaultValue)
{
    char *value;
    if (!prefs_get(env, self, key, 'i', &value))
        return defaultValue;
    jint result = (jint)strtol(value, NULL, 10);
    free(value);
    return result;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_setIntegerValue(JNIEnv *env, jobject self, jstring key, jint value)
{
    char text[16];
    snprintf(text, sizeof text, "%d", (int)value);
    return prefs_set(env, self, key, 'i', text);
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_deleteValue(JNIEnv *env, jobject self, jstring key)
{
    return prefs_set(env, self, key, 0, NULL);
}

/* Every change is written at once; this tells whether the domain's file can be read or written. */
JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_CFPreferences_synchronize(JNIEnv *env, jobject self)
{
    char path[PATH_MAX];
    if (prefs_path(env, self, path, sizeof path) != 0)
        return JNI_FALSE;
    if (access(path, R_OK) == 0)
        return JNI_TRUE;
    char *slash = strrchr(path, '/');
    if (slash != NULL)
        *slash = 0;
    return access(path, W_OK) == 0 || errno == ENOENT;
}
