/*
 * libjparser: stands in, on Linux, for the native HTML parser behind
 * jni.com.garvivel.os.parser.WebDocumentParser.
 *
 * The page is decoded from the given charset with iconv (ISO-8859-1 when iconv does not know it), then
 * read tag by tag. It fills the WebDocument fields that requestedData asks for: title, meta keywords and
 * description, the PICS-Label meta, the visible text (script and style left out, entities decoded,
 * white space collapsed), the scripts, the link, frame and image URLs, the declared encoding and the
 * first comment.
 */
#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <iconv.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define DOCUMENT_PICS (1 << 0)
#define DOCUMENT_TITLE (1 << 1)
#define DOCUMENT_KEYWORDS (1 << 2)
#define DOCUMENT_DESCRIPTION (1 << 3)
#define DOCUMENT_TEXT (1 << 16)
#define DOCUMENT_LINKS (1 << 17)
#define DOCUMENT_SCRIPT (1 << 18)
#define DOCUMENT_IMAGES (1 << 19)
#define DOCUMENT_FRAMES (1 << 20)
#define DOCUMENT_ENCODING (1 << 25)
#define DOCUMENT_FIRST_COMMENT (1 << 26)

/* ---------------------------------------------------------------- growing UTF-8 buffers */

typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static void buf_add(buffer *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_utf8(buffer *b, unsigned long c)
{
    char out[4];
    size_t n;
    if (c < 0x80) {
        out[0] = (char)c;
        n = 1;
    } else if (c < 0x800) {
        out[0] = (char)(0xC0 | (c >> 6));
        out[1] = (char)(0x80 | (c & 0x3F));
        n = 2;
    } else if (c < 0x10000) {
        out[0] = (char)(0xE0 | (c >> 12));
        out[1] = (char)(0x80 | ((c >> 6) & 0x3F));
        out[2] = (char)(0x80 | (c & 0x3F));
        n = 3;
    } else {
        out[0] = (char)(0xF0 | (c >> 18));
        out[1] = (char)(0x80 | ((c >> 12) & 0x3F));
        out[2] = (char)(0x80 | ((c >> 6) & 0x3F));
        out[3] = (char)(0x80 | (c & 0x3F));
        n = 4;
    }
    buf_add(b, out, n);
}

/* Appends text with each run of white space (no-break space included) made one space. */
static void buf_text(buffer *b, const char *s, size_t n)
{
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        int space = isspace(c) || (c == 0xC2 && i + 1 < n && (unsigned char)s[i + 1] == 0xA0);
        if (space) {
            if (c == 0xC2)
                i++;
            if (b->len > 0 && b->data[b->len - 1] != ' ')
                buf_add(b, " ", 1);
        } else {
            buf_add(b, (const char *)&s[i], 1);
        }
    }
}

static void buf_trim(buffer *b)
{
    while (b->len > 0 && b->data[b->len - 1] == ' ')
        b->data[--b->len] = 0;
}

/* ---------------------------------------------------------------- entities */

static const char *latin1[96] = {
    "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy", "ordf", "laquo",
    "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro", "para", "middot",
    "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute", "Acirc",
    "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute",
    "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times", "Oslash",
    "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute", "acirc", "atilde",
    "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc",
    "iuml", "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave",
    "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"
};

static const struct { const char *name; unsigned long code; } others[] = {
    { "amp", '&' }, { "lt", '<' }, { "gt", '>' }, { "quot", '"' }, { "apos", '\'' },
    { "OElig", 0x152 }, { "oelig", 0x153 }, { "euro", 0x20AC }, { "ndash", 0x2013 }, { "mdash", 0x2014 },
    { "lsquo", 0x2018 }, { "rsquo", 0x2019 }, { "ldquo", 0x201C }, { "rdquo", 0x201D }, { "bull", 0x2022 },
    { "hellip", 0x2026 }, { "trade", 0x2122 }, { NULL, 0 }
};

