/*
 * Starts one HTTPWebServer on a random local port, with routes and with before, after and default
 * handlers, and drives it with HttpURLConnection to check how requests are read and responses
 * written. startServer passes the password gate once and keeps the returned cookie in AUTH, which
 * get sends on every later call along with c=cv. The after handler reports into the static queue
 * afterSeen, which a test polls with a wait. One test starts a second server with no timeout.
 */
package common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.api.TestRequests;
import common.utils.SUtils;
import common.web.http.HTTPWebServer;
import common.web.router.HTTPContainer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server is behind initHtpasswd, so every request but the gate's own sends the password cookie.
 */
public class HTTPWebServerTest {

  /**
   * Set from startRandomPort after setConfiguration asked for port 0, and used to build every test
   * URL.
   */
  static int port;
  static String AUTH;
  static final BlockingQueue<String> afterSeen = new LinkedBlockingQueue<>();

  @BeforeClass
  public static void startServer() throws Exception {
    HTTPContainer container = new HTTPContainer();
    container.addRoute("/info", (req, resp) -> resp.putContent(req.getFullURL() + "|" + req.getParameterInt("n", -1)
        + "|" + req.getParameterString("s", "def") + "|" + req.getCookie("c", "none")));
    container.addRoute("GET", "/info/{id}/more", (req, resp) -> resp.putContent("more " + req.getVar("id")));
    container.addRoute("GET", "/plain", (req, resp) -> resp.putContent("plain"));
    container.addRoute("GET", "/json", (req, resp) -> resp.putJSONContent(Collections.singletonMap("a", 1.0)));
    container.addRoute("GET", "/utf8", (req, resp) -> resp.putUTF8Content("utf8"));
    // Two patterns share the /pair prefix: /pair/1 reaches this one and /pair/2/y the next, with
    // the path segment bound to a or to b.
    container.addRoute("GET", "/pair/{a}", (req, resp) -> resp.putContent("a " + req.getVar("a")));
    container.addRoute("GET", "/pair/{b}/y", (req, resp) -> resp.putContent("y " + req.getVar("b")));
    container.addRoute("GET", "/cookie", (req, resp) -> {
      resp.setCookie("k", "v");
      resp.putContent("ok");
    });
    container.addRoute("GET", "/redirect", (req, resp) -> resp.sendRedirect("/target"));
    container.addRoute("POST", "/upload", (req, resp) -> resp.putContent(req.getPartContent("file") + "|" + req.getParts().size()));
    HTTPWebServer server = new HTTPWebServer("web");
    server.setContainer(container);
    // Answers any request that carries a block parameter; the tests expect neither the route nor
    // the after handler to run then.
    server.setBeforeRequest((req, resp) -> {
      if (req.getParameter("block") != null) resp.putContent("blocked");
    });
    server.setAfterRequest((req, resp) -> {
      if (req.getParameter("after") != null) afterSeen.add(req.getResource());
    });
    server.setDefaultHandler((req, resp) -> resp.putContent("default " + req.getURI()));
    server.initHtpasswd("secret");
    server.setConfiguration("127.0.0.1", 0);
    port = server.startRandomPort();
    // Only the name=value part before the first ";" is kept, which is the form a Cookie request
    // header needs.
    AUTH = open("/plain?password=secret").getHeaderField("Set-Cookie").split(";")[0];
  }

