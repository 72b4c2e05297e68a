/*
 * Wraps a kxml2 pull parser and copies its current event type and element name into public fields
 * after each step. Any parser failure comes back as a PositionedException carrying the parser's
 * column number, so callers see where reading stopped.
 */
package unnamed;

import java.io.Reader;

import org.kxml2.io.KXmlParser;

/**
 * XML pull reader over kxml2; event numbers are XmlPullParser's.
 */
public final class XmlReader {

    public int eventType;

    public String name;

    private final KXmlParser parser = new KXmlParser();

    /**
     * Reads no token, so the fields hold the parser's first event, START_DOCUMENT, until next is
     * called.
     */
    public void setInput(Reader reader) throws PositionedException {
        try {
            parser.setInput(reader);
            eventType = parser.getEventType();
            name = parser.getName();
        } catch (Exception e) {
            throw new PositionedException(e.getMessage(), new ParsePosition(parser.getColumnNumber()), e);
        }
    }

    public void next() throws PositionedException {
        try {
            eventType = parser.next();
            name = parser.getName();
        } catch (Exception e) {
            throw new PositionedException(e.getMessage(), new ParsePosition(parser.getColumnNumber()), e);
        }
    }

    public String getText() {
        return parser.getText();
    }

    public String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }
}
