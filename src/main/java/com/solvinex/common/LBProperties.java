/*
 * Collects the load balancer's shared constants: names of XML elements that configuration classes
 * read and write, field and action values for the web admin pages, and defaults for absent
 * settings. Logger implements the interface so it can use these names unqualified, reading and
 * writing the logger, enabled, stdout and logFile elements. Renaming a value therefore changes
 * both what is parsed and what is saved. All fields are compile-time constants, so classes that
 * use them are only updated when they are recompiled.
 */
package com.solvinex.common;

/**
 * List of properties used by the load balancer
 */
public interface LBProperties  {

    // standard servlet classes
    public static final String SERVLET_STATUS_CLASSNAME =
        "com.test.servlet.StatusServlet";
    public static final String SERVLET_FILE_CLASSNAME =
        "com.test.servlet.FileServlet";

    // Strings used in parse and serialize to XML format
    public static final String RX_TAG_USER_NAME         = "user";
    /**
     * The password and user keys are only a few characters long. Changing one means input that
     * uses the old key no longer matches.
     */
    public static final String RX_TAG_PASSWORD          = "pswd";
    public static final String RX_TAG_OLD_PASSWORD      = "opswd";
    public static final String RX_TAG_PASSWORD2         = "pswd2";
    public static final String RX_LOG_ENABLED           = "log.enabled";
    public static final String RX_PORTS                 = "solvinex.ports";    
    public static final String DEFAULT_DOC_ROOT         = ".";
    public static final String DEFAULT_ADMIN_PORT       = "2000";
    /**
     * In milliseconds, 30 * 60 * 1000 = 1,800,000. It is declared long, while
     * DEFAULT_THREAD_KEEPALIVE below is an int.
     */
    public static final long DEFAULT_AUTH_TIMEOUT       = 30 * 60 * 1000; // 30 mins

    // Strings used in parse and serialize to XML format
    public static final String RX_TAG_PORT              = "port";
    public static final String RX_TAG_DOCROOT           = "docRoot";
    public static final String RX_TAG_ROOT              = "root";    
    public static final String RX_TAG_ADMIN             = "admin";
    public static final String RX_TAG_TUNING            = "tune";    
    public static final String RX_SESSION               = "session";
    public static final String RX_TAG_ALLOWED_IPS       = "allowedIPs";
    public static final String RX_TAG_LOGGER            = "logger";
    /**
     * Logger.fromXML reads this child, and RX_TAG_STDOUT and RX_TAG_LOGFILE, from inside the
     * RX_TAG_LOGGER element. Logger.toXML writes them back in the order enabled, logFile, stdout.
     */
    public static final String RX_TAG_ENABLED           = "enabled";
    public static final String RX_TAG_LOGFILE           = "logFile";
    public static final String RX_TAG_STDOUT            = "stdout";
    public static final String RX_TAG_MAPPING           = "mappings";
    public static final String RX_TAG_NUMBER            = "number";
    public static final String RX_TAG_PROTOCOL          = "protocol";
    public static final String RX_TAG_STICKINESS        = "stickinessTime";
    public static final String RX_TAG_PING_TIME         = "pingTime";
    public static final String RX_TAG_KEEPALIVE         = "keepAlive";    
    public static final String RX_TAG_REALSERVER        = "realServer";
    public static final String RX_TAG_WEIGHT            = "weight";
    public static final String RX_TAG_IP                = "ip";
    public static final String RX_TAG_TYPE              = "type";
    public static final String RX_TAG_NODELAY           = "noDelay";
    public static final String RX_TAG_TIMEOUT           = "timeout";
    public static final String RX_TAG_RECVBUF           = "recvBuf";
    public static final String RX_TAG_SENDBUF           = "sendBuf";
    public static final String RX_TAG_MIN               = "min";
    public static final String RX_TAG_MAX               = "max";
    public static final String RX_TAG_QUEUE             = "qsize";    
    public static final String RX_TAG_SOCKET_OPT        = "socketOpt";
    public static final String RX_TAG_PROCESSOR         = "pool";

    // Web admin related strings
    public static final String RX_NO_PROTOCOL            = "None";
    /**
     * RX_NO_PROTOCOL is "None", which differs from DEFAULT_PROTOCOL ("User Defined") further down.
     * Code comparing a protocol against one of them does not match the other.
     */
    public static final String RX_HTTP_PROTOCOL          = "HTTP";
    public static final String RX_FTP_PROTOCOL           = "FTP";
    public static final String RX_TAG_ACTION             = "act";
    public static final String RX_TAG_ADD                = "add";
    public static final String RX_TAG_DEL                = "del";
    public static final String RX_TAG_EDIT               = "edit";
    public static final String RX_TAG_VIEW               = "view";
    public static final String RX_TAG_SAVE               = "save";
    public static final String RX_TAG_COMPLETE_SAVE      = "csave";
    public static final String RX_TAG_STOP               = "stop";
    public static final String RX_TAG_START              = "start";
    public static final String RX_ORIGINAL_PORT          = "origPort";
    public static final String RX_NUM_REALSERVERS        = "numRealServers";
    public static final String RX_VAL_SOCKET_IN          = "internal";
    public static final String RX_VAL_SOCKET_OUT         = "external";

    public static final String PATH_STATUS               = "/Status";
    public static final String PATH_ANYTHING             = "*";

    // Default values
    public static final String DEFAULT_LOG_ENABLED       = "false";
    public static final String DEFAULT_PROTOCOL          = "User Defined";
    public static final String DEFAULT_STDOUT_ENABLED    = "false";
    public static final long DEFAULT_STICKINESS          = 0;
    /**
     * In milliseconds, 20 * 1000 = 20,000.
     */
    public static final long DEFAULT_PING_TIME           = 20 * 1000; // 20 secs
    public static final int DEFAULT_WEIGHT               = 1;
    public static final int DEFAULT_THREAD_MIN           = 5;
    public static final int DEFAULT_THREAD_MAX           = 100;
    public static final int DEFAULT_POOL_QUEUE           = 100;
    /**
     * In milliseconds, 5 * 60 * 1000 = 300,000, which fits easily in an int.
     */
    public static final int DEFAULT_THREAD_KEEPALIVE     = 5 * 60 * 1000; // 5 mins
    /**
     * These TCP option defaults use the words "yes" and "no" rather than "true" and "false".
     */
    public static final String DEFAULT_TCP_NODELAY       = "no";
    public static final String DEFAULT_TCP_KEEPALIVE     = "yes";
    public static final int     DEFAULT_SOCK_TIMEOUT     = 0;
    public static final int     DEFAULT_SOCK_RECVBUF     = 0;
    public static final int     DEFAULT_SOCK_SENDBUF     = 0;
    /**
     * 8 * 1024 = 8192.
     */
    public static final int DEFAULT_BUF_SIZE             = 8 * 1024;
}
