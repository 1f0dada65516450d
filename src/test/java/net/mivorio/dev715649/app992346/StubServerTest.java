package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import server.StubServer;

public class StubServerTest {

    @Test
    public void servesFilesAndCountsLiveListeners() throws Exception {
        HttpServer server = StubServer.start(0, Paths.get("stubs/www"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpURLConnection file = (HttpURLConnection) new URL(base + "/files/tone_a3.wav").openConnection();
            try (InputStream in = file.getInputStream()) {
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/files/tone_a3.wav")), in.readAllBytes());
            }
            assertEquals(404, ((HttpURLConnection) new URL(base + "/files/none.wav").openConnection()).getResponseCode());

            assertEquals("0", listeners(base));
            HttpURLConnection live = (HttpURLConnection) new URL(base + "/live").openConnection();
            InputStream stream = live.getInputStream();
            assertEquals("64", live.getHeaderField("icy-br"));
            stream.read(new byte[1024]);
            assertEquals("1", listeners(base));
            live.disconnect();
            for (int i = 0; i < 50 && !listeners(base).equals("0"); i++)
                Thread.sleep(100);
            assertEquals("0", listeners(base));
        } finally {
            server.stop(0);
        }
    }

    private static String listeners(String base) throws Exception {
        try (InputStream in = new URL(base + "/live/7.html").openStream()) {
            String html = new String(in.readAllBytes(), "US-ASCII");
            return html.substring("<html><body>".length()).split(",")[0];
        }
    }
}
