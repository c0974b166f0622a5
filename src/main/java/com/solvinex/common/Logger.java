package com.solvinex.common;

import com.solvinex.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Logger support. 
 */
public class Logger implements LBProperties{

    private boolean m_enabled;  // is logging enabled?
    private boolean m_2stdout;  // should we copy to stdout?
    private String  m_fileName; // file to write to
    private OutputStream m_os;  // output handle
    private byte[] m_lsep;      // line separator for the system

    /**
     * Start logger. Open the output stream.
     */
    public void start() {
        try {
            // m_lsep is set first, so it is in place even when the file open below fails and
            // stdout is used instead.
            String lsep = System.getProperty("line.separator");
            m_lsep = lsep.getBytes();

            // create dir if needed
            String[] parts = Util.getDirAndFileName(m_fileName);
            File dirs;
            // An empty directory part means the file sits in the working directory, so nothing
            // needs creating. A failed mkdirs is not checked here; the open below then throws and
            // the catch takes over.
            if ( parts[0].length() != 0 ) {
                dirs = new File(parts[0]);
                dirs.mkdirs();
                dirs = null;
            }

            // true opens in append mode, so earlier log content survives a restart.
            m_os = new FileOutputStream(m_fileName, true);
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure here, including a missing file name, sends output to stdout so logging
            // continues. With stdout copying also on, each message then prints twice.
            m_os = System.out;
        }
    }

    /**
     * Stop logger. Close the output stream.
     */
    public void stop() {
        try {
            if (m_os != System.out) // the stdout fallback is the process's own: it stays open
                m_os.close();
        } catch(Exception ignore) {
        }
        // After stop, write() skips the stream but still copies to stdout if enabled. Stop before
        // start closes a null stream, and that exception is ignored.
        m_os = null;
    }

    /**
     * Log debug message.
     *
     * @param msg message to log.
     */
    public void debug(String msg) {
        // Only debug checks m_enabled; log(Throwable) writes regardless.
        if (! m_enabled) {
            return;
        }

        writeFromThread(msg);
    }

    /**
     * Log info level message.
     *
     * @param msg message to log.
     */
    public void info(String msg) {
        writeFromThread(msg);
    }

    /**
     * Log warning level message.
     *
     * @param msg message to log.
     */
    public void warn(String msg) {
        writeFromThread(msg);
    }

    /**
     * Log error level message.
     *
     * @param msg message to log.
     */
    public void error(String msg) {
        writeFromThread(msg);
    }

    /**
     * Log an exception.
     *
     * @param t exception whose stack trace is to be logged.
     */
    public void log(Throwable t) {

        String tName = Thread.currentThread().getName();
        write("Exception in thread: " + tName + t.toString());        

        StringWriter sw = new StringWriter(1024);
        // The trace is captured as text so that it goes through write() to both the file and
        // stdout.
        t.printStackTrace(new PrintWriter(sw, true));
        write(sw.toString());
    }

    /**
     * Is logging enabled?
     *
     * @param val true if logging enabled, else false.
     */
    public void setEnabled(boolean val) {
        m_enabled = val;
    }

    /**
     * Set the file name for log messages.
     *
     * @param fileName name of the file to write to.
     */
    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    /**
     * Is logging to stdout enabled?
     *
     * @param val true if logging to stdout enabled, else false.
     */
    public void setStdoutEnabled(boolean val) {
        m_2stdout = val;
    }
    
    /**
     * Get the file name used for logging.
     *
     * @return file name.
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * Is logging enabled?
     *
     * @return true if logging enabled, else false.
     */
    public boolean isEnabled() {
        return m_enabled;
    }

    /**
     * Is logging to stdout enabled?
     *
     * @return true if logging to stdout enabled, else false.
     */
    public boolean isStdoutEnabled() {
        return m_2stdout;
    }

    /**
     * Write message to output file, after the name of the calling thread.
     *
     * @param msg message to write.
     */
    private void writeFromThread(String msg) {
        String tName = Thread.currentThread().getName();
        write("[" + tName + "] " + msg);
    }

    /**
     * Write message to output file.
     *
     * @param msg message to write.
     */
    private void write(String msg) {
        try {
            if (m_os != null) {
                // Uses the platform default charset.
                m_os.write(msg.getBytes());
                m_os.write(m_lsep);
            }
            if (m_2stdout) {
                System.out.println(msg);
            }
        } catch(Exception e) {
            // Write failures are printed and swallowed so logging never throws into the caller.
            e.printStackTrace();
        }
    }

    /***************************************** XML (de)serialization Methods *******************************************/

       /**
        * Load self's state from the given DOM node.
        * 
        * @param node DOM node.
        */
       public void fromXML(Element node) {

           Node loggerN = Util.getNode(node, RX_TAG_LOGGER);
           String temp  = Util.getChildNodeValue(loggerN, RX_TAG_ENABLED);
           // A missing value falls back to "false".
           m_enabled    = Util.parseBoolean(temp, DEFAULT_LOG_ENABLED);

           temp         = Util.getChildNodeValue(loggerN, RX_TAG_STDOUT);
           m_2stdout    = Util.parseBoolean(temp, DEFAULT_STDOUT_ENABLED);           
           
           // No default is applied, so the file name stays null when the element is absent.
           m_fileName   = Util.getChildNodeValue(loggerN, RX_TAG_LOGFILE);
       }

       /**
        * Output self's state in XML into the given string buffer.
        * 
        * @param buf string buffer.
        */
       public void toXML(RxXML buf) {
           
           // Writes the same three children that fromXML reads, nested under the logger element.
           buf.addElement(RX_TAG_LOGGER);
           buf.addElement(RX_TAG_ENABLED, m_enabled);
           buf.addElement(RX_TAG_LOGFILE, m_fileName);
           buf.addElement(RX_TAG_STDOUT, m_2stdout);
           buf.endElement(RX_TAG_LOGGER);
       }

}
