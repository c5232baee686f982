/*
 * libjhome: stands in, on Linux, for the macOS native layer of jni.com.garvivel.os.macos.MacHomeUtils,
 * OSXMessageQueue and OSXUserProvider.
 *
 * Running browsers and applications are read from /proc, each named by its executable's path, or by
 * the path of the .app bundle that holds the executable; the application monitor is a thread that
 * scans /proc every half second and reports launches and exits to the Java queue (applicationWillLaunch,
 * applicationDidLaunch, applicationDidTerminate), and a change of the user active on the first seat
 * (sessionDidChange, from systemd-logind's seat file); applications are ended with kill(2). User names
 * come from /etc/passwd. The macOS network settings' web proxies (setProxy) are kept in one text file,
 * <user.home>/.config/network-proxy. There is no application icon here: the icon is null.
 */
#include <jni.h>

#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#include "../jni_strings.h"

static const char *base_name(const char *path)
{
    const char *slash = strrchr(path, '/');
    return slash != NULL ? slash + 1 : path;
}

/* ---------------------------------------------------------------- /proc */

typedef struct {
    pid_t pid;
    unsigned long long start;   /* start time, tells a reused pid apart */
    uid_t uid;
    char name[PATH_MAX];        /* executable or .app bundle path, or the command name when it cannot be read */
    char comm[32];
} proc_info;

/* Reads one process; 0 on success, -1 for a vanished process or a kernel thread. */
static int read_proc(pid_t pid, proc_info *info)
{
    char path[64], buf[1024];
    struct stat st;
    snprintf(path, sizeof path, "/proc/%d", (int)pid);
    if (stat(path, &st) != 0)
        return -1;
    info->pid = pid;
    info->uid = st.st_uid;

    snprintf(path, sizeof path, "/proc/%d/stat", (int)pid);
    FILE *in = fopen(path, "r");
    if (in == NULL)
        return -1;
    size_t n = fread(buf, 1, sizeof buf - 1, in);
    fclose(in);
    buf[n] = 0;
    char *open = strchr(buf, '('), *close = strrchr(buf, ')');
    if (open == NULL || close == NULL)
        return -1;
    size_t clen = (size_t)(close - open - 1);
    if (clen >= sizeof info->comm)
        clen = sizeof info->comm - 1;
    memcpy(info->comm, open + 1, clen);
    info->comm[clen] = 0;
    /* after ")": state is field 3, starttime field 22 */
    char *p = close[1] != 0 ? close + 2 : NULL;
    info->start = 0;
    for (int field = 3; field < 22 && p != NULL; field++) {
        p = strchr(p, ' ');
        if (p != NULL)
            p++;
    }
    if (p != NULL)
        info->start = strtoull(p, NULL, 10);

    snprintf(path, sizeof path, "/proc/%d/exe", (int)pid);
    ssize_t len = readlink(path, info->name, sizeof info->name - 1);
    if (len > 0) {
        info->name[len] = 0;
        char *deleted = strstr(info->name, " (deleted)");
        if (deleted != NULL && deleted[10] == 0)
            *deleted = 0;
        /* as on macOS, an executable inside an application bundle is named by the bundle's path */
        char *bundle = NULL;
        for (char *at = strstr(info->name, ".app/"); at != NULL; at = strstr(at + 1, ".app/"))
            bundle = at;
        if (bundle != NULL)
            bundle[4] = 0;
        return 0;
    }
    /* no executable link: a kernel thread has an empty command line, anything else is named by comm */
    snprintf(path, sizeof path, "/proc/%d/cmdline", (int)pid);
    in = fopen(path, "r");
    if (in == NULL)
        return -1;
    int c = fgetc(in);
    fclose(in);
    if (c == EOF)
        return -1;
    snprintf(info->name, sizeof info->name, "%s", info->comm);
    return 0;
}

typedef int (*proc_visitor)(const proc_info *info, void *data);

/* Calls visit for each process; stops early when visit answers non-zero. */
static void each_process(proc_visitor visit, void *data)
{
    DIR *dir = opendir("/proc");
    if (dir == NULL)
        return;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (!isdigit((unsigned char)entry->d_name[0]))
            continue;
        proc_info info;
        if (read_proc((pid_t)atoi(entry->d_name), &info) == 0 && visit(&info, data))
            break;
    }
    closedir(dir);
}

