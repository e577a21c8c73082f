/*
 * Builds a LicenseInfo object tree from an XML string by acting as the XML parser's callback
 * handler. parse() registers this object with a new XmlParser, which then calls startElement and
 * endElement for each element in document order. The handler keeps the element being built in
 * fields: result is the root, table is the current Product and list is the current Module. Child
 * elements attach to whichever of these is open, so a child that arrives before its parent is
 * printed as a message and skipped. Element and attribute names are compared against strings
 * produced at run time by unmaskString.
 */
package dk.garteto.io.opc.opcclient.license;

import java.io.IOException;
import java.io.StringReader;

public class ResponseReader extends ResultHandler {

    private XmlParser parser;
    /**
     * Root of the tree. It is created by the first matching start tag and returned by parse().
     */
    private LicenseInfo result;
    /**
     * Product being filled. It is set at its start tag and cleared once its end tag hands it to
     * result.
     */
    private Product table;
    /**
     * Module that receives LicenseDetail children. No end tag resets it, so it stays set until the
     * next module start tag replaces it.
     */
    private Module list;
    private LicenseDetail item;

    /**
     * Parse XML data.
     * @param xml String XML
     * @return LicenseInfo result of parsing information. If parsing fails before any result is created, the result is null.
     */
    public LicenseInfo parse(String xml) {
        parser = new XmlParser();
        parser.setHandler(this);
        try {
            // Parsing is synchronous: startElement and endElement run inside this call, so result
            // is complete or partial by the time it returns.
            parser.parse(new DataSource(new StringReader(xml)));
        } catch (ParseException e) {
            // Parse and I/O errors are only printed, so the caller gets whatever part of the tree
            // was built before the failure.
            System.out.println(e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Each branch matches one element name and ends in a return, so at most one branch handles
        // a given element.
        if (qName.equals(unmaskString(""))) {
            // A second root element is reported and ignored, which keeps the first LicenseInfo as
            // the result.
            if (result != null) {
                System.out.println(unmaskString(""));
                return;
            }
            result = new LicenseInfo(atts.lookup(unmaskString("")));
            return;
        }
        if (qName.equals(unmaskString(""))) {
            if (result == null) {
                System.out.println(unmaskString(""));
                return;
            }
            // All five required attributes must be present before the Product is built; the first
            // one missing stops the branch.
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            // Integer.parseInt is not guarded in this method, so a non-numeric value here throws
            // out of the callback.
            table = new Product(result,
                    atts.lookup(unmaskString("")),
                    atts.lookup(unmaskString("")),
                    atts.lookup(unmaskString("")),
                    Integer.parseInt(atts.lookup(unmaskString(""))));
            table.setExpiry(atts.lookup(unmaskString("")));
            // Copies every attribute except the ones already passed to the constructor or
            // setExpiry into the Product's free-form properties.
            for (int i = 0; i < atts.size(); ++i) {
                if (atts.nameAt(i).equals(unmaskString(""))) {
                } else if (atts.nameAt(i).equals(unmaskString(""))) {
                } else if (atts.nameAt(i).equals(unmaskString(""))) {
                } else if (atts.nameAt(i).equals(unmaskString(""))) {
                } else if (atts.nameAt(i).equals(unmaskString(""))) {
                } else {
                    table.setProperty(atts.nameAt(i), atts.valueAt(i));
                }
            }
            return;
        }
        if (qName.equals(unmaskString(""))) {
            if (table == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            // These three checks are separate ifs, not else-ifs. Each compares the same attribute
            // with a different constant and picks state 0, 1 or 2 with its limit.
            if (atts.lookup(unmaskString("")).equals(unmaskString(""))) {
                table.setState(0);
                table.setLimit(1);
            }
            if (atts.lookup(unmaskString("")).equals(unmaskString(""))) {
                table.setState(1);
                // State 1 falls back to a limit of 1 when the count is not numeric. For example
                // "5" gives a limit of 5, while "x" leaves the limit at 1.
                int limit = 1;
                try {
                    limit = Integer.parseInt(atts.lookup(unmaskString("")));
                } catch (NumberFormatException e) {
                }
                table.setLimit(limit);
            }
            if (atts.lookup(unmaskString("")).equals(unmaskString(""))) {
                table.setState(2);
                table.setLimit(0);
            }
            return;
        }
        if (qName.equals(unmaskString(""))) {
            if (table == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            // The -1 is always overwritten, because a failed parse returns before Module is
            // constructed.
            int limit = -1;
            try {
                limit = Integer.parseInt(atts.lookup(unmaskString("")));
            } catch (Exception e) {
                System.out.println(unmaskString(""));
                return;
            }
            list = new Module(
                    result,
                    atts.lookup(unmaskString("")),
                    limit,
                    atts.lookup(unmaskString("")));
            // The empty-bodied branches skip the attributes already consumed by the constructor;
            // every other attribute becomes a Module property.
            for (int i = 0; i < atts.size(); ++i) {
                if (atts.nameAt(i).equals(unmaskString("")));
                else if (atts.nameAt(i).equals(unmaskString("")));
                else if (atts.nameAt(i).equals(unmaskString("")));
                else {
                    list.setProperty(atts.nameAt(i), atts.valueAt(i));
                }
            }
            return;
        }
        if (qName.equals(unmaskString(""))) {
            if (list == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }
            if (atts.lookup(unmaskString("")) == null) {
                System.out.println(unmaskString(""));
                return;
            }

            // The -1 start together with the check below rejects both non-numeric and negative
            // values. For example "abc" leaves -1 and "-3" parses to -3, so both are skipped,
            // while "0" is accepted.
            int days = -1;
            try {
                days = Integer.parseInt(atts.lookup(unmaskString("")));
            } catch (Exception e) {
            }
            if (days < 0) {
                System.out.println(unmaskString(""));
                return;
            }

            LicenseDetail detail = new LicenseDetail(result,
                    atts.lookup(unmaskString("")),
                    atts.lookup(unmaskString("")),
                    days);
            for (int i = 0; i < atts.size(); ++i) {
                if (atts.nameAt(i).equals(unmaskString(""))) {
                } else if (atts.nameAt(i).equals(unmaskString(""))) {
                } else if (atts.nameAt(i).equals(unmaskString(""))) {
                } else {
                    detail.setAttribute(atts.nameAt(i), atts.valueAt(i));
                }
            }
            // The detail is attached to the current module, which endElement later adds to the
            // current Product.
            list.addItem(detail);

        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only two closing tags do any work; the other matched names are accepted without effect.
        if (qName.equals(unmaskString(""))) {
        } else if (qName.equals(unmaskString(""))) {
            if (result == null) {
                System.out.println(unmaskString(""));
                return;
            }
            // Clearing table after handing it over means module and state elements that come
            // outside a Product are reported instead of attaching to the previous one.
            result.addEdition(table);
            table = null;
        } else if (qName.equals(unmaskString(""))) {
            if (table == null) {
                System.out.println(unmaskString(""));
                return;
            }
            // The module is added to the still-open Product. table stays set, so further modules
            // can attach until the Product closes.
            table.addModule(list);
        } else if (qName.equals(unmaskString(""))) {
        } else if (qName.equals(unmaskString(""))) {
        }
    }

    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
private static String unmaskString(String key) {
        char[] keyArray = key.toCharArray();

        if (keyArray.length >= 1) {

            // The key value is chosen by position modulo 5. For example the character at index 7
            // uses the case-2 value, 23. Because XOR undoes itself, applying the method twice
            // gives back the input.
            for (int i = 0; i < keyArray.length; i++) {
                switch (i % 5) {
                    case 0:
                        keyArray[i] ^= 70;
                        break;
                    case 1:
                        keyArray[i] ^= 108;
                        break;
                    case 2:
                        keyArray[i] ^= 23;
                        break;
                    case 3:
                        keyArray[i] ^= 26;
                        break;
                    default:
                        keyArray[i] ^= 16;
                }
            }
        }

        // The work is done on a char array copied from the input, so the argument string itself is
        // left unchanged.
        return new String(keyArray);

    }
}
