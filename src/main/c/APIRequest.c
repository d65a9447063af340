/*
 * Native library APIRequest: the JNI methods of com.solvevia.playerads.natives.APIRequest,
 * HTTP requests made with libcurl.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

typedef struct {
    char *data;
    size_t size;
} Buffer;

static size_t append(char *ptr, size_t size, size_t nmemb, void *userdata) {
    Buffer *buffer = userdata;
    size_t length = size * nmemb;
    char *data = realloc(buffer->data, buffer->size + length + 1);
    if (data == NULL) {
        return 0;
    }
    memcpy(data + buffer->size, ptr, length);
    buffer->data = data;
    buffer->size += length;
    buffer->data[buffer->size] = '\0';
    return length;
}

static size_t discard(char *ptr, size_t size, size_t nmemb, void *userdata) {
    return size * nmemb;
}

/* Runs one request to url; with buffer, the body is collected in it. Returns the curl result. */
static CURLcode perform(JNIEnv *env, jstring url, int post, Buffer *buffer) {
    CURLcode result = CURLE_FAILED_INIT;
    const char *address = (*env)->GetStringUTFChars(env, url, NULL);
    CURL *curl = curl_easy_init();
    if (address != NULL && curl != NULL) {
        curl_easy_setopt(curl, CURLOPT_URL, address);
        curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
        if (post) {
            curl_easy_setopt(curl, CURLOPT_POSTFIELDS, "");
            curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, 0L);
        }
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, buffer != NULL ? append : discard);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, buffer);
        result = curl_easy_perform(curl);
    }
    if (curl != NULL) {
        curl_easy_cleanup(curl);
    }
    if (address != NULL) {
        (*env)->ReleaseStringUTFChars(env, url, address);
    }
    return result;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

JNIEXPORT jstring JNICALL
Java_com_solvevia_playerads_natives_APIRequest_getRequest(JNIEnv *env, jclass cls, jstring url) {
    Buffer buffer = {NULL, 0};
    jstring body = NULL;
    if (url != NULL && perform(env, url, 0, &buffer) == CURLE_OK) {
        body = (*env)->NewStringUTF(env, buffer.data != NULL ? buffer.data : "");
    }
    free(buffer.data);
    return body;
}

JNIEXPORT void JNICALL
Java_com_solvevia_playerads_natives_APIRequest_postRequest(JNIEnv *env, jclass cls, jstring url) {
    if (url != NULL) {
        perform(env, url, 1, NULL);
    }
}
