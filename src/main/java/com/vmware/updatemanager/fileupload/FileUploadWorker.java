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
 * Manages uploads of patches into the temporary patch store.
 * 
 */
public class FileUploadWorker {

   /**
    * Wrapper exception class
    */
   public class FileUploadWorkerException extends BaseException {

      /**
       * 
       * @param statusCode
       * @param desc
       * @param cause
       */
      public FileUploadWorkerException(final StatusCode statusCode
         , final String desc, final Throwable cause) {
         // Inner, non-static class, so each instance belongs to the FileUploadWorker that throws
         // it; it carries the StatusCode the servlet sends back.
         super(statusCode, desc, cause);
      }

      public FileUploadWorkerException(final StatusCode statusCode
         , final String desc) {
         super(statusCode, desc);
      }
   }

   /**
    * Possible Fileuplodtypes
    */
   public static enum FileType {
      /**
       * Unknown filetype
       */
      FILETYPE_UNKNOWN,
      /**
       * filetype is host
       */
      FILETYPE_HOST;
      
      /**
       * Converts a string to the file type
       * @param strType
       * @return filetype
       */
      public static FileType getType(String strType) {
         // Case-insensitive, so "host" or "HOST" also match; every other value is
         // FILETYPE_UNKNOWN, which uploadFile rejects. A null argument throws
         // NullPointerException.
         // The match is case-insensitive. Any value other than Host maps to UNKNOWN, which the
         // servlet and uploadFile both reject. A null argument throws.
         if (strType.equalsIgnoreCase("Host")) {
            return FILETYPE_HOST;
         } else {
            // TODO Support more types of files;
            return FILETYPE_UNKNOWN;
         }
      }
   }
   
   /**
    * Temporary filename prefix
    */
   private final static String TEMP_PREFIX = "vum";
   /**
    * Temporary filename suffix
    */
   private final static String TEMP_SUFFIX = "." ;

   /**
    * Constructor
    * The context is cast here, so any object that is not a FileUploadContext fails at
    * construction.
    * 
    * @param context
    * @param docroot
    * @param patchStoreTemp
    */
   public FileUploadWorker(final Object context, final String docroot
         , final String patchStoreTemp) {
      _logger.debug("Initialization done with docroot " + docroot);

      _context = (FileUploadContext) context;
      _docroot = docroot;
      _patchStoreTemp = patchStoreTemp;
   }

