package com.vmware.updatemanager.fileupload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Class to do the actual file upload
 */
public class FileUploadWorker {

   private static final String TEMP_PREFIX = "vum";

   private static final String TEMP_SUFFIX = ".";

   public class FileUploadWorkerException extends BaseException {
      public FileUploadWorkerException(StatusCode code, String message, Throwable t) {
         super(code, message, t);
      }

      public FileUploadWorkerException(StatusCode code, String message) {
         super(code, message);
      }
   }

   public enum FileType {
      FILETYPE_UNKNOWN, FILETYPE_HOST;

      /**
       * The match is case-insensitive. Any value other than Host maps to UNKNOWN, which the
       * servlet and uploadFile both reject. A null argument throws.
       */
      public static FileType getType(String strType) {
         if (strType.equalsIgnoreCase("Host")) {
            return FILETYPE_HOST;
         }
         return FILETYPE_UNKNOWN;
      }
   }

   /**
    * The context is cast here, so any object that is not a FileUploadContext fails at
    * construction.
    */
   public FileUploadWorker(Object context, String docroot) {
      _logger.debug("Initialization done with docroot " + docroot);
      _context = (FileUploadContext) context;
      _docroot = docroot;
   }

   public File uploadFile(FileType fType, String fileName, long estFileSize, InputStream ios)
         throws FileUploadWorkerException
   {
      File tempFile = null;
      boolean fileUploaded = false;
      try {

         if ((ios == null) || (estFileSize == -1L)
               || (fType == FileType.FILETYPE_UNKNOWN || fileName.trim().length() == 0)) {
            _logger.error(" Invalid parameter passed, fType " + fType.toString() + " fileName: "
                  + fileName + " estFileSize: " + estFileSize);
            // Drain the rest of the upload before rejecting, so the request body is fully consumed
            // before the error response is written.
            if (ios != null) {
               byte[] b = new byte[4096];
               while (ios.read(b) > -1); // read the full input even if not writing it to anywhere
            }
            throw new FileUploadWorkerException(StatusCode.SCODE_FAIL_INVALID_PARAMETERS,
                  "need file-type, file-name, file-size and file-data");
         }
         // The temp name keeps the upload's extension. For "patch.zip" the suffix is "..zip",
         // giving a name like vum123..zip; with no extension the suffix is "..".
         String fileNameSuffix = TEMP_SUFFIX + FilenameUtils.EXTENSION_SEPARATOR_STR
               + FilenameUtils.getExtension(fileName);
         tempFile = File.createTempFile(TEMP_PREFIX, fileNameSuffix);
         // The file is briefly grown to the declared size to test for space. The declared size
         // comes from the client's file-size field.
         if (!checkSpace(tempFile, estFileSize)) {
            _logger.error(" Not enough space for estFileSize "
                  + estFileSize + " reading input with no output");
            byte[] b = new byte[4096];
            while (ios.read(b) > -1); // read the full input even if not writing it to anywhere
            throw new FileUploadWorkerException(StatusCode.SCODE_FAIL_NOT_ENOUGH_SPACE,
                  "Not enough space to upload file of size: " + estFileSize);
         }
         FileOutputStream f = new FileOutputStream(tempFile);
         byte[] b = new byte[4096];
         _logger.info("Starting Upload file: " + tempFile.toString());
         // Passing true closes the output file when copying ends.
         long copiedData = Streams.copy(ios, f, true, b);
         // Set only after the copy completes. Until then, the finally block deletes the partial
         // temp file.
         fileUploaded = true;
         _logger.info("File created: " + tempFile.toString() + " Of size: " + copiedData);
         return tempFile;
      } catch (FileUploadWorkerException ex) {
         throw ex;
      } catch (FileNotFoundException ex) {
         _logger.error("FileNotFound, ", ex);
         throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN,
               "File couldn't be created, FileNotFoundException", ex);
      } catch (IOException ex) {
         _logger.error("IOException, ", ex);
         throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN,
               "File couldn't be created", ex);
      } catch (Exception ex) {
         _logger.error("Exception, ", ex);
         throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN, "Unknown", ex);
      } finally {

         if (!fileUploaded && (tempFile != null)) {
            boolean fileDeleted = false;

            try {
               fileDeleted = tempFile.delete();
            } catch (Exception e) {
               _logger.error("Encountered exception " + e + " while deleting file", e);
            }
            if (!fileDeleted) {
               _logger.error("File " + tempFile.toString() + " Cannot be deleted");
            } else {
               _logger.info("File " + tempFile.toString() + " deleted ");
            }
         }
      }
   }

   /**
    * An attempt to determine if we can support reserved space on the file
    * system.
    * 
    * @return true if the file could be extended to the estimated size
    */
   protected boolean checkSpace(File tempFile, long estFileSize) {
      // Whatever the outcome, the file is truncated back to 0 bytes so the later copy starts from
      // an empty file. A negative size makes setLength throw, so the check returns false.
      boolean retVal = false;
      RandomAccessFile raf = null;
      try {
         raf = new RandomAccessFile(tempFile, "rw");
         raf.setLength(estFileSize);
         retVal = true;
      } catch (IOException ex) {
         _logger.error("CheckSpace failure, while temporary setting of size ", ex);

      } finally {
         try {
            if (raf != null) {
               raf.setLength(0);
               raf.close();
            }
         } catch (IOException ex) {
            _logger.error("Exception while setting the file size to zero", ex);
         }
      }
      return retVal;
   }

   /**
    * Walks up to the topmost ancestor of the path as given. For "/a/b" this returns "/", and for
    * the relative "a/b" it returns "a".
    */
   protected File getVolumeRoot(String directory) {
      File temp = new File(directory);
      File secondLast = null;
      while (temp != null) {
         secondLast = temp;
         temp = temp.getParentFile();
      }
      return secondLast;
   }

   @SuppressWarnings("unused")
   private String getExtension(String file) {
      String extension = "";
      int lastDot = file.lastIndexOf(".");
      if (lastDot >= 0) {
         extension = file.substring(lastDot);
      }
      return extension;
   }

   private static Logger _logger = Logger.getLogger(FileUploadWorker.class);

   private final FileUploadContext _context;
   private final String _docroot;
}
