package com.vmware.updatemanager.fileupload;

import java.net.URL;

import org.apache.log4j.Logger;

import com.vmware.updatemanager.stubs.integrity.IntegrityPortType;
import com.vmware.updatemanager.stubs.integrity.VcIntegrityContent;
import com.vmware.updatemanager.stubs.integrityservice.IntegrityServiceLocator;

/**
 * Logs in to the integrity SDK service with a user name and session id, and keeps the context
 * of that login.
 */
public class LoginWorker {

   /**
    * Wrapper exception class
    */
   public class LoginWorkerException extends BaseException {

      /**
       * 
       * @param statusCode
       * @param desc
       * @param cause
       */
      public LoginWorkerException(final StatusCode statusCode
         , final String desc, final Throwable cause) {
         super(statusCode, desc, cause);
      }
   }

   /**
    * Constructor
    * 
    * @param sdkUrl
    */
   public LoginWorker(final String sdkUrl) {
      _sdkUrl = sdkUrl;
   }

   /**
    * Logs in to the integrity SDK service
    * 
    * @param userName
    * @param sessionId
    * @throws LoginWorkerException when the service refuses the login or can't be reached
    */
   public void login(String userName, String sessionId) throws LoginWorkerException {
      try {
         IntegrityServiceLocator locator = new IntegrityServiceLocator();
         IntegrityPortType port = locator.getIntegrityPort(new URL(_sdkUrl));
         VcIntegrityContent content = port.loginBySessionId(userName, sessionId);
         _context = new FileUploadContext(locator, port, content);
         _logger.info("Logged in to " + _sdkUrl + " as " + userName);
      } catch (Exception ex) {
         throw new LoginWorkerException(StatusCode.SCODE_FAIL_AUTH_INVALID_USER
            , "Login to " + _sdkUrl + " failed for user " + userName + ", " + ex, ex);
      }
   }

   /**
    * Returns the context of the last successful login
    * 
    * @return FileUploadContext
    */
   public FileUploadContext getContext() {
      return _context;
   }

   private final String _sdkUrl;
   private FileUploadContext _context;
   private static Logger _logger = Logger
         .getLogger(LoginWorker.class);
}
