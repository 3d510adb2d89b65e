/*
 * Runs the client in a headless MicroEmulator next to two local servers. A loopback socket records
 * each line the client sends and can send lines back, and an HTTP server records POST bodies and
 * answers GETs. The first start launches everything, and every call resets the client's static
 * state, so each test begins at the logon screen. The helpers feed keys, taps, markup and soft-key
 * commands, then wait on Display2.frameCount so the frame loop has handled them before a test
 * checks anything. Gate holds that loop inside status, one frame at a time.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

// Starts Heart once in MicroEmulator (headless, 240x320) and drives it as a user would; a local
// socket takes the place of the game server and records what the client sends.
final class Emulator {
    /**
     * Thread-safe lists, since the accept and HTTP threads add to them while tests read.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();
    static final List<byte[]> posted = new CopyOnWriteArrayList<>();
    // the path and X-Online-Host header of the last POST
    static volatile String postedPath, onlineHost;
    // what the web server answers to a GET
    static volatile String webAnswer = "<cache:borough:<menu(c)(line:0,0)>选择服务器|[1a01x]一区|[1b02x]二区";
    /**
     * The output stream of the latest accepted connection; it is volatile because the accept
     * thread writes it and test threads read it.
     */
    private static volatile OutputStream toClient;
    private static String address;

    static synchronized void start() throws Exception {
        // Display2.instance is set once the MIDlet runs, so later calls skip the setup and only
        // reset.
        if (Display2.instance == null) {
            // Port 0 takes a free port on the loopback address, with a backlog of 5.
            ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Heart" })).start();
            // More than two frames proves the frame loop is running before any setting is written.
            waitUntil(() -> Display2.instance != null && Display2.frameCount > 2);
            Display2.setSetting("gameserver", "localhost:" + server.getLocalPort());
            HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
            web.createContext("/", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // A request to /hang is answered only after two seconds, so a client with a
                // shorter timeout gives up on it.
                if (exchange.getRequestURI().getPath().equals("/hang")) {
                    sleep(2000);
                }
                if ("POST".equals(exchange.getRequestMethod())) {
                    postedPath = exchange.getRequestURI().getPath();
                    onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
                    posted.add(body);
                }
                byte[] answer = "GET".equals(exchange.getRequestMethod()) ? webAnswer.getBytes(StandardCharsets.UTF_8) : new byte[0];
                // -1 tells HttpServer to send no body. A POST always gets an empty answer, and a
                // GET gets webAnswer.
                exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            web.start();
            address = "http://localhost:" + web.getAddress().getPort();
            Thread accept = new Thread(() -> {
                // Serves one connection at a time. When the client closes it, the loop accepts the
                // next one and toClient moves to the new stream; errors are printed and the loop
                // goes on.
                while (true) {
                    try (Socket s = server.accept()) {
                        toClient = s.getOutputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        for (String line; (line = in.readLine()) != null;) {
                            sent.add(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // A daemon thread, so the accept blocked here does not keep the JVM alive.
            accept.setDaemon(true);
            accept.start();
        }
        Display2.setSetting("uaurl", address + "/ua");
        Display2.setSetting("photo", address + "/photo");
        Display2.setSetting("gateway", address.substring(7));
        // Resets state an earlier test may have changed. sent is cleared after the new screens are
        // made, so no line from before the reset counts.
        Display2.state = -1;
        Display2.cityId = null;
        Display2.channelEnabled = null;
        Display2.mainScreen = new MainScreen();
        Display2.messageQueue.removeAllElements();
        Display2.currentScreen = new LogonScreen();
        sent.clear();
        frames(2);
    }

    // Opens the client's connection to the game server, as startLogin does.
    static void connect() {
        Display2.startLogin();
        // Waits for the login line, then clears it, so tests see only the lines after it.
        waitSent("login ");
        sent.clear();
    }

    static void waitUntil(BooleanSupplier condition) {
        // At most 100 polls 50 ms apart, about five seconds. The final check fails the test with
        // "timed out" if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void frames(int n) {
        // The target is fixed from the count at the call: frames(2) at count 40 waits for 42.
        int end = Display2.frameCount + n;
        waitUntil(() -> Display2.frameCount >= end);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void key(int keyCode) {
        Display2.instance.keyPressed(keyCode);
        Display2.instance.keyReleased(keyCode);
        // Two frames after the release let the loop handle the key before the test looks.
        frames(2);
    }

    static void action(int gameAction) {
        key(Display2.instance.getKeyCode(gameAction));
    }

    static void tap(int x, int y) {
        Display2.instance.pointerPressed(x, y);
        // Frames between press and release let the screen handle the press on its own before it
        // sees the release.
        frames(2);
        Display2.instance.pointerReleased(x, y);
        frames(2);
    }

    // A markup line as it comes from the game server.
    static void receive(String line) {
        Display2.messageQueue.addElement(line);
        // Three frames give the loop time to take the line from the queue and act on it.
        frames(3);
    }

    // Sends a line over the socket, as the game server does.
    static void serverSends(String line) throws Exception {
        // Waits until the client has connected at least once.
        waitUntil(() -> toClient != null);
        toClient.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        toClient.flush();
    }

    static String waitSent(String prefix) {
        // Searches every line since the last clear, so an older line with the same prefix wins
        // over a newer one.
        waitUntil(() -> sent.stream().anyMatch(s -> s.startsWith(prefix)));
        return sent.stream().filter(s -> s.startsWith(prefix)).findFirst().get();
    }

    // The listener of the screen shown.
    static javax.microedition.lcdui.CommandListener listener() throws Exception {
        // getCommandListener and getCommands are not public on Displayable, so they are reached by
        // reflection.
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (javax.microedition.lcdui.CommandListener) listener.invoke(Display2.shown);
    }

    // Chooses the command with this label on the screen shown, as the user does with a soft key.
    static void command(String label) throws Exception {
        // Read once, so the listener gets the screen whose commands were searched, even if the
        // command changes Display2.shown.
        javax.microedition.lcdui.Displayable screen = Display2.shown;
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(screen)) {
            if (label.equals(((javax.microedition.lcdui.Command) c).getLabel())) {
                listener().commandAction((javax.microedition.lcdui.Command) c, screen);
                frames(2);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    // The screen as the frame loop paints it.
    static Image screen() {
        // Paints a fresh image by calling paint directly, not by reading what the device shows.
        Image screen = Image.createImage(Display2.screenWidth, Display2.screenHeight);
        Display2.instance.paint(screen.getGraphics());
        return screen;
    }

    // Holds the frame loop before it hands on the messages, and lets it through one frame at a time.
    static final class Gate implements Element {
        /**
         * Wraps the screen current at construction, so a Gate must be built before it is put in
         * Display2.currentScreen. A test restores the real screen by setting currentScreen back to
         * this field.
         */
        final Element screen = Display2.currentScreen;
        /**
         * Starts with no permits, so each release() lets exactly one status call through.
         */
        final Semaphore frames = new Semaphore(0);
        volatile int waits;

        public int handleKey(int keyCode) {
            return screen.handleKey(keyCode);
        }

        public int[] handlePointer(int[] point) {
            return screen.handlePointer(point);
        }

        public void paint(Graphics g) {
            screen.paint(g);
        }

        public byte status(Vector messages) {
            // waits counts the calls that reached status, including the one now held, so waits ==
            // n means the n-th call is waiting.
            ++waits;
            frames.acquireUninterruptibly();
            return screen.status(messages);
        }
    }

    static Object top() {
        // The widget on top is the last one in widgets; null when there is none.
        return Display2.mainScreen.widgets.isEmpty() ? null : Display2.mainScreen.widgets.lastElement();
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
