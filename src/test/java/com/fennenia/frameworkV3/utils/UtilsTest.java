/*
 * Tests the networking, archive, hashing and shake-detection helpers against real local sockets
 * and Robolectric shadows. HTTP calls go either to an in-process HttpServer or to raw ServerSocket
 * peers. The HttpServer records each request's body, Content-Type and X-Token header in received.
 * The raw peers refuse connections, drop TLS handshakes or answer with a clock an hour ahead.
 * Results are read back through HttpClient's code and body accessors and through EngineLog, which
 * records native calls such as nativeOnServerDateTime and the shake callbacks. stopServer runs
 * after every test and stops the server if one was started.
 */
package com.fennenia.frameworkV3.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;
import com.sun.net.httpserver.HttpServer;

import org.evlaren.android.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Set by startServer; it stays null in tests that never start it, which stopServer checks.
     */
    HttpServer server;
    String base;
    /**
     * Written on the server's thread and read by the test after each call returns; the keys are
     * "METHOD path", "type path" and "token path".
     */
    final Map<String, String> received = new HashMap<>();

    /** A web server on this machine: it echoes what it was sent, or answers the status it is asked. */
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            received.put(exchange.getRequestMethod() + " " + path, new String(body, StandardCharsets.UTF_8));
            // String.valueOf stores a missing header as the text "null" rather than as a null map
            // value.
            received.put("type " + path, String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            received.put("token " + path, String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            // "/status/404" answers 404: the eight characters of "/status/" are cut off and the
            // rest is parsed as the status; every other path answers 200.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // The reply echoes the request body after "echo:", so a GET with no body reads back as
            // just "echo:".
            byte[] answer = ("echo:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no response body, which HEAD replies need.
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** A server whose clock is an hour ahead and who refuses every request as too skewed. */
    static ServerSocket skewedServer() throws Exception {
        // Port 0 again. Once the test closes the socket, accept throws, the exception is swallowed
        // and the loop sees the closed socket and ends.
        ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line;
                    // Reads and discards request header lines up to the blank line that ends them;
                    // any request body is ignored.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                    }
                    String body = "<Error><Code>RequestTimeTooSkewed</Code></Error>";
                    // The Date header is one hour ahead of now in UTC, written in the RFC 1123
                    // form that HTTP dates use.
                    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));
                    OutputStream out = client.getOutputStream();
                    // Content-Length uses the string's length, which equals its byte count because
                    // the body is ASCII encoded as ISO-8859-1.
                    out.write(("HTTP/1.1 403 Forbidden\r\nDate: " + date + "\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception e) {
                }
            }
        });
        // A daemon thread, so a blocked accept cannot keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    @Test
    public void httpRequestsAgainstALocalServer() throws Exception {
        MainActivity activity = Running.start();
        startServer();

        // An unknown path answers 200 with "echo:", and a /status/404 path returns 404 with the
        // same body, so error statuses still hand back their body.
        Object got = HttpClient.Get(base + "/hello");
        assertEquals(200, HttpClient.GetCode(got));
        assertEquals("echo:", HttpClient.GetBody(got));
        Object missing = HttpClient.Get(base + "/status/404");
        assertEquals(404, HttpClient.GetCode(missing));
        assertEquals("echo:", HttpClient.GetBody(missing));

        // With an empty third argument the second is sent as a form body with the urlencoded type;
        // with a non-empty third argument that one is sent as JSON and the second is ignored.
        Object form = HttpClient.Post(base + "/form", "a=1&b=2", "");
        assertEquals("echo:a=1&b=2", HttpClient.GetBody(form));
        assertEquals("application/x-www-form-urlencoded", received.get("type /form"));
        HttpClient.Post(base + "/json", "ignored", "{\"k\":1}");
        assertEquals("{\"k\":1}", received.get("POST /json"));
        assertEquals("application/json", received.get("type /json"));

        File target = new File(activity.getFilesDir(), "d.txt");
        Files.write(target.toPath(), "old".getBytes());
        // A failed download returns its status and leaves the file's "old" content in place; a
        // successful one replaces the content and sends the given headers.
        assertEquals(404, HttpClient.DownloadAs(base + "/status/404", target.getPath(), 5));
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
        assertEquals(200, HttpClient.DownloadAs(base + "/file", target.getPath(), 5, Collections.singletonMap("X-Token", "t1")));
        assertEquals("echo:", new String(Files.readAllBytes(target.toPath())));
        assertEquals("t1", received.get("token /file"));

        File upload = new File(activity.getFilesDir(), "u.bin");
        Files.write(upload.toPath(), "payload".getBytes());
        // Upload sends the file with PUT and must have closed it afterwards, which
        // Running.openFiles checks; a file that does not exist gives 0 rather than a status.
        assertEquals(200, HttpClient.Upload(base + "/up", upload.getPath(), 5, Collections.singletonMap("X-Token", "t2")));
        assertEquals("payload", received.get("PUT /up"));
        assertEquals(0, Running.openFiles(upload.getPath()));
        assertEquals(0, HttpClient.Upload(base + "/up", activity.getFilesDir() + "/none", 5, null));

        // Call returns only the status, and the DELETE reaches the server with an empty body;
        // NetworkExists returns the status of the URL it probes.
        assertEquals(200, HttpClient.Call(base + "/obj", "HEAD", Collections.emptyMap()));
        assertEquals(404, HttpClient.Call(base + "/status/404", "DELETE", Collections.emptyMap()));
        assertEquals("", received.get("DELETE /status/404"));
        assertEquals(200, HttpClient.NetworkExists(base + "/"));

        // The expected encoding turns a space into %20, a slash into %2F and é into its two UTF-8
        // bytes, and keeps letters, digits, '-', '_', '.' and '~'; null gives an empty string.
        assertEquals("a%20b%2Fc~%C3%A9", HttpClient.ToUrlEncoded("a b/c~é"));
        assertEquals("plain-text_1.0", HttpClient.ToUrlEncoded("plain-text_1.0"));
        assertEquals("", HttpClient.ToUrlEncoded(null));
    }

    @Test
    public void httpFailuresGiveTheirCodes() throws Exception {
        Running.start();
        // Nobody listening: 0, with the reason as the body.
        int closedPort;
        // Binding a socket on port 0 and closing it again yields a port that nobody listens on for
        // the connections below.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection gives code 0 and a non-empty body describing the failure.
        Object refused = HttpClient.Get("http://localhost:" + closedPort + "/");
        assertEquals(0, HttpClient.GetCode(refused));
        assertTrue(HttpClient.GetBody(refused).length() > 0);
        assertEquals(0, HttpClient.NetworkExists("http://localhost:" + closedPort + "/"));

        // A TLS peer that drops the handshake: -2, logged.
        try (ServerSocket tls = new ServerSocket(0)) {
            // Accepts each connection and closes it at once, so the client's TLS handshake fails;
            // the loop ends when closing the ServerSocket makes accept throw.
            Thread dropper = new Thread(() -> {
                try {
                    while (true)
                        tls.accept().close();
                } catch (Exception e) {
                }
            });
            dropper.setDaemon(true);
            dropper.start();
            // A failed handshake gives -2, and the DDMActivity log tag must hold an entry that
            // begins with the exception's simple name.
            assertEquals(-2, HttpClient.GetCode(HttpClient.Get("https://localhost:" + tls.getLocalPort() + "/")));
        }
        assertTrue(ShadowLog.getLogsForTag("DDMActivity").stream().anyMatch(l -> l.msg.startsWith("SSLHandshakeException")));

        // A server whose clock is an hour ahead refuses as too skewed: -1, and the engine hears its date.
        try (ServerSocket skewed = skewedServer()) {
            String url = "http://localhost:" + skewed.getLocalPort() + "/obj";
            File target = new File(DDMActivity.sInstance.getFilesDir(), "s.txt");
            // The three-argument DownloadAs returns the server's 403 as it is, while the overload
            // with a header map returns -1 for the same refusal and reports the server's date to
            // the engine once.
            assertEquals(403, HttpClient.DownloadAs(url, target.getPath(), 5));
            assertEquals(-1, HttpClient.DownloadAs(url, target.getPath(), 5, Collections.emptyMap()));
            assertEquals(1, EngineLog.calls("nativeOnServerDateTime").size());
            // The engine's offset is expected near 3600 seconds, within 5, matching the hour the
            // server adds to its clock.
            assertEquals(3600, HttpClient.nativeGetServerTimeDifference(), 5);
            // Once the engine knows the offset, a Call no longer renews it.
            assertEquals(403, HttpClient.Call(url, "HEAD", Collections.emptyMap()));
        }
    }

    @Test
    public void callReportsTooSkewedWhenTheKnownOffsetWasSmall() throws Exception {
        Running.start();
        try (ServerSocket skewed = skewedServer()) {
            // In a fresh run the engine knows no offset yet, so a Call against the skewed server
            // gives -1 and reports the server's date once.
            assertEquals(-1, HttpClient.Call("http://localhost:" + skewed.getLocalPort() + "/obj", "HEAD", Collections.emptyMap()));
            assertEquals(1, EngineLog.calls("nativeOnServerDateTime").size());
        }
    }

    @Test
    public void zipArchives() throws Exception {
        MainActivity activity = Running.start();
        File dir = activity.getFilesDir();
        File levels = new File(dir, "levels/inner");
        levels.mkdirs();
        Files.write(new File(dir, "levels/a.txt").toPath(), "A".getBytes());
        Files.write(new File(levels, "b.txt").toPath(), "B".getBytes());

        String files = dir + "/files.zip";
        // archiveFiles is expected to store each file under its bare name, so the first entry is
        // "a.txt"; unarchiveFile then writes that first entry to the target path.
        assertTrue(ZipHelper.archiveFiles(new String[]{dir + "/levels/a.txt", levels + "/b.txt"}, files));
        try (ZipFile zip = new ZipFile(files)) {
            assertEquals("a.txt", zip.entries().nextElement().getName());
        }
        assertTrue(ZipHelper.unarchiveFile(files, dir + "/first.txt"));
        assertEquals("A", new String(Files.readAllBytes(new File(dir, "first.txt").toPath())));

        String folder = dir + "/folder.zip";
        // archiveDirectory keeps the folder's own name at the top of each entry, so extracting
        // into out gives out/levels/inner/b.txt; a missing folder gives false.
        assertTrue(ZipHelper.archiveDirectory(dir + "/levels", folder));
        assertFalse(ZipHelper.archiveDirectory(dir + "/none", dir + "/none.zip"));
        assertTrue(ZipHelper.unarchiveDirectory(folder, dir + "/out"));
        assertEquals("B", new String(Files.readAllBytes(new File(dir, "out/levels/inner/b.txt").toPath())));
        // Each extraction closes its archive.
        assertEquals(0, Running.openFiles(files) + Running.openFiles(folder));

        // An entry that leads out of the target is refused.
        String evil = dir + "/evil.zip";
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            // The entry name begins with "../", so extracting it into out would write into dir
            // itself.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("x".getBytes());
        }
        assertFalse(ZipHelper.unarchiveDirectory(evil, dir + "/out"));
        assertFalse(new File(dir, "escaped.txt").exists());
        // A missing archive gives false rather than throwing.
        assertFalse(ZipHelper.unarchiveFile(dir + "/none.zip", dir + "/x.txt"));
    }

    /**
     * Writes lower-case hex, two digits per byte; a negative byte prints as its unsigned value, so
     * -1 gives "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void hashes() {
        Running.start();
        // Expected digests of SHA-256 over "abc" and of HMAC-SHA256 with the key "key"; an empty
        // key gives null instead of a digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(Encryption.SHA256("abc".getBytes())));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                hex(Encryption.HMACSha256("key".getBytes(), "The quick brown fox jumps over the lazy dog".getBytes())));
        assertNull(Encryption.HMACSha256(new byte[0], "x".getBytes()));
    }

    static void shake(ShadowSensorManager sensors, Sensor accelerometer, float... values) {
        // Each event carries one accelerometer reading as x, y and z, with timestamp 0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).setTimestamp(0).build());
    }

    @Test
    public void shakesReachTheEngineAndFollowThePause() throws Exception {
        MainActivity activity = Running.start();
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ShakeManager shakes = ShakeManager.GetInstance();
        // The engine gets 66 back with nativeOnShakeBegin and nativeOnShakeEnd; StartDetect
        // registers the manager itself as the sensor listener.
        shakes.StartDetect(66);
        assertTrue(sensors.hasListener(shakes));

        // A resting reading, a jolt of 3 on x and y, then rest again are expected to start exactly
        // one shake.
        shake(sensors, accelerometer, 0, 0, 9.8f);
        shake(sensors, accelerometer, 3, 3, 9.8f);
        shake(sensors, accelerometer, 0, 0, 9.8f);
        Running.idle();
        assertEquals("[nativeOnShakeBegin(66)]", EngineLog.calls("nativeOnShakeBegin").toString());
        // Calm readings, then two seconds without a shake end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The end is reported asynchronously, so the loop polls up to 200 times, 10 ms apart,
        // idling the main looper each time.
        for (int i = 0; i < 200 && EngineLog.calls("nativeOnShakeEnd").isEmpty(); i++) {
            Thread.sleep(10);
            Running.idle();
        }
        assertEquals("[nativeOnShakeEnd(66)]", EngineLog.calls("nativeOnShakeEnd").toString());

        // Pausing and resuming the activity unregister and re-register the listener; the static
        // EndDetectShake and StartDetectShake do the same on the shared instance.
        Running.controller.pause();
        assertFalse(sensors.hasListener(shakes));
        Running.controller.resume();
        assertTrue(sensors.hasListener(shakes));
        ShakeManager.EndDetectShake();
        assertFalse(sensors.hasListener(shakes));
        ShakeManager.StartDetectShake();
        assertTrue(sensors.hasListener(shakes));
        ShakeManager.EndDetectShake();
    }
}
