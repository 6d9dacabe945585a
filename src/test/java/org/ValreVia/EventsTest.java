/*
 * Loads a script that defines one logging global per game event, feeds the server console lines
 * that raise those events, and checks the logged names and arguments. The second test also checks
 * which events are filtered out and that a failing handler is reported. It further checks that
 * returning 'cancel' from onInventoryClick or onChat stops the action.
 */
package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.ValreVia.TestServer.assertHas;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Game events reaching the global Lua functions through GameListeners. */
class EventsTest {

    @TempDir
    Path root;

    /** Each handler logs its name and arguments: a player table as its name, other values with tostring. */
    private static final String HANDLERS = "local mc = require('Minecraft')"
            + " local function show(v) if type(v) == 'table' then return 'player ' .. v:getName() end return tostring(v) end"
            + " for _, name in ipairs({'onPlayerJoin', 'onBlockBreak', 'onBlockPlace', 'onEntityDeath', 'onPlayerDeath',"
            + "     'onPlayerRespawn', 'onPlayerQuit', 'onWeatherChange', 'onWorldChange', 'onSneakToggle', 'onPlayerInteract',"
            + "     'onPlayerHit', 'onItemMend', 'onPickup', 'onDrop'}) do"
            + "   _G[name] = function(...) local parts = {name} for i = 1, select('#', ...) do parts[#parts + 1] = show(select(i, ...)) end"
            + "     mc.log(table.concat(parts, ' ')) end"
            + " end"
            + " function onInventoryClick(p, slot, item) mc.log('click ' .. slot .. ' ' .. tostring(item)) if item then return 'cancel' end end"
            + " function onChat(sender, msg) mc.log('chat ' .. sender:getName() .. ' ' .. msg) if msg == 'bad' then return 'cancel' end end";

    @Test
    void eachEventCallsItsLuaFunction() throws Exception {
        try (TestServer server = new TestServer(root, HANDLERS)) {
            // Alex joins so that Steve has a player to hit and someone can quit. 'mend Steve' has
            // no item, so it exercises the call with a missing argument.
            String out = server.run("join Steve", "join Alex", "place Steve 1 64 1 stone", "break Steve 1 64 1", "kill zombie",
                    "die Steve", "respawn Steve", "weather world rain", "world Steve world_nether", "sneak Steve on",
                    "interact Steve RIGHT_CLICK_AIR", "hit Steve Alex", "mend Steve diamond_sword", "mend Steve",
                    "pickup Steve bread 3", "drop Steve dirt 2", "chat Steve hello", "quit Alex");
            // Players log as 'player <name>', and Steve's death is expected to raise both
            // onPlayerDeath and onEntityDeath. The trailing newlines pin that onWorldChange logs
            // only the world Steve came from, and that onItemMend without an item logs nothing
            // after the player. Uncancelled chat reaches Alex.
            assertHas(out, "[Lua] onPlayerJoin player Steve", "[Lua] onBlockPlace player Steve STONE at world 1 64 1",
                    "[Lua] onBlockBreak player Steve STONE at world 1 64 1", "[Lua] onEntityDeath ZOMBIE",
                    "[Lua] onPlayerDeath player Steve", "[Lua] onEntityDeath player Steve", "[Lua] onPlayerRespawn player Steve",
                    "[Lua] onWeatherChange world true", "[Lua] onWorldChange player Steve world\n", "[Lua] onSneakToggle player Steve true",
                    "[Lua] onPlayerInteract player Steve", "[Lua] onPlayerHit player Steve player Alex",
                    "[Lua] onItemMend player Steve DIAMOND_SWORD", "[Lua] onItemMend player Steve\n", "[Lua] onPickup player Steve BREAD 3",
                    "[Lua] onDrop player Steve DIRT 2", "[Lua] chat Steve hello", "[Alex] <Steve> hello", "[Lua] onPlayerQuit player Alex");
        }
    }

    @Test
    void filtersAndCancelling() throws Exception {
        // This onSneakToggle comes after HANDLERS in the same script, so it replaces the logging
        // one. The 'say' command makes Steve chat from inside a command.
        try (TestServer server = new TestServer(root, HANDLERS + " function onSneakToggle() error('handler broke') end"
                + " mc.registerCommand('say', function(sender, args) sender:chat(args[1]) end)")) {
            String out = server.run("join Steve", "interact Steve LEFT_CLICK_AIR", "interact Steve RIGHT_CLICK_BLOCK",
                    "hit zombie Steve", "hit Steve pig", "sneak Steve on");
            // Only RIGHT_CLICK_AIR interactions and player-on-player hits reach Lua, so none of
            // these lines may log.
            assertFalse(out.contains("onPlayerInteract") || out.contains("onPlayerHit"), out);
            // The handler's error is reported, and the run carries on.
            assertHas(out, "Error calling Lua function onSneakToggle");
            // An empty slot passes nil as the item, so the handler does not return 'cancel'.
            assertHas(server.run("click Steve 0"), "[Lua] click 0 nil", "[Steve] click allowed");
            // z_give.lua sorts after test.lua, so its onPlayerRespawn wins. The respawn then gives
            // the sword that the next click on slot 0 finds.
            server.writeScript("z_give.lua", "function onPlayerRespawn(p) p:giveItem('diamond_sword') end");
            server.run("valrevia reload", "respawn Steve");
            assertHas(server.run("click Steve 0"), "[Lua] click 0 DIAMOND_SWORD", "[Steve] click cancelled");
            // Chat from the chat thread, and chat that a command makes on the main thread.
            for (String line : new String[] {"chat Steve bad", "cmd Steve say bad"}) {
                String chat = server.run(line);
                assertHas(chat, "[Lua] chat Steve bad");
                // The handler sees the message in both cases, and its 'cancel' keeps it from
                // reaching chat.
                assertFalse(chat.contains("<Steve> bad"), chat);
            }
        }
    }
}
