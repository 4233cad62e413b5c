/*
 * Checked exception that carries a StatusCode with the usual message and optional cause, returned
 * to catchers by getStatusCode.
 */
package com.vmware.updatemanager.fileupload;

@SuppressWarnings("serial")
public class BaseException extends Exception {
   private final StatusCode _code;

   public BaseException(StatusCode code, String message, Throwable cause) {
      super(message, cause);
      _code = code;
   }

   public BaseException(StatusCode code, String message) {
      super(message);
      _code = code;
   }

   public StatusCode getStatusCode() {
      return _code;
   }
}
