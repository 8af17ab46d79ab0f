package com.valvivik.charsetdetect;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Detects a page's charset from its bytes; UTF-8 when nothing is detected.
 */
public final class CharsetDetect {
    private CharsetDetect() {
    }

    public static String getCharset(byte[] data) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(data, 0, data.length);
        detector.dataEnd();
        String charset = detector.getDetectedCharset();
        return charset != null ? charset : "UTF-8";
    }
}
