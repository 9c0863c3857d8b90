/*
 * Sets up one game shared by every test class in the run. Its static block creates a temporary
 * game folder and starts an HTTP server on a free local port. It points the library.url property
 * at that server, builds the client and runs the client entrypoints. The properties are set before
 * the client and entrypoints exist, so both read the test values. Tests choose what the server
 * answers through serve() and entry(). They drive input with click, drag, scroll and key helpers,
 * which lock on CLIENT. await() re-renders until a frame draws the expected text. The mouse
 * position set by click and drag is kept here and reused by render() and drag().
 */
package dev.lantaria.Library.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;

/**
 * The game as the tests play it: a temporary game folder, a library served on 127.0.0.1 that
 * library.url points at, the client at 960 x 540 and the mod's client entrypoints started.
 */
final class TestGame {
    static final Path GAME_DIR;
    static final class_310 CLIENT;
    /**
     * Counts every request, including 404s, so tests can prove that no request was made.
     */
    static final AtomicInteger REQUESTS = new AtomicInteger();
    /**
     * Maps a path to {status, body}. It is concurrent because the server's handler reads it while
     * tests write to it.
     */
    private static final Map<String, Object[]> FILES = new ConcurrentHashMap<>();
    /**
     * Matches lines such as `text "Alpha" at 16,63 ...`: group 1 is the label, and groups 2 and 3
     * are the x and y, which may be negative.
     */
    private static final Pattern DRAWN = Pattern.compile("\\w+ \"(.*)\" at (-?\\d+),(-?\\d+).*");
    private static final String BASE;
    private static double mouseX;
    private static double mouseY;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("library-game");
            System.setProperty("fabric.gameDir", GAME_DIR.toString());
            // Port 0 makes the system pick any free port, which is read back for BASE.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                REQUESTS.incrementAndGet();
                // Paths that were never served answer 404 with an empty body.
                Object[] file = FILES.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, new byte[0]});
                byte[] body = (byte[]) file[1];
                // A length of -1 means no response body, so an empty file sends nothing.
                exchange.sendResponseHeaders((int) file[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
            // Set before the entrypoints run, so the mod fetches its index from this server.
            System.setProperty("library.url", BASE + "/library.json");
            CLIENT = new class_310(960, 540);
            for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                mod.onInitializeClient();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only static helpers, so there are no instances.
     */
    private TestGame() {}

    /** Starts the game, once, before a test touches a class that reads the settings. */
    static void start() {}

    static String url(String path) {
        return BASE + path;
    }

    static void serve(String path, int status, byte[] body) {
        // A later call for the same path replaces the earlier answer, for every test still to
        // come.
        FILES.put(path, new Object[]{status, body});
    }

    static void serveIndex(LibraryEntry... entries) {
        LibraryIndex index = new LibraryIndex();
        index.schematics = List.of(entries);
        serve("/library.json", 200, new Gson().toJson(index).getBytes(StandardCharsets.UTF_8));
    }

    /** An entry whose file is served at /ID.schem when body is not null. */
    static LibraryEntry entry(String id, String name, byte[] body) {
        LibraryEntry entry = new LibraryEntry();
        entry.id = id;
        entry.name = name;
        // The download URL is set even when there is no body, so fetching it answers 404. A null
        // id gives /null.schem.
        entry.downloadUrl = url("/" + id + ".schem");
        if (body != null) serve("/" + id + ".schem", 200, body);
        return entry;
    }

    static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 16 x 9 image encoded as PNG, so a preview can be decoded.
            ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes Width, Height and Length as shorts, Palette as ints, and the raw BlockData bytes. The
     * gzip flag picks compressed or plain output.
     */
    static byte[] schematic(int width, int height, int length, Map<String, Integer> palette, byte[] blockData, boolean gzip) {
        CompoundBinaryTag.Builder paletteTag = CompoundBinaryTag.builder();
        palette.forEach(paletteTag::putInt);
        CompoundBinaryTag root = CompoundBinaryTag.builder()
                .putShort("Width", (short) width).putShort("Height", (short) height).putShort("Length", (short) length)
                .put("Palette", paletteTag.build()).putByteArray("BlockData", blockData).build();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(root, out, gzip ? BinaryTagIO.Compression.GZIP : BinaryTagIO.Compression.NONE);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Closes any screen, then presses Right Alt and runs a tick, as a player opens the library. */
    static void openLibrary() {
        synchronized (CLIENT) {
            // The key opens the library only when no screen is open, so the current screen is
            // cleared first. Nested locks on CLIENT are fine because the monitor is reentrant.
            CLIENT.method_1507(null);
            pressKey(346);
        }
    }

    static void pressKey(int keyCode) {
        synchronized (CLIENT) {
            // The key is recorded first and then one end-of-tick runs, so the mod handles the
            // press within that tick.
            class_304.onKeyPressed(keyCode);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
        }
    }

    /** What a frame of the current screen draws, with the mouse where it last was. */
    static List<String> render() {
        synchronized (CLIENT) {
            class_332 ctx = new class_332();
            // Fails with an exception when no screen is open, because field_1755 is null.
            CLIENT.field_1755.method_25394(ctx, (int) mouseX, (int) mouseY, 0.0F);
            return ctx.lines;
        }
    }

    /** Waits until a frame draws a line holding the text, and returns that frame. */
    static List<String> await(String text) {
        // 500 tries 20 ms apart wait roughly ten seconds before failing. The frame returned is the
        // one that matched.
        for (int i = 0; i < 500; i++) {
            List<String> lines = render();
            if (lines.stream().anyMatch(line -> line.contains(text))) return lines;
            sleep(20);
        }
        fail("never drawn: " + text + " in " + render());
        // Never reached, because fail throws.
        return null;
    }

    static boolean drawn(List<String> lines, String start) {
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void click(double x, double y) {
        synchronized (CLIENT) {
            // A frame is drawn before the input, as between any two inputs in the game.
            render();
            mouseX = x;
            mouseY = y;
            CLIENT.field_1755.method_25402(new class_11909(x, y), false);
        }
    }

    /** Clicks the nth drawn text, button or texture with this label. */
    static void clickLabel(String label, int nth) {
        for (String line : render()) {
            Matcher m = DRAWN.matcher(line);
            // nth counts down matches, so nth = 1 skips the first match and clicks the second.
            if (m.matches() && m.group(1).equals(label) && nth-- == 0) {
                // Adds one to each coordinate so the click lands just inside the element's
                // top-left corner.
                click(Integer.parseInt(m.group(2)) + 1, Integer.parseInt(m.group(3)) + 1);
                return;
            }
        }
        fail("not drawn: " + label + " in " + render());
    }

    static void clickLabel(String label) {
        clickLabel(label, 0);
    }

    static void drag(double x, double y) {
        synchronized (CLIENT) {
            // The deltas run from the last click or drag. Unlike click, no frame is drawn first.
            CLIENT.field_1755.mouseDragged(new class_11909(x, y), x - mouseX, y - mouseY);
            mouseX = x;
            mouseY = y;
        }
    }

    static void scroll(double x, double y, double amount) {
        synchronized (CLIENT) {
            render();
            // Scrolling does not move the remembered mouse position.
            CLIENT.field_1755.method_25401(x, y, 0.0D, amount);
        }
    }

    /** Clicks the text field at x, y and replaces its text as a player types. */
    static void typeInto(double x, double y, String text) {
        click(x, y);
        synchronized (CLIENT) {
            // Throws ClassCastException if the click did not focus a class_342.
            class_342 field = (class_342) CLIENT.field_1755.getFocused();
            // Erases as many characters as the field holds, so the new text replaces the old.
            field.erase(field.method_1882().length());
            field.type(text);
        }
    }

    /** What the mod prints while the label is clicked (the stand-in system prints what it opens). */
    static String clickAndCapture(String label) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every line printed to System.out while the label is clicked is captured, and the
        // original stream is restored in finally even if the click fails.
        System.setOut(new PrintStream(out, true));
        try {
            clickLabel(label);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Loads user_prefs.json again, as the next start of the game does. */
    static void reloadPrefs() {
        try {
            // load is private, so it is found and called by reflection, re-reading the file that
            // the helper below points to.
            var load = LibraryUserPrefs.class.getDeclaredMethod("load");
            load.setAccessible(true);
            load.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Path prefsFile() {
        return GAME_DIR.resolve("library").resolve("user_prefs.json");
    }
}
