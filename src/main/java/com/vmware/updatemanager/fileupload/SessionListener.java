package com.vmware.updatemanager.fileupload;

import java.util.concurrent.Future;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

/**
 * Holds the keep-alive task of a login in its http session, and cancels the task when the
 * session lets it go (invalidated or timed out)
 */
public class SessionListener implements HttpSessionBindingListener {

   /**
    * Constructor
    * 
    * @param keepAliveTask
    */
   public SessionListener(final Future<Void> keepAliveTask) {
      _keepAliveTask = keepAliveTask;
   }

   /* (non-Javadoc)
    * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
    */
   public void valueBound(HttpSessionBindingEvent event) {
      _logger.debug("Keep alive task bound to the session");
   }

   /* (non-Javadoc)
    * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
    */
   public void valueUnbound(HttpSessionBindingEvent event) {
      // Interrupts the sleep of VUMKeepAlive, which then ends
      _logger.info("Keep alive task unbound from the session, cancelling it");
      _keepAliveTask.cancel(true);
   }

   private final Future<Void> _keepAliveTask;
   private static Logger _logger = Logger
         .getLogger(SessionListener.class);

}