  static HttpURLConnection open(String path, String... headers) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    // Redirects are not followed, so the 302 status and its Location header can be read.
    con.setInstanceFollowRedirects(false);
    // headers holds name, value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      con.setRequestProperty(headers[i], headers[i + 1]);
    }
    return con;
  }

  static String body(HttpURLConnection con) throws Exception {
    // Unzips only when the server says gzip, which the json test asks for with Accept-Encoding.
    InputStream in = "gzip".equals(con.getHeaderField("Content-Encoding")) ? new GZIPInputStream(con.getInputStream()) : con.getInputStream();
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  static String get(String path) throws Exception {
    // c=cv gives the /info route's cookie lookup a value, so it prints "cv" instead of "none".
    return body(open(path, "Cookie", AUTH + "; c=cv"));
  }

  @Test
  public void requestHelpersReadParametersCookiesAndFullURL() throws Exception {
    assertEquals("http://127.0.0.1:" + port + "/info?n=5|5|def|cv", get("/info?n=5"));
    assertEquals("http://127.0.0.1:" + port + "/info?s=x|-1|x|cv", get("/info?s=x"));
    assertEquals("more AbC", get("/info/AbC/more"));
    assertEquals("a 1", get("/pair/1"));
    assertEquals("y 2", get("/pair/2/y"));
  }

  @Test
  public void responderWritesJsonGzipUtf8CookiesAndRedirects() throws Exception {
    HttpURLConnection json = open("/json", "Cookie", AUTH, "Accept-Encoding", "gzip");
    assertEquals("gzip", json.getHeaderField("Content-Encoding"));
    // The map's Double 1.0 is written as 1.
    assertEquals("{\"a\":1}", body(json));

    HttpURLConnection utf8 = open("/utf8", "Cookie", AUTH);
    assertEquals("text/html;charset=UTF-8", utf8.getContentType());
    assertEquals("utf8", body(utf8));

    HttpURLConnection cookie = open("/cookie", "Cookie", AUTH);
    assertEquals("ok", body(cookie));
    assertTrue(cookie.getHeaderField("Set-Cookie").startsWith("k=v"));

    HttpURLConnection redirect = open("/redirect", "Cookie", AUTH);
    assertEquals(302, redirect.getResponseCode());
    assertEquals("/target", redirect.getHeaderField("Location"));
  }

  @Test
  public void multipartPartsAreRead() throws Exception {
    // The body holds two parts, file and note, so the route answers with the first part's text
    // without its closing CRLF, followed by the count 2.
    HttpURLConnection con = open("/upload", "Cookie", AUTH, "Content-Type", "multipart/form-data; boundary=XYZ");
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    try (OutputStream out = con.getOutputStream()) {
      out.write(("--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nfile body\r\n"
          + "--XYZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--XYZ--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("file body|2", body(con));
  }

  @Test
  public void beforeHandlerAnswersFirstAndDefaultHandlerTakesUnrouted() throws Exception {
    assertEquals("blocked", get("/info?block=1"));
    assertEquals("default /no/route", get("/no/route"));
  }

  @Test
  public void passwordGateAsksRefusesThenSetsItsCookie() throws Exception {
    // No password gives the login page, recognised here by its frmAuth form; a wrong one gets the
    // refusal text; the right one passes and sets a cookie that works on its own.
    assertTrue(body(open("/utf8")).contains("frmAuth"));
    assertEquals("Permision deny", body(open("/utf8?password=wrong")));
    HttpURLConnection ok = open("/utf8?password=secret");
    assertEquals("utf8", body(ok));
    String cookie = ok.getHeaderField("Set-Cookie").split(";")[0];
    assertEquals("utf8", body(open("/utf8", "Cookie", cookie)));
    // A hand-made sht cookie holding the MD5 of the password still gets the login page.
    assertTrue(body(open("/utf8", "Cookie", "sht=" + SUtils.md5("secret"))).contains("frmAuth"));
  }

  @Test
  public void withNoTimeoutALateAnswerStillReachesTheClient() throws Exception {
    HTTPContainer container = new HTTPContainer();
    container.addRoute("GET", "/later", (req, resp) -> TestRequests.later(() -> resp.putContent("later")));
    container.addRoute("GET", "/redirect", (req, resp) -> resp.sendRedirect("/target"));
    HTTPWebServer server = new HTTPWebServer("untimed");
    server.setContainer(container);
    // With timeout 0, the route answers through TestRequests.later and that answer must still
    // reach the client; a redirect still gives 302.
    server.setTimeout(0);
    server.setConfiguration("127.0.0.1", 0);
    String base = "http://127.0.0.1:" + server.startRandomPort();
    assertEquals("later", body((HttpURLConnection) new URL(base + "/later").openConnection()));
    HttpURLConnection redirect = (HttpURLConnection) new URL(base + "/redirect").openConnection();
    redirect.setInstanceFollowRedirects(false);
    assertEquals(302, redirect.getResponseCode());
  }

  @Test
  public void afterHandlerRunsOnceTheRouteAnswersButNotWhenTheBeforeHandlerDid() throws Exception {
    // Only /plain should reach the queue: an entry from the blocked /info request would be polled
    // first and fail the check.
    assertEquals("blocked", get("/info?block=1&after=1"));
    assertEquals("plain", get("/plain?after=1"));
    assertEquals("/plain", afterSeen.poll(5, TimeUnit.SECONDS));
  }
}
