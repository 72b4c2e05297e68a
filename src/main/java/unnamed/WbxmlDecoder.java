package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * WBXML reader over kxml2; token numbers are XmlPullParser's. A value sent as EXT_T_0 arrives as
 * text, taken from WbxmlTags.attrValues.
 */
public final class WbxmlDecoder {

    public int tokenType;

    public String name;

    public String text;

    private final WbxmlParser parser = new WbxmlParser();

    // the token read after a text, handed out by the next call
    private int pendingType = -1;
    private String pendingName;
    private String pendingText;

    public void registerTags(int page, String[] tags) {
        parser.setTagTable(page, tags);
    }

    public void registerAttrStarts(int page, String[] attrStarts) {
        parser.setAttrStartTable(page, attrStarts);
    }

    public void registerAttrValues(int page, String[] attrValues) {
        parser.setAttrValueTable(page, attrValues);
    }

    public void setInput(InputStream in, String encoding) throws XmlPullParserException {
        parser.setInput(in, encoding);
    }

    public void next() throws IOException, XmlPullParserException {
        if (pendingType < 0) {
            read();
        } else {
            tokenType = pendingType;
            name = pendingName;
            text = pendingText;
            pendingType = -1;
        }
        if (tokenType == XmlPullParser.TEXT) {
            // a text may come in several pieces: join them and keep the token after them
            String joined = text;
            read();
            while (tokenType == XmlPullParser.TEXT) {
                joined += text;
                read();
            }
            pendingType = tokenType;
            pendingName = name;
            pendingText = text;
            tokenType = XmlPullParser.TEXT;
            name = null;
            text = joined;
        }
    }

    private void read() throws IOException, XmlPullParserException {
        tokenType = parser.nextToken();
        name = parser.getName();
        text = parser.getText();
        if (tokenType == WbxmlParser.WAP_EXTENSION && parser.getWapCode() == Wbxml.EXT_T_0) {
            tokenType = XmlPullParser.TEXT;
            text = WbxmlTags.attrValues[((Integer) parser.getWapExtensionData()).intValue()];
        }
    }
}
