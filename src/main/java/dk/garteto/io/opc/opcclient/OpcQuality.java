/*
 * Wraps an integer quality code and reads three fields from its low byte: quality in bits 7–6,
 * sub-status in bits 5–2 and limit in bits 1–0. toString joins the names of these fields, looked
 * up in fixed tables.
 */
package dk.garteto.io.opc.opcclient;

import dk.garteto.io.IOQuality;

public class OpcQuality implements IOQuality {
    private int code;

    //OPC Quality terms:
    private static String[] qualityNames = { 
            decodeText(""),
            decodeText(""),
            decodeText(""),
            decodeText("")
    };
    /**
     * Indexed by sub-status when the quality is bad; it holds eight entries, so bad sub-statuses 8
     * to 15 add no text.
     */
    private static String[] badSubStatusNames = {                                     
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText("")
    };
    /**
     * Seven entries, so uncertain sub-statuses 7 to 15 add no name.
     */
    private static String[] uncertainSubStatusNames ={
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText("")
    };
    /**
     * Also seven entries; good sub-statuses 7 to 15 add no name.
     */
    private static String[] goodSubStatusNames={
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText("")
    };
    /**
     * Four entries, one for each possible two-bit limit value.
     */
    private static String[] limitNames = { 
        decodeText(""),
        decodeText(""),
        decodeText(""),
        decodeText("")
    };

    OpcQuality(int qualityCode) {
        code = qualityCode;
    }

    public boolean isQualityGood() {
        if (getQuality() != QUALITY_GOOD)
            return false;
        else
            return true;
    }

    public int getQuality() {
        return (code & 0xFF) >> 6;
    }

    /**
     * For the code 0x57 (87) this gives 87 & 0x3F = 23, shifted right to 5. The quality is 87 >> 6
     * = 1 and the limit is 87 & 3 = 3. Bits above the low byte never count.
     */
    public int getSubStatus() {
        return (code & 0x3F) >> 2;
    }

    public int getLimitField() {
        return (code & 0x03);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        // Always true for a two-bit quality; only the sub-status tables can be shorter than the
        // field's range.
        if (getQuality() < qualityNames.length) {
            buf.append(qualityNames[getQuality()]);
        }

        // A quality value that matches none of the three constants appends no sub-status text,
        // only the quality and limit names.
        if (getQuality() == QUALITY_GOOD) {
            if (getSubStatus() < goodSubStatusNames.length) {
                buf.append(decodeText("")).append(goodSubStatusNames[getSubStatus()]);
            }
        } else if (getQuality() == QUALITY_BAD) {
            if (getSubStatus() < badSubStatusNames.length) {
                buf.append(decodeText("")).append(badSubStatusNames[getSubStatus()]);
            }
        } else if (getQuality() == QUALITY_UNCERTAIN) {
            if (getSubStatus() < uncertainSubStatusNames.length) {
                buf.append(decodeText("")).append(uncertainSubStatusNames[getSubStatus()]);
            }
        }

        if (getLimitField() < limitNames.length) {
            buf.append(decodeText("")).append(limitNames[getLimitField()]);
        }

        return buf.toString();
    }

    // XOR-decodes an obfuscated string
    private static String decodeText(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] ^= i % 5 == 1 ? 0x1a : (i % 5 == 0 ? 0x30 : (i % 5 == 3 ? 0x64
                    : (i % 5 == 2 ? 0x51 : 0x0c)));
        }
        return new String(chars);
    }
}
