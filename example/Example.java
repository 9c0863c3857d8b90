// The example: plays the game's part for the mod, and no more, against the stand-ins in stubs/. It
// makes the client, starts the mod's client entrypoints as Fabric Loader does, then delivers the
// commands read from standard input, one a line, as the game would (see README.md).

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Each command runs under a lock on the client, the same monitor the test helpers hold. Before the
 * input, the current screen draws one frame at the last mouse position. Only key, resize and
 * render work with no screen open.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        // Keeps a fabric.gameDir given on the command line and otherwise uses "run". It is set
        // before the client is built and before any entrypoint runs, so they all see the folder.
        System.setProperty("fabric.gameDir", System.getProperty("fabric.gameDir", "run"));
        class_310 client = new class_310(960, 540);
        // Every "client" entrypoint runs in the order the loader returns them, so the mod is set
        // up before the first command is read.
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }

        // Shared by all commands: click and scroll move it, drag takes its deltas from it, and
        // each frame is drawn with it. It starts at 0,0.
        double mouseX = 0;
        double mouseY = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // A blank line gives a single empty word, which ends in either "no screen is open" or
            // "unknown command".
            String[] words = line.trim().split("\\s+");
            // Everything after the first word, with its inner spaces kept, so "type my house"
            // types "my house".
            String rest = line.trim().substring(words[0].length()).trim();
            System.out.println("> " + line.trim());
            try {
                // Handled before the synchronized block, so the client lock is not held while
                // sleeping. A missing number fails in the catch below.
                if (words[0].equals("wait")) {
                    Thread.sleep(Long.parseLong(words[1]));
                    continue;
                }
                synchronized (client) {
                    class_437 screen = client.field_1755;
                    // With no screen, every other command would dereference null, so it stops here
                    // with an error instead.
                    if (screen == null && !words[0].equals("key") && !words[0].equals("resize") && !words[0].equals("render")) {
                        System.out.println("error: no screen is open");
                        continue;
                    }
                    // The game draws a frame between any two inputs; what it draws is printed on render only.
                    class_332 frame = new class_332();
                    if (screen != null) screen.method_25394(frame, (int) mouseX, (int) mouseY, 0.0F);
                    switch (words[0]) {
                        case "key" -> {
                            class_304.onKeyPressed(Integer.parseInt(words[1]));
                            // The end-of-tick event runs right after the press, as
                            // TestGame.pressKey does, so the mod sees the key within that tick.
                            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                        }
                        case "click" -> {
                            mouseX = Double.parseDouble(words[1]);
                            mouseY = Double.parseDouble(words[2]);
                            screen.method_25402(new class_11909(mouseX, mouseY), false);
                        }
                        case "drag" -> {
                            double x = Double.parseDouble(words[1]);
                            double y = Double.parseDouble(words[2]);
                            // The deltas run from the last known position. After a click at
                            // 944,500, a drag to 944,60 passes a deltaY of -440. The new point is
                            // then remembered for the next drag.
                            screen.mouseDragged(new class_11909(x, y), x - mouseX, y - mouseY);
                            mouseX = x;
                            mouseY = y;
                        }
                        case "scroll" -> {
                            mouseX = Double.parseDouble(words[1]);
                            mouseY = Double.parseDouble(words[2]);
                            screen.method_25401(mouseX, mouseY, 0.0D, Double.parseDouble(words[3]));
                        }
                        case "type" -> {
                            // When the focused widget is not a class_342, type and erase do
                            // nothing and print nothing.
                            if (screen.getFocused() instanceof class_342 field) field.type(rest);
                        }
                        case "erase" -> {
                            if (screen.getFocused() instanceof class_342 field) field.erase(Integer.parseInt(words[1]));
                        }
                        case "resize" -> client.resize(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                        case "render" -> {
                            if (screen == null) {
                                System.out.println("no screen");
                                // This continue leaves the switch and the lock and goes on with
                                // the next input line.
                                continue;
                            }
                            System.out.println(screen.getClass().getSimpleName() + " " + screen.field_22789 + "x" + screen.field_22790);
                            frame.lines.forEach(drawn -> System.out.println("  " + drawn));
                        }
                        default -> System.out.println("error: unknown command: " + line.trim());
                    }
                }
            } catch (RuntimeException e) {
                // Bad numbers, missing words and errors thrown by the screen are printed, and the
                // loop goes on. An interrupted wait is not a RuntimeException and ends main.
                System.out.println("error: " + e);
            }
        }
    }
}
