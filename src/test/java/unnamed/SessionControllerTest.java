/*
 * Unit checks run directly on the main classes: login's request text, the WBXML encoding of that
 * request, the writer's attribute code pages, and XmlReader's error position. Login requests are
 * read back from the last entry of WvHttpConnector.requestQueue, after ClientConfig's static user
 * fields are set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;

class SessionControllerTest {

    /** Logs in as the given user and gives the request that was queued. */
    private static String loginRequest(String user, String password) {
        // login queues nothing while loggedIn is true, as the end of the next test shows, so it is
        // cleared first.
        ClientConfig.loggedIn = false;
        ClientConfig.userName = user;
        ClientConfig.password = password;
        SessionController.login();
        // The newest request is taken from the end of the queue array.
        return WvHttpConnector.requestQueue[WvHttpConnector.requestQueue.length - 1].xml;
    }

    @Test
    void loginNormalisesTheUserAndEscapesXml() {
        // A bare name is lowercased and gets the wv: prefix and a default domain; a name with @
        // keeps its domain, and one starting with wv: is kept as is.
        assertTrue(loginRequest("Alice", "pw").contains("<UserID>wv:alice@vendor.example</UserID>"));
        assertTrue(loginRequest("bob@other.org", "pw").contains("<UserID>wv:bob@other.org</UserID>"));
        assertTrue(loginRequest("wv:carol@other.org", "pw").contains("<UserID>wv:carol@other.org</UserID>"));
        // Both fields escape &, <, > and the double quote as entities, and the single quote as
        // &#39;.
        String request = loginRequest("d&<e>", "a<b&\"c'>");
        assertTrue(request.contains("<UserID>wv:d&amp;&lt;e&gt;@vendor.example</UserID>"));
        assertTrue(request.contains("<Password>a&lt;b&amp;&quot;c&#39;&gt;</Password>"));

        // Once logged in, login returns null and the queue length stays the same.
        ClientConfig.loggedIn = true;
        int queued = WvHttpConnector.requestQueue.length;
        assertNull(SessionController.login());
        assertEquals(queued, WvHttpConnector.requestQueue.length);
    }

    @Test
    void encodedRequestDecodesToTheSameElementsAndTexts() throws Exception {
        String xml = loginRequest("alice", "secret");
        // encodeWbxml is private, so reflection opens it.
        Method encode = WvHttpConnector.class.getDeclaredMethod("encodeWbxml", String.class);
        encode.setAccessible(true);
        byte[] wbxml = (byte[]) encode.invoke(null, xml);

        // Each event becomes type:name, or type:text for TEXT, for both the source XML and the
        // decoded WBXML, so one list compare checks order, names and texts.
        List<String> expected = new ArrayList<String>();
        XmlPullParser parser = new KXmlParser();
        parser.setInput(new StringReader(xml));
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            expected.add(type + ":" + (type == XmlPullParser.TEXT ? parser.getText() : parser.getName()));
        }

        List<String> decoded = new ArrayList<String>();
        WbxmlDecoder decoder = new WbxmlDecoder();
        String[][] pages = {WbxmlTags.tagPage0, WbxmlTags.tagPage1, WbxmlTags.tagPage2, WbxmlTags.tagPage3,
                WbxmlTags.tagPage4, WbxmlTags.tagPage5, WbxmlTags.tagPage6, WbxmlTags.tagPage7, WbxmlTags.tagPage8,
                WbxmlTags.tagPage9, WbxmlTags.tagPage10};
        // Tag page i is registered at code page i, from 0 to 10.
        for (int i = 0; i < pages.length; i++) {
            decoder.registerTags(i, pages[i]);
        }
        decoder.registerAttrStarts(0, WbxmlTags.attrStartPage0);
        decoder.registerAttrValues(0, WbxmlTags.attrValuePage0);
        decoder.setInput(new ByteArrayInputStream(wbxml), "UTF-8");
        for (decoder.next(); decoder.tokenType != XmlPullParser.END_DOCUMENT; decoder.next()) {
            decoded.add(decoder.tokenType + ":" + (decoder.tokenType == XmlPullParser.TEXT ? decoder.text : decoder.name));
        }
        // The lists must match entry for entry; 4 in the entries below is XmlPullParser.TEXT.
        assertEquals(expected, decoded);
        // the mode and session type go out as WV attribute values
        assertTrue(decoded.contains("4:Outband") && decoded.contains("4:Request"));
    }

    /** Writes a WV-CSP-Message with these attributes, starts and values on the given pages, and reads them back. */
    private static String attributesRead(int startPage, int valuePage, String... attributes) throws Exception {
        // Writer and parser register the same tables on the same pages, so the round trip
        // exercises those page numbers.
        WbxmlWriter writer = new WbxmlWriter();
        writer.registerTags(0, WbxmlTags.tagPage0);
        writer.registerAttrStarts(startPage, WbxmlTags.attrStartPage0);
        writer.registerAttrValues(valuePage, WbxmlTags.attrValuePage0);
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        writer.setOutput(wbxml, null);
        writer.startDocument("UTF-8");
        writer.startTag(null, "WV-CSP-Message");
        // attributes alternates names and values, taken two at a time.
        for (int i = 0; i < attributes.length; i += 2) {
            writer.addAttribute(attributes[i], attributes[i + 1]);
        }
        writer.endTag();
        writer.flush();

        WbxmlParser parser = new WbxmlParser();
        parser.setTagTable(0, WbxmlTags.tagPage0);
        parser.setAttrStartTable(startPage, WbxmlTags.attrStartPage0);
        parser.setAttrValueTable(valuePage, WbxmlTags.attrValuePage0);
        parser.setInput(new ByteArrayInputStream(wbxml.toByteArray()), null);
        // nextTag skips to the WV-CSP-Message start tag, where the attributes are read.
        parser.nextTag();
        String read = "";
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            read += " " + parser.getAttributeName(i) + "=" + parser.getAttributeValue(i);
        }
        return read.trim();
    }

    @Test
    void writerKeepsEachAttributeAndItsCodePage() throws Exception {
        // The three cases put starts and values both on page 0, starts alone on page 1, and values
        // alone on page 1.
        assertEquals("mode=Outband type=Request", attributesRead(0, 0, "mode", "Outband", "type", "Request"));
        assertEquals("xmlns=http://www.openmobilealliance.org/DTD/WV-CSP1.2",
                attributesRead(1, 0, "xmlns", "http://www.openmobilealliance.org/DTD/WV-CSP1.2"));
        assertEquals("mode=Outband", attributesRead(0, 1, "mode", "Outband"));
    }

    @Test
    void xmlReaderReportsWhereParsingStopped() throws Exception {
        XmlReader reader = new XmlReader();
        // The end tag </a> does not match the open <b>; the two next calls reach the <a> and <b>
        // start tags, and the third one fails.
        reader.setInput(new StringReader("<a><b></a>"));
        reader.next();
        reader.next();
        PositionedException e = assertThrows(PositionedException.class, reader::next);
        // 10 is the length of the input.
        assertTrue(e.getMessage().contains("(position:10)"), e.getMessage());
    }
}
