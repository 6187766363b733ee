/*
 * writer_native.c: a STAND-IN for the app's native Typst engine (libwriter_native.so).
 *
 * The real library compiles Typst to PDF; that renderer can't be had here, so this plain C
 * library keeps its JNI surface (NativeEngine.kt) and does something smaller but real: it lays
 * the Typst source it is given out as text, line by line in Courier, into a well-formed PDF
 * (one page per 'page' of lines, a new page after each #pagebreak()). The page size follows
 * `paper: "..."` in the source (A4 when unknown), turned by `flipped: true`. Like Typst it fails on a
 * citation `@key` that names no entry of the bibliography. Fonts and images are ignored. Built with
 * gcc against the JDK's JNI headers.
 */
#include <ctype.h>
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MARGIN 50 /* points on every side */
#define LEAD 12   /* Courier 10pt on 12pt lines, 6pt per character */

static char last_error[200] = "";

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n > b->cap) b->p = realloc(b->p, b->cap = (b->n + n) * 2 + 256);
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

static void putf(Buf *b, const char *fmt, ...) {
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    put(b, tmp, (size_t) n);
}

/* Typst's paper names, in points (width, height). */
static const struct { const char *name; int w, h; } sizes[] = {
    {"a3", 842, 1191}, {"a4", 595, 842}, {"a5", 420, 595}, {"a6", 298, 420},
    {"us-letter", 612, 792}, {"us-legal", 612, 1008}, {"us-executive", 522, 756},
    {"iso-b5", 499, 709}, {"jis-b5", 516, 729}, {"presentation-16-9", 842, 473},
    {"presentation-4-3", 794, 595},
};

static void page_size(const char *src, int *w, int *h) {
    const char *p = strstr(src, "paper: \"");
    *w = 595, *h = 842;
    for (size_t i = 0; p && i < sizeof sizes / sizeof *sizes; i++) {
        size_t n = strlen(sizes[i].name);
        if (strncmp(p + 8, sizes[i].name, n) == 0 && p[8 + n] == '"') *w = sizes[i].w, *h = sizes[i].h;
    }
    if (strstr(src, "flipped: true")) { int t = *w; *w = *h; *h = t; }
}

/* The (modified UTF-8) source as Latin-1 bytes; other characters and control codes are dropped. */
static size_t to_latin1(const char *s, char *out) {
    size_t n = 0;
    for (const unsigned char *p = (const unsigned char *) s; *p;) {
        unsigned c = *p++;
        if (c >= 0x80) { /* a multi-byte sequence: only two-byte ones can be Latin-1 */
            unsigned v = c >= 0xC0 && c < 0xE0 ? (c & 0x1F) << 6 | (*p & 0x3F) : 0x100;
            while ((*p & 0xC0) == 0x80) p++;
            c = v;
        }
        if (c == '\t') c = ' ';
        if (c == '\n' || (c >= 0x20 && c < 0x7F) || (c >= 0xA0 && c <= 0xFF)) out[n++] = (char) c;
    }
    return n;
}

/* Typst fails on a reference to a label the document lacks: each @key outside raw blocks must name an
 * entry of refs.bib (read only when the source calls #bibliography). Writes the first such key. */
