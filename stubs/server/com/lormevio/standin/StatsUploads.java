/*
 * Part of the stand-in server: receives the stats SDK's multipart uploads and decodes each
 * .bin file part (the encoding of stubs/native/yystat.c), keeping the decoded log JSON.
 */
package com.lormevio.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StatsUploads {
    /** Decoded log files received so far, oldest first. */
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    private StatsUploads() {
    }

    static String receive(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int files = 0;
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int headerStart = pos + b.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, b, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            if (headers.contains("filename=")) {
                int start = headerEnd + 4;
                byte[] part = new byte[next - 2 - start];
                System.arraycopy(body, start, part, 0, part.length);
                RECEIVED.add(new String(decode(part), StandardCharsets.UTF_8));
                files++;
            }
            pos = next;
        }
        return "received " + files + " file(s)";
    }

    /** Undoes the stand-in libyystat's encoding: XOR with the rolling key. */
    static byte[] decode(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (in[i] ^ (0x5A + 31 * i));
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
