/*
 * start binds the socket and runs one background thread. That thread accepts a client, passes it
 * to handle and closes it, so requests are served strictly one after another. stop closes the
 * socket, which makes accept throw and lets the loop see isClosed and exit. handle parses the
 * request line and headers with readLine, then routes to the page, to receive, or to an error
 * reply. receive streams the body into a .part file, keeps the listener informed through one
 * FileIndexItem, and renames the file only when every byte came.
 */
package com.torbedor.iReader.local.wifi;

import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * The Wi-Fi transfer's HTTP server on this device. A browser on the same network opens
 * {@code http://<device>:<port>/}, chooses book files, and the page sends each one with
 * {@code POST /upload?name=<file name>}, the file's bytes as the body. Each file is written into
 * the given folder and reported to the listener as it arrives. Connections are served one at a
 * time; files of a type the shelf does not open are refused.
 */
public class WifiTransferServer {

    /** Told on the server's thread when a file starts to arrive, arrives further, or ends. */
    public interface Listener {
        void onUploadChanged(FileIndexItem item, boolean started);
    }

    public static final int PORT = 12121;
    /**
     * Bytes between progress calls; receive reports again once at least this much has arrived
     * since the last report.
     */
    private static final int REPORT_STEP = 64 * 1024;

    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<title>WLAN传书</title></head><body><h3>WLAN传书</h3>"
            + "<input type=\"file\" id=\"f\" multiple><p id=\"s\"></p><script>"
            + "document.getElementById('f').onchange=async function(){var s=document.getElementById('s');"
            + "for(const file of this.files){s.textContent='正在传输 '+file.name;"
            + "const r=await fetch('/upload?name='+encodeURIComponent(file.name),{method:'POST',body:file});"
            + "s.textContent=file.name+(r.ok?' 传输成功':' 传输失败');}};"
            + "</script></body></html>";

    private final File dir;
    private final Listener listener;
    private ServerSocket socket;

    public WifiTransferServer(File dir, Listener listener) {
        this.dir = dir;
        this.listener = listener;
    }

    /** Starts listening (on {@link #PORT}, or any free port when it is taken); returns the port. */
    public int start() throws IOException {
        try {
            socket = new ServerSocket(PORT);
        } catch (IOException taken) {
            // Port 0 lets the system pick any free port, so callers must use the returned port
            // rather than PORT.
            socket = new ServerSocket(0);
        }
        // The thread keeps its own reference, so a later start that replaces socket does not
        // change which socket this loop checks.
        final ServerSocket server = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    // try-with-resources closes each connection after its reply, matching the
                    // Connection: close header that respond sends.
                    try (Socket client = server.accept()) {
                        handle(client);
                    } catch (IOException e) {
                        // After stop, accept throws because the socket was closed; that exception
                        // is expected and is not printed.
                        if (!server.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "wifi-transfer").start();
        return socket.getLocalPort();
    }

    public void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        String request = readLine(in);
        // -1 stands for no Content-Length header; receive refuses such uploads because it reads
        // exactly this many body bytes.
        long length = -1;
        // The loop stops at the blank line that ends the headers (or at end of stream), leaving in
        // at the first body byte.
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            // Header names are matched without regard to case, as HTTP allows; "Content-Length:
            // 2048" gives length 2048.
            if (colon > 0 && "content-length".equalsIgnoreCase(line.substring(0, colon).trim())) {
                length = Long.parseLong(line.substring(colon + 1).trim());
            }
        }
        // A request line is "METHOD target HTTP-version", so parts[0] is the method and parts[1]
        // the path with its query.
        String[] parts = request == null ? new String[0] : request.split(" ");
        if (parts.length < 2) {
            respond(out, 400, "text/plain", "bad request");
        } else if ("GET".equals(parts[0]) && "/".equals(parts[1])) {
            respond(out, 200, "text/html", PAGE);
        } else if ("POST".equals(parts[0]) && parts[1].startsWith("/upload?name=")) {
            // The name is percent-decoded because the page builds it with encodeURIComponent.
            // getName then keeps only the last path segment, so the file is created directly in
            // dir.
            String name = URLDecoder.decode(parts[1].substring("/upload?name=".length()), "UTF-8");
            receive(in, out, new File(name).getName(), length);
        } else {
            respond(out, 404, "text/plain", "not found");
        }
    }

    private void receive(InputStream in, OutputStream out, String name, long length) throws IOException {
        // A typeOf result of 0 means the shelf knows no type for the name; the body is then left
        // unread, and the connection closes after the 415 reply.
        if (length < 0 || ShelfDataManager.typeOf(name) == 0) {
            respond(out, 415, "text/plain", "not a book file");
            return;
        }
        FileIndexItem item = new FileIndexItem();
        item.mFileName = name;
        item.mFilePath = new File(dir, name).getAbsolutePath();
        item.mTotalSize = length;
        item.mUploadStatus = FileIndexItem.STATUS_UPLOADING;
        // started=true announces the item before any byte arrives; later calls pass false, both
        // for progress and for the final status.
        listener.onUploadChanged(item, true);
        // Bytes go to name.part first, so an unfinished upload never appears under the book's own
        // name.
        File part = new File(dir, name + ".part");
        try (OutputStream file = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long reported = 0;
            while (item.mUploadSize < length) {
                // Each read asks for no more than the bytes still due, so nothing past
                // Content-Length is consumed; n < 0 means the sender closed early.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - item.mUploadSize));
                if (n < 0) {
                    break;
                }
                file.write(buffer, 0, n);
                item.mUploadSize += n;
                // With Content-Length 200000 and full 8192-byte reads, reports come at 65536,
                // 131072 and 196608 bytes; the last 3392 bytes are reported from the finally
                // block.
                if (item.mUploadSize - reported >= REPORT_STEP) {
                    reported = item.mUploadSize;
                    listener.onUploadChanged(item, false);
                }
            }
        } finally {
            // This also runs when a read or write throws. The item counts as succeeded only if
            // every byte arrived and the rename worked; otherwise the partial file is removed.
            // Either way the listener always hears the final status.
            boolean done = item.mUploadSize == length && part.renameTo(new File(item.mFilePath));
            if (!done) {
                part.delete();
            }
            item.mUploadStatus = done ? FileIndexItem.STATUS_SUCCEEDED : FileIndexItem.STATUS_FAILED;
            listener.onUploadChanged(item, false);
        }
        // The reply follows the status set in finally; after an exception no reply is written and
        // the exception leaves handle.
        boolean done = item.mUploadStatus == FileIndexItem.STATUS_SUCCEEDED;
        respond(out, done ? 200 : 500, "text/plain", done ? "ok" : "failed");
    }

    /** One header line without its CR LF, read byte by byte so the body stays in the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reading single bytes, not through a buffered reader, leaves the body bytes in the stream
        // for receive; CR bytes are dropped, so CR LF and a bare LF both end a line.
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // null only when the stream ended before any byte; an empty line comes back as "", which
        // ends the header loop.
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static void respond(OutputStream out, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // Content-Length is the byte count of the UTF-8 body, not its character count; every code
        // other than 200 carries the reason text "Error".
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }
}
