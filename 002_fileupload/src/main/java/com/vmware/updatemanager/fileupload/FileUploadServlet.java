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

/**
 * This servlet is used to upload file using multi part mime submit. The
 * request is expected to carry file-size of type long and file-type before
 * file-data.
 */
@SuppressWarnings("serial")
public class FileUploadServlet extends HttpServlet implements Servlet {

   // Tags for different parameters.
   public static final String FILE_SIZE = "file-size";
   public static final String FILE_TYPE = "file-type";
   public static final String FILE_DATA = "file-data";

   /**
    * Loads the servlet
    */
   public FileUploadServlet() {
      _logger.info("Loading FileUploadServle");
   }

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      _logger.warn("doGet Called on fileuploadservlet, erroring out");
      sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
      return;
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
   {
      // MIN_VALUE means "timeout not saved yet", so the finally block restores only a value this
      // request actually read.
      int inactiveInterval = Integer.MIN_VALUE;
      try {
         _logger.debug("DoPost...");
         if (!checkAuth(request)) {
            sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_SESSION);
            return;
         } else {
            _logger.debug("Auth check successful");
         }
         boolean isMultipart = ServletFileUpload.isMultipartContent(request);

         if (!isMultipart) {
            _logger.error("Invalid parameters, the request should be multipart encoded");
            sendErrorResponse(response, StatusCode.SCODE_FAIL_INVALID_PARAMETERS);
            return;
         }

         HttpSession httpSession = request.getSession(false);
         //Make the session persistent
         _logger.debug("Setting the max inactive interval timeout to '-1'");
         // Save the current timeout, then set it to -1 so the session cannot expire during a long
         // upload. The finally block puts the saved value back.
         inactiveInterval = httpSession.getMaxInactiveInterval();
         httpSession.setMaxInactiveInterval(-1);
         
         String patchStorePath = System.getProperty(Constants.PROP_PATCHSTORE);
         ServletFileUpload upload = new ServletFileUpload();
         FileUploadWorker fu = new FileUploadWorker(getContext(request), patchStorePath);

         String fileName = "";
         InputStream ios = null;
         long estFileSize = -1L;
         FileUploadWorker.FileType fType = FileUploadWorker.FileType.FILETYPE_UNKNOWN;
         // This iterator streams parts in arrival order and cannot go back. So file-type and
         // file-size must be sent before file-data.
         FileItemIterator iter = upload.getItemIterator(request);
         while (iter.hasNext()) {
            FileItemStream item = iter.next();
            String name = item.getFieldName();

            if (item.isFormField()) {
               InputStream stream = item.openStream();
               String fieldValue = Streams.asString(stream);
               _logger.debug("Form field " + name + " with value " + fieldValue + " detected.");
               if (name.equalsIgnoreCase(FILE_TYPE)) {
                  fType = FileUploadWorker.FileType.getType(fieldValue);
               } else if (name.equalsIgnoreCase(FILE_SIZE)) {
                  // A non-numeric size throws NumberFormatException, which the generic catch
                  // reports as an unknown error.
                  estFileSize = Long.parseLong(fieldValue);
               } else {
                  // discard the value
               }
            } else {
               _logger.debug("Processing non form field");
               // -1 means no size has been seen yet. Any file part that arrives before both type
               // and size are known rejects the whole request.
               if ((fType == FileUploadWorker.FileType.FILETYPE_UNKNOWN) || (estFileSize == -1L)) {
                  _logger.error("file-data should be the last parameter");
                  throw new Exception("file-data should be the last parameter");
               }
               if (name.equalsIgnoreCase(FILE_DATA)) {
                  fileName = item.getName();
                  ios = item.openStream();
                  _logger.debug("Form field " + name + " which contains file data detected");
                  // Stop at file-data so its stream stays open for the worker; parts after it are
                  // never read.
                  break;
               } else {
                  // discard until the file-data is detected()
               }
            }
         }

         // If no file-data part arrived, ios is null and fileName is empty, and the worker rejects
         // that as invalid parameters.
         File uploadedFile = fu.uploadFile(fType, fileName, estFileSize, ios);

         // The temp file's path is returned to the client as the file id.
         sendFileUploadResponse(response, StatusCode.SCODE_SUCCESS, uploadedFile.toString());
         return;
      } catch (FileUploadWorker.FileUploadWorkerException ex) {
         _logger.error("Exception: ", ex);
         sendErrorResponse(response, ex.getStatusCode());
         return;
      } catch (FileUploadException ex) {
         _logger.error("Exception: ", ex);
         sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
         return;
      } catch (Exception ex) {
         _logger.error("Exception: ", ex);
         sendErrorResponse(response, StatusCode.SCODE_ERR_UNKNOWN);
         return;
      }finally {
         //Reset the value of httpsession value
         HttpSession httpSession = request.getSession(false);
         if(httpSession != null && inactiveInterval != Integer.MIN_VALUE) {
            _logger.debug("Setting the timeout again back to " + inactiveInterval);
            httpSession.setMaxInactiveInterval(inactiveInterval);   
         }         
      }

   }

   /**
    * If writing the success body fails, an error body is written instead. A partly written success
    * body can then be followed by the error body.
    */
   protected void sendFileUploadResponse(HttpServletResponse resp, StatusCode status, String fileId) {
      try {
         byte[] data = String.format(Constants.FILEUPLOAD_RESP, status.toString(), fileId)
               .getBytes("UTF-8");
         resp.getOutputStream().write(data);
         return;
      } catch (Exception ex) {
         _logger.error("Exception: ", ex);
         sendErrorResponse(resp, StatusCode.SCODE_ERR_UNKNOWN);
      }
   }

   /**
    * The status is reported only in the XML body; the HTTP status code is not set here. Write
    * failures are only logged.
    */
   protected void sendErrorResponse(HttpServletResponse resp, StatusCode status) {
      try {
         byte[] data = String.format(Constants.RESP, status.toString()).getBytes("UTF-8");
         resp.getOutputStream().write(data);
         return;
      } catch (Exception ex) {
         _logger.error("Exception: ", ex);
         // Can't do anything here
      }
   }

   /**
    * getSession(false) never creates a session here. A request passes only if its session holds
    * AUTH_STATE set to TRUE, which LoginServlet stores after login.
    */
   protected boolean checkAuth(HttpServletRequest request) {
      HttpSession httpSession = request.getSession(false);
      if (httpSession == null) {
         _logger.error("No http session, the user is not authenticated, please retry");
         return false;
      }
      Boolean authenticated = (Boolean) httpSession.getAttribute(Constants.AUTH_STATE);
      if ((authenticated != null) && (authenticated)) {
         return true;
      }
      _logger.error("No http session, the user is not authenticated, please retry");
      return false;
   }

   /**
    * Callers must run checkAuth first so that a session exists. Returns whatever LoginServlet
    * stored under CONTEXT.
    */
   protected FileUploadContext getContext(HttpServletRequest request) {
      HttpSession httpSession = request.getSession(false);
      assert httpSession != null;
      return (FileUploadContext) httpSession.getAttribute(Constants.CONTEXT);
   }

   /**
    * Returns the pool that LoginServlet.init put in the servlet context, or null if init has not
    * run.
    */
   protected ExecutorService getExecutor() {
      return (ExecutorService) this.getServletConfig().getServletContext().getAttribute(
            Constants.THREADPOOL);
   }

   private static Logger _logger = Logger.getLogger(FileUploadServlet.class);

}
