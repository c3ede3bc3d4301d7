/*
 * Starts Jetty on a free port with the web application under src/main/webapp and checks its
 * conversion, message, exit, config and file listing pages over real HTTP. The config property
 * points to a properties file in a temporary folder, which the config page writes. Each test
 * builds its requests with open or get against the port chosen at start.
 */
package jp.fenvalor.webapp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web application as Jetty serves it from src/main/webapp with its own web.xml.
 */
public class WebAppTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server server;

    private static File config;

    @BeforeClass
    public static void start() throws Exception {
        // Headless mode lets AWT-based code in the application run without a display.
        System.setProperty("java.awt.headless", "true");
        config = new File(tmp.getRoot(), "client.properties");
        System.setProperty("jp.fenvalor.webapp.config", config.getPath());
        // Port 0 lets the system pick a free port; open reads it back from the connector.
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up in the parent loader first, so the classes already on the test
        // class path are used.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("jp.fenvalor.webapp.config");
    }

    private static HttpURLConnection open(String path) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/"
                + path).openConnection();
    }

    private static String get(String path) throws IOException {
        return IOUtils.toString(open(path).getInputStream(), "UTF-8");
    }

    /**
     * Form encoding, so a space becomes '+'.
     */
    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void convertsAFileAddressOrAsksForOne() throws IOException {
        File file = tmp.newFile("a document.html");
        FileUtils.writeStringToFile(file, "<p>本文</p>", "UTF-8");
        // the address as typed, with a space
        HttpURLConnection conn = open("copper?type=" + encode("image/svg+xml")
                + "&uri=" + encode("file://" + file.getPath()));
        // The body must be the file's content unchanged, with Content-Length set to its size and
        // Content-Type taken from the type parameter.
        byte[] body = IOUtils.toByteArray(conn.getInputStream());
        assertEquals("<p>本文</p>", new String(body, "UTF-8"));
        assertEquals(body.length, conn.getContentLength());
        assertEquals("image/svg+xml", conn.getContentType());

        // An empty uri parameter gets a page asking for an address rather than an error.
        assertTrue(get("copper?uri=").contains("アドレスを入力してください。"));
    }

    @Test
    public void messagesOfAConversionEndWithDone() throws IOException {
        File file = tmp.newFile("doc.html");
        FileUtils.writeStringToFile(file, "0123456789", "UTF-8");
        get("copper?id=c1&uri=" + encode(file.toURI().toString()));
        // The id c1 given to the conversion above fetches its messages; the file's 10 bytes give
        // length and position 10 in the progress element.
        String messages = get("copper?type=application/x-copper-messages&id=c1");
        // The message with code 0 reads "Done:" and a time in ms; (?s) lets .* cross newlines.
        assertTrue(messages, messages.matches(
                "(?s).*<message code=\"0\"\\s*>\\s*Done: \\d+ms\\s*</message>.*"));
        assertTrue(messages, messages.contains(
                "<progress length=\"10\" position=\"10\" />"));

        // An abort request with no id is answered with a noSession element.
        assertTrue(get("copper?type=application/x-copper-abort").contains(
                "<noSession />"));
    }

    @Test
    public void exitIsRefusedToAPageOfAnotherSite() throws IOException {
        // by hand, as HttpURLConnection leaves out Sec- headers
        Socket socket = new Socket(InetAddress.getLoopbackAddress(),
                ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        try {
            // HTTP/1.0 makes the server close the connection after its response, so reading to the
            // end of stream returns.
            socket.getOutputStream().write(("GET /copper?type=application/x-copper-exit"
                    + " HTTP/1.0\r\nSec-Fetch-Site: cross-site\r\n\r\n").getBytes("ISO-8859-1"));
            String response = IOUtils.toString(socket.getInputStream(), "ISO-8859-1");
            // Jetty answers with HTTP/1.1 even to a 1.0 request; the cross-site header must give
            // 403.
            assertTrue(response, response.startsWith("HTTP/1.1 403"));
        } finally {
            socket.close();
        }
    }

    @Test
    public void configRestoresStoredPropertiesAndStoresTheCheckedBoxes()
            throws IOException {
        // Before any post, the page already restores bookmarks and hyperlinks as true.
        String page = get("config");
        assertTrue(page, page.contains("<form id=\"form\""));
        assertTrue(page, page.contains("restore('c.output.pdf.bookmarks','true');"));
        assertTrue(page, page.contains("restore('c.output.pdf.hyperlinks','true');"));

        HttpURLConnection conn = open("config");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        // Only checked boxes are posted, as an HTML form does, so hyperlinks is left out here.
        out.write("c.output.fit-to-paper=true&c.output.pdf.bookmarks=true"
                .getBytes("UTF-8"));
        out.close();
        page = IOUtils.toString(conn.getInputStream(), "UTF-8");
        assertTrue(page, page.contains("restore('c.output.fit-to-paper','true');"));
        // The page after a post must not close its window.
        assertFalse(page, page.contains("window.close()"));

        Properties stored = new Properties();
        stored.load(FileUtils.openInputStream(config));
        // Stored keys lose the "c." prefix of the form fields, and hyperlinks, which was not
        // posted, is not stored at all.
        assertEquals("true", stored.getProperty("output.fit-to-paper"));
        assertEquals("true", stored.getProperty("output.pdf.bookmarks"));
        assertFalse(stored.containsKey("output.pdf.hyperlinks"));
    }

    @Test
    public void filerListsFilesAndFoldersButNotHiddenOnes() throws IOException {
        File dir = tmp.newFolder("files");
        FileUtils.touch(new File(dir, "a.html"));
        FileUtils.touch(new File(dir, ".hidden"));
        // touch also creates the sub folder that holds b.html.
        FileUtils.touch(new File(dir, "sub/b.html"));
        new File(dir, "empty").mkdir();
        String list = get("filer?p=" + encode(dir.getPath()));
        // Expected file and folder targets are built from the canonical folder path, and the
        // folder target ends in "/sub".
        assertTrue(list, list.contains("<div class='file'>\n<span class='flip' "
                + "onclick=\"parent.viewer.go('"
                + new File(dir.getCanonicalFile(), "a.html").toURI() + "')\">a.html"));
        assertTrue(list, list.contains("<div class='dir'>\n<span class='flip' "
                + "onclick=\"filer.flip('" + dir.getCanonicalPath() + "/sub', this)\">sub"));
        // A folder with no entries gets the extra class empty.
        assertTrue(list, list.contains("<div class='dir empty'>"));
        // The name of the hidden file must not show up anywhere in the listing.
        assertFalse(list, list.contains("hidden"));
    }
}
