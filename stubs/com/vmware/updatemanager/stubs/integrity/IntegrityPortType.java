/*
 * Stand-in for the web-service port of the integrity SDK service, which no registry serves and
 * which can't run here. It answers in-process: a login is accepted only for a user name and
 * session id listed in sessions.properties beside this class, and vcIntegrityCurrentTime answers
 * only on a port that has logged in.
 */
package com.vmware.updatemanager.stubs.integrity;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Properties;

import com.vmware.vim.stubs.vim25.ManagedObjectReference;

public class IntegrityPortType {

   private static final String SESSIONS = "sessions.properties";

   private volatile boolean _loggedIn;

   public VcIntegrityContent loginBySessionId(String userName, String sessionId)
         throws RemoteException {
      Properties sessions = new Properties();
      try (InputStream is = IntegrityPortType.class.getResourceAsStream(SESSIONS)) {
         sessions.load(is);
      } catch (IOException ex) {
         throw new RemoteException("Cannot read " + SESSIONS, ex);
      }
      if (!sessionId.equals(sessions.getProperty(userName))) {
         throw new RemoteException("Login refused for user " + userName);
      }
      _loggedIn = true;
      return new VcIntegrityContent();
   }

   public Calendar vcIntegrityCurrentTime(ManagedObjectReference vcIntegrity)
         throws RemoteException {
      if (!_loggedIn) {
         throw new RemoteException("Not logged in");
      }
      return Calendar.getInstance();
   }
}
