package org.torravia.files;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one element of a scene file. attach() makes it the reader's content handler;
 * at the end of the element it was attached for, the reader goes back to the parent handler,
 * which then gets that end event too. getText() gives the text of the element that is ending.
 */
public class LoadHandler extends DefaultHandler {
    protected XMLReader reader;
    protected LoadHandler parent;
    protected String localName;

    private StringBuilder text = new StringBuilder();
    /** Elements opened and not yet closed since attach. */
    private int depth = 0;

    public void attach(XMLReader reader, LoadHandler parent, String localName) {
        this.reader = reader;
        this.parent = parent;
        this.localName = localName;
        depth = 0;
        text.setLength(0);
        reader.setContentHandler(this);
    }

    public String getText() {
        return text.toString();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        depth += 1;
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (depth == 0 && parent != null && localName.equals(this.localName)) {
            reader.setContentHandler(parent);
            parent.endElement(uri, localName, qName);
        } else {
            depth -= 1;
        }
    }
}
