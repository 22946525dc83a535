// Stands in for libprirafen_ocr.so (the PP-OCRv5 runtime, not rebuilt): hands the bitmap on to
// Debian's tesseract and returns its lines, with [l,t,r,b] per line in the same order.
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_LINES 256

JNIEXPORT jobjectArray JNICALL Java_com_prirafen_enhance_ocr_PPOcrEngine_nativeRecognize(
        JNIEnv *env, jobject self, jobject bitmap, jstring models, jint target, jintArray outBounds) {
    // The runtime needs its unpacked models.
    const char *dir = (*env)->GetStringUTFChars(env, models, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/det.param", dir);
    (*env)->ReleaseStringUTFChars(env, models, dir);
    if (access(path, R_OK) != 0) return NULL;

    // No libjnigraphics off the phone: the pixels come through Bitmap.getPixels.
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    char image[] = "/tmp/ppocrXXXXXX";
    FILE *f = fdopen(mkstemp(image), "wb");
    fprintf(f, "P6\n%d %d\n255\n", w, h);
    jint *px = (*env)->GetIntArrayElements(env, array, NULL);
    for (jint i = 0; i < w * h; i++) {
        unsigned c = (unsigned) px[i], a = c >> 24;
        // Translucent pixels are laid over white.
        for (int s = 16; s >= 0; s -= 8) fputc((((c >> s) & 0xff) * a + 255 * (255 - a)) / 255, f);
    }
    (*env)->ReleaseIntArrayElements(env, array, px, JNI_ABORT);
    fclose(f);

    char cmd[4200], row[4096];
    snprintf(cmd, sizeof cmd, "tesseract %s stdout -l chi_sim+eng tsv 2>/dev/null", image);
    FILE *out = popen(cmd, "r");
    char text[MAX_LINES][512];
    int box[MAX_LINES][4], n = 0, key[3] = {-1, -1, -1};
    // Word rows (level 5) are joined into lines by block, paragraph and line number.
    while (out && fgets(row, sizeof row, out)) {
        int level, page, block, par, line, word, l, t, bw, bh;
        float conf;
        char *word_text = row;
        for (int tabs = 0; tabs < 11 && word_text; tabs++) if ((word_text = strchr(word_text, '\t'))) word_text++;
        if (!word_text || sscanf(row, "%d %d %d %d %d %d %d %d %d %d %f", &level, &page, &block, &par, &line, &word, &l, &t, &bw, &bh, &conf) != 11 || level != 5) continue;
        word_text[strcspn(word_text, "\r\n")] = 0;
        if (!*word_text) continue;
        if (n == 0 || block != key[0] || par != key[1] || line != key[2]) {
            if (n == MAX_LINES) break;
            key[0] = block; key[1] = par; key[2] = line;
            text[n][0] = 0;
            box[n][0] = l; box[n][1] = t; box[n][2] = l + bw; box[n][3] = t + bh;
            n++;
        }
        char *s = text[n - 1];
        size_t len = strlen(s);
        // Latin words are spaced, Chinese characters are not.
        if (len && (unsigned char) s[len - 1] < 128 && (unsigned char) word_text[0] < 128) strncat(s, " ", 511 - len);
        strncat(s, word_text, 511 - strlen(s));
        int *b = box[n - 1];
        if (l < b[0]) b[0] = l;
        if (t < b[1]) b[1] = t;
        if (l + bw > b[2]) b[2] = l + bw;
        if (t + bh > b[3]) b[3] = t + bh;
    }
    if (out) pclose(out);
    unlink(image);
    if (n == 0) return NULL;

    jobjectArray lines = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    jsize room = outBounds ? (*env)->GetArrayLength(env, outBounds) / 4 : 0;
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, lines, i, (*env)->NewStringUTF(env, text[i]));
        if (i < room) (*env)->SetIntArrayRegion(env, outBounds, i * 4, 4, box[i]);
    }
    return lines;
}
