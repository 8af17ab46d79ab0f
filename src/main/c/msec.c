/*
 * libmsec: the native core behind MSecClient's native methods, bound in JNI_OnLoad.
 *
 * Choices the Java callers leave open, taken in their plainest form:
 * - The token is MSecClient.authToken, body protection MSecClient.bodyProtected: read from Java.
 * - Keys come from the token: HMAC-SHA256(token, label), one label per use ("msec-header",
 *   "msec-body-enc", "msec-body-mac"; the authenticate token is keyed by the token itself).
 * - Session key: the url's origin "scheme://host:port" (host lower case, default port filled in),
 *   "" when the url has no host. Session mode: 1 when bodies are protected, a token is set and the
 *   key is not empty, else 0.
 * - Request header value: "flag.time.nonce.kn.mac": time in seconds, 8 random bytes as hex, kn the
 *   hex of "clientId:timestamp" given to protectKN (empty when none), mac the hex HMAC of all that
 *   comes before it under the header key. "" when no token is set.
 * - Gateway answer: "time.nonce.mac", mac over "resp.time.nonce"; accepted (0) within 300 seconds.
 *   Other codes: 1 empty, 2 malformed or bad mac, 3 stale, 4 no token to check it with.
 * - Body block: a plain block of at most 8192 bytes becomes len (2 bytes, big endian), a 12-byte
 *   random nonce, the AES-256-CTR text (counter block nonce || 0) and a 32-byte HMAC-SHA256 tag over
 *   all that comes before it: 46 bytes more. Mode 0 passes bytes through. A block that fails its
 *   check throws IllegalStateException.
 * - Page protection: the marker below, then one script that asks the ighsdfkjhghiure bridge for
 *   "key=value" and adds it to the page's XHR and fetch urls, then the page.
 * - Method hooks: the JVM that hosts Robolectric cannot swap method bodies, so hookMethod and
 *   hookThreeMethods are plain stand-ins that swap nothing, and isSdkEnabled answers false.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <ctype.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#ifndef MSEC_VERSION
#define MSEC_VERSION "0"
#endif

#define HEADER_KEY "X-MSec-Auth"
#define BLOCK 8192
#define OVERHEAD 46
#define NONCE 12
#define TAG 32
#define FRESH_SECONDS 300

static const char MARKER[] = "<!--msec-protected-->";
static const char SCRIPT[] =
    "<script>(function(){var b=window.ighsdfkjhghiure;if(!b)return;"
    "function t(u){try{var a=new URL(u,location.href);var kv=b.nvdhiuherosdjf(a.href);"
    "if(kv){a.search+=(a.search?'&':'')+kv;}return a.href;}catch(e){return u;}}"
    "var o=XMLHttpRequest.prototype.open;XMLHttpRequest.prototype.open=function(m,u){"
    "arguments[1]=t(String(u));return o.apply(this,arguments);};"
    "if(window.fetch){var f=window.fetch;window.fetch=function(i,n){"
    "if(typeof i==='string')i=t(i);return f.call(this,i,n);};}})();</script>";

static jclass clientClass;
static jfieldID tokenField, protectedField, contextField;
static int pending;
static char packageName[256];
static char knClient[256], knTime[64];

/* ---- helpers ---- */

