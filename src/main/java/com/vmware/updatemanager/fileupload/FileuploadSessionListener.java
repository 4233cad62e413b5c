/*
 * Counts live HTTP sessions by raising a shared atomic counter when the container reports a
 * session created and lowering it when one is destroyed, logging the new total each time.
 */
package com.vmware.updatemanager.fileupload;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * Session listener which counts and logs the number of active sessions
 * 
 */
public class FileuploadSessionListener implements HttpSessionListener {

   /**
    * DefaultConstructor
    */
   public FileuploadSessionListener() {
      _logger.info("FileuploadSessionListener created");
      currentSessions = new AtomicInteger();
   }
    /* (non-Javadoc)
    * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
    */
   public void sessionCreated(HttpSessionEvent event) {
      // incrementAndGet returns the updated value in one atomic step, so two concurrent creations
      // starting from 0 log 1 and 2 rather than both logging 1.
      int cnt = currentSessions.incrementAndGet();
      _logger.info("Number of active sessions: " + cnt);
   }

   /* (non-Javadoc)
   * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
   */
   public void sessionDestroyed(HttpSessionEvent event) {
      HttpSession s = event.getSession();
      int cnt = currentSessions.decrementAndGet();
      _logger.info("session destroyed: " + s.getId() + " Current active sessions: "
         + cnt);
   }
   
   /**
    * Both callbacks update this counter and may run on different threads.
    */
   private final AtomicInteger currentSessions;
   private static Logger _logger = Logger
         .getLogger(FileuploadSessionListener.class);

}
