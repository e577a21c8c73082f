package dk.garteto.io.opc.opcclient.license;

public class Attributes {

    XmlParser source;

    public Attributes(XmlParser source) {
        this.source = source;
    }

    /**
     * Return the number of attributes in the list.
     * Once you know the number of attributes, you can iterate through the list.
     * @return The number of attributes in the list.
     */
    public int size() {
        return source.getLength();
    }

    public String nameAt(int pos) {
        return source.getNameAt(pos);
    }

    public String lookup(String qName) {
        return source.getValueOf(qName);
    }

    public String valueAt(int pos) {
        return source.getValueAt(pos);
    }

}