static void throwState(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* the token as a malloc'd C string, or NULL when none or empty */
static char *getToken(JNIEnv *env) {
    jstring s = (jstring) (*env)->GetStaticObjectField(env, clientClass, tokenField);
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = (c && *c) ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

static void hmac(const char *key, size_t keyLen, const unsigned char *data, size_t len, unsigned char out[32]) {
    unsigned int n = 32;
    HMAC(EVP_sha256(), key, (int) keyLen, data, len, out, &n);
}

static void deriveKey(const char *token, const char *label, unsigned char out[32]) {
    hmac(token, strlen(token), (const unsigned char *) label, strlen(label), out);
}

static void toHex(const unsigned char *in, size_t len, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < len; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * len] = 0;
}

/* hex HMAC of msg under a key derived from the token */
static void signHex(const char *token, const char *label, const char *msg, char out[65]) {
    unsigned char key[32], mac[32];
    deriveKey(token, label, key);
    hmac((const char *) key, 32, (const unsigned char *) msg, strlen(msg), mac);
    toHex(mac, 32, out);
}

static void randomHex(size_t bytes, char *out) {
    unsigned char buf[32];
    RAND_bytes(buf, (int) bytes);
    toHex(buf, bytes, out);
}

static jstring newString(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* scheme, lower-case host and port of a url through java.net.URL; 0 when it has no host */
static int urlParts(JNIEnv *env, jstring url, char *scheme, size_t schemeLen, char *host, size_t hostLen, int *port) {
    if (!url) return 0;
    jclass c = (*env)->FindClass(env, "java/net/URL");
    jobject u = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V"), url);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jstring p = (jstring) (*env)->CallObjectMethod(env, u, (*env)->GetMethodID(env, c, "getProtocol", "()Ljava/lang/String;"));
    jstring h = (jstring) (*env)->CallObjectMethod(env, u, (*env)->GetMethodID(env, c, "getHost", "()Ljava/lang/String;"));
    *port = (*env)->CallIntMethod(env, u, (*env)->GetMethodID(env, c, "getPort", "()I"));
    if (*port < 0) *port = (*env)->CallIntMethod(env, u, (*env)->GetMethodID(env, c, "getDefaultPort", "()I"));
    const char *pc = (*env)->GetStringUTFChars(env, p, NULL);
    const char *hc = (*env)->GetStringUTFChars(env, h, NULL);
    snprintf(scheme, schemeLen, "%s", pc);
    snprintf(host, hostLen, "%s", hc);
    (*env)->ReleaseStringUTFChars(env, p, pc);
    (*env)->ReleaseStringUTFChars(env, h, hc);
    for (char *q = host; *q; q++) *q = (char) tolower((unsigned char) *q);
    return host[0] != 0 && *port >= 0;
}

static int keyNotEmpty(JNIEnv *env, jstring key) {
    return key && (*env)->GetStringUTFLength(env, key) > 0;
}

static int modeOf(JNIEnv *env, jstring key) {
    char *token = getToken(env);
    int mode = (*env)->GetStaticBooleanField(env, clientClass, protectedField) && token && keyNotEmpty(env, key);
    free(token);
    return mode;
}

/* ---- session ---- */

static jstring sessionKey(JNIEnv *env, jobject self, jstring url) {
    char scheme[32], host[512], origin[600];
    int port;
    if (!urlParts(env, url, scheme, sizeof scheme, host, sizeof host, &port)) return newString(env, "");
    snprintf(origin, sizeof origin, "%s://%s:%d", scheme, host, port);
    return newString(env, origin);
}

static jint sessionMode(JNIEnv *env, jobject self, jstring key) {
    return modeOf(env, key);
}

static jboolean needBodyEncrypt(JNIEnv *env, jclass cls, jstring key) {
    return modeOf(env, key) != 0;
}

static jstring headerKey(JNIEnv *env, jclass cls) {
    return newString(env, HEADER_KEY);
}

static jstring requestHeader(JNIEnv *env, jobject self, jint mode, jint flag, jstring key) {
    char *token = getToken(env);
    if (!token) return newString(env, "");
    char nonce[17], kn[2 * sizeof knClient + 2 * sizeof knTime + 3] = "", msg[1200], mac[65], value[1300];
    randomHex(8, nonce);
    if (knClient[0] || knTime[0]) {
        char both[sizeof knClient + sizeof knTime + 1];
        snprintf(both, sizeof both, "%s:%s", knClient, knTime);
        toHex((const unsigned char *) both, strlen(both), kn);
    }
    snprintf(msg, sizeof msg, "%d.%ld.%s.%s", flag, (long) time(NULL), nonce, kn);
    signHex(token, "msec-header", msg, mac);
    snprintf(value, sizeof value, "%s.%s", msg, mac);
    free(token);
    return newString(env, value);
}

static jint responseHeader(JNIEnv *env, jobject self, jint mode, jstring header, jstring key) {
    if (!header || (*env)->GetStringUTFLength(env, header) == 0) return 1;
    char *token = getToken(env);
    if (!token) return 4;
    const char *h = (*env)->GetStringUTFChars(env, header, NULL);
    long t = 0;
    char nonce[33] = "", mac[65] = "", msg[128], expected[65];
    int code = 2;
    if (strlen(h) < 200 && sscanf(h, "%ld.%32[0-9a-f].%64[0-9a-f]", &t, nonce, mac) == 3 && strlen(mac) == 64) {
        snprintf(msg, sizeof msg, "resp.%ld.%s", t, nonce);
        signHex(token, "msec-header", msg, expected);
        if (CRYPTO_memcmp(expected, mac, 64) == 0) {
            code = labs((long) time(NULL) - t) <= FRESH_SECONDS ? 0 : 3;
        }
    }
    (*env)->ReleaseStringUTFChars(env, header, h);
    free(token);
    return code;
}

/* ---- bodies ---- */

static int ctr(const unsigned char key[32], const unsigned char nonce[NONCE], const unsigned char *in, int len, unsigned char *out) {
    unsigned char iv[16] = { 0 };
    int n = 0, fin = 0;
    memcpy(iv, nonce, NONCE);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = c && EVP_EncryptInit_ex(c, EVP_aes_256_ctr(), NULL, key, iv)
        && EVP_EncryptUpdate(c, out, &n, in, len) && EVP_EncryptFinal_ex(c, out + n, &fin);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

/* the body keys from the token; without a token, an exception and 0 */
static int bodyKeys(JNIEnv *env, unsigned char encKey[32], unsigned char macKey[32]) {
    char *token = getToken(env);
    if (!token) {
        throwState(env, "MSec: no token");
        return 0;
    }
    deriveKey(token, "msec-body-enc", encKey);
    deriveKey(token, "msec-body-mac", macKey);
    free(token);
    return 1;
}

static jbyteArray encryptBody(JNIEnv *env, jobject self, jint mode, jstring key, jbyteArray data) {
    unsigned char encKey[32], macKey[32];
    if (!data || mode == 0) return data;
    if (!bodyKeys(env, encKey, macKey)) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jsize blocks = (len + BLOCK - 1) / BLOCK;
    jsize outLen = len + blocks * OVERHEAD;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *out = malloc(outLen > 0 ? outLen : 1), *o = out;
    for (jsize off = 0; off < len; off += BLOCK) {
        int n = len - off < BLOCK ? len - off : BLOCK;
        o[0] = (unsigned char) (n >> 8);
        o[1] = (unsigned char) n;
        RAND_bytes(o + 2, NONCE);
        ctr(encKey, o + 2, (unsigned char *) in + off, n, o + 2 + NONCE);
        hmac((const char *) macKey, 32, o, 2 + NONCE + n, o + 2 + NONCE + n);
        o += n + OVERHEAD;
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, outLen);
    (*env)->SetByteArrayRegion(env, result, 0, outLen, (jbyte *) out);
    free(out);
    return result;
}

static jbyteArray decryptBody(JNIEnv *env, jobject self, jint mode, jstring key, jbyteArray data) {
    unsigned char encKey[32], macKey[32], tag[32];
    if (!data || mode == 0) return data;
    if (!bodyKeys(env, encKey, macKey)) return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *buf = (unsigned char *) in, *out = malloc(len > 0 ? len : 1);
    jsize off = 0, outLen = 0;
    int ok = 1;
    while (ok && off < len) {
        int n = len - off < OVERHEAD ? -1 : (buf[off] << 8) | buf[off + 1];
        if (n < 0 || n > BLOCK || n + OVERHEAD > len - off) {
            ok = 0;
            break;
        }
        hmac((const char *) macKey, 32, buf + off, 2 + NONCE + n, tag);
        ok = CRYPTO_memcmp(tag, buf + off + 2 + NONCE + n, TAG) == 0
            && ctr(encKey, buf + off + 2, buf + off + 2 + NONCE, n, out + outLen);
        outLen += n;
        off += n + OVERHEAD;
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jbyteArray result = NULL;
    if (ok) {
        result = (*env)->NewByteArray(env, outLen);
        (*env)->SetByteArrayRegion(env, result, 0, outLen, (jbyte *) out);
    } else {
        throwState(env, "MSec: body block failed its check");
    }
    free(out);
    return result;
}

/* ---- pages ---- */

static int startsWithMarker(JNIEnv *env, jbyteArray data) {
    jsize m = (jsize) strlen(MARKER);
    if (!data || (*env)->GetArrayLength(env, data) < m) return 0;
    jbyte head[sizeof MARKER];
    (*env)->GetByteArrayRegion(env, data, 0, m, head);
    return memcmp(head, MARKER, m) == 0;
}

static jbyteArray protectHtml(JNIEnv *env, jclass cls, jbyteArray data) {
    if (startsWithMarker(env, data)) return data;
    jsize m = (jsize) strlen(MARKER), s = (jsize) strlen(SCRIPT), len = (*env)->GetArrayLength(env, data);
    jbyteArray result = (*env)->NewByteArray(env, m + s + len);
    jbyte *page = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, result, 0, m, (const jbyte *) MARKER);
    (*env)->SetByteArrayRegion(env, result, m, s, (const jbyte *) SCRIPT);
    (*env)->SetByteArrayRegion(env, result, m + s, len, page);
    (*env)->ReleaseByteArrayElements(env, data, page, JNI_ABORT);
    return result;
}

static jboolean isSpecialFile(JNIEnv *env, jclass cls, jbyteArray data) {
    return startsWithMarker(env, data) ? JNI_TRUE : JNI_FALSE;
}

static jboolean allowedUrl(JNIEnv *env, jclass cls, jstring url) {
    char scheme[32], host[512];
    int port;
    char *token = getToken(env);
    int ok = token && urlParts(env, url, scheme, sizeof scheme, host, sizeof host, &port)
        && (strcmp(scheme, "http") == 0 || strcmp(scheme, "https") == 0);
    free(token);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- the rest ---- */

static jstring authenticateToken(JNIEnv *env, jclass cls, jstring tokenString) {
    const char *token = (*env)->GetStringUTFChars(env, tokenString, NULL);
    char nonce[17], msg[128], mac[65], value[200];
    unsigned char raw[32];
    randomHex(8, nonce);
    snprintf(msg, sizeof msg, "auth.%ld.%s", (long) time(NULL), nonce);
    hmac(token, strlen(token), (const unsigned char *) msg, strlen(msg), raw);
    toHex(raw, 32, mac);
    snprintf(value, sizeof value, "%s.%s", msg + 5, mac);
    (*env)->ReleaseStringUTFChars(env, tokenString, token);
    return newString(env, value);
}

static jstring trimmed(JNIEnv *env, jclass cls, jstring s) {
    jclass c = (*env)->FindClass(env, "java/lang/String");
    return (jstring) (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, c, "trim", "()Ljava/lang/String;"));
}

static jstring versionName(JNIEnv *env, jclass cls) {
    return newString(env, MSEC_VERSION);
}

static jstring sdkInfo(JNIEnv *env, jclass cls) {
    return newString(env, "{\"name\":\"msec\",\"version\":\"" MSEC_VERSION "\",\"hooks\":false}");
}

static jboolean sdkEnabled(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

static void hookTwo(JNIEnv *env, jclass cls, jobject target, jobject hook) {
}

static void hookThree(JNIEnv *env, jclass cls, jobject target, jobject hook, jobject backup) {
}

static void reportObject(JNIEnv *env, jclass cls, jobject o) {
    if (o) (*env)->NewGlobalRef(env, o);
}

static jobject createManager(JNIEnv *env, jclass cls, jobject context, jclass managerClass) {
    jmethodID init = (*env)->GetMethodID(env, managerClass, "<init>", "()V");
    if (!init) return NULL;
    jobject o = (*env)->AllocObject(env, managerClass);
    if (o) (*env)->CallNonvirtualVoidMethod(env, o, managerClass, init);
    return o;
}

static jboolean setup(JNIEnv *env, jclass cls) {
    jobject ctx = (*env)->GetStaticObjectField(env, clientClass, contextField);
    if (!ctx) return JNI_FALSE;
    jclass c = (*env)->GetObjectClass(env, ctx);
    jstring name = (jstring) (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env, c, "getPackageName", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env) || !name) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(packageName, sizeof packageName, "%s", n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return JNI_TRUE;
}

static void setPending(JNIEnv *env, jclass cls, jboolean p) {
    pending = p;
}

static jboolean collectionEnabled(JNIEnv *env, jclass cls) {
    char *token = getToken(env);
    int enabled = !pending && token;
    free(token);
    return enabled ? JNI_TRUE : JNI_FALSE;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t len) {
    out[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, len, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void protectKN(JNIEnv *env, jclass cls, jstring clientId, jstring timestamp) {
    copyString(env, clientId, knClient, sizeof knClient);
    copyString(env, timestamp, knTime, sizeof knTime);
}

#define S "Ljava/lang/String;"
static JNINativeMethod methods[] = {
    { "_ce0043eb660436268ac26bb04b0f56a89", "(" S ")" S, (void *) sessionKey },
    { "_4367dfa2e8889466d91854090233c1e86", "(" S ")I", (void *) sessionMode },
    { "_82f6af58e390cb278039346f735b444622", "(" S ")Z", (void *) needBodyEncrypt },
    { "_1bb85d739d29439b59eeaa014992c22417", "()" S, (void *) headerKey },
    { "_ac47c0907af4a860441f123b444bcd597", "(II" S ")" S, (void *) requestHeader },
    { "_18fd97ba9762b5cced42a7b5dfac7d198", "(I" S S ")I", (void *) responseHeader },
    { "_81e39277810de23ec98857f70c92027a3", "(I" S "[B)[B", (void *) encryptBody },
    { "_c220468687a8e66a18b5aa0f27a7f6ea1", "(I" S "[B)[B", (void *) encryptBody },
    { "_dd86dea1a0ff74b06804b891ce836f1a4", "(I" S "[B)[B", (void *) decryptBody },
    { "_be8a86ede7d62127031292f4197d66442", "(I" S "[B)[B", (void *) decryptBody },
    { "_3f14ba85791c88e9e2528190db79b1a323", "([B)[B", (void *) protectHtml },
    { "_7f5d93c5d062a91441f820bd7bbd4d0224", "([B)Z", (void *) isSpecialFile },
    { "_0aaad99f6425a26335e22906812e185046", "(" S ")Z", (void *) allowedUrl },
    { "_ec72f286dc7053253c93ee7af4df7e6121", "(" S ")" S, (void *) authenticateToken },
    { "_aadf8c9c44380e3296dc6e090e3b598e13", "(" S ")" S, (void *) trimmed },
    { "_6e0de0644ebbce005eaf427c40648f0519", "()" S, (void *) versionName },
    { "_a3c56c6ae9af3cabcadc82ae2d905a6818", "()" S, (void *) sdkInfo },
    { "_a5a4e0a43fd8866fa83af4a0ec2b43d928", "()Z", (void *) sdkEnabled },
    { "_157b52f8cb0cf7321799f7d2b3b35dd026", "(Ljava/lang/reflect/Method;Ljava/lang/reflect/Method;)V", (void *) hookTwo },
    { "_34892475e8e7f9ab3ad07bde812bbc7527", "(Ljava/lang/reflect/Method;Ljava/lang/reflect/Method;Ljava/lang/reflect/Method;)V", (void *) hookThree },
    { "_f7d09b15032574dda348a305c8064de925", "(Ljava/lang/Object;)V", (void *) reportObject },
    { "_384840d8977a0c31930ec47d38d6f17457", "(Ljava/lang/Object;)V", (void *) reportObject },
    { "_236692ccd4f76d463394a6317c89d35831", "(Landroid/content/Context;Ljava/lang/Class;)Ljava/lang/Object;", (void *) createManager },
    { "_c83e80db237f842602ef89baab0d105c0", "()Z", (void *) setup },
    { "_299fd34b333e871fb09da3add6975a6230", "(Z)V", (void *) setPending },
    { "_ed05cbb906adcff53cc6f453c869f16a5", "()Z", (void *) collectionEnabled },
    { "_797f0027a583749052bb56ef1f9ee35d29", "(" S S ")V", (void *) protectKN },
};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, "com/valvivik/MSecClient");
    if (!c) return JNI_ERR;
    clientClass = (jclass) (*env)->NewGlobalRef(env, c);
    tokenField = (*env)->GetStaticFieldID(env, c, "authToken", S);
    protectedField = (*env)->GetStaticFieldID(env, c, "bodyProtected", "Z");
    contextField = (*env)->GetStaticFieldID(env, c, "appContext", "Landroid/content/Context;");
    if (!tokenField || !protectedField || !contextField) return JNI_ERR;
    if ((*env)->RegisterNatives(env, c, methods, sizeof methods / sizeof methods[0]) != 0) return JNI_ERR;
    return JNI_VERSION_1_6;
}
