/*
 * Runs the file upload web application end to end: each test starts a Jetty server on a free port
 * from src/main/webapp, sends login, upload and GET requests through HTTP clients that keep their
 * own cookies, and checks the XML reply text. Server-side state is read directly: the container
 * session found from the client's JSESSIONID cookie, the thread pool kept in the servlet context,
 * and the shared log file, read only from the offset recorded when the test's server started.
 * System properties are set once for the whole class, before any server starts.
 */
package com.vmware.updatemanager.fileupload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Serves the web application from its web.xml in an embedded Jetty and runs each job with real
 * HTTP requests, as a client does.
 */
public class FileUploadApplicationTest {

   // Accepted by the stand-in of the integrity SDK service, stubs/.../sessions.properties
   private static final String USER = "vumuser";
   private static final String SESSION_ID = "52a1f0c3-vum-session";

   /**
    * The folder lives for the whole class and is removed after the last test, so the patch store
    * temp folder and the log file are shared by every test.
    */
   @ClassRule
   public static TemporaryFolder _folder = new TemporaryFolder();
   private static File _patchStoreTemp;
   private static File _logFile;

   private Server _server;
   private WebAppContext _webapp;
   private String _url;
   /**
    * Byte offset into the shared log file when this test's server started; log() reads only past
    * it, so text written by an earlier test can't satisfy waitForLog.
    */
   private long _logStart;

   @BeforeClass
   public static void setProperties() throws IOException {
      // Read once, when LoginServlet loads with the first start
      _patchStoreTemp = _folder.newFolder("patchstore-temp");
      File logs = _folder.newFolder("logs");
      System.setProperty(Constants.PROP_PATCHSTORE_TEMP, _patchStoreTemp.getPath());
      System.setProperty(Constants.JETTY_LOG_PROPERTY, logs.getPath());
      _logFile = new File(logs, "vum-log4j-fileupload.log");
   }

   @Before
   public void startServer() throws Exception {
      // File.length gives 0 while the log file doesn't exist yet, so the first test reads from the
      // start of the file.
      _logStart = _logFile.length();
      // Port 0 lets the system pick a free port, and the bound port is read back after start.
      _server = new Server(0);
      _webapp = new WebAppContext("src/main/webapp", "/");
      _server.setHandler(_webapp);
      _server.start();
      _url = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
   }

   @After
   public void stopServer() throws Exception {
      _server.stop();
   }

   @Test
   public void loginOpensAuthenticatedSession() throws Exception {
      HttpClient client = client();
      assertEquals("<?xml version=\"1.0\" ?><response>SCODE_SUCCESS</response>",
         login(client, USER, SESSION_ID));
      HttpSession session = session(client);
      assertEquals(Boolean.TRUE, session.getAttribute(Constants.AUTH_STATE));
      assertTrue(session.getAttribute(Constants.CONTEXT) instanceof FileUploadContext);

      // A session id held before this login is not the one that is authenticated
      String heldId = session.getId();
      login(client, USER, SESSION_ID);
      // The old id no longer resolves, so the second login moved the session to a new id, and the
      // fresh id still carries the authenticated state.
      assertNull(_webapp.getSessionHandler().getSession(heldId));
      assertEquals(Boolean.TRUE, session(client).getAttribute(Constants.AUTH_STATE));
   }

   @Test
   public void loginRejectsMissingFieldsRefusedUsersAndGet() throws Exception {
      HttpClient client = client();
      // The username field is missing.
      assertEquals(reply(StatusCode.SCODE_FAIL_INVALID_PARAMETERS),
         post(client, "/login", "sessionid=" + SESSION_ID));
      // A session id of only a space counts as missing and is refused before the integrity service
      // is asked.
      assertEquals(reply(StatusCode.SCODE_FAIL_INVALID_PARAMETERS), login(client, USER, " "));
      // A wrong session id and an unknown user are both refused by the integrity service.
      assertEquals(reply(StatusCode.SCODE_FAIL_AUTH_INVALID_USER), login(client, USER, "other"));
      assertEquals(reply(StatusCode.SCODE_FAIL_AUTH_INVALID_USER), login(client, "other", SESSION_ID));
      // None of the refused logins left the client a session cookie.
      assertNull(session(client));
      // GET gets a status reply in the body, the same as a bad form.
      assertEquals(reply(StatusCode.SCODE_FAIL_INVALID_PARAMETERS), get(client, "/login"));
   }