/* Decodes the entity at s[0] == '&'; answers the characters used, 0 when it is not an entity. */
static size_t entity(const char *s, size_t n, unsigned long *code)
{
    size_t i = 1;
    if (i < n && s[i] == '#') {
        int hex = i + 1 < n && (s[i + 1] == 'x' || s[i + 1] == 'X');
        i += hex ? 2 : 1;
        size_t digits = i;
        unsigned long c = 0;
        while (i < n && (hex ? isxdigit((unsigned char)s[i]) : isdigit((unsigned char)s[i])) && c < 0x110000) {
            c = c * (hex ? 16 : 10) + (unsigned long)(isdigit((unsigned char)s[i]) ? s[i] - '0' : (tolower((unsigned char)s[i]) - 'a' + 10));
            i++;
        }
        if (i == digits)
            return 0;
        if (c == 0 || c >= 0x110000 || (c >= 0xD800 && c <= 0xDFFF))
            c = 0xFFFD;
        *code = c;
        return i < n && s[i] == ';' ? i + 1 : i;
    }
    while (i < n && i < 10 && isalnum((unsigned char)s[i]))
        i++;
    size_t len = i - 1;
    if (len == 0)
        return 0;
    for (int k = 0; k < 96; k++) {
        if (strlen(latin1[k]) == len && strncmp(latin1[k], s + 1, len) == 0) {
            *code = 0xA0 + (unsigned long)k;
            return i < n && s[i] == ';' ? i + 1 : i;
        }
    }
    for (int k = 0; others[k].name != NULL; k++) {
        if (strlen(others[k].name) == len && strncmp(others[k].name, s + 1, len) == 0) {
            *code = others[k].code;
            return i < n && s[i] == ';' ? i + 1 : i;
        }
    }
    return 0;
}

/* Appends s with its entities decoded, through buf_text when collapse is set. */
static void add_decoded(buffer *b, const char *s, size_t n, int collapse)
{
    buffer tmp = { NULL, 0, 0 };
    buffer *to = collapse ? &tmp : b;
    size_t start = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned long code;
        size_t used;
        if (s[i] == '&' && (used = entity(s + i, n - i, &code)) > 0) {
            buf_add(to, s + start, i - start);
            buf_utf8(to, code);
            i += used - 1;
            start = i + 1;
        }
    }
    buf_add(to, s + start, n - start);
    if (collapse) {
        buf_text(b, tmp.data, tmp.len);
        free(tmp.data);
    }
}

/* ---------------------------------------------------------------- Java values */

static jstring new_string(JNIEnv *env, const char *s, size_t n)
{
    jchar *chars = malloc((n + 1) * sizeof(jchar));
    size_t count = 0;
    for (size_t i = 0; i < n; ) {
        unsigned char c = (unsigned char)s[i];
        unsigned long code;
        size_t len = c < 0x80 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
        if (len == 1 || i + len > n) {
            code = len == 1 ? c : 0xFFFD;
            len = 1;
        } else {
            code = c & (len == 2 ? 0x1F : len == 3 ? 0x0F : 0x07);
            for (size_t k = 1; k < len; k++)
                code = (code << 6) | ((unsigned char)s[i + k] & 0x3F);
        }
        if (code >= 0x10000) {
            code -= 0x10000;
            chars[count++] = (jchar)(0xD800 + (code >> 10));
            chars[count++] = (jchar)(0xDC00 + (code & 0x3FF));
        } else {
            chars[count++] = (jchar)code;
        }
        i += len;
    }
    jstring result = (*env)->NewString(env, chars, (jsize)count);
    free(chars);
    return result;
}

static void set_string(JNIEnv *env, jobject wd, const char *field, buffer *b)
{
    buf_trim(b);
    if (b->len == 0)
        return;
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, wd), field, "Ljava/lang/String;");
    jstring value = new_string(env, b->data, b->len);
    (*env)->SetObjectField(env, wd, id, value);
    (*env)->DeleteLocalRef(env, value);
}

typedef struct {
    jobject list;
    jmethodID add;
} url_list;

