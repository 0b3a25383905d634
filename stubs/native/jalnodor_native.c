/*
 * Stand-in for jalnodor-native, the game itself, which cannot be had here.
 * Each JNI function below writes one line: the Java method's name and its argument values
 * (an object as null or what identifies it). The line goes to the file that the environment
 * variable JALNODOR_NATIVE_LOG names, or to stderr without it. No game logic runs.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void logline(const char *fmt, ...)
{
    char line[4096];
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(line, sizeof(line) - 1, fmt, args);
    va_end(args);
    if (n < 0) return;
    if (n > (int) sizeof(line) - 2) n = sizeof(line) - 2;
    line[n++] = '\n';
    const char *path = getenv("JALNODOR_NATIVE_LOG");
    int fd = (path && *path) ? open(path, O_WRONLY | O_CREAT | O_APPEND, 0644) : 2;
    if (fd < 0) return;
    /* one write per line, so lines from the UI and GL threads never mix */
    if (write(fd, line, n) < 0) { }
    if (fd != 2) close(fd);
}

/* Copies a Java string into buf, or "null". */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) return "null";
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return buf;
}

/* An object by its class name, or "null". */
static const char *cls(JNIEnv *env, jobject o, char *buf, size_t size)
{
    if (o == NULL) return "null";
    jclass c = (*env)->GetObjectClass(env, o);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    return str(env, (jstring) (*env)->CallObjectMethod(env, c, getName), buf, size);
}

/* A String field of an object, or "null". */
static const char *field(JNIEnv *env, jobject o, const char *name, char *buf, size_t size)
{
    if (o == NULL) return "null";
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    return str(env, (jstring) (*env)->GetObjectField(env, o, id), buf, size);
}

/* Pointers as "id:x:y" entries separated by commas. */
static const char *touches(JNIEnv *env, jintArray ids, jfloatArray xs, jfloatArray ys, char *buf, size_t size)
{
    jsize n = (*env)->GetArrayLength(env, ids);
    jint *i = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    size_t used = 0;
    buf[0] = '\0';
    for (jsize k = 0; k < n && used < size; k++)
        used += snprintf(buf + used, size - used, "%s%d:%g:%g", k ? "," : "", i[k], x[k], y[k]);
    (*env)->ReleaseIntArrayElements(env, ids, i, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    return buf;
}

#define LOADER(name) JNICALL Java_com_jalnodor_loader_JalnodorLoaderActivity_##name
#define KEYBOARD(name) JNICALL Java_com_jalnodor_input_KeyboardInput_##name

JNIEXPORT void LOADER(initNativeAssetManager)(JNIEnv *env, jclass c, jobject asset)
{
    char b[256];
    logline("initNativeAssetManager %s", cls(env, asset, b, sizeof(b)));
}

JNIEXPORT void LOADER(initNativeActivityContext)(JNIEnv *env, jclass c, jobject activity)
{
    char b[256];
    logline("initNativeActivityContext %s", cls(env, activity, b, sizeof(b)));
}

JNIEXPORT void LOADER(initNativeInternalStoragePath)(JNIEnv *env, jclass c, jstring path)
{
    char b[1024];
    logline("initNativeInternalStoragePath %s", str(env, path, b, sizeof(b)));
}

JNIEXPORT void LOADER(handleOnPause)(JNIEnv *env, jclass c) { logline("handleOnPause"); }

JNIEXPORT void LOADER(handleOnResume)(JNIEnv *env, jclass c) { logline("handleOnResume"); }

JNIEXPORT void LOADER(nativeInit)(JNIEnv *env, jclass c, jint w, jint h) { logline("nativeInit %d %d", w, h); }

JNIEXPORT void LOADER(nativeTick)(JNIEnv *env, jclass c) { logline("nativeTick"); }

JNIEXPORT void LOADER(nativeTouchesBegin)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{
    logline("nativeTouchesBegin %d %g %g", id, x, y);
}

JNIEXPORT void LOADER(nativeTouchesEnd)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{
    logline("nativeTouchesEnd %d %g %g", id, x, y);
}

JNIEXPORT void LOADER(nativeTouchesMove)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    char b[1024];
    logline("nativeTouchesMove %s", touches(env, ids, xs, ys, b, sizeof(b)));
}

