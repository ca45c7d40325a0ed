/*
 * Builds a multipart/form-data POST over HttpURLConnection: the constructor configures the
 * request, begin opens the body stream, each addFile writes one part, and getResponse closes the
 * body and reads the reply. Calls must follow that order, because addFile and getResponse use the
 * writer and stream that begin creates. Header text goes through the PrintWriter while file bytes
 * go straight to the raw stream, so the writer is flushed before each switch to keep them in
 * order.
 */
package com.belnorex.yystat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * multipart/form-data 上传
 */
final class MultipartUploader {
    final HttpURLConnection connection;
    final String boundary;
    final String charset;
    PrintWriter writer;
    private OutputStream output;

    MultipartUploader(String url, String charset) throws IOException {
        this.charset = charset;
        // The boundary is the fixed prefix plus the current millisecond clock, and it must match
        // the one named in the Content-Type header below.
        this.boundary = "----YYStat" + System.currentTimeMillis();
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    void begin() throws IOException {
        output = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
    }

    void addFile(String fieldName, File file) throws IOException {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"")
                .append("\r\n");
        writer.append("Content-Type: application/octet-stream").append("\r\n");
        writer.append("\r\n");
        // Pushes the buffered header text to the stream before raw file bytes follow, so the
        // headers are not written after the content.
        writer.flush();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                output.write(buf, 0, n);
            }
            output.flush();
        } finally {
            in.close();
        }
        // CRLF ends the part body before the next boundary line.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * 写入结尾分隔符并读取服务器返回
     */
    String getResponse() throws IOException {
        // The closing delimiter carries two trailing dashes, and the writer is closed so the body
        // is complete before the status is requested.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();
        int status = connection.getResponseCode();
        // Any status other than 200, including other 2xx codes, becomes an IOException.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("server returned status " + status);
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        try {
            String line;
            // readLine drops line breaks, so a multi-line reply comes back joined into one string.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
            connection.disconnect();
        }
        return sb.toString();
    }
}
