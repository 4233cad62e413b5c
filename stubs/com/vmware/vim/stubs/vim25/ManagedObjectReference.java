/*
 * Stand-in for the web-service client class of the SDK that no registry serves: a
 * reference to a managed object on the server, by type and id.
 */
package com.vmware.vim.stubs.vim25;

public class ManagedObjectReference {

   private String _type;
   private String _value;

   public void setType(String type) {
      _type = type;
   }

   public void set_value(String value) {
      _value = value;
   }
}
