/*
 * Stand-in for the native PDF renderer libnffoxit (the Foxit SDK wrapper), which can't be had. It
 * keeps the project's native declarations of com.talbeza.android.foxit and does the plain part of
 * their work: documents are read from the MemoryFile, a page's aspect ratio comes from the first
 * /MediaBox, bitmaps are real pixel buffers (created, filled, read), but pages are not drawn: a
 * render leaves the bitmap as it is.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

/* Java objects have no handle field, so each native object's state is found by its weak ref. */
typedef struct Entry {
    jweak object;
    float aspect;
    jint *pixels;
    jint width, height;
    struct Entry *next;
} Entry;

static Entry *entries = NULL;

static Entry *find(JNIEnv *env, jobject object) {
    for (Entry *e = entries; e; e = e->next) {
        if ((*env)->IsSameObject(env, e->object, object)) return e;
    }
    return NULL;
}

static Entry *add(JNIEnv *env, jobject object) {
    Entry *e = calloc(1, sizeof(Entry));
    e->object = (*env)->NewWeakGlobalRef(env, object);
    e->next = entries;
    entries = e;
    return e;
}

static void removeEntry(JNIEnv *env, jobject object) {
    for (Entry **p = &entries; *p; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->object, object)) {
            Entry *e = *p;
            *p = e->next;
            (*env)->DeleteWeakGlobalRef(env, e->object);
            free(e->pixels);
            free(e);
            return;
        }
    }
}