JNIEXPORT void LOADER(nativeTouchesCancel)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    char b[1024];
    logline("nativeTouchesCancel %s", touches(env, ids, xs, ys, b, sizeof(b)));
}

JNIEXPORT void KEYBOARD(nativeOnKeyUp)(JNIEnv *env, jclass c, jint keyCode) { logline("nativeOnKeyUp %d", keyCode); }

JNIEXPORT void KEYBOARD(nativeOnTextChanged)(JNIEnv *env, jclass c, jstring text)
{
    char b[1024];
    logline("nativeOnTextChanged %s", str(env, text, b, sizeof(b)));
}

JNIEXPORT void KEYBOARD(nativeOnInvalidCharDown)(JNIEnv *env, jclass c, jint keyCode)
{
    logline("nativeOnInvalidCharDown %d", keyCode);
}

JNIEXPORT void KEYBOARD(nativeOnKeyboardClosedWithBack)(JNIEnv *env, jclass c) { logline("nativeOnKeyboardClosedWithBack"); }

JNIEXPORT void KEYBOARD(nativeOnKeyboardOpened)(JNIEnv *env, jclass c, jint height) { logline("nativeOnKeyboardOpened %d", height); }

JNIEXPORT void JNICALL Java_com_jalnodor_system_ErrorDialog_onDialogClosed(JNIEnv *env, jclass c) { logline("onDialogClosed"); }

JNIEXPORT void JNICALL Java_sdk_platformServices_google_billing_AndroidGooglePlayBilling_native_1onPurchaseCallback(
        JNIEnv *env, jclass c, jint code, jstring message, jobject purchase)
{
    char m[1024], p[256];
    logline("native_onPurchaseCallback %d %s %s", code, str(env, message, m, sizeof(m)),
            field(env, purchase, "productId", p, sizeof(p)));
}

JNIEXPORT void JNICALL Java_sdk_platformServices_google_billing_AndroidGooglePlayBilling_native_1onProductListCallback(
        JNIEnv *env, jclass c, jint code, jstring message, jobjectArray products)
{
    char m[1024], list[2048] = "null", id[256], title[256], price[64];
    const char *s = str(env, message, m, sizeof(m));
    if (products != NULL) {
        /* the count, then each product as id:title:price */
        jsize n = (*env)->GetArrayLength(env, products);
        size_t used = snprintf(list, sizeof(list), "%d", n);
        for (jsize k = 0; k < n && used < sizeof(list); k++) {
            jobject p = (*env)->GetObjectArrayElement(env, products, k);
            used += snprintf(list + used, sizeof(list) - used, " %s:%s:%s", field(env, p, "productId", id, sizeof(id)),
                             field(env, p, "tittle", title, sizeof(title)), field(env, p, "price", price, sizeof(price)));
        }
    }
    logline("native_onProductListCallback %d %s %s", code, s, list);
}

JNIEXPORT void JNICALL Java_sdk_platformServices_google_googlePlayGames_GooglePlayGamesManager_nativeOnSignInSucceeded(
        JNIEnv *env, jclass c, jstring userId, jstring displayName)
{
    char u[256], d[256];
    logline("nativeOnSignInSucceeded %s %s", str(env, userId, u, sizeof(u)), str(env, displayName, d, sizeof(d)));
}

JNIEXPORT void JNICALL Java_sdk_platformServices_google_googlePlayGames_GooglePlayGamesManager_nativeOnSignInFailed(
        JNIEnv *env, jclass c)
{
    logline("nativeOnSignInFailed");
}

JNIEXPORT void JNICALL Java_sdk_platformServices_google_apkExpansion_APKExpansionURL_onResult(JNIEnv *env, jclass c, jint result)
{
    logline("onResult %d", result);
}

JNIEXPORT void JNICALL Java_sdk_platformServices_google_apkExpansion_APKExpansionURL_onWritePermissionResult(
        JNIEnv *env, jclass c, jboolean result)
{
    logline("onWritePermissionResult %s", result ? "true" : "false");
}
