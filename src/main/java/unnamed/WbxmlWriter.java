/*
 * Encodes an element tree as WBXML bytes. setOutput and then startDocument must come first: the
 * header bytes go straight to the stream, while tags and attributes are built in a body buffer and
 * literal names in a string table, because the table has to come before the body. Names registered
 * through the register methods get one-byte codes, with a page switch whenever the page changes;
 * other names are written as literals that refer into the string table. A start tag is held in
 * currentTag until the next startTag, attrValue or endTag decides whether it has content. flush
 * writes the table length, the table and then the body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.wap.Wbxml;

public final class WbxmlWriter {

    /**
     * Incremented by startTag and decremented by endTag, so it tracks the open elements.
     */
    public int depth;
    /**
     * Name and value pairs of the pending tag, stored flat with the name at an even index and its
     * value after it.
     */
    public Vector attributes = new Vector();
    /**
     * Current code pages for tags and for attributes; a SWITCH_PAGE is written only when a code's
     * page differs from these.
     */
    private int lastTagPage;
    private int lastAttrPage;
    public String currentTag;
    public OutputStream out;
    /**
     * Body and string table are buffered separately because flush must write the table before the
     * body.
     */
    public ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
    public ByteArrayOutputStream stringTable = new ByteArrayOutputStream();
    /**
     * Maps each literal string to its byte offset in stringTable, so repeated names reuse one
     * entry.
     */
    public Hashtable stringIndex = new Hashtable();
    /**
     * The three code tables map a name to an int pair {page, code}, filled by the register
     * methods.
     */
    public Hashtable attrStartCodes = new Hashtable();
    public Hashtable attrValueCodes = new Hashtable();
    public Hashtable tagCodes = new Hashtable();

    private String charsetName = null;

    public final WbxmlWriter addAttribute(String name, String value) {
        attributes.addElement(name);
        attributes.addElement(value);
        return this;
    }

    public final void flush() throws IOException {
        // Writes the table length as a multi-byte integer, then the table, then the body; the
        // header from startDocument is already on out.
        writeMultiByteInt(out, stringTable.size());
        out.write(stringTable.toByteArray());
        out.write(bodyBuffer.toByteArray());
        out.flush();
    }

    private void writeTag(boolean close) throws IOException {
        /* Write a tag, including attributes (if any). */
        if (currentTag != null) {
            // is there a registered code for the tag?
            int nAttrs = attributes.size();
            // An unknown tag falls back to a literal token followed by a string-table offset.
            int[] code = (int[]) tagCodes.get(currentTag);
            if (code == null) {
                // no known code, add it
                bodyBuffer.write(nAttrs == 0 ?
                        (close ? Wbxml.LITERAL : Wbxml.LITERAL_C) :
                        (close ? Wbxml.LITERAL_A : Wbxml.LITERAL_AC));
                writeStringRef(currentTag);
            } else {
                // found a code; do we have to switch pages?
                if (code[0] != lastTagPage) {
                    // yup!
                    lastTagPage = code[0];
                    bodyBuffer.write(Wbxml.SWITCH_PAGE);
                    bodyBuffer.write(lastTagPage);
                }
                // The registered code gets 0x40 when content follows (close false) and 0x80 when
                // attributes follow; code 5 with attributes and content gives 0xC5, and with
                // neither gives 0x05.
                bodyBuffer.write(nAttrs == 0 ?
                        (close ? code[1] : code[1] | 0x40) :
                        (close ? code[1] | 0x80 : code[1] | 0xc0));
            }
            // foreach ()
            for (int i = 0; i < nAttrs; i++) {
                String current;
                // The pre-increment moves i onto the value, so the loop walks pairs and
                // elementAt(i - 1) later gives the attribute name.
                current = attributes.elementAt(i) + "=" + attributes.elementAt(++i);
                // cut away the attrvalues and test
                current = current.substring(0, current.length() - 3);
                // The lookup key is the joined text with its last three characters dropped; name
                // xmlns with value abc gives the key xmlns=.
                if ((code = (int[]) attrStartCodes.get(current)) == null) {
                    // unknown name, write the full string
                    bodyBuffer.write(Wbxml.LITERAL);
                    writeStringRef((String) attributes.elementAt(i - 1));
                    // fall through, write the value also
                } else {
                    if (code[0] != lastAttrPage) {
                        // switch pages
                        lastAttrPage = code[0];
                        bodyBuffer.write(Wbxml.SWITCH_PAGE);
                        bodyBuffer.write(lastAttrPage);
                    }
                    bodyBuffer.write(code[1]);
                }
                // check the attribute values
                int[] vcode = (int[]) attrValueCodes.get(attributes.elementAt(i));
                // These three namespace URIs are written as the inline string 1.2 with its zero
                // terminator instead of their full text.
                if (attributes.elementAt(i).equals("http://www.openmobilealliance.org/DTD/WV-CSP1.2")) {
                    bodyBuffer.write(Wbxml.STR_I);
                    bodyBuffer.write('1');
                    bodyBuffer.write('.');
                    bodyBuffer.write('2');
                    bodyBuffer.write(0);
                } else if (attributes.elementAt(i).equals("http://www.openmobilealliance.org/DTD/WV-PA1.2")) {
                    bodyBuffer.write(Wbxml.STR_I);
                    bodyBuffer.write('1');
                    bodyBuffer.write('.');
                    bodyBuffer.write('2');
                    bodyBuffer.write(0);
                } else if (attributes.elementAt(i).equals("http://www.openmobilealliance.org/DTD/WV-TRC1.2")) {
                    bodyBuffer.write(Wbxml.STR_I);
                    bodyBuffer.write('1');
                    bodyBuffer.write('.');
                    bodyBuffer.write('2');
                    bodyBuffer.write(0);
                } else if (vcode == null) {
                    // unknown, print as inlined string
                    bodyBuffer.write(Wbxml.STR_I);
                    // Unregistered values are written inline after STR_I, in the charset that
                    // startDocument chose.
                    writeInlineString(bodyBuffer, (String) attributes.elementAt(i));
                } else {
                    // check page for this value
                    if (vcode[0] != lastAttrPage) {
                        lastAttrPage = vcode[0];
                        bodyBuffer.write(Wbxml.SWITCH_PAGE);
                        bodyBuffer.write(lastAttrPage);
                    }
                    bodyBuffer.write(vcode[1]);
                }
            }
            // end attributes (if any)
            if (nAttrs > 0) {
                // An END byte closes the attribute list, matching the 0x80 flag set on the tag.
                bodyBuffer.write(Wbxml.END);
            }
            // current tag consumed, reset
            currentTag = null;
            // Clearing the pending tag keeps a later call from writing it a second time.
            attributes.removeAllElements();
        }
    }

    public final void setOutput(OutputStream out, String enc) throws IOException {
        if (enc != null) {
            // Any encoding passed here is rejected; the charset is chosen in startDocument
            // instead.
            throw new IllegalArgumentException("encoding not yet supported for WBXML");
        }
        this.out = out;
        // Starts empty body and string-table buffers for the new stream.
        bodyBuffer = new ByteArrayOutputStream();
        stringTable = new ByteArrayOutputStream();
    }

    public final void startDocument(String enc) throws IOException {
        // write (fake for now) version and mid (=unknown/private)
        out.write(3);
        out.write(1);
        // write charset (default = UTF-8)
        String[] charsets = {"UTF-8", "ISO-8859-1"};
        // A null or UTF-8 name selects UTF-8 and ISO-8859-1 selects that charset, each writing its
        // own code byte; any other name throws UnsupportedEncodingException. charsetName is read
        // by writeInlineString, so this must run before any string is written.
        if (enc == null || enc.toUpperCase().equals(charsets[0])) {
            charsetName = charsets[0];
            out.write(0x6a);
        } else {
            if (true == enc.toUpperCase().equals(charsets[1])) {
                charsetName = charsets[1];
                out.write(0x04);
            } else {
                throw new UnsupportedEncodingException(enc);
            }
        }
    }

    public final WbxmlWriter startTag(String ns, String name) throws IOException {
        // Only a null or empty namespace is accepted; any other namespace throws.
        if (!(ns == null) && !"".equals(ns)) {
            throw new RuntimeException("NSP NYI");
        }
        // Writes any pending tag with the content flag set, since the new tag is its child.
        writeTag(false);
        currentTag = name;
        depth++;
        return this;
    }

    public final WbxmlWriter attrValue(String value) throws IOException {
        // Writes a pending tag first, marked as having content.
        writeTag(false);
        int[] code;
        // A registered value is written as EXT_T_0 followed by its position in
        // WbxmlTags.attrValues, found by scanning for the first equal entry.
        if ((code = (int[]) attrValueCodes.get(value)) != null) {
            // register file has the value, print it as opaque code
            bodyBuffer.write(Wbxml.EXT_T_0);
            for (int i = 0; i < WbxmlTags.attrValues.length; i++) {
                if (WbxmlTags.attrValues[i] != null && WbxmlTags.attrValues[i].equals(value)) {
                    // ok!
                    bodyBuffer.write(i);
                    break;
                }
            }
        } else {
            // unknown, print as inlined string
            bodyBuffer.write(Wbxml.STR_I);
            writeInlineString(bodyBuffer, value);
        }
        return this;
    }

    public final WbxmlWriter endTag() throws IOException {
        // A tag with no child yet is written in its closed form and needs no END; otherwise END
        // closes the open element.
        if (currentTag != null) {
            writeTag(true);
        } else {
            // write the end tag
            bodyBuffer.write(Wbxml.END);
        }
        depth--;
        return this;
    }

    private static void writeMultiByteInt(OutputStream output, int n) throws IOException {
        /* Encode n as an openwave compact integer (like UTF encoding) and
         * write it to the output. Note that at the end of the loop, we
         * have to write the bytes reversed.
         */
        byte[] buf = new byte[5];
        int i = 0;
        // Splits n into 7-bit groups from the low end, then writes them high group first with 0x80
        // set on all but the last; 300 gives groups 44 and 2, written as 0x82 0x2C.
        do {
            buf[i++] = (byte) (n & 0x7f);
            n >>= 7;
        } while (n != 0);

        while (i > 1) {
            output.write(buf[--i] | 0x80);
        }
        output.write(buf[0]);
    }

    private void writeInlineString(OutputStream out, String str) throws IOException {
        /**
         * Write a string as an inline string into the output:
         * 1. Write the string
         * 2. Write terminating 0.
         */
        byte buf[] = str.getBytes(charsetName);
        // Encodes with charsetName from startDocument; the trailing zero ends the string.
        out.write(buf);
        out.write(0);
    }

    private void writeStringRef(String str) throws IOException {
        Integer strId = (Integer) stringIndex.get(str);
        // A new string's id is the table size before it is appended; with an empty table, foo gets
        // 0 and bar then gets 4, since foo plus its terminator takes four bytes.
        if (strId == null) {
            // not in stringtable, add at current position
            strId = new Integer(stringTable.size());
            stringIndex.put(str, strId);
            writeInlineString(stringTable, str);
            stringTable.flush();
        }
        writeMultiByteInt(bodyBuffer, strId.intValue());
    }

    public final void registerTags(int page, String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != null) {
                // Array index i maps to code i + 5, so the first name gets 5; a null entry leaves
                // its code unused.
                int[] code = {page, i + 5};
                tagCodes.put(codes[i], code);
            }
        }
    }

    public final void registerAttrStarts(int page, String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != null) {
                // Attribute starts use the same i + 5 numbering as tags.
                int[] code = {page, i + 5};
                attrStartCodes.put(codes[i], code);
            }
        }
    }

    public final void registerAttrValues(int page, String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] != null) {
                // Value codes start at 133 for index 0 and rise by one per index.
                int[] code = {page, i + 133};
                attrValueCodes.put(codes[i], code);
            }
        }
    }
}
