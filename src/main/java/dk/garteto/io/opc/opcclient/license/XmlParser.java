/*
 * Adapts the JDK SAX parser to this package's own handler types: parse builds an InputSource from
 * the DataSource, runs a SAX parse with an inner DefaultHandler, and forwards each element start
 * and end to the ResultHandler. The attributes of the element just started are kept in a field
 * that the package-private accessors read, so an Attributes object reads whatever element started
 * most recently. setHandler must run before parse.
 */
package dk.garteto.io.opc.opcclient.license;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document and reports each element's start and end to a {@link ResultHandler};
 * {@link Attributes} reads the attributes of the element being reported.
 */
public class XmlParser {
    /**
     * Must be set before parse; the inner handler calls it without a null check, so a missing
     * handler fails at the first element.
     */
    private ResultHandler handler;
    /**
     * Replaced at each element start and never cleared, so after an end event it still holds the
     * attributes of the last element that started.
     */
    private org.xml.sax.Attributes current;

    public void setHandler(ResultHandler handler) {
        this.handler = handler;
    }

    /**
     * Parses the source's reader, else its stream, else the file at its path.
     */
    public void parse(DataSource source) throws ParseException, IOException {
        InputSource input;
        // A reader wins over a stream and a stream over a path; with a reader SAX reads characters
        // directly, so the encoding set below matters only for the stream and path cases.
        if (source.getReader() != null) {
            input = new InputSource(source.getReader());
        } else if (source.getStream() != null) {
            input = new InputSource(source.getStream());
        } else {
            // The path becomes a file URI, which SAX uses as the system id to open the document.
            input = new InputSource(new File(source.getPath()).toURI().toString());
        }
        input.setEncoding(source.getEncoding());

        try {
            SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) {
                    current = atts;
                    handler.startElement(uri, localName, qName, new Attributes(XmlParser.this));
                }

                public void endElement(String uri, String localName, String qName) {
                    handler.endElement(uri, localName, qName);
                }
            });
        } catch (SAXException e) {
            // Both parser failures become a ParseException that keeps only the message, while an
            // IOException from reading passes through unchanged.
            throw new ParseException(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new ParseException(e.getMessage());
        }
    }

    int getLength() {
        return current.getLength();
    }

    String getNameAt(int pos) {
        return current.getQName(pos);
    }

    /**
     * Gives null when the current element has no attribute of that qualified name.
     */
    String getValueOf(String qName) {
        return current.getValue(qName);
    }

    String getValueAt(int pos) {
        return current.getValue(pos);
    }
}
