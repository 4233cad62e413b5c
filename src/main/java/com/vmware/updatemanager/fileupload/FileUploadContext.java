/*
 * Holds the port and content objects of a session, plus a registry of pending tasks keyed by task
 * id. Callers register a Future with putTask, fetch it by id with getTask and drop it with
 * removeTask; entries stay until removed.
 */
package com.vmware.updatemanager.fileupload;

import com.vmware.updatemanager.stubs.integrity.IntegrityPortType;
import com.vmware.updatemanager.stubs.integrity.VcIntegrityContent;
import com.vmware.updatemanager.stubs.integrityservice.IntegrityServiceLocator;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

/**
 * Helper class to store the login context, relevant objects and the active task
 * being monitored.
 */
public class FileUploadContext {

   private final IntegrityPortType          _webSvcPort;
   private final VcIntegrityContent       _content;
   private final IntegrityServiceLocator _iSvc;
   /**
    * A ConcurrentHashMap lets several threads add, read and remove tasks without extra locking,
    * but it rejects null ids and null futures.
    */
   private final ConcurrentMap<String, Future<String>> _taskMap;

   public FileUploadContext(IntegrityServiceLocator iSvc, IntegrityPortType port, 
         VcIntegrityContent content) 
   {
      _webSvcPort = port;
      _content = content;
      _iSvc = iSvc;
      _taskMap = new ConcurrentHashMap<String,Future<String>>();
   }

   public IntegrityPortType getPort() {
      return _webSvcPort;
   }

   public VcIntegrityContent getContent() {
      return _content;
   }

   /**
    * Putting an id that is already present replaces the earlier future.
    */
   public void putTask(String taskId, Future<String> task) {
      _taskMap.put(taskId, task);
   }

   /**
    * Returns null when no task has this id or it was already removed.
    */
   public Future<String> getTask(String taskId) {
      return _taskMap.get(taskId);
   }

   public void removeTask(String taskId){
      _taskMap.remove(taskId);
   }

}
