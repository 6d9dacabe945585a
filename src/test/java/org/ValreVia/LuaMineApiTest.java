/*
 * Starts LuaMine together with a second plugin folder whose plugin.yml loads OtherPlugin. It
 * checks that the globals and module added there are reachable from a script's main, that a Lua
 * function can be bound to a command declared in that plugin.yml, and that a reload runs main
 * again.
 */
package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LuaMineAPI as another plugin uses it. */
class LuaMineApiTest {

    @TempDir
    Path root;

    @Test
    void anotherPluginExtendsTheLuaSide() throws Exception {
        Path other = Files.createDirectories(root.resolve("other"));
        // The /shout usage is declared here; the description comes from the registerCommand call
        // below.
        Files.writeString(other.resolve("plugin.yml"), "name: Other\nmain: org.ValreVia.OtherPlugin\n"
                + "commands:\n  shout:\n    usage: /shout <words>\n");
        try (TestServer server = new TestServer(root, List.of(other.toFile()), "test.lua",
                "local mc = require('Minecraft')"
                        + " function main() mc.log(twice(21) .. ' ' .. hello('Lua', 2) .. ' ' .. require('util').name) end"
                        + " function onShout(sender, ...) mc.log(sender:getName() .. ' shouts ' .. table.concat({...}, '+')) error('x') end")) {
            String main = "[Lua] 42 hello Lua of 2 util module";
            assertTrue(server.output().contains(main), server.output());

            LuaMineAPI api = LuaMineAPI.get();
            api.registerCommand("shout", api.getGlobals().get("onShout"), "Shouts", null);
            String out = server.run("join Steve", "cmd Steve shout a b", "help");
            // onShout raises an error after logging, so Steve is expected to see the usage line.
            assertTrue(out.contains("[Lua] Steve shouts a+b") && out.contains("[Steve] /shout <words>") && out.contains("/shout: Shouts"), out);

            int before = server.output().length();
            api.reloadScripts();
            // Only output after the reload is searched, so main must have run a second time.
            assertTrue(server.output().substring(before).contains(main), server.output());
        }
    }
}
