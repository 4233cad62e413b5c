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

/**
 * Authenticates a user by user name and session id, then marks the http session as authenticated
 * for FileUploadServlet.
 */
public class LoginServlet extends HttpServlet implements Servlet {

   // For writing to log file
   private static Logger _logger = Logger.getLogger(LoginServlet.class);

   /**
    * Parameter name for user name
    */
   public static final String PARAM_USERNAME = "username";

   /**
    * Parameter name for session id
    * 
    * Parameter name carrying the sessionid that will be supplied to
    * the server to authenticate the current caller
    */
   public static final String PARAM_SESSIONID = "sessionid";

   /**
    * Number of connections to be cached per user
    * 
    * Each successful login submits one keep-alive task to this pool. At most 5 run at once and the
    * rest wait in the queue.
    */
   public static final int POOL_SIZE = 5;

   //
   // Static initialization
   //
   static {
      // Runs once when the class loads, before any request, and configures log4j.
      try {
         // Set the log4j properties
         InputStream is = LoginServlet.class.getResource(Constants.LOG4J_PROPERTIES).openStream();
         Properties l4jProps = new Properties();
         try {
            l4jProps.load(is);
         } finally {
            is.close();
         }

         String path = System.getProperty(Constants.JETTY_LOG_PROPERTY);
         if(path != null && path.trim().length() != 0) {
            // Joined with "/": jetty.logs=L gives L/vum-log4j-fileupload.log.
            path += "/vum-log4j-fileupload.log";
         } else {
            System.err.println("Can't find the jetty.logs System property, using temp directory to store file");
            // Each fallback creates a new, uniquely named file in the system temp directory.
            File tempFile = File.createTempFile("vum-log4j-fileupload", ".log");
            path = tempFile.getAbsolutePath();
         }
         l4jProps.setProperty(Constants.LOG4J_FILE_PROPERTY, path);

         PropertyConfigurator.configure(l4jProps);

      } catch (Exception ex) {
         ex.printStackTrace();
         System.err.println("LoginServlet ... Cannot Configure Log4j, using"
            + " default values");
         // Fallback: DEBUG into a rolling file of 5MB with 10 backups, so at most 11 files, about
         // 55MB.
         Properties props = new Properties();

         props.setProperty("log4j.logger.com.vmware.updatemanager",
            "DEBUG, LOGFILE");

         props.setProperty("log4j.appender.LOGFILE",
            "org.apache.log4j.RollingFileAppender");
         props.setProperty("log4j.appender.LOGFILE.Append", "true");
         props.setProperty("log4j.appender.LOGFILE.MaxFileSize", "5MB");
         props.setProperty("log4j.appender.LOGFILE.MaxBackupIndex", "10");
         props.setProperty("log4j.appender.LOGFILE.Threshold", "DEBUG");

         props
               .setProperty("log4j.appender.LOGFILE.layout",
                  "org.apache.log4j.PatternLayout");
         props
               .setProperty(
                  "log4j.appender.LOGFILE.layout.ConversionPattern",
                  "[%d{ISO8601} %t %x %-5p '%c'] %m%n");

         try {
            String path = System.getProperty(Constants.JETTY_LOG_PROPERTY);
            if(null != path && path.trim().length() != 0) {
               path += "/vum-log4j-fileupload.log";
            } else {
               File tempFile = File.createTempFile("vum-log4j-fileupload"
                  , ".log");
               path = tempFile.getAbsolutePath();
            }
            props.setProperty(Constants.LOG4J_FILE_PROPERTY, path);
         } catch (IOException ioEx) {
            // A bare name is resolved against the process's working directory.
            props.setProperty(Constants.LOG4J_FILE_PROPERTY,
               "vum-log4j-fileupload.log");
         }

         PropertyConfigurator.configure(props);
      }
   }

   /**
    * Initializes the servlet
    */
   public void init() {
      _logger.info("Loading LoginServlet ... ");
      // FileUploadServlet reads this pool from the servlet context under THREADPOOL, so init must
      // run before the first login.
      ExecutorService execService = Executors.newFixedThreadPool(POOL_SIZE);
      this.getServletConfig().getServletContext().setAttribute(Constants.THREADPOOL, execService);
   }