static void login_of(uid_t uid, char *login, size_t size)
{
    struct passwd pw, *found = NULL;
    char buf[4096];
    if (getpwuid_r(uid, &pw, buf, sizeof buf, &found) == 0 && found != NULL)
        snprintf(login, size, "%s", found->pw_name);
    else
        snprintf(login, size, "%u", (unsigned)uid);
}

static int uid_of(const char *login, uid_t *uid)
{
    struct passwd pw, *found = NULL;
    char buf[4096];
    if (getpwnam_r(login, &pw, buf, sizeof buf, &found) != 0 || found == NULL)
        return -1;
    *uid = found->pw_uid;
    return 0;
}

/* An application identifier names a process by its executable path, or by its file name or command. */
static int matches(const proc_info *info, const char *identifier)
{
    if (strcasecmp(info->name, identifier) == 0)
        return 1;
    char id[PATH_MAX];
    snprintf(id, sizeof id, "%s", base_name(identifier));
    size_t len = strlen(id);
    if (len > 4 && strcasecmp(id + len - 4, ".app") == 0)
        id[len - 4] = 0;
    return strcasecmp(base_name(info->name), id) == 0 || strcasecmp(info->comm, id) == 0;
}

/* ---------------------------------------------------------------- MacHomeUtils */

static const char *browsers[] = {
    "firefox", "firefox-esr", "firefox-bin", "mozilla-firefox", "iceweasel", "seamonkey", "mozilla",
    "netscape", "chrome", "google-chrome", "chromium", "chromium-browser", "opera", "safari",
    "konqueror", "epiphany", "epiphany-browser", "midori", "vivaldi-bin", "brave", "msedge", NULL
};

typedef struct {
    const char *name;   /* NULL: any browser */
    int by_user;
    uid_t uid;
    int found;
} browser_query;

static int find_browser(const proc_info *info, void *data)
{
    browser_query *q = data;
    if (q->by_user && info->uid != q->uid)
        return 0;
    if (q->name != NULL && !q->by_user) {
        q->found = matches(info, q->name);
    } else {
        for (int i = 0; browsers[i] != NULL && !q->found; i++)
            q->found = strcasecmp(base_name(info->name), browsers[i]) == 0 || strcasecmp(info->comm, browsers[i]) == 0;
    }
    return q->found;
}

/*
 * With no name: is any browser running. With a user's login: is a browser of that user running.
 * With another name: is that application running.
 */
JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_MacHomeUtils_isBrowserRunning(JNIEnv *env, jobject self, jstring appId, jboolean highPriority)
{
    char *name = dup_jstring(env, appId);
    browser_query q = { name, 0, 0, 0 };
    if (name != NULL && uid_of(name, &q.uid) == 0)
        q.by_user = 1;
    each_process(find_browser, &q);
    free(name);
    return q.found ? JNI_TRUE : JNI_FALSE;
}

/* The resolved path of an existing application: there are no bundle identifiers here. */
JNIEXPORT jstring JNICALL Java_jni_com_garvivel_os_macos_MacHomeUtils_getBundleIdentifier(JNIEnv *env, jobject self, jstring applicationPath)
{
    char *path = dup_jstring(env, applicationPath);
    char resolved[PATH_MAX];
    jstring result = NULL;
    if (path != NULL && realpath(path, resolved) != NULL)
        result = (*env)->NewStringUTF(env, resolved);
    free(path);
    return result;
}

/* The file name of an existing application, without an extension such as .app or .sh. */
JNIEXPORT jstring JNICALL Java_jni_com_garvivel_os_macos_MacHomeUtils_getBundleDisplayName(JNIEnv *env, jobject self, jstring applicationPath)
{
    char *path = dup_jstring(env, applicationPath);
    jstring result = NULL;
    if (path != NULL && access(path, F_OK) == 0) {
        size_t len = strlen(path);
        while (len > 1 && path[len - 1] == '/')
            path[--len] = 0;
        char name[PATH_MAX];
        snprintf(name, sizeof name, "%s", base_name(path));
        char *dot = strrchr(name, '.');
        int extension = dot != NULL && dot != name && dot[1] != 0;
        for (char *p = dot != NULL ? dot + 1 : NULL; extension && *p; p++)
            extension = isalpha((unsigned char)*p);
        if (extension)
            *dot = 0;
        result = (*env)->NewStringUTF(env, name);
    }
    free(path);
    return result;
}

