package com.vmware.updatemanager.fileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;

import com.vmware.updatemanager.fileupload.FileUploadWorker.FileType;

/**
 * Servlet which handles the file upload requests.
 * This servlet is used to upload file using multi part mime submit. The
 * request is expected to carry file-size of type long and file-type before
 * file-data.
 * 
 */
public class FileUploadServlet extends HttpServlet implements Servlet {

   /**
    * The form field which indicates the file type
    */
   public static final String FILE_TYPE = "file-type";
   
   /**
    * The form field which indicates the file size
    */
   public static final String FILE_SIZE = "file-size";
   
   /**
    * The form field which contains the data of the file
    */
   public static final String FILE_DATA = "file-data";
   
   /**
    * Default Constructor
    */
   public FileUploadServlet() {
      _logger.info("Loading FileUploadServle");
   }

   /* (non-Javadoc)
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doGet(HttpServletRequest request, 
         HttpServletResponse response) throws ServletException, IOException {
      // Only POST carries an upload; a GET gets an invalid-parameters reply in the XML body, and
      // the HTTP status code is left unchanged.
      _logger.warn("doGet Called on fileuploadservlet, erroring out");
      sendErrorResponse(response, 
         StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
      return ;
   }
   
   /* (non-Javadoc)
    * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doPost(HttpServletRequest request, 
         HttpServletResponse response) throws ServletException, IOException {
      
      // We use an invalid interval to indicate the default behavior was not changed, & the finally clause doesn't have to do anything
      int inacitveInterval = Integer.MIN_VALUE;
      
      // Order matters: the auth and multipart checks run before the session timeout is touched, so
      // an early return leaves inacitveInterval at its sentinel and the finally block does
      // nothing.
      try {
         _logger.debug("DoPost...");
         // Check if there is a http session and if the login state is valid
         boolean success = checkAuth(request) ;
         if (!success) {
            sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_SESSION);
            return ;
         }
         _logger.debug("Auth check successful");
         
         boolean isMultipart = ServletFileUpload.isMultipartContent(request);
         if (!isMultipart) {
            _logger.error("Invalid parameters, the request should be multipart encoded");
            sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
            return ;
         }
         
         // We set the inacitivity timeout to -1 so the session doesn't expire during the upload
         HttpSession httpSession = request.getSession(false);
         // checkAuth already proved a session exists here. A negative interval means the session
         // never times out, so a long upload cannot expire it; the old value is restored in
         // finally.
         inacitveInterval = httpSession.getMaxInactiveInterval();
         httpSession.setMaxInactiveInterval(-1);    
         _logger.debug("Setting the max inactive interval timeout to '-1'");
         _logger.debug("previous value: " + inacitveInterval);
         
         // Actually start processing the patch file upload
         String patchStorePath = System.getProperty(Constants.PROP_PATCHSTORE);
         String patchStoreTempPath = System.getProperty(Constants.PROP_PATCHSTORE_TEMP);
   
         // Initialize the file upload manager
         ServletFileUpload upload = new ServletFileUpload();
         // patchStorePath goes in as the worker's docroot; the file itself is written to the temp
         // directory.
         FileUploadWorker fu = new FileUploadWorker(getContext(request), patchStorePath, patchStoreTempPath);
         
         String fileName = "";
         InputStream ios = null;
         long estFileSize = -1;
         FileType fType = FileType.FILETYPE_UNKNOWN;
         
         // Streaming parser: parts arrive in request order, and a part's stream is readable only
         // until the iterator advances, so the file part is handed on still open.
         // This iterator streams parts in arrival order and cannot go back. So file-type and
         // file-size must be sent before file-data.
         FileItemIterator iter = upload.getItemIterator(request);
         while (iter.hasNext()) {
            FileItemStream item = iter.next();
            String name = item.getFieldName();
            
            if (item.isFormField()) {
               InputStream stream = item.openStream();
               String fieldValue = Streams.asString(stream);
               _logger.debug("Form field " + name + " with value "
                     + fieldValue + " detected.");
               if (name.equalsIgnoreCase(FILE_TYPE)) {
                  fType = FileType.getType(fieldValue);
               } else if(name.equalsIgnoreCase(FILE_SIZE)) {
                  // A non-numeric file-size throws NumberFormatException, which ends up as
                  // SCODE_ERR_UNKNOWN.
                  estFileSize = Long.parseLong(fieldValue);
               }
            } else {
               _logger.debug("Processing non form field");
               
               // Just in case the clients don't do it right
               // Expectation is that the file-type, file-size come before the file-data
               // -1 means no size has been seen yet. Any file part that arrives before both type
               // and size are known rejects the whole request.
               if (fType == FileType.FILETYPE_UNKNOWN || estFileSize == -1) {
                  // A file part seen before both fields fails the whole request with
                  // SCODE_ERR_UNKNOWN; a file part with another name after them is skipped.
                  _logger.error(FILE_DATA + " should be the last parameter");
                  throw new Exception(FILE_DATA + " should be the last parameter");
               }
               
               // non form field
               if (name.equalsIgnoreCase(FILE_DATA)) {
                  fileName = item.getName();
                  ios = item.openStream();
                  _logger.debug("Form field " + name + " which contains file data detected");
                  // Leave the loop so ios stays readable; parts after file-data are never parsed.
                  break ;
               }
            }
         }
         
         // If no file-data part came, ios is still null and the worker answers
         // SCODE_FAIL_INVALID_PARAMETERS.
         File uploadedFile = fu.uploadFile(fType, fileName, estFileSize, ios);
         // The file id returned to the client is the temp file's path.
         sendFileUploadResponse(response, StatusCode.SCODE_SUCCESS, uploadedFile.toString());
         return ;
      } catch(FileUploadWorker.FileUploadWorkerException ex) {
         _logger.error("Exception: " , ex);
         sendErrorResponse(response,ex.getStatusCode());
         return ;
      } catch (FileUploadException ex) {
         _logger.error("Exception: " , ex);
         sendErrorResponse(response,
            StatusCode.SCODE_ERR_UNKNOWN);
      } catch (Exception ex) {
         _logger.error("Exception: " , ex);
         sendErrorResponse(response,
               StatusCode.SCODE_ERR_UNKNOWN);
      } finally {
         // Set the timeout back to the earlier default behavior
         // Only if previously we had changed it 
          HttpSession httpSession = request.getSession(false);
          // The session may be gone by now, e.g. invalidated during the upload; MIN_VALUE means
          // the timeout was never changed.
          if(httpSession != null && inacitveInterval != Integer.MIN_VALUE) {
             _logger.debug("Setting the timeout again back to " + inacitveInterval);
             httpSession.setMaxInactiveInterval(inacitveInterval);
          }
      }
   }

   /**
    * Sends a reply for fileupload
    * If writing the success body fails, an error body is written instead. A partly written success
    * body can then be followed by the error body.
    * 
    * @param resp
    * @param status
    * @param fileId
    */
   protected void sendFileUploadResponse(HttpServletResponse resp
         , StatusCode status
         , String fileId) {
      try {
         byte[] data = String.format(Constants.FILEUPLOAD_RESP
            , status.toString(), fileId).getBytes("UTF-8");
         resp.getOutputStream().write(data);
      } catch(Exception ex) {
         _logger.error("Exception: ", ex);
         // If the output stream itself failed, this second write may fail too; sendErrorResponse
         // only logs that.
         sendErrorResponse(resp, StatusCode.SCODE_ERR_UNKNOWN);
      }
   }
   