   /**
    * Stops the keep-alive pool that init started
    */
   public void destroy() {
      ((ExecutorService) this.getServletConfig().getServletContext()
            .getAttribute(Constants.THREADPOOL)).shutdownNow();
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      _logger
            .warn("doGet Called on LoginServlet, only supports POST, erroring out");
      sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
      return;
   }

   /*
    * (non-Javadoc)
    * 
    * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      try {
         // First thing get the username, sessionid parameters from the request
         // if they are not found, return an error
         //
         String userName = request.getParameter(PARAM_USERNAME);
         String sessionId = request.getParameter(PARAM_SESSIONID);
         // Blank values count as missing. The log shows the user name, but only whether a session
         // id was given.
         if (userName == null || sessionId == null
               || userName.trim().length() == 0 || sessionId.trim().length() == 0) {
            _logger.error("One of the required parameter missing userName:"
                  + userName + ", sessionId present:"
                  + (sessionId != null && sessionId.trim().length() != 0));
            sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
            return;
         }
         
         // Find out which port is vSphere running on
         String sdkPort = System.getProperty("vum.sdk.port");
         // A null or blank vum.sdk.port falls back to 8084 for the SDK URL on localhost.
         if ( sdkPort == null) {
        	 _logger.info("vum.sdk.port is null");
        	 sdkPort="8084";
         }
         if(sdkPort.trim().length() == 0) {
        	sdkPort= "8084";
         }

         // Authenticate
         LoginWorker loginWorker = new LoginWorker("https://localhost:"+sdkPort+"/vci/sdk");
         // A failed login throws LoginWorkerException and is answered with
         // SCODE_FAIL_AUTH_INVALID_USER; no session is created.
         loginWorker.login(userName, sessionId);
         Object context = loginWorker.getContext();

         // If we are here, everything is fine so create the new http session
         // passing true to create, if the session does not exists already
         // "IF there is a proxy / loadbalancer running, this might not work
         // since the requests might not land on the same jvm where the
         // session is created, this has to be solved"
         HttpSession httpSession = request.getSession(true);
         // A session the client already held gets a new id, so an id known before login is not
         // authenticated.
         if (!httpSession.isNew()) {
            request.changeSessionId();
         }
         // The session is created only after login succeeded; AUTH_STATE and CONTEXT are what
         // FileUploadServlet checks and reads.
         // FileUploadServlet.checkAuth tests AUTH_STATE, and its getContext casts CONTEXT to
         // FileUploadContext.
         if (httpSession != null) {
            // The authentication state
            Boolean authenticated = new Boolean(true);
            httpSession.setAttribute(Constants.AUTH_STATE, authenticated);
            // Store the context
            httpSession.setAttribute(Constants.CONTEXT, context);
            _logger.info("Default session timeout value: "
                  + httpSession.getMaxInactiveInterval());
            _logger.info("session ID: " + httpSession.getId());
         } else {
            // Unexpected to reach here, since we are creating with
            // getSession(true)
            _logger.error("Unexpected, request to create an httpSession failed");
            sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
            return;
         }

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

         // Report success to the client
         // Success uses the same XML body format as errors, so the same writer is used.
         sendErrorResponse(response, StatusCode.SCODE_SUCCESS);
         return;
      } catch (LoginWorker.LoginWorkerException ex) {
         _logger.error(ex);
         sendErrorResponse(response, StatusCode.SCODE_FAIL_AUTH_INVALID_USER);
      } catch (Exception ex) {
         _logger.error(ex);
         sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
      }
   }

   /**
    * Sends a reply with code.
    * 
    * @param resp
    * @param status
    */
   protected void sendErrorResponse(HttpServletResponse resp, StatusCode status) {
      // Any write error is only logged, so the client may get an empty body.
      try {
         byte[] data;
         data = String.format(Constants.RESP, status.toString()).getBytes(
            "UTF-8");
         resp.getOutputStream().write(data);
      } catch (Exception ex) {
         _logger.error(ex);
      }
   }
}