static int missing_key(const char *src, const char *bib, char *key, size_t cap) {
    int has_bib = strstr(src, "#bibliography(") != NULL, raw = 0;
    for (const unsigned char *p = (const unsigned char *) src; *p; p++) {
        if (strncmp((const char *) p, "```", 3) == 0) { raw = !raw, p += 2; continue; }
        if (*p == '\\' && p[1]) { p++; continue; }
        if (raw || *p != '@') continue;
        size_t n = 0;
        while (p[1 + n] && (isalnum(p[1 + n]) || p[1 + n] >= 0x80 || strchr("_-:.", p[1 + n]))) n++;
        while (n && strchr(".:", p[n])) n--; /* a trailing '.' or ':' ends the sentence, not the key */
        if (!n) continue;
        snprintf(key, cap, "{%.*s,", (int) n, (const char *) p + 1);
        if (!has_bib || !bib || !strstr(bib, key)) { snprintf(key, cap, "%.*s", (int) n, (const char *) p + 1); return 1; }
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_obsafen_writer_nat_NativeEngine_version(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in engine 1.0 (lists the Typst source as text; not Typst)");
}

JNIEXPORT jstring JNICALL Java_com_obsafen_writer_nat_NativeEngine_lastError(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jbyteArray JNICALL Java_com_obsafen_writer_nat_NativeEngine_compilePdf(
        JNIEnv *env, jobject self, jstring source, jstring bib, jobjectArray fontFaces,
        jobjectArray imageNames, jobjectArray imageBytes) {
    const char *src = source ? (*env)->GetStringUTFChars(env, source, NULL) : NULL;
    if (!src || src[strspn(src, " \t\r\n")] == '\0') {
        snprintf(last_error, sizeof last_error, "%s", src ? "the Typst source is blank" : "no Typst source was given");
        if (src) (*env)->ReleaseStringUTFChars(env, source, src);
        return (*env)->NewByteArray(env, 0);
    }
    const char *bibs = bib ? (*env)->GetStringUTFChars(env, bib, NULL) : NULL;
    char key[128];
    int missing = missing_key(src, bibs, key, sizeof key);
    if (bibs) (*env)->ReleaseStringUTFChars(env, bib, bibs);
    if (missing) {
        snprintf(last_error, sizeof last_error, "label `<%s>` does not exist in the document", key);
        (*env)->ReleaseStringUTFChars(env, source, src);
        return (*env)->NewByteArray(env, 0);
    }
    int w, h;
    page_size(src, &w, &h);
    char *text = malloc(strlen(src) + 1);
    size_t len = to_latin1(src, text), cols = (w - 2 * MARGIN) / 6;
    (*env)->ReleaseStringUTFChars(env, source, src);
    int lpp = (h - 2 * MARGIN) / LEAD, pages = 0, line = lpp;

    /* Lay the lines out (long ones wrap) into one content stream per page; page k is body[cut[k], cut[k+1]). */
    Buf body = {0};
    size_t *cut = malloc(sizeof *cut), pos = 0;
    do {
        size_t end = pos;
        while (end < len && text[end] != '\n' && end - pos < cols) end++;
        if (line == lpp) {
            if (pages) put(&body, "ET\n", 3);
            cut = realloc(cut, (pages + 2) * sizeof *cut);
            cut[pages++] = body.n;
            line = 0;
            putf(&body, "BT /F1 10 Tf %d TL %d %d Td\n", LEAD, MARGIN, h - MARGIN);
        }
        put(&body, "(", 1);
        for (size_t i = pos; i < end; i++) {
            if (text[i] == '(' || text[i] == ')' || text[i] == '\\') put(&body, "\\", 1);
            put(&body, text + i, 1);
        }
        put(&body, ") '\n", 4);
        line = end - pos >= 12 && memcmp(text + pos, "#pagebreak()", 12) == 0 ? lpp : line + 1;
        pos = end < len && text[end] == '\n' ? end + 1 : end;
    } while (pos < len);
    put(&body, "ET\n", 3);
    cut[pages] = body.n;

    /* Objects: 1 catalog, 2 page tree, 3 font, then each page (4 + 2k) and its contents (5 + 2k). */
    int count = 4 + 2 * pages;
    long *off = malloc(count * sizeof *off);
    Buf pdf = {0};
    put(&pdf, "%PDF-1.4\n%\xE2\xE3\xCF\xD3\n", 15);
    off[1] = pdf.n;
    putf(&pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
    off[2] = pdf.n;
    putf(&pdf, "2 0 obj\n<< /Type /Pages /Count %d /Kids [", pages);
    for (int k = 0; k < pages; k++) putf(&pdf, " %d 0 R", 4 + 2 * k);
    putf(&pdf, " ] >>\nendobj\n");
    off[3] = pdf.n;
    putf(&pdf, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>\nendobj\n");
    for (int k = 0; k < pages; k++) {
        off[4 + 2 * k] = pdf.n;
        putf(&pdf, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] "
                   "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>\nendobj\n", 4 + 2 * k, w, h, 5 + 2 * k);
        off[5 + 2 * k] = pdf.n;
        putf(&pdf, "%d 0 obj\n<< /Length %zu >>\nstream\n", 5 + 2 * k, cut[k + 1] - cut[k]);
        put(&pdf, body.p + cut[k], cut[k + 1] - cut[k]);
        putf(&pdf, "\nendstream\nendobj\n");
    }
    long xref = pdf.n;
    putf(&pdf, "xref\n0 %d\n0000000000 65535 f \n", count);
    for (int i = 1; i < count; i++) putf(&pdf, "%010ld 00000 n \n", off[i]);
    putf(&pdf, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", count, xref);

    jbyteArray out = (*env)->NewByteArray(env, (jsize) pdf.n);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) pdf.n, (const jbyte *) pdf.p);
    last_error[0] = '\0';
    free(text), free(cut), free(off), free(body.p), free(pdf.p);
    return out;
}
