/*
 * Stand-in for the Wireless Village (OMA IMPS CSP 1.2) server, which can't be had here. It takes
 * the HTTP POST of a WV message, in WBXML or in plain XML, decodes it with kxml2 and answers a
 * Login-Request from its own accounts in the same form; any other request gets an error code. A
 * right login is answered with the vendor's upgrade code 10100 and the sales URL, never as paid.
 *
 * java -cp "target/classes" standin.ImpsServer PORT SALES_URL USER:PASSWORD [USER:PASSWORD ...]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wv.WV;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ImpsServer {

  static final String WBXML = "application/vnd.wv.csp.wbxml";
  static final String XML = "application/vnd.wv.csp.xml";

  private final Map<String, String> accounts = new HashMap<String, String>();
  private final String salesUrl;
  private final HttpServer server;
  private int sessions = 0;

  /** The requests taken, in order, each as its element names and texts. */
  public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

  public ImpsServer(int port, String salesUrl, String[] accounts) throws IOException {
    this.salesUrl = salesUrl;
    for (int i = 0; i < accounts.length; i++) {
      int colon = accounts[i].indexOf(':');
      this.accounts.put(accounts[i].substring(0, colon), accounts[i].substring(colon + 1));
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The answer to a right login: code and description. */
  protected String[] granted() {
    return new String[] {"10100", salesUrl};
  }

  private void handle(HttpExchange exchange) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    byte[] answer;
    int status = 200;
    try {
      boolean wbxml = WBXML.equals(contentType);
      if (!"POST".equals(exchange.getRequestMethod()) || !wbxml && !XML.equals(contentType)) {
        throw new IOException("not a WV request");
      }
      XmlPullParser parser = wbxml ? WV.createParser() : new KXmlParser();
      parser.setInput(exchange.getRequestBody(), "UTF-8");
      Map<String, String> request = read(parser);
      requests.add(request);
      answer = write(wbxml ? wbxmlSerializer() : new KXmlSerializer(), request, answer(request));
    } catch (Exception e) {
      status = 400;
      contentType = "text/plain";
      answer = String.valueOf(e.getMessage()).getBytes("UTF-8");
    }
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  /**
   * Reads a WV message into the names of its elements and their texts; "type" is the first
   * element in TransactionContent. A WBXML value sent as EXT_T_0 is read from the WV table.
   */
  static Map<String, String> read(XmlPullParser parser) throws Exception {
    Map<String, String> request = new HashMap<String, String>();
    String element = null;
    boolean content = false;
    for (int type = parser.nextToken(); type != XmlPullParser.END_DOCUMENT; type = parser.nextToken()) {
      if (type == XmlPullParser.START_TAG) {
        element = parser.getName();
        if (content && !request.containsKey("type")) {
          request.put("type", element);
        }
        content |= element.equals("TransactionContent");
      } else if (element != null && type != XmlPullParser.END_TAG) {
        String text = type != WbxmlParser.WAP_EXTENSION ? parser.getText()
            : WV.attrValueTable[((Integer) ((WbxmlParser) parser).getWapExtensionData()).intValue()];
        request.put(element, request.containsKey(element) ? request.get(element) + text : text);
      } else {
        element = null;
      }
    }
    return request;
  }

  /** Code, description and session id (or null) of the answer to a request. */
  synchronized String[] answer(Map<String, String> request) {
    if (!"Login-Request".equals(request.get("type"))) {
      return new String[] {"405", "Service not supported", null};
    }
    String user = String.valueOf(request.get("UserID"));
    if (user.startsWith("wv:")) {
      user = user.substring(3);
    }
    if (user.indexOf('@') >= 0) {
      user = user.substring(0, user.indexOf('@'));
    }
    if (!accounts.containsKey(user)) {
      return new String[] {"531", "Unknown user", null};
    }
    if (!accounts.get(user).equals(request.get("Password"))) {
      return new String[] {"409", "Invalid password", null};
    }
    String[] granted = granted();
    return new String[] {granted[0], granted[1], "session-" + (++sessions)};
  }

  /** A WBXML serializer with the WV CSP tag pages. */
  public static WbxmlSerializer wbxmlSerializer() {
    WbxmlSerializer serializer = new WbxmlSerializer();
    String[][] pages = {WV.tagTablePage0, WV.tagTablePage1, WV.tagTablePage2, WV.tagTablePage3,
        WV.tagTablePage4, WV.tagTablePage5, WV.tagTablePage6, WV.tagTablePage7, WV.tagTablePage8,
        WV.tagTablePage9, WV.tagTablePageA};
    for (int i = 0; i < pages.length; i++) {
      serializer.setTagTable(i, pages[i]);
    }
    return serializer;
  }

  /** Writes the Login-Response (or Status) that answers the request's TransactionID. */
  private static byte[] write(XmlSerializer out, Map<String, String> request, String[] result)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out.setOutput(bytes, "UTF-8");
    out.startDocument("UTF-8", null);
    out.startTag(null, "WV-CSP-Message").startTag(null, "Session");
    out.startTag(null, "SessionDescriptor");
    element(out, "SessionType", "Outband");
    out.endTag(null, "SessionDescriptor").startTag(null, "Transaction");
    out.startTag(null, "TransactionDescriptor");
    element(out, "TransactionMode", "Response");
    element(out, "TransactionID", request.get("TransactionID"));
    out.endTag(null, "TransactionDescriptor").startTag(null, "TransactionContent");
    String response = "Login-Request".equals(request.get("type")) ? "Login-Response" : "Status";
    out.startTag(null, response).startTag(null, "Result");
    element(out, "Code", result[0]);
    element(out, "Description", result[1]);
    out.endTag(null, "Result");
    if (result[2] != null) {
      element(out, "SessionID", result[2]);
    }
    out.endTag(null, response).endTag(null, "TransactionContent").endTag(null, "Transaction");
    out.endTag(null, "Session").endTag(null, "WV-CSP-Message");
    out.endDocument();
    return bytes.toByteArray();
  }

  private static void element(XmlSerializer out, String name, String text) throws IOException {
    out.startTag(null, name).text(text == null ? "" : text).endTag(null, name);
  }

  public static void main(String[] args) throws IOException {
    String[] accounts = new String[args.length - 2];
    System.arraycopy(args, 2, accounts, 0, accounts.length);
    ImpsServer server = new ImpsServer(Integer.parseInt(args[0]), args[1], accounts);
    System.out.println("IMPS stand-in listening on http://localhost:" + server.getPort() + "/");
  }
}