   @Test
   public void uploadStoresWholeFileInPatchStoreTemp() throws Exception {
      HttpClient client = client();
      login(client, USER, SESSION_ID);
      // Kept so the last check shows the upload left the session's timeout as it was.
      int timeout = session(client).getMaxInactiveInterval();
      byte[] data = new byte[100000];
      Arrays.fill(data, (byte) 7);

      String reply = upload(client, data, "file-type", "host", "file-size", "100000", "file-data");

      String prefix = "<?xml version=\"1.0\" ?><response>SCODE_SUCCESS<file-id>";
      assertTrue(reply, reply.startsWith(prefix));
      // The reply carries the stored file's path between the file-id tags.
      File uploaded = new File(reply.substring(prefix.length(), reply.indexOf("</file-id>")));
      assertEquals(_patchStoreTemp, uploaded.getParentFile());
      assertArrayEquals(data, Files.readAllBytes(uploaded.toPath()));
      assertEquals(timeout, session(client).getMaxInactiveInterval());
   }

   @Test
   public void uploadRejectsBadRequests() throws Exception {
      HttpClient client = client();
      byte[] data = "patch".getBytes(UTF_8);
      assertEquals(reply(StatusCode.SCODE_FAIL_INVALID_SESSION),
         upload(client, data, "file-type", "host", "file-size", "5", "file-data"));

      login(client, USER, SESSION_ID);
      assertEquals(reply(StatusCode.SCODE_FAIL_INVALID_PARAMETERS),
         post(client, "/fileupload", "file-type=host"));
      assertEquals(reply(StatusCode.SCODE_FAIL_INVALID_PARAMETERS), get(client, "/fileupload"));
      // file-data comes before the other fields here, and the servlet answers with the unknown
      // error code.
      assertEquals(reply(StatusCode.SCODE_ERR_UNKNOWN),
         upload(client, data, "file-data", "file-type", "host", "file-size", "5"));
      // A file type other than host is refused with the unknown error code.
      assertEquals(reply(StatusCode.SCODE_ERR_UNKNOWN),
         upload(client, data, "file-type", "guest", "file-size", "5", "file-data"));

      String[] before = _patchStoreTemp.list();
      // A declared size of Long.MAX_VALUE can't fit, and the unchanged listing shows no partial
      // file is left behind.
      assertEquals(reply(StatusCode.SCODE_FAIL_NOT_ENOUGH_SPACE), upload(client, data,
         "file-type", "host", "file-size", Long.toString(Long.MAX_VALUE), "file-data"));
      assertArrayEquals(before, _patchStoreTemp.list());
   }

   @Test
   public void keepAliveRunsUntilSessionEnds() throws Exception {
      HttpClient client = client();
      login(client, USER, SESSION_ID);
      // The first keep-alive call shows the task is running; it holds the single active pool
      // thread.
      waitForLog("Calling VcIntegrityCurrentTime function");
      assertEquals(1, pool().getActiveCount());

      // Invalidating unbinds the SessionListener, which cancels the keep-alive task with an
      // interrupt.
      session(client).invalidate();

      waitForLog("Received an interrupted exception, aborting the VUMKeepAlive");
      // The task must end through its interrupt path, not its catch-all error path.
      assertFalse(log().contains("Unknown error in VUMKeepAlive"));
   }