static void list_add(JNIEnv *env, jobject wd, const char *field, url_list *l, const char *s, size_t n)
{
    if (l->list == NULL) {
        jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
        l->list = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
        l->add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
        jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, wd), field, "Ljava/util/ArrayList;");
        (*env)->SetObjectField(env, wd, id, l->list);
    }
    buffer url = { NULL, 0, 0 };
    add_decoded(&url, s, n, 0);
    if (url.len > 0) {
        jstring value = new_string(env, url.data, url.len);
        (*env)->CallBooleanMethod(env, l->list, l->add, value);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, value);
    }
    free(url.data);
}

/* ---------------------------------------------------------------- decoding */

static char *to_utf8(const char *data, size_t n, const char *charset, size_t *outLen)
{
    buffer out = { NULL, 0, 0 };
    iconv_t cd = iconv_open("UTF-8", charset);
    if (cd == (iconv_t)-1) {
        for (size_t i = 0; i < n; i++)
            buf_utf8(&out, (unsigned char)data[i]);
    } else {
        char *in = (char *)data;
        size_t left = n;
        char chunk[8192];
        while (left > 0) {
            char *o = chunk;
            size_t room = sizeof chunk;
            size_t r = iconv(cd, &in, &left, &o, &room);
            buf_add(&out, chunk, sizeof chunk - room);
            if (r == (size_t)-1 && errno != E2BIG) {
                /* a byte that is not in the charset, or a cut sequence at the end */
                buf_utf8(&out, 0xFFFD);
                in++;
                left--;
            }
        }
        iconv_close(cd);
    }
    if (out.data == NULL)
        buf_add(&out, "", 0);
    *outLen = out.len;
    return out.data;
}

/* ---------------------------------------------------------------- tags */

typedef struct {
    const char *name, *value;
    size_t nameLen, valueLen;
} attribute;

#define MAX_ATTRIBUTES 32

typedef struct {
    char name[16];
    int end;
    attribute attrs[MAX_ATTRIBUTES];
    int count;
} tag;

/* Reads the tag starting at s[0] == '<'; answers the characters used. */
static size_t read_tag(const char *s, size_t n, tag *t)
{
    size_t i = 1;
    t->end = i < n && s[i] == '/';
    if (t->end)
        i++;
    size_t start = i;
    while (i < n && !isspace((unsigned char)s[i]) && s[i] != '>' && s[i] != '/')
        i++;
    size_t len = i - start < sizeof t->name - 1 ? i - start : sizeof t->name - 1;
    for (size_t k = 0; k < len; k++)
        t->name[k] = (char)tolower((unsigned char)s[start + k]);
    t->name[len] = 0;
    t->count = 0;
    while (i < n && s[i] != '>') {
        if (isspace((unsigned char)s[i]) || s[i] == '/') {
            i++;
            continue;
        }
        attribute a = { s + i, NULL, 0, 0 };
        while (i < n && !isspace((unsigned char)s[i]) && s[i] != '=' && s[i] != '>' && s[i] != '/')
            i++;
        a.nameLen = (size_t)(s + i - a.name);
        while (i < n && isspace((unsigned char)s[i]))
            i++;
        if (i < n && s[i] == '=') {
            i++;
            while (i < n && isspace((unsigned char)s[i]))
                i++;
            if (i < n && (s[i] == '"' || s[i] == '\'')) {
                char quote = s[i++];
                a.value = s + i;
                while (i < n && s[i] != quote)
                    i++;
                a.valueLen = (size_t)(s + i - a.value);
                if (i < n)
                    i++;
            } else {
                a.value = s + i;
                while (i < n && !isspace((unsigned char)s[i]) && s[i] != '>')
                    i++;
                a.valueLen = (size_t)(s + i - a.value);
            }
        }
        if (a.nameLen == 0)
            i++;
        else if (t->count < MAX_ATTRIBUTES)
            t->attrs[t->count++] = a;
    }
    return i < n ? i + 1 : n;
}

static const attribute *find_attr(const tag *t, const char *name)
{
    for (int i = 0; i < t->count; i++)
        if (t->attrs[i].nameLen == strlen(name) && strncasecmp(t->attrs[i].name, name, t->attrs[i].nameLen) == 0)
            return &t->attrs[i];
    return NULL;
}