static void throwFoxit(JNIEnv *env, const char *name, const char *message) {
    jclass cls = (*env)->FindClass(env, name);
    jmethodID withMessage = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    if (withMessage) {
        (*env)->ThrowNew(env, cls, message);
    } else {
        (*env)->ExceptionClear(env);
        (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")));
    }
}

/* A new object of the class, holding a share of the library as its owner. */
static jobject newHandle(JNIEnv *env, const char *name) {
    jclass foxit = (*env)->FindClass(env, "com/talbeza/android/foxit/Foxit");
    jobject owner = (*env)->CallStaticObjectMethod(env, foxit,
        (*env)->GetStaticMethodID(env, foxit, "acquire", "()Lcom/talbeza/android/foxit/Foxit;"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass cls = (*env)->FindClass(env, name);
    jobject object = (*env)->AllocObject(env, cls);
    jclass handle = (*env)->FindClass(env, "com/talbeza/android/foxit/NativeHandle");
    (*env)->SetObjectField(env, object,
        (*env)->GetFieldID(env, handle, "owner", "Lcom/talbeza/android/foxit/Foxit;"), owner);
    return object;
}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_Foxit_nativeInitFixed(JNIEnv *env, jclass cls, jint size) {}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_Foxit_nativeDestroy(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_Foxit_nativeSetHalftoneLimit(JNIEnv *env, jclass cls, jint size) {}

JNIEXPORT jobject JNICALL Java_com_talbeza_android_foxit_Foxit_nativeLoadDocumentFromMemoryFile(
        JNIEnv *env, jclass cls, jobject file) {
    jclass memoryFile = (*env)->GetObjectClass(env, file);
    jint length = (*env)->CallIntMethod(env, file, (*env)->GetMethodID(env, memoryFile, "length", "()I"));
    jbyteArray buffer = (*env)->NewByteArray(env, length);
    (*env)->CallIntMethod(env, file, (*env)->GetMethodID(env, memoryFile, "readBytes", "([BIII)I"),
                          buffer, 0, 0, length);
    if ((*env)->ExceptionCheck(env)) return NULL;
    char *data = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) data);
    float aspect = 0;
    if (length >= 5 && memcmp(data, "%PDF-", 5) == 0) {
        for (jint i = 0; i + 9 < length; i++) {
            if (memcmp(data + i, "/MediaBox", 9) == 0) {
                float x0, y0, x1, y1;
                const char *p = data + i + 9;
                while (*p == ' ' || *p == '[') p++;
                if (sscanf(p, "%f %f %f %f", &x0, &y0, &x1, &y1) == 4 && y1 != y0) {
                    aspect = (x1 - x0) / (y1 - y0);
                }
                break;
            }
        }
    }
    free(data);
    if (aspect <= 0) {
        throwFoxit(env, "com/talbeza/android/foxit/FileFormatException", "not a PDF document with a page size");
        return NULL;
    }
    jobject document = newHandle(env, "com/talbeza/android/foxit/Document");
    if (document) add(env, document)->aspect = aspect;
    return document;
}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_Document_nativeClose(JNIEnv *env, jobject self) {
    removeEntry(env, self);
}

JNIEXPORT jobject JNICALL Java_com_talbeza_android_foxit_Document_nativeLoadPage(JNIEnv *env, jobject self, jint index) {
    Entry *document = find(env, self);
    jobject page = newHandle(env, "com/talbeza/android/foxit/Page");
    if (page) add(env, page)->aspect = document ? document->aspect : 1;
    return page;
}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_Page_nativeClose(JNIEnv *env, jobject self) {
    removeEntry(env, self);
}

JNIEXPORT jfloat JNICALL Java_com_talbeza_android_foxit_Page_nativeGetAspectRatio(JNIEnv *env, jobject self) {
    Entry *page = find(env, self);
    return page ? page->aspect : 1;
}

/* The page is not drawn; nothing is left to render. */
JNIEXPORT jboolean JNICALL Java_com_talbeza_android_foxit_Page_nativeStartRender(
        JNIEnv *env, jobject self, jobject bitmap, jobject sourceRect) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_talbeza_android_foxit_Foxit_nativeCreateBitmap(JNIEnv *env, jclass cls, jint width, jint height) {
    if (width <= 0 || height <= 0) {
        throwFoxit(env, "com/talbeza/android/foxit/FoxitException", "bad bitmap size");
        return NULL;
    }
    jobject bitmap = newHandle(env, "com/talbeza/android/foxit/DIBitmap");
    if (!bitmap) return NULL;
    jclass dib = (*env)->GetObjectClass(env, bitmap);
    (*env)->SetIntField(env, bitmap, (*env)->GetFieldID(env, dib, "width", "I"), width);
    (*env)->SetIntField(env, bitmap, (*env)->GetFieldID(env, dib, "height", "I"), height);
    Entry *e = add(env, bitmap);
    e->width = width;
    e->height = height;
    e->pixels = calloc((size_t) width * height, sizeof(jint));
    return bitmap;
}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_DIBitmap_nativeRelease(JNIEnv *env, jobject self) {
    removeEntry(env, self);
}

JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_DIBitmap_nativeFillColor(JNIEnv *env, jobject self, jint color) {
    Entry *e = find(env, self);
    if (!e) return;
    for (jint i = 0; i < e->width * e->height; i++) e->pixels[i] = color;
}

/* Copies the range's pixels into colors, row by row, from offset with stride ints a row. */
JNIEXPORT void JNICALL Java_com_talbeza_android_foxit_DIBitmap_nativeGetColors(
        JNIEnv *env, jobject self, jintArray colors, jint offset, jint stride, jobject range) {
    Entry *e = find(env, self);
    if (!e) return;
    jclass rect = (*env)->GetObjectClass(env, range);
    jint left = (*env)->GetIntField(env, range, (*env)->GetFieldID(env, rect, "left", "I"));
    jint top = (*env)->GetIntField(env, range, (*env)->GetFieldID(env, rect, "top", "I"));
    jint right = (*env)->GetIntField(env, range, (*env)->GetFieldID(env, rect, "right", "I"));
    jint bottom = (*env)->GetIntField(env, range, (*env)->GetFieldID(env, rect, "bottom", "I"));
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > e->width) right = e->width;
    if (bottom > e->height) bottom = e->height;
    for (jint y = top; y < bottom; y++) {
        (*env)->SetIntArrayRegion(env, colors, offset + (y - top) * stride, right - left,
                                  e->pixels + (size_t) y * e->width + left);
    }
}
