package dk.garteto.io.opc.opcclient.license;

/**
 * Receives the elements that an {@link XmlParser} reports, in document order.
 */
public class ResultHandler {

    /**
     * The methods do nothing, so a subclass overrides only the events it needs.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) {
    }

    public void endElement(String uri, String localName, String qName) {
    }
}