   /**
    * Sends a reply with code.
    * The status is reported only in the XML body; the HTTP status code is not set here. Write
    * failures are only logged.
    * 
    * @param resp
    * @param status
    */
   protected void sendErrorResponse(HttpServletResponse resp, StatusCode status) {
      try {
         byte[] data;
         // The body is the RESP template with status.toString() as the only element text. Errors
         // are only logged, so the client may get no body.
         data = String.format(Constants.RESP, status.toString()).getBytes("UTF-8");
         resp.getOutputStream().write(data);
      } catch (Exception ex) {
         _logger.error("Exception: ", ex);
      }
   }
   
   /**
    * Check if there is a http session and if the login state is valid. Returns
    * false / true.
    * 
    * @param request
    * @return true/false
    */
   protected boolean checkAuth(HttpServletRequest request) {
      // True only if a session already exists (getSession(false) never creates one) and AUTH_STATE
      // holds true, as LoginServlet sets after a successful login.
      boolean success = false ;
      HttpSession httpSession = request.getSession(false);
      if (httpSession != null) {
         // Check if the authentication state is set to "true"
         Boolean isAuthenticated = (Boolean)httpSession.getAttribute(Constants.AUTH_STATE);
         if (isAuthenticated != null && isAuthenticated) {
            success = true ;
         }
         else {
            _logger.error("No http session, the user is not authenticated, please retry");
         }
      } else {
         _logger.error("No http session, the user is not authenticated, please retry");
      }

      return success;
   }
   
   /**
    * Returns the Upload Context stored in the http session
    * Callers must run checkAuth first so that a session exists. Returns whatever LoginServlet
    * stored under CONTEXT.
    * 
    * @param request
    * @return
    */
   protected FileUploadContext getContext(HttpServletRequest request) {
      // The assert runs only with assertions enabled. Returns null if no CONTEXT attribute was
      // stored.
      HttpSession httpSession = request.getSession(false);
      // the login state is already checked
      assert(httpSession != null);
      return (FileUploadContext)httpSession.getAttribute(Constants.CONTEXT) ;
   }

   /**
    * Returns the pool that LoginServlet.init put in the servlet context, or null if init has not
    * run.
    */
   protected ExecutorService getExecutor() {
      return (ExecutorService) this.getServletConfig().getServletContext().getAttribute(
            Constants.THREADPOOL);
   }
   
   private static Logger _logger = Logger
   .getLogger(FileUploadServlet.class);

}