   /**
    * Uploads a file into the temporary patch store returning the new filename
    * in the temporary patch store
    * 
    * @param fType
    * @param fileName
    * @param estFileSize
    * @param ios
    * @return
    * @throws FileUploadWorkerException
    */
   public File uploadFile(FileType fType, String fileName, long estFileSize, InputStream ios) throws FileUploadWorkerException {
      // Flow: validate, create temp file, probe space, copy. The temp file is deleted in finally
      // unless the copy completed.
      File tempFile = null;
      boolean fileUploaded = false;

      try {
         // Sanity check parameters
         if (ios == null || 
               estFileSize == -1 ||
               fType == FileType.FILETYPE_UNKNOWN ||
               fileName.trim().length() == 0) {
            _logger.error(" Invalid parameter passed, fType "
               + fType.toString() + " fileName: " + fileName + " estFileSize: " + estFileSize);
            if (ios != null) {
               // Just read all the data since it should be passing on
               // the data, otherwise this might hang
               // Drain the rest of the upload before rejecting, so the request body is fully consumed
               // before the error response is written.
               byte[] b = new byte[4096];
               // Reads the rest of the part up to end of stream and discards it.
               while(ios.read(b) > -1) {
               }
            }
            throw new FileUploadWorkerException(StatusCode.SCODE_FAIL_INVALID_PARAMETERS
                  , "need file-type, file-name, file-size and file-data");
         }
         
         // Example: fileName "patch.zip" gives suffix "..zip" and a name like vum123..zip; with no
         // extension the suffix is "..".
         String fileNameSuffix = TEMP_SUFFIX + FilenameUtils.EXTENSION_SEPARATOR_STR + FilenameUtils.getExtension(fileName);
         // File.createTempFile needs a prefix of at least three characters. If the temp property
         // is unset, new File(null) throws NullPointerException, reported as SCODE_ERR_UNKNOWN.
         tempFile = File.createTempFile(TEMP_PREFIX, fileNameSuffix, new File(_patchStoreTemp));
         // The empty temp file already exists here; on failure the finally block removes it.
         // The file is briefly grown to the declared size to test for space. The declared size
         // comes from the client's file-size field.
         if (!checkSpace(tempFile, estFileSize)) {
            _logger.error(" Not enough space for estFileSize "
               + estFileSize + " reading input with no output");
            // Just read all the data since it should be passing on
            // the data, otherwise this might hang
            byte[] b = new byte[4096];
            while(ios.read(b) > -1) {
            }
            throw new FileUploadWorkerException(
                  StatusCode.SCODE_FAIL_NOT_ENOUGH_SPACE
                  , "Not enough space to upload file of size: " + estFileSize);
         }

         // This file will be autoflushed and autoclosed
         FileOutputStream f = new FileOutputStream(tempFile);
         byte[] b = new byte[4096];

         // The upload actually starts here ...
         _logger.info("Starting Upload file: " + tempFile.toString());
         // With close set to true, Streams.copy closes f when done. fileUploaded is set only after
         // the whole stream is copied, so a failed copy deletes the partial file.
         long copiedData = Streams.copy(ios, f, true, b);
         fileUploaded = true;
         _logger.info("File created: " + tempFile.toString() + " Of size: "
            + copiedData);

         return tempFile;
      } catch (FileUploadWorkerException ex) {
         // Rethrown unchanged so its StatusCode reaches the servlet; other exceptions become
         // SCODE_ERR_UNKNOWN.
         throw ex;
      }catch (FileNotFoundException ex) {
         _logger.error("FileNotFound, ", ex);
         throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN
            , "File couldn't be created, FileNotFoundException", ex);
      } catch (IOException ex) {
         _logger.error("IOException, ", ex);
         throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN
               , "File couldn't be created", ex);
      } catch (Exception ex) {
         _logger.error("Exception, ", ex);
         throw new FileUploadWorkerException(StatusCode.SCODE_ERR_UNKNOWN
               , "Unknown", ex);
      } finally {
         // Runs on every failure path, including not enough space, so no temp file is left behind
         // unless delete fails.
         if (!fileUploaded && tempFile != null) {
            boolean fileDeleted = false;
            try {
               fileDeleted = tempFile.delete();
            } catch (Exception ex) {
               _logger.error("Encountered exception " + ex
                  + " while deleting file", ex);
            }
            if (!fileDeleted) {
               _logger.error("File " + tempFile.toString()
                  + " Cannot be deleted");
            } else {
               _logger.info("File " + tempFile.toString() + " deleted ");
            }
         }
      }
   }

   /**
    * Checks if the space is available for the size
    * An attempt to determine if we can support reserved space on the file
    * system.
    * 
    * @param f
    * @param size
    * @return true, if there is enough space
    */
   protected boolean checkSpace(File f, long size) {
      // Probes free space by growing the file to size, then always shrinks it back to zero, so the
      // caller gets an empty file either way. Example: size 1048576 briefly sets the length to 1
      // MiB.
      // Whatever the outcome, the file is truncated back to 0 bytes so the later copy starts from
      // an empty file. A negative size makes setLength throw, so the check returns false.
      boolean retVal = false;
      RandomAccessFile raf = null;
      try {
         raf = new RandomAccessFile(f, "rw");
         // On systems which support sparse file feature, setting the file
         // size will not consume the amount of space corresponding to file
         // size in the file system. File can be assumed to be full of nulls
         // logically. If not enough space is available in the file system
         // exception will be thrown
         raf.setLength(size);
         retVal = true;
      } catch(IOException ex) {
         _logger.error("CheckSpace failure, while temporary setting of size ", ex);
         retVal = false;
      } finally {
         try {
            if(raf != null) {
               raf.setLength(0);
               raf.close();
            }
         } catch(IOException ex) {
            // This should never happen, yet there is nothing much that can be done
            _logger.error("Exception while setting the file size to zero", ex);
         }
      }
      return retVal;
   }

   /**
    * Returns the root of the volume for a given pathname
    * 
    * @param pathName
    * @return File
    */
   protected File getVolumeRoot(final String pathName) {
      // Walks up parent links and returns the last non-null one. Example: "/a/b" gives "/", and a
      // relative "a/b" gives "a".
      File temp = new File(pathName);
      File secondLast = null;

      while (temp != null) {
         secondLast = temp;
         temp = temp.getParentFile();
      }
      return secondLast;
   }

   /**
    * Returns the extension of the file including the "."
    * 
    * @param filename
    * @return String
    */
   private String getExtension(String filename) {
      String extension = "";

      // Keeps the dot: "a.tar.gz" gives ".gz", and a name without a dot gives "". A dot in a
      // directory name also counts.
      int lastDot = filename.lastIndexOf(".");
      if (lastDot >= 0) {
         extension = filename.substring(lastDot);
      }

      return extension;
   }

   
   private final FileUploadContext _context;
   @SuppressWarnings("unused")
   private final String _docroot;
   private final String _patchStoreTemp;
   private static Logger _logger = Logger
         .getLogger(FileUploadWorker.class);
}
