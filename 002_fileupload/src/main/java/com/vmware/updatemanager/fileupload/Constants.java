package com.vmware.updatemanager.fileupload;

/**
 * VUM FileUpload servlet specific Constants
 *
 */
public class Constants {

   /**
    * Property name which has to be set to get Jetty logs at a particular
    * location
    */
   public static final String JETTY_LOG_PROPERTY = "jetty.logs";

   /**
    * The name constant in the LOG4J properties file which has to be modified
    */
   public static final String LOG4J_FILE_PROPERTY = "log4j.appender.LOGFILE.File";

   /**
    * The lOG4J properties from which logging options are read
    */
   public static final String LOG4J_PROPERTIES = "com.vmware.updatemanager.fileupload.log4j.properties";

   /**
    * Patchstore property used to store the uploads
    */
   public static final String PROP_PATCHSTORE = "vum.patchstore";

   /**
    * Key of the task map
    */
   public static final String TASK_MAP = "TASK_MAP";

   /**
    * Auth state in session context which holds a Boolean
    */
   public static final String AUTH_STATE = "AUTH_STATE";

   /**
    * VUM context
    */
   public static final String CONTEXT = "CONTEXT";

   /**
    * Job id tag
    */
   public static final String JOB_ID = "job-id";

   /**
    * Threadpool
    */
   public static final String THREADPOOL = "THREADPOOL";

   /**
    * Session listener
    */
   public static final String SESSIONLISTENER = "Session.listener";

   /**
    * MOR for VcIntegrity
    */
   public static final String MO_TYPE_VCINTEGRITY = "VcIntegrity";
   /**
    * MOR for VcIntegrity
    */
   public static final String MO_ID_VCINTEGRITY = "Integrity." + MO_TYPE_VCINTEGRITY;


   /**
    * Response
    */
   public static final String RESP = "<?xml version=\"1.0\" ?><response>%1$s</response>";

   /**
    * FILEUPLOAD Response
    */
   public static final String FILEUPLOAD_RESP = "<?xml version=\"1.0\" ?><response>%1$s<file-id>%2$s</file-id></response>";

   /**
    * FILEUPLOAD Status Response
    */
   public static final String FILEUPLOAD_STATUS_RESP = "<?xml version=\"1.0\" ?><response>%1$s<job-id>%2$s</job-id><percent-complete>%3$d</percent-complete></response>";
   /**
    * FILEUPLOAD Status Response POST Completion
    */
   public static final String FILEUPLOAD_STATUS_COMPLETE_RESP = "<?xml version=\"1.0\" ?><response>%1$s<job-id>%2$s</job-id><percent-complete>%3$d</percent-complete><product-id>%4$s</product-id></response>";

}
