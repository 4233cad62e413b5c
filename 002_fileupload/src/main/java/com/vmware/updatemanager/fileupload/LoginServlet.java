package com.vmware.updatemanager.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@SuppressWarnings("serial")
public class LoginServlet extends HttpServlet implements Servlet {

   /**
    * Parameter name carrying username
    */
   public static final String PARAM_USERNAME = "username";
   /**
    * Parameter name carrying the sessionid that will be supplied to
    * the server to authenticate the current caller
    */
   public static final String PARAM_SESSIONID = "sessionid";

   /**
    * Each successful login submits one keep-alive task to this pool. At most 5 run at once and the
    * rest wait in the queue.
    */
   public static final int POOL_SIZE = 5;

   /**
    * Loads the servlet
    */
   @Override
   public void init() {
      _logger.info("Loading LoginServlet, creating executors");
      // FileUploadServlet reads this pool from the servlet context under THREADPOOL, so init must
      // run before the first login.
      ExecutorService execService = Executors.newFixedThreadPool(POOL_SIZE);
      this.getServletConfig().getServletContext().setAttribute(Constants.THREADPOOL, execService);
   }

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      _logger.warn("doGet Called on LoginServlet, only supports POST, erroring out");
      sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
      return;
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      try {
         String userName = request.getParameter(PARAM_USERNAME);
         String sessionId = request.getParameter(PARAM_SESSIONID);

         if ((userName == null) || (sessionId == null)
               || (userName.trim().length() == 0) || (sessionId.trim().length() == 0)) {
            // Only whether the session id is present is logged, never its value.
            _logger.error("One of the required parameter missing " + "userName:" + userName
                  + ", sessionId present:" + (sessionId != null && sessionId.trim().length() != 0));
            sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
            return;
         }

         // A missing or blank vum.sdk.port falls back to 8084.
         String sdkPort = System.getProperty("vum.sdk.port");
         if (null == sdkPort) {
            _logger.info("vum.sdk.port is null");
            sdkPort = "8084";
         }
         if (sdkPort.trim().length() == 0) {
            sdkPort = "8084";
         }
         LoginWorker loginWorker = new LoginWorker("https://localhost:" + sdkPort + "/vci/sdk");
         loginWorker.login(userName, sessionId);

         Object context = loginWorker.getContext();

         // The session is created only after login succeeds, so a failed login leaves no session
         // that checkAuth could accept.
         HttpSession httpSession = request.getSession(true);
         if (httpSession == null) {
            _logger.error("Unexpected, request to create an httpSession failed");
            sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
            return;
         }

         // FileUploadServlet.checkAuth tests AUTH_STATE, and its getContext casts CONTEXT to
         // FileUploadContext.
         Boolean authenticated = new Boolean(true);
         httpSession.setAttribute(Constants.AUTH_STATE, authenticated);
         httpSession.setAttribute(Constants.CONTEXT, context);

         // Run a VUMKeepAlive in the background and store a SessionListener
         // holding its task in the session.
         VUMKeepAlive keepAlive = new VUMKeepAlive(context, 900000L);
         // The pool is read from the servlet context; it is null if init did not run.
         ExecutorService executor = (ExecutorService) this.getServletConfig().getServletContext()
               .getAttribute(Constants.THREADPOOL);
         _logger.info("Invoking the keep Alive");
         Future<Void> keepAliveTask = executor.submit(keepAlive);
         SessionListener sessionListener = new SessionListener(keepAliveTask);
         // The keep-alive task's future is reachable only through this session attribute.
         httpSession.setAttribute(Constants.SESSIONLISTENER, sessionListener);
         
         // Success uses the same XML body format as errors, so the same writer is used.
         sendErrorResponse(response, StatusCode.SCODE_SUCCESS);
      } catch (LoginWorker.LoginWorkerException ex) {
         _logger.error(ex);
         sendErrorResponse(response, StatusCode.SCODE_FAIL_AUTH_INVALID_USER);
      } catch (Exception ex) {
         _logger.error(ex);
         sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
      }
   }

   protected void sendErrorResponse(HttpServletResponse resp, StatusCode status) {
      try {
         byte[] data = String.format(Constants.RESP, status.toString()).getBytes("UTF-8");
         resp.getOutputStream().write(data);
         return;
      } catch (Exception ex) {
         _logger.error(ex);
         // Can't do anything here
      }
   }

   private static Logger _logger = Logger.getLogger(LoginServlet.class);

   /**
    * Configure logging
    */
   static {
      // This runs once when the class loads. If the properties resource is missing, load gets null
      // and throws, and the hard-coded settings below are used instead.
      try {
         InputStream is = LoginServlet.class.getClassLoader().getResourceAsStream(
               Constants.LOG4J_PROPERTIES);
         Properties l4jProps = new Properties();
         l4jProps.load(is);

         String path = System.getProperty(Constants.JETTY_LOG_PROPERTY);
         if (null != path && path.trim().length() != 0) {
            // With jetty.logs set to /logs, the log goes to /logs/vum-log4j-fileupload.log.
            path = path + "/vum-log4j-fileupload.log";
         } else {

            System.err
                  .println("Can't find the jetty.logs System property, using temp directory to store file");
            // Without jetty.logs, each class load logs to a new uniquely named temp file.
            File tempFile = File.createTempFile("vum-log4j-fileupload", ".log");
            path = tempFile.getAbsolutePath();
         }
         l4jProps.setProperty(Constants.LOG4J_FILE_PROPERTY, path);
         PropertyConfigurator.configure(l4jProps);

      } catch (Exception ex) {
         ex.printStackTrace();
         System.err.println("LoginServlet ... Cannot Configure Log4j, using default values");
         Properties props = new Properties();
         props.setProperty("log4j.logger.com.vmware.updatemanager", "DEBUG, LOGFILE");
         props.setProperty("log4j.appender.LOGFILE", "org.apache.log4j.RollingFileAppender");
         props.setProperty("log4j.appender.LOGFILE.Append", "true");
         props.setProperty("log4j.appender.LOGFILE.MaxFileSize", "5MB");
         props.setProperty("log4j.appender.LOGFILE.MaxBackupIndex", "10");
         props.setProperty("log4j.appender.LOGFILE.Threshold", "DEBUG");
         props.setProperty("log4j.appender.LOGFILE.layout", "org.apache.log4j.PatternLayout");
         props.setProperty("log4j.appender.LOGFILE.layout.ConversionPattern",
               "[%d{ISO8601} %t %x %-5p '%c'] %m%n");
         try {
            String path = System.getProperty(Constants.JETTY_LOG_PROPERTY);
            if (null != path && path.trim().length() != 0) {
               path = path + "/vum-log4j-fileupload.log";
            } else {
               File tempFile = File.createTempFile("vum-log4j-fileupload", ".log");
               path = tempFile.getAbsolutePath();
            }
            props.setProperty(Constants.LOG4J_FILE_PROPERTY, path);
         } catch (IOException ioEx) {
            // As a last resort the log file name is relative, so it resolves against the process's
            // working directory.
            props.setProperty(Constants.LOG4J_FILE_PROPERTY, "vum-log4j-fileupload.log");
         }
         PropertyConfigurator.configure(props);
      }

   }
}