/*
 * The system's web proxy (host:port) and secure web proxy (altHost:altPort), kept in
 * <user.home>/.config/network-proxy as "web <host>:<port>" and "secure <host>:<port>" lines; a proxy
 * without a host is removed, so a reset leaves the file empty.
 */
JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_MacHomeUtils_setProxy(JNIEnv *env, jobject self, jstring host, jint port, jstring altHost, jint altPort)
{
    char *home = system_property(env, "user.home");
    char path[PATH_MAX];
    if (home == NULL)
        return JNI_FALSE;
    snprintf(path, sizeof path, "%s/.config", home);
    free(home);
    mkdir(path, 0755);
    strncat(path, "/network-proxy", sizeof path - strlen(path) - 1);
    FILE *out = fopen(path, "w");
    if (out == NULL)
        return JNI_FALSE;
    char *web = dup_jstring(env, host), *secure = dup_jstring(env, altHost);
    if (web != NULL)
        fprintf(out, "web %s:%d\n", web, (int)port);
    if (secure != NULL)
        fprintf(out, "secure %s:%d\n", secure, (int)altPort);
    free(web);
    free(secure);
    return fclose(out) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_jni_com_garvivel_os_macos_MacHomeUtils_getApplicationIconImage(JNIEnv *env, jclass cls, jstring applicationPath)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_jni_com_garvivel_os_macos_MacHomeUtils_isApplicationAvailable(JNIEnv *env, jclass cls, jstring applicationPath)
{
    char *path = dup_jstring(env, applicationPath);
    struct stat st;
    jboolean ok = path != NULL && stat(path, &st) == 0 && (S_ISDIR(st.st_mode) || access(path, X_OK) == 0);
    free(path);
    return ok;
}

/* ---------------------------------------------------------------- OSXMessageQueue */

typedef struct {
    pthread_mutex_t lock;
} message_queue;

typedef struct {
    proc_info info;
    int refused;
    int seen;
} tracked;

typedef struct {
    JavaVM *vm;
    jobject queue;              /* global reference to the Java queue */
    volatile int stopping;
    tracked *apps;
    int count;
} app_monitor;

JNIEXPORT jlong JNICALL Java_jni_com_garvivel_os_macos_OSXMessageQueue_create(JNIEnv *env, jobject self)
{
    message_queue *q = calloc(1, sizeof *q);
    pthread_mutex_init(&q->lock, NULL);
    return (jlong)(intptr_t)q;
}

JNIEXPORT void JNICALL Java_jni_com_garvivel_os_macos_OSXMessageQueue_destroy(JNIEnv *env, jobject self, jlong queue)
{
    message_queue *q = (message_queue *)(intptr_t)queue;
    if (q != NULL) {
        pthread_mutex_destroy(&q->lock);
        free(q);
    }
}

typedef struct {
    app_monitor *m;
    proc_info *found;
    int count, cap;
} scan;

static int collect(const proc_info *info, void *data)
{
    scan *s = data;
    if (s->count == s->cap) {
        s->cap = s->cap ? 2 * s->cap : 256;
        s->found = realloc(s->found, s->cap * sizeof(proc_info));
    }
    s->found[s->count++] = *info;
    return 0;
}

static jboolean report(JNIEnv *env, app_monitor *m, jmethodID method, jboolean isBoolean, const proc_info *info)
{
    char login[256];
    login_of(info->uid, login, sizeof login);
    jstring name = (*env)->NewStringUTF(env, info->name);
    jstring user = (*env)->NewStringUTF(env, login);
    jboolean result = JNI_TRUE;
    if (isBoolean)
        result = (*env)->CallBooleanMethod(env, m->queue, method, name, user);
    else
        (*env)->CallVoidMethod(env, m->queue, method, name, user);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        result = JNI_TRUE;
    }
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, user);
    return result;
}

/* The uid of the user active on the first seat (systemd-logind), or -1 when it is not known. */
static long active_uid(void)
{
    FILE *in = fopen("/run/systemd/seats/seat0", "r");
    if (in == NULL)
        return -1;
    char line[256];
    long uid = -1;
    while (uid < 0 && fgets(line, sizeof line, in) != NULL)
        if (strncmp(line, "ACTIVE_UID=", 11) == 0)
            uid = strtol(line + 11, NULL, 10);
    fclose(in);
    return uid;
}

