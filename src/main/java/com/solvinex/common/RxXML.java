package com.solvinex.common;

/**
 * Utility class to build XML content.
 */
public class RxXML {

    private StringBuffer  m_buf;      // buffer to store the XML content
    /**
     * Current nesting depth. It goes up on each opening tag and down on endElement, so every open
     * needs exactly one matching endElement or all later indentation drifts.
     */
    private int           m_tabCount; // number of tab spaces.

    /**
     * Constructor
     */
    public RxXML(int size) {
        m_buf = new StringBuffer(size);
        m_tabCount = 0;
    }

    /**
     * Add an XML element open tag.
     * Eg. <tagName>
     *
     * @param name name of the element.
     */
    public void addElement(String name) {
        // Depth rises after the tag is written, so children indent one tab deeper. Example:
        // <logger> at depth 0, then \t<enabled>false</enabled>.
        appendTabs();        
        m_buf.append("<"+ name +">\n");
        m_tabCount += 1;
    }

    /**
     * Add an XML element close tag.
     * Eg. </tagName>
     *
     * @param name name of the element.
     */
    public void endElement(String name) {
        // Decremented before the tabs are written so the closing tag lines up with its opening
        // tag.
        m_tabCount -= 1;
        appendTabs();
        m_buf.append("</"+ name +">\n");
    }

    /**
     * Add an XML element.
     * Eg. <tagName>mystring</tagName>
     *
     * @param name name of the element.
     * @param value text value of the element. Can be null
     */
    public void addElement(String name, String value) {
        appendTabs();
        m_buf.append("<"+ name +">"+ value + "</"+ name +">\n");
    }

    /**
     * Add an XML element.
     * Eg. <tagName>myvalue</tagName>
     *
     * @param name name of the element.
     * @param value text value of the element.
     */
    public void addElement(String name, long value) {
        appendTabs();
        m_buf.append("<"+ name +">"+ value + "</"+ name +">\n");
    }

    /**
     * Add an XML element.
     * Eg. <tagName>true</tagName>
     *
     * @param name name of the element.
     * @param value text value of the element.
     */
    public void addElement(String name, boolean value) {
        appendTabs();
        if ( value ) {
            m_buf.append("<"+ name +">true"+ "</"+ name +">\n");
        } else {
            m_buf.append("<"+ name +">false"+ "</"+ name +">\n");
        }
    }

    /**
     * Add an XML element tag without the close tag.
     * Eg. <tagName
     *
     * @param name name of the element.
     */
    public void addElementWithAttrs(String name) {
        // Raises depth like addElement(name). Callers follow with addAttribute calls, then
        // endAttributes, then endElement.
        appendTabs();
        m_buf.append("<"+ name );
        m_tabCount += 1;
    }

    /**
     * Add an attribute to the XML element.
     * Eg. <tagName attrName="attrValue"
     *
     * @param name name of the attribute.
     * @param value text value of the attribute.
     */
    public void addAttribute(String name, String value) {
        m_buf.append( " " + name + "=\"" + value + "\"");
    }

    /**
     * Add an attribute to the XML element.
     * Eg. <tagName attrName="attrValue"
     *
     * @param name name of the attribute.
     * @param value text value of the attribute.
     */
    public void addAttribute(String name, long value) {
        m_buf.append( " " + name + "=\"" + value + "\"");
    }

    /**
     * Add an attribute to the XML element.
     * Eg. <tagName attrName="attrValue"
     *
     * @param name name of the attribute.
     * @param value text value of the attribute.
     */
    public void addAttribute(String name, boolean value) {

        String aVal = "";
        if (value) {
            aVal = "true";
        } else {
            aVal = "false";
        }
        
        m_buf.append( " " + name + "=\"" + aVal + "\"");
    }

    /**
     * Signal end of attributes and the element opening
     * tag. Eg. >\n
     */
    public void endAttributes() {
        // Until this is called the opening tag stays unclosed, so any other content would land
        // inside it.
        m_buf.append(">\n");
    }

    /**
     * Return the constructed XML string.
     *
     * @return XML string.
     */
    public StringBuffer getStringBuffer() {
        // Returns the live buffer itself, so later appends show up in it and changes made through
        // it alter the output.
        return m_buf;
    }

    /**
     * Return the constructed XML string as bytes.
     *
     * @return XML string converted to bytes.
     */
    public byte[] getBytes() {
        // Uses the platform default charset.
        return m_buf.toString().getBytes();
    }

    /**
     * Add tabbing spaces based on the field m_tabCount.
     */
    private void appendTabs() {
        for (int i=0; i<m_tabCount; i++) {
            m_buf.append('\t');
        }
    }
        
}
