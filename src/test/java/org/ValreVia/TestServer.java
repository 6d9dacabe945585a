package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The stand-in server started in-process on target/classes (the real plugin.yml and Main) in a
 * temporary folder, and driven by ticks and the console lines a person types.
 */
final class TestServer implements AutoCloseable {

    private final Path root;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final StandInServer server;

    /** Writes the scripts (file name, text, file name, text, ...), then starts LuaMine and the further plugin folders. */
    TestServer(Path root, List<File> morePlugins, String... scripts) throws Exception {
        this.root = root;
        for (int i = 0; i < scripts.length; i += 2) writeScript(scripts[i], scripts[i + 1]);
        server = new StandInServer(root.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));
        plugins.addAll(morePlugins);
        server.start(plugins);
    }

    /** The server with one script, test.lua. */
    TestServer(Path root, String lua) throws Exception {
        this(root, List.of(), "test.lua", lua);
    }

    void writeScript(String name, String lua) throws Exception {
        Path dir = root.resolve("plugins/LuaMine/scripts");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name), lua);
    }

    /** Handles each line with one tick after it, as the server's main loop does; returns what was printed meanwhile. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            server.handle(line);
            server.tick();
        }
        return output().substring(from);
    }

    /** Handles one line without a tick. */
    String handle(String line) {
        int from = output().length();
        server.handle(line);
        return output().substring(from);
    }

    String ticks(int count) {
        int from = output().length();
        for (int i = 0; i < count; i++) server.tick();
        return output().substring(from);
    }

    /** Fails unless out holds every part. */
    static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
    }
}
