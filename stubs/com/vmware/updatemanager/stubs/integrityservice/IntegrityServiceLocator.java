/*
 * Stand-in for the web-service locator of the integrity SDK service that no registry serves:
 * it hands out a port for the service URL, here the in-process IntegrityPortType.
 */
package com.vmware.updatemanager.stubs.integrityservice;

import java.net.URL;

import com.vmware.updatemanager.stubs.integrity.IntegrityPortType;

public class IntegrityServiceLocator {

   public IntegrityPortType getIntegrityPort(URL portAddress) {
      return new IntegrityPortType();
   }
}
