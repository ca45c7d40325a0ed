/*
 * Part of the stand-in server: splits a multipart/form-data body into its parts.
 */
package com.lormevio.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    static final class Part {
        final String name;
        final boolean file;
        final byte[] content;

        Part(String name, boolean file, byte[] content) {
            this.name = name;
            this.file = file;
            this.content = content;
        }
    }

    private Multipart() {
    }

    static List<Part> parts(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        byte[] b = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int headerStart = pos + b.length + 2;
            int headerEnd = indexOf(body, blank, headerStart);
            int next = indexOf(body, b, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher m = NAME.matcher(headers);
            byte[] content = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.add(new Part(m.find() ? m.group(1) : "", headers.contains("filename="), content));
            pos = next;
        }
        return parts;
    }

    /** Text parts become parameters; the last file part is kept under ":file". */
    static void parse(String contentType, byte[] body, Map<String, String> into) {
        for (Part part : parts(contentType, body)) {
            into.put(part.file ? ":file" : part.name, new String(part.content,
                    part.file ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        }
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
