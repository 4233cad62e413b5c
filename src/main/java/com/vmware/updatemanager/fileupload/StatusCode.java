package com.vmware.updatemanager.fileupload;

/**
 * Status codes sent back to the client, as the text of the response
 */
public enum StatusCode {
   /**
    * The request succeeded
    */
   SCODE_SUCCESS,
   /**
    * A parameter is missing or invalid
    */
   SCODE_FAIL_INVALID_PARAMETERS,
   /**
    * There is no authenticated http session
    */
   SCODE_FAIL_INVALID_SESSION,
   /**
    * The integrity service refused the user name and session id
    */
   SCODE_FAIL_AUTH_INVALID_USER,
   /**
    * The patch store can't hold the file
    */
   SCODE_FAIL_NOT_ENOUGH_SPACE,
   /**
    * Any other failure
    */
   SCODE_ERR_UNKNOWN
}
