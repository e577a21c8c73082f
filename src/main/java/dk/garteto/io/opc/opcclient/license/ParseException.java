package dk.garteto.io.opc.opcclient.license;

/**
 * Thrown by {@link XmlParser} when a document is not well-formed XML.
 */
public class ParseException extends Exception {

    /**
     * Carries only the message. The SAX cause is not attached.
     */
    public ParseException(String message) {
        super(message);
    }
}