static int attr_is(const tag *t, const char *name, const char *value)
{
    const attribute *a = find_attr(t, name);
    return a != NULL && a->value != NULL && a->valueLen == strlen(value) && strncasecmp(a->value, value, a->valueLen) == 0;
}

static int is_one_of(const char *name, const char *const *names)
{
    for (; *names != NULL; names++)
        if (strcmp(name, *names) == 0)
            return 1;
    return 0;
}

static const char *const blocks[] = {
    "address", "article", "aside", "blockquote", "br", "caption", "dd", "div", "dl", "dt", "fieldset",
    "figcaption", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header", "hr", "img",
    "li", "main", "nav", "ol", "option", "p", "pre", "section", "table", "td", "th", "tr", "ul", NULL
};

/* Finds "</name" from s on, ignoring case; answers its offset, or n. */
static size_t find_end(const char *s, size_t n, const char *name)
{
    size_t len = strlen(name);
    for (size_t i = 0; i + len + 2 <= n; i++)
        if (s[i] == '<' && s[i + 1] == '/' && strncasecmp(s + i + 2, name, len) == 0)
            return i;
    return n;
}

static void meta_charset(buffer *encoding, const tag *t)
{
    const attribute *a = find_attr(t, "charset");
    if (a != NULL && a->value != NULL) {
        buf_add(encoding, a->value, a->valueLen);
        return;
    }
    a = find_attr(t, "content");
    if (!attr_is(t, "http-equiv", "content-type") || a == NULL || a->value == NULL)
        return;
    for (size_t i = 0; i + 8 <= a->valueLen; i++) {
        if (strncasecmp(a->value + i, "charset=", 8) == 0) {
            size_t start = i + 8, end = start;
            while (end < a->valueLen && a->value[end] != ';' && !isspace((unsigned char)a->value[end]) && a->value[end] != '"')
                end++;
            buf_add(encoding, a->value + start, end - start);
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_jni_com_garvivel_os_parser_WebDocumentParser_parse(JNIEnv *env, jclass cls, jbyteArray data, jint dataLength, jstring charset, jobject wd, jint requested)
{
    jsize total = (*env)->GetArrayLength(env, data);
    size_t n = dataLength > 0 && dataLength < total ? (size_t)dataLength : (size_t)total;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const char *cs = charset != NULL ? (*env)->GetStringUTFChars(env, charset, NULL) : NULL;
    size_t len;
    char *s = to_utf8((const char *)bytes, n, cs != NULL ? cs : "ISO-8859-1", &len);
    if (cs != NULL)
        (*env)->ReleaseStringUTFChars(env, charset, cs);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    buffer title = { 0 }, keywords = { 0 }, description = { 0 }, text = { 0 }, script = { 0 }, pics = { 0 }, encoding = { 0 }, comment = { 0 };
    url_list links = { 0 }, frames = { 0 }, images = { 0 };
    int haveComment = 0;
    size_t textStart = 0;
    for (size_t i = 0; i < len; ) {
        if (s[i] != '<' || i + 1 >= len || !(isalpha((unsigned char)s[i + 1]) || s[i + 1] == '/' || s[i + 1] == '!' || s[i + 1] == '?')) {
            i++;
            continue;
        }
        if (requested & DOCUMENT_TEXT)
            add_decoded(&text, s + textStart, i - textStart, 1);
        if (strncmp(s + i, "<!--", 4) == 0) {
            char *end = strstr(s + i + 4, "-->");
            size_t stop = end != NULL ? (size_t)(end - s) : len;
            if (!haveComment && (requested & DOCUMENT_FIRST_COMMENT)) {
                buf_text(&comment, s + i + 4, stop - i - 4);
                haveComment = 1;
            }
            i = end != NULL ? stop + 3 : len;
        } else if (s[i + 1] == '!' || s[i + 1] == '?') {
            char *end = memchr(s + i, '>', len - i);
            i = end != NULL ? (size_t)(end - s) + 1 : len;
        } else {
            tag t;
            i += read_tag(s + i, len - i, &t);
            if (t.end) {
                if ((requested & DOCUMENT_TEXT) && is_one_of(t.name, blocks))
                    buf_text(&text, " ", 1);
            } else if (strcmp(t.name, "script") == 0 || strcmp(t.name, "style") == 0 || strcmp(t.name, "title") == 0 || strcmp(t.name, "textarea") == 0) {
                size_t end = i + find_end(s + i, len - i, t.name);
                if (strcmp(t.name, "script") == 0) {
                    if (requested & DOCUMENT_SCRIPT) {
                        if (script.len > 0)
                            buf_add(&script, "\n", 1);
                        buf_add(&script, s + i, end - i);
                    }
                } else if (strcmp(t.name, "title") == 0) {
                    if ((requested & DOCUMENT_TITLE) && title.len == 0)
                        add_decoded(&title, s + i, end - i, 1);
                } else if (strcmp(t.name, "textarea") == 0 && (requested & DOCUMENT_TEXT)) {
                    add_decoded(&text, s + i, end - i, 1);
                }
                i = end;
                if (i < len) {
                    char *close = memchr(s + i, '>', len - i);
                    i = close != NULL ? (size_t)(close - s) + 1 : len;
                }
            } else if (strcmp(t.name, "meta") == 0) {
                const attribute *content = find_attr(&t, "content");
                if (content != NULL && content->value != NULL) {
                    if ((requested & DOCUMENT_KEYWORDS) && attr_is(&t, "name", "keywords")) {
                        if (keywords.len > 0)
                            buf_add(&keywords, ", ", 2);
                        add_decoded(&keywords, content->value, content->valueLen, 1);
                    } else if ((requested & DOCUMENT_DESCRIPTION) && attr_is(&t, "name", "description")) {
                        if (description.len > 0)
                            buf_add(&description, " ", 1);
                        add_decoded(&description, content->value, content->valueLen, 1);
                    } else if ((requested & DOCUMENT_PICS) && attr_is(&t, "http-equiv", "pics-label")) {
                        add_decoded(&pics, content->value, content->valueLen, 1);
                    }
                }
                if ((requested & DOCUMENT_ENCODING) && encoding.len == 0)
                    meta_charset(&encoding, &t);
            } else {
                const attribute *a;
                if ((requested & DOCUMENT_LINKS) && (strcmp(t.name, "a") == 0 || strcmp(t.name, "area") == 0)
                        && (a = find_attr(&t, "href")) != NULL && a->value != NULL)
                    list_add(env, wd, "links", &links, a->value, a->valueLen);
                if ((requested & DOCUMENT_FRAMES) && (strcmp(t.name, "frame") == 0 || strcmp(t.name, "iframe") == 0)
                        && (a = find_attr(&t, "src")) != NULL && a->value != NULL)
                    list_add(env, wd, "frames", &frames, a->value, a->valueLen);
                if ((requested & DOCUMENT_IMAGES) && strcmp(t.name, "img") == 0
                        && (a = find_attr(&t, "src")) != NULL && a->value != NULL)
                    list_add(env, wd, "images", &images, a->value, a->valueLen);
                if ((requested & DOCUMENT_TEXT) && is_one_of(t.name, blocks))
                    buf_text(&text, " ", 1);
            }
        }
        textStart = i;
    }
    if (requested & DOCUMENT_TEXT)
        add_decoded(&text, s + textStart, len - textStart, 1);

    set_string(env, wd, "title", &title);
    set_string(env, wd, "keywords", &keywords);
    set_string(env, wd, "description", &description);
    set_string(env, wd, "text", &text);
    set_string(env, wd, "script", &script);
    set_string(env, wd, "pics", &pics);
    set_string(env, wd, "encoding", &encoding);
    set_string(env, wd, "comment", &comment);
    buffer *all[] = { &title, &keywords, &description, &text, &script, &pics, &encoding, &comment };
    for (size_t k = 0; k < sizeof all / sizeof *all; k++)
        free(all[k]->data);
    free(s);
}
