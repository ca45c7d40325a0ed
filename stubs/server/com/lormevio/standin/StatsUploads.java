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
        int files = 0;
        for (Multipart.Part part : Multipart.parts(contentType, body)) {
            if (part.file) {
                RECEIVED.add(new String(decode(part.content), StandardCharsets.UTF_8));
                files++;
            }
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
}
