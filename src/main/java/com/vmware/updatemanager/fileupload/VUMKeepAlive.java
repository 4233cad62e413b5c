package com.vmware.updatemanager.fileupload;

import com.vmware.vim.stubs.vim25.ManagedObjectReference;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * VUM keepalive class.
 * Synchronously calls vcIntegrityCurrentTime() to keep a vSphere session alive
 */
public class VUMKeepAlive implements Callable<Void> {

   private final long   _sleepTimeMS;
   private final FileUploadContext _context;
   /**
    * default constructor
    * @param context
    * @param sleepTimeMS
    */
   public VUMKeepAlive(Object context, long sleepTimeMS) {
      _context = (FileUploadContext)context;
      _sleepTimeMS = sleepTimeMS;
   }
   
   /**
    * The method which gets executed on call
    */
   @Override
   public Void call() {
      // Pings at once, then every _sleepTimeMS, until the thread is interrupted during the sleep
      // or a call fails; there is no retry after an error. A zero sleep pings without pause; a
      // negative one throws IllegalArgumentException after the first ping.
      try {
         while(true) {
            ManagedObjectReference vcIntegrityRef = new ManagedObjectReference();
            vcIntegrityRef.setType(Constants.MO_TYPE_VCINTEGRITY);
            vcIntegrityRef.set_value(Constants.MO_ID_VCINTEGRITY);
            // make the ping to vSphere server
            _logger.info(" Calling VcIntegrityCurrentTime function");
            _context.getPort().vcIntegrityCurrentTime(vcIntegrityRef);
            // sleep for sometime
            Thread.sleep(_sleepTimeMS);
         }
      } catch(InterruptedException ex) {
         _logger.info("Received an interrupted exception, aborting the VUMKeepAlive");
      } catch (Exception ex) {
         _logger.error("Unknown error in VUMKeepAlive ", ex);
      }
      return null;
   }

   private static Logger _logger = Logger
         .getLogger(VUMKeepAlive.class);

}