   @Test
   public void sessionListenerCountsActiveSessions() throws Exception {
      HttpClient first = client();
      login(first, USER, SESSION_ID);
      login(client(), USER, SESSION_ID);
      // Each client has its own cookies, so the two logins make two sessions.
      waitForLog("Number of active sessions: 2");

      session(first).invalidate();

      waitForLog("Current active sessions: 1");
   }

   @Test
   public void logGoesToJettyLogsFolder() throws Exception {
      HttpClient client = client();
      login(client, USER, SESSION_ID);
      waitForLog("session ID: " + session(client).getId());
   }

   private static String reply(StatusCode status) {
      return "<?xml version=\"1.0\" ?><response>" + status + "</response>";
   }

   private ThreadPoolExecutor pool() {
      return (ThreadPoolExecutor) _webapp.getServletContext().getAttribute(Constants.THREADPOOL);
   }

   private static HttpClient client() {
      return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
   }

   /**
    * The container's session of the client's cookie, or null if it has none
    */
   private HttpSession session(HttpClient client) {
      // client() always installs a CookieManager, so the Optional is never empty here.
      CookieManager cookies = (CookieManager) client.cookieHandler().get();
      for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
         if (cookie.getName().equals("JSESSIONID")) {
            // The part before the first dot is used as the session id, so a cookie value such as
            // "abc.node0" is looked up as "abc".
            return _webapp.getSessionHandler().getSession(cookie.getValue().split("\\.")[0]);
         }
      }
      return null;
   }

   private String login(HttpClient client, String userName, String sessionId) throws Exception {
      return post(client, "/login", "username=" + userName + "&sessionid=" + sessionId);
   }

   /**
    * Posts the form fields given as name, value pairs in that order; the field named
    * file-data, which has no value, is sent as the file patch.zip holding data.
    */
   private String upload(HttpClient client, byte[] data, String... fields) throws Exception {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // Each field name is followed by its value, which the else branch consumes with ++i;
      // file-data takes no value, so ("file-type", "host", "file-data") builds two parts.
      for (int i = 0; i < fields.length; i++) {
         body.write(("--boundary\r\nContent-Disposition: form-data; name=\"" + fields[i]
            + "\"").getBytes(UTF_8));
         if (fields[i].equals(FileUploadServlet.FILE_DATA)) {
            // The filename makes this part a file upload, and the raw bytes follow the blank line
            // with no encoding.
            body.write("; filename=\"patch.zip\"\r\n\r\n".getBytes(UTF_8));
            body.write(data);
         } else {
            body.write(("\r\n\r\n" + fields[++i]).getBytes(UTF_8));
         }
         body.write("\r\n".getBytes(UTF_8));
      }
      // The closing delimiter ends the multipart body.
      body.write("--boundary--\r\n".getBytes(UTF_8));
      return send(client, HttpRequest.newBuilder(URI.create(_url + "/fileupload"))
            .header("Content-Type", "multipart/form-data; boundary=boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
   }

   private String post(HttpClient client, String path, String form) throws Exception {
      return send(client, HttpRequest.newBuilder(URI.create(_url + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)));
   }

   private String get(HttpClient client, String path) throws Exception {
      return send(client, HttpRequest.newBuilder(URI.create(_url + path)).GET());
   }

   private static String send(HttpClient client, HttpRequest.Builder request) throws Exception {
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
   }

   /**
    * What this test's run wrote to the log file
    */
   private String log() throws IOException {
      try (RandomAccessFile file = new RandomAccessFile(_logFile, "r")) {
         // Only the bytes appended since this test's server started are read.
         byte[] text = new byte[(int) (file.length() - _logStart)];
         file.seek(_logStart);
         file.readFully(text);
         return new String(text, UTF_8);
      }
   }

   private void waitForLog(String text) throws Exception {
      // Polls up to 100 times at 100 ms, about ten seconds, since the log is written by server
      // threads; the assert then reports the text if it never came.
      for (int i = 0; i < 100 && !log().contains(text); i++) {
         Thread.sleep(100);
      }
      assertTrue("log has no '" + text + "'", log().contains(text));
   }
}
