/*
 * Part of the stand-in server (see StandInServer): the https:// side. The JVM's
 * https.proxyHost/https.proxyPort point at a CONNECT tunnel here, which ends the TLS and hands
 * the requests to the stand-in's http server, so they get the same routes. Its key and
 * certificate are in standin-tls.p12 beside data.json (made with the JDK's keytool for the hosts
 * the app calls over https); the same certificate is the one the app trusts (res/raw/andgjj.pem).
 * While it runs, HttpsURLConnection trusts that certificate too, as a device trusts a host's
 * CA-signed one (the stats upload goes through the system's trust, not the app's).
 */
package com.lormevio.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class TlsFront {
    private static final char[] PASSWORD = "standin".toCharArray();

    private final SSLContext ssl;
    private final int plainPort;
    private final ServerSocket tunnel;
    private final SSLSocketFactory trusting;
    private SSLSocketFactory previousDefault;
    /** Local ports of the tunnels' connections to the http server, to tell https requests there. */
    private final Set<Integer> tunnelPorts = ConcurrentHashMap.newKeySet();

    /** plainPort: the stand-in's http server, which gets the decrypted requests. */
    TlsFront(int plainPort) throws IOException {
        this.plainPort = plainPort;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(StandInServer.dataFile().getParentFile(), "standin-tls.p12"))) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            trusting = client.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    new Thread(() -> connect(client), "standin-tunnel").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "standin-tunnel-accept");
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        previousDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
    }

    /** Whether the http server's peer at this port is one of the tunnels. */
    boolean isTunnel(int port) {
        return tunnelPorts.contains(port);
    }

    void stop() {
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousDefault);
    }

    /** Answers "CONNECT host:443", then decrypts and passes the bytes both ways to the http server. */
    private void connect(Socket client) {
        int port = -1;
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), plainPort)) {
            port = server.getLocalPort();
            tunnelPorts.add(port);
            InputStream in = c.getInputStream();
            int last4 = 0;
            int b;
            while (last4 != 0x0d0a0d0a && (b = in.read()) != -1) {
                last4 = (last4 << 8) | b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            c.getOutputStream().flush();
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(c, "localhost", c.getPort(), true);
            tls.setUseClientMode(false);
            Thread up = new Thread(() -> pipe(tls, server), "standin-tunnel-up");
            up.start();
            pipe(server, tls);
            up.join();
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        } finally {
            tunnelPorts.remove(port);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            if (to instanceof SSLSocket) {
                to.close();
            } else {
                to.shutdownOutput();
            }
        } catch (IOException ignored) {
            // one side closed
        }
    }
}
