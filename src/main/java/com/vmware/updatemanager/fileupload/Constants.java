package com.vmware.updatemanager.fileupload;

/**
 * Constants class, defines constants
 */
public class Constants {

   /**
    * System Property, where the patch store directory is defined
    */
   public static final String PROP_PATCHSTORE = "vum.patchstore";
   /**
    * System Property, where the patch store temp directory is defined
    */
   public static final String PROP_PATCHSTORE_TEMP = "vum.patchstore.temp";
   /**
    * Key at which task map is stored in the http session
    */   
   public static final String TASK_MAP = "TASK_MAP";
   /**
    * Key at which authentication state is stored in the http session
    * Auth state in session context which holds a Boolean
    */
   public static final String AUTH_STATE = "AUTH_STATE";
   /**
    * Key at which fileuploadcontext is stored in the http session
    */
   public static final String CONTEXT = "CONTEXT";
   /**
    * param name of job Id in the get status
    */
   public static final String JOB_ID = "job-id";
   /**
    * Attribute at which threadpool is stored in the servlet context
    */
   public static final String THREADPOOL = "THREADPOOL";
   /**
    * Attribute at which sessionlistener is stored in the servlet context
    */
   public static final String SESSIONLISTENER = "Session.listener";
   /**
    * Type of the VcIntegrity MO
    */
   public static final String MO_TYPE_VCINTEGRITY = "VcIntegrity";
   /**
    * MoID of the VcIntegrity MO
    */
   public static final String MO_ID_VCINTEGRITY = "Integrity.VcIntegrity";
   /**
    * Response template
    */
   public static final String RESP = "<?xml version=\"1.0\" ?>" +
         "<response>%1$s</response>";
   /**
    * Response template for fileupload
    */
   public static final String FILEUPLOAD_RESP = "<?xml version=\"1.0\" ?>" +
         "<response>%1$s<file-id>%2$s</file-id></response>";
   /**
    * Response template for fileupload status
    */
   public static final String FILEUPLOAD_STATUS_RESP = "<?xml version=\"1.0\" ?>" +
         "<response>%1$s<job-id>%2$s</job-id><percent-complete>%3$d</percent-complete></response>";
   /**
    * Response template for complete fileupload status
    */
   public static final String FILEUPLOAD_STATUS_COMPLETE_RESP = "<?xml version=\"1.0\" ?>" +
         "<response>%1$s<job-id>%2$s</job-id><percent-complete>%3$d</percent-complete>" +
         "<product-id>%4$s</product-id></response>";

   /**
    * Name of the log4j properties file
    */
   public static final String LOG4J_PROPERTIES = "log4j.properties";
   /**
    * Name of the log4j filename property
    * The name constant in the LOG4J properties file which has to be modified
    */
   public static final String LOG4J_FILE_PROPERTY = "log4j.appender.LOGFILE.File";
   /**
    * Name of the system property where the jetty logs directory is stored
    */
   public static final String JETTY_LOG_PROPERTY = "jetty.logs";

}