static void report_session(JNIEnv *env, app_monitor *m, jmethodID method, long from, long to)
{
    char previous[256], login[256];
    login_of((uid_t)from, previous, sizeof previous);
    login_of((uid_t)to, login, sizeof login);
    jstring a = from >= 0 ? (*env)->NewStringUTF(env, previous) : NULL;
    jstring b = to >= 0 ? (*env)->NewStringUTF(env, login) : NULL;
    (*env)->CallVoidMethod(env, m->queue, method, a, b);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (a != NULL)
        (*env)->DeleteLocalRef(env, a);
    if (b != NULL)
        (*env)->DeleteLocalRef(env, b);
}

static void *monitor_run(void *arg)
{
    app_monitor *m = arg;
    JNIEnv *env;
    if ((*m->vm)->AttachCurrentThreadAsDaemon(m->vm, (void **)&env, NULL) != JNI_OK)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, m->queue);
    jmethodID willLaunch = (*env)->GetMethodID(env, cls, "applicationWillLaunch", "(Ljava/lang/String;Ljava/lang/String;)Z");
    jmethodID didLaunch = (*env)->GetMethodID(env, cls, "applicationDidLaunch", "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID didTerminate = (*env)->GetMethodID(env, cls, "applicationDidTerminate", "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID sessionChange = (*env)->GetMethodID(env, cls, "sessionDidChange", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (willLaunch == NULL || didLaunch == NULL || didTerminate == NULL || sessionChange == NULL) {
        (*env)->ExceptionClear(env);
        m->stopping = 1;
    }
    pid_t self = getpid();
    int first = 1;
    long activeUid = active_uid();
    while (!m->stopping) {
        long uid = active_uid();
        if (uid != activeUid) {
            report_session(env, m, sessionChange, activeUid, uid);
            activeUid = uid;
        }
        scan s = { m, NULL, 0, 0 };
        each_process(collect, &s);
        for (int i = 0; i < m->count; i++)
            m->apps[i].seen = 0;
        for (int i = 0; i < s.count && !m->stopping; i++) {
            proc_info *info = &s.found[i];
            int known = 0;
            for (int j = 0; j < m->count && !known; j++) {
                if (m->apps[j].info.pid == info->pid && m->apps[j].info.start == info->start) {
                    m->apps[j].seen = 1;
                    known = 1;
                }
            }
            if (known || info->pid == self)
                continue;
            m->apps = realloc(m->apps, (m->count + 1) * sizeof(tracked));
            tracked *app = &m->apps[m->count++];
            app->info = *info;
            app->seen = 1;
            app->refused = 0;
            /* applications running when the monitor starts are reported as launched */
            if (!first && !report(env, m, willLaunch, JNI_TRUE, info)) {
                app->refused = 1;
                kill(info->pid, SIGTERM);
            } else {
                report(env, m, didLaunch, JNI_FALSE, info);
            }
        }
        for (int j = 0; j < m->count && !m->stopping; ) {
            if (m->apps[j].seen) {
                j++;
                continue;
            }
            if (!m->apps[j].refused)
                report(env, m, didTerminate, JNI_FALSE, &m->apps[j].info);
            m->apps[j] = m->apps[--m->count];
        }
        free(s.found);
        first = 0;
        for (int i = 0; i < 10 && !m->stopping; i++) {
            struct timespec pause = { 0, 50 * 1000 * 1000 };
            nanosleep(&pause, NULL);
        }
    }
    JavaVM *vm = m->vm;
    (*env)->DeleteGlobalRef(env, m->queue);
    free(m->apps);
    free(m);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_jni_com_garvivel_os_macos_OSXMessageQueue_startApplicationMonitor(JNIEnv *env, jobject self, jlong queue)
{
    app_monitor *m = calloc(1, sizeof *m);
    (*env)->GetJavaVM(env, &m->vm);
    m->queue = (*env)->NewGlobalRef(env, self);
    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int failed = pthread_create(&thread, &attr, monitor_run, m);
    pthread_attr_destroy(&attr);
    if (failed) {
        (*env)->DeleteGlobalRef(env, m->queue);
        free(m);
        return 0;
    }
    return (jlong)(intptr_t)m;
}

/* The monitor thread sees the flag within its next pause and releases itself. */
JNIEXPORT void JNICALL Java_jni_com_garvivel_os_macos_OSXMessageQueue_stopApplicationMonitor(JNIEnv *env, jobject self, jlong queue, jlong applicationMonitor)
{
    app_monitor *m = (app_monitor *)(intptr_t)applicationMonitor;
    if (m != NULL)
        m->stopping = 1;
}

typedef struct {
    const char *identifier;
    int any_user;
    uid_t uid;
    pid_t self;
    int count;
} terminate_query;

static int terminate_matching(const proc_info *info, void *data)
{
    terminate_query *q = data;
    if (info->pid != q->self && (q->any_user || info->uid == q->uid) && matches(info, q->identifier)
            && kill(info->pid, SIGTERM) == 0)
        q->count++;
    return 0;
}

/* Ends every process of the application that belongs to the user; answers how many were ended. */
JNIEXPORT jint JNICALL Java_jni_com_garvivel_os_macos_OSXMessageQueue_terminateApplication(JNIEnv *env, jobject self, jlong queue, jlong processID, jstring appPath, jstring appName)
{
    char *identifier = dup_jstring(env, appPath), *login = dup_jstring(env, appName);
    terminate_query q = { identifier, login == NULL, 0, getpid(), 0 };
    if (identifier != NULL && (login == NULL || uid_of(login, &q.uid) == 0))
        each_process(terminate_matching, &q);
    free(identifier);
    free(login);
    return q.count;
}

/* ---------------------------------------------------------------- OSXUserProvider */

/* Login to full name of each person's account in /etc/passwd (uid 1000 up, "nobody" left out). */
JNIEXPORT jobject JNICALL Java_jni_com_garvivel_os_macos_OSXUserProvider_getUserNames(JNIEnv *env, jobject self)
{
    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init = (*env)->GetMethodID(env, mapClass, "<init>", "()V");
    jmethodID put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject map = (*env)->NewObject(env, mapClass, init);
    FILE *in = fopen("/etc/passwd", "r");
    if (in == NULL)
        return map;
    struct passwd *pw;
    while ((pw = fgetpwent(in)) != NULL) {
        if (pw->pw_uid < 1000 || pw->pw_uid == 65534)
            continue;
        char full[256];
        snprintf(full, sizeof full, "%s", pw->pw_gecos != NULL ? pw->pw_gecos : "");
        char *comma = strchr(full, ',');
        if (comma != NULL)
            *comma = 0;
        jstring login = (*env)->NewStringUTF(env, pw->pw_name);
        jstring name = (*env)->NewStringUTF(env, full[0] ? full : pw->pw_name);
        (*env)->CallObjectMethod(env, map, put, login, name);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, login);
        (*env)->DeleteLocalRef(env, name);
    }
    fclose(in);
    return map;
}

/* The account picture the desktop keeps for the user (AccountsService, or ~/.face), or null. */
JNIEXPORT jbyteArray JNICALL Java_jni_com_garvivel_os_macos_OSXUserProvider_getUserPicturePNG(JNIEnv *env, jclass cls, jstring user)
{
    char *login = dup_jstring(env, user);
    if (login == NULL)
        return NULL;
    char paths[2][PATH_MAX];
    snprintf(paths[0], PATH_MAX, "/var/lib/AccountsService/icons/%s", login);
    paths[1][0] = 0;
    struct passwd pw, *found = NULL;
    char buf[4096];
    if (getpwnam_r(login, &pw, buf, sizeof buf, &found) == 0 && found != NULL)
        snprintf(paths[1], PATH_MAX, "%s/.face", found->pw_dir);
    free(login);
    for (int i = 0; i < 2; i++) {
        FILE *in = paths[i][0] ? fopen(paths[i], "rb") : NULL;
        if (in == NULL)
            continue;
        static const unsigned char png[8] = { 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
        unsigned char *data = NULL;
        size_t len = 0, cap = 0, n;
        do {
            if (len == cap)
                data = realloc(data, cap = cap ? 2 * cap : 65536);
            n = fread(data + len, 1, cap - len, in);
            len += n;
        } while (n > 0);
        fclose(in);
        jbyteArray result = NULL;
        if (len >= 8 && memcmp(data, png, 8) == 0) {
            result = (*env)->NewByteArray(env, (jsize)len);
            (*env)->SetByteArrayRegion(env, result, 0, (jsize)len, (jbyte *)data);
        }
        free(data);
        if (result != NULL)
            return result;
    }
    return NULL;
}
