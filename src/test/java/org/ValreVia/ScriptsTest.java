/*
 * Starts servers with different sets of script files and checks loading and reloading. The tests
 * cover the example written on first start, loading in name order that survives a broken file, and
 * reloads that rerun scripts, cancel waits and keep commands. They also cover tick-based waits,
 * the sandbox that hides os, io, debug and luajava and limits run time, and cleanup on disable.
 */
package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading, reloading, timers, the sandbox and disabling. */
class ScriptsTest {

    @TempDir
    Path root;

    @Test
    void firstStartWritesAndRunsTheExample() throws Exception {
        // No scripts are written, so the scripts folder is expected to get example.lua and run it.
        try (TestServer server = new TestServer(root, List.of())) {
            assertTrue(Files.exists(root.resolve("plugins/LuaMine/scripts/example.lua")));
            assertTrue(server.output().contains("[INFO] [Lua] example.lua loaded on 1.21.1"));
            assertTrue(server.run("join Steve").contains("[Steve] §aWelcome, Steve!"));
            assertTrue(server.run("cmd Steve hello").contains("[Steve] §eHello, Steve!"));
        }
    }

    @Test
    void scriptsRunInNameOrderAndABrokenOneDoesNotStopTheOthers() throws Exception {
        // The files are given out of order; a.lua must still run before b.lua, and
        // isServerLoaded() is already true at load.
        try (TestServer server = new TestServer(root, List.of(),
                "b.lua", "require('Minecraft').log('b')",
                "a.lua", "local mc = require('Minecraft') mc.log('a ' .. tostring(isServerLoaded()))"
                        + " function main() mc.log('main') end",
                "c.lua", "this is not lua")) {
            String out = server.output();
            assertTrue(out.indexOf("[Lua] a true") < out.indexOf("[Lua] b"), out);
            // The broken c.lua is logged as SEVERE, but the other two still load.
            assertTrue(out.contains("[SEVERE] [LuaMine] ERROR in script c.lua"), out);
            // main runs only after every file has loaded, so the total is printed first.
            assertTrue(out.indexOf("Total scripts loaded: 2") < out.indexOf("[Lua] main"), out);
            // An existing script keeps the example from being written.
            assertFalse(Files.exists(root.resolve("plugins/LuaMine/scripts/example.lua")));
        }
    }

    @Test
    void reloadRunsScriptsAgainAndKeepsCommands() throws Exception {
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " mc.registerCommand('one', function() mc.log('one v1') end)"
                + " mc.registerCommand('two', function() mc.log('two') end)"
                + " mc.wait(20, function() mc.log('old wait') end)")) {
            server.writeScript("test.lua", "local mc = require('Minecraft')"
                    + " function main() mc.log('main v2') end"
                    + " mc.registerCommand('one', function() mc.log('one v2') end)");
            // The reload comes from an op player through /valrevia, and the new script's main runs
            // during it.
            String reload = server.run("join Steve", "op Steve", "cmd Steve valrevia reload");
            assertTrue(reload.contains("[Lua] main v2") && reload.contains("[Steve] LuaMine scripts reloaded."), reload);
            // The 20-tick wait set before the reload never fires, even after 40 ticks.
            assertFalse(server.ticks(40).contains("old wait"));
            assertTrue(server.run("one").contains("[Lua] one v2"));
            // The new script does not register two again, so calling it gives this message instead
            // of running the old function.
            assertTrue(server.run("luamine:two").contains("This command is not currently available."));
            assertTrue(server.run("valrevia reload").contains("LuaMine scripts reloaded."));
            // A bare /valrevia is expected to print the usage line.
            assertTrue(server.run("valrevia").contains("/valrevia reload"));
        }
    }

    @Test
    void waitRunsItsFunctionAfterThatManyTicks() throws Exception {
        try (TestServer server = new TestServer(root,
                "local mc = require('Minecraft') mc.wait(3, function() mc.log('fired') end)")) {
            // After 2 ticks the 3-tick wait has not fired; the third tick fires it.
            assertFalse(server.ticks(2).contains("fired"));
            assertTrue(server.ticks(1).contains("[Lua] fired"));
        }
    }

    @Test
    void sandboxRemovesOsIoDebugAndStopsEndlessLoops() throws Exception {
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " mc.log('globals ' .. tostring(os) .. tostring(io) .. tostring(debug) .. tostring(luajava))"
                + " for _, name in ipairs({'os', 'io', 'debug', 'luajava', 'org.luaj.vm2.lib.jse.JseOsLib'}) do mc.log(name .. ' ' .. tostring(pcall(require, name))) end"
                + " mc.registerCommand('spin', function() while true do end end)"
                + " mc.registerCommand('ok', function() mc.log('still running') end)")) {
            String out = server.output();
            // tostring(nil) is 'nil', so four in a row means all four globals are gone.
            assertTrue(out.contains("[Lua] globals nilnilnilnil"), out);
            assertTrue(out.contains("[Lua] os false") && out.contains("[Lua] io false") && out.contains("[Lua] debug false"), out);
            // Even the class name of LuaJ's JSE os library cannot be required.
            assertTrue(out.contains("[Lua] luajava false") && out.contains("[Lua] org.luaj.vm2.lib.jse.JseOsLib false"), out);
            String spin = server.run("spin");
            // The endless loop is stopped by a time budget, and the next command still runs.
            assertTrue(spin.contains("execution time budget"), spin);
            assertTrue(server.run("ok").contains("[Lua] still running"));
        }
    }

    @Test
    void disableCancelsWaitsAndRemovesLuaCommands() throws Exception {
        // No try-with-resources here: the test closes the server itself and keeps using it
        // afterwards.
        TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " mc.wait(5, function() mc.log('fired') end)"
                + " mc.registerCommand('one', function() mc.log('one') end)");
        server.close();
        // After close, the pending wait never fires, and both the plain and the luamine: names are
        // unknown.
        assertFalse(server.ticks(10).contains("fired"));
        assertTrue(server.run("one").contains("Unknown command"));
        assertTrue(server.run("luamine:one").contains("Unknown command"));
    }
}
