package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;
import org.xmlpull.v1.XmlPullParser;

import com.sun.net.httpserver.HttpServer;

import standin.ImpsServer;

/** The built MIDlet suite run in MicroEmulator without a window, seen and pressed as the device does. */
final class Device {

    /** What the MIDlet asked the platform for, from every run. */
    static final List<String> platformRequests = new CopyOnWriteArrayList<String>();

    static {
        Message.addListener((level, title, text, throwable) -> platformRequests.add(text));
    }

    final MIDlet midlet;

    private Device(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet of the given JAD with IMPS-Server pointed at this machine's port. */
    static Device start(String jadName, String midletClass, int port) throws Exception {
        Path jad = Paths.get("target", jadName);
        String text = new String(Files.readAllBytes(jad), StandardCharsets.UTF_8)
                .replaceAll("IMPS-Server: .*", "IMPS-Server: http://localhost:" + port + "/");
        Path own = jad.resolveSibling("test-" + port + "-" + jadName);
        Files.write(own, text.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {own.toString()});
        Device device = new Device(waitFor(() -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current != null && current.getClass().getName().equals(midletClass) ? current : null;
        }));
        Files.delete(own);
        return device;
    }

    static Device start(int port) throws Exception {
        return start("imps.jad", "main.IMPSMidlet", port);
    }

    /** A static field of one of the MIDlet's classes. */
    Object get(String className, String field) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(className).getField(field).get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        midlet.getClass().getClassLoader().loadClass(className).getField(field).set(null, value);
    }

    /** A public static method of one of the MIDlet's classes. */
    Object call(String className, String method, Class<?>[] types, Object... args) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(className).getMethod(method, types).invoke(null, args);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Waits for an alert to be shown and gives its text. */
    String alert() throws Exception {
        return waitFor(() -> current() instanceof Alert ? ((Alert) current()).getString() : null);
    }

    /** Presses the soft key that carries the command with this label. */
    void press(String label) {
        Displayable shown = current();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Ends the MIDlet the way its own Exit does, if it still runs. */
    void exit() throws Exception {
        if (!ended()) {
            call("unnamed.TransactionManager", "exit", new Class<?>[0]);
        }
    }

    /** A server on a free port that answers every POST with this WV message, encoded as WBXML. */
    static HttpServer answering(String xml) throws Exception {
        XmlPullParser in = new KXmlParser();
        in.setInput(new StringReader(xml));
        WbxmlSerializer out = ImpsServer.wbxmlSerializer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.setOutput(bytes, null);
        out.startDocument("UTF-8", null);
        for (int type = in.next(); type != XmlPullParser.END_DOCUMENT; type = in.next()) {
            if (type == XmlPullParser.START_TAG) {
                out.startTag(null, in.getName());
            } else if (type == XmlPullParser.END_TAG) {
                out.endTag(null, in.getName());
            } else {
                out.text(in.getText());
            }
        }
        out.endDocument();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Whether the MIDlet has ended and handed back to the launcher. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    static <T> T waitFor(Callable<T> what) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        T value = what.call();
        while (value == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
            value = what.call();
        }
        return value;
    }
}
