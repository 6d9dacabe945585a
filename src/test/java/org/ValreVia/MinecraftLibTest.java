/*
 * Checks the require('Minecraft') functions by logging their results from Lua and matching the
 * server's output. It covers the version and colour codes, permission checks on a player table and
 * on a command sender, broadcasts and commands queued for the next tick, titles and sounds, player
 * actions, and block and entity access across worlds.
 */
package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.ValreVia.TestServer.assertHas;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The require("Minecraft") library: server, chat, visual, player and world functions. */
class MinecraftLibTest {

    @TempDir
    Path root;

    @Test
    void serverAndChatHelpers() throws Exception {
        // mc.color turns '&c' into a section-sign code but leaves '&z' as it is, since z is no
        // colour code.
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " function main() mc.log(mc.getVersion() .. ' ' .. mc.color('&cred &zz')) end"
                + " function onPlayerJoin(p) mc.log('table ' .. tostring(mc.hasPermission(p, 'a.node'))) end"
                + " mc.registerCommand('perm', function(s) mc.log(s:getName() .. ' raw ' .. tostring(mc.hasPermission(s, 'a.node'))) end)"
                + " mc.registerCommand('later', function() mc.log('ran later') end)"
                + " mc.registerCommand('hi', function() mc.broadcast('&aHi all') mc.execute('later') mc.log('queued') end)")) {
            assertHas(server.output(), "[INFO] [Lua] 1.21.1-StandIn (MC: 1.21.1) §cred &zz");
            // A player table from onPlayerJoin is expected to lack the node, while the console has
            // it.
            assertHas(server.run("join Steve", "perm"), "[Lua] table false", "[Lua] CONSOLE raw true");
            // The same sender check follows op status: false before 'op Steve', true after.
            assertHas(server.run("cmd Steve perm", "op Steve", "cmd Steve perm"), "[Lua] Steve raw false", "[Lua] Steve raw true");
            // handle runs the line with no tick after it, so the command queued by mc.execute has
            // not run yet. One tick later it has.
            String hi = server.handle("hi");
            assertHas(hi, "[Steve] §aHi all", "[Lua] queued");
            assertFalse(hi.contains("ran later"));
            assertHas(server.ticks(1), "[Lua] ran later");
        }
    }

    @Test
    void titlesAndSounds() throws Exception {
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " mc.registerCommand('show', function(s) mc.title(s, '&aBig', 'small')"
                + " mc.sound(s, 'entity_player_levelup') mc.sound(s, 'no_such_sound') end)")) {
            // Sound names are upper-cased before lookup. An unknown one logs a warning instead of
            // raising.
            assertHas(server.run("join Steve", "cmd Steve show"), "[Steve] title: §aBig / small",
                    "[Steve] sound: ENTITY_PLAYER_LEVELUP", "[WARNING] [Lua] Sound not found: NO_SUCH_SOUND");
        }
    }

    @Test
    void playerFunctionsActOnThePlayer() throws Exception {
        // Traced health: max 30, set to 15, damage 5 leaves 10, and heal(100) is expected to stop
        // at the maximum of 30.
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " function onPlayerJoin(p)"
                + "   local x, y, z = p:getPosition()"
                + "   mc.log(p:getName() .. ' ' .. mc.getName(p) .. ' at ' .. x .. ' ' .. y .. ' ' .. z .. ' ' .. p:getYaw() .. ' ' .. p:getPitch())"
                + "   p:teleport(1, 70, 3) p:sendMessage('&ahi') mc.sendMessage(p, 'flat')"
                + "   p:setMaxHealth(30) p:setHealth(15) p:damage(5) p:heal(100)"
                + "   p:addEffect('speed', 200, 1) p:addEffect('no_such_effect', 200) p:removeEffect('SPEED')"
                + "   p:giveItem('diamond', 70)"
                + "   mc.log('has ' .. tostring(p:hasItem('DIAMOND', 70)) .. ' ' .. tostring(p:hasItem('minecraft:diamond', 71)))"
                + "   mc.log(tostring(pcall(p.giveItem, p, 'no_such_item')) .. ' ' .. tostring(pcall(p.hasItem, p, 'no_such_item')))"
                + " end"
                + " function onPlayerRespawn(p) p:kick('&cbye') end"
                + " function onSneakToggle(p) mc.kick(p, 'flat bye') end")) {
            String out = server.run("join Steve");
            // A new player starts at 0.5 64 0.5 with yaw 90 and pitch 0. hasItem matches the name
            // in any case or with a minecraft: prefix, and 71 fails because only 70 were given.
            // Both giveItem and hasItem raise for an unknown item.
            assertHas(out, "[Lua] Steve Steve at 0.5 64 0.5 90 0", "* Steve: teleported to world 1.0 70.0 3.0",
                    "[Steve] §ahi", "[Steve] flat", "* Steve: max health 30.0", "* Steve: health 15.0",
                    "* Steve: health 10.0\n* Steve: health 30.0", "* Steve: effect SPEED added for 200 ticks, amplifier 1",
                    "* Steve: effect SPEED removed", "* Steve: given 70 DIAMOND", "[Lua] has true false", "[Lua] false false");
            // An unknown effect is dropped without any message.
            assertFalse(out.contains("no_such_effect") || out.contains("NO_SUCH_EFFECT"), out);
            // p:kick translates colour codes in its reason, as '&cbye' becoming '§cbye' shows.
            assertHas(server.run("respawn Steve", "join Alex", "sneak Alex on"), "[Steve] kicked: §cbye", "[Alex] kicked: flat bye");
        }
    }

    @Test
    void worldFunctions() throws Exception {
        // The optional last argument names the world; without it the block goes to 'world'. An
        // unloaded name gives nil from getBlock but an error from setBlock and spawnEntity.
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " function main()"
                + "   mc.setBlock(1, 64, 1, 'stone') mc.setBlock(1, 64, 1, 'minecraft:dirt', 'world_nether')"
                + "   mc.log(mc.getBlock(1, 64, 1) .. ' ' .. mc.getBlock(1, 64, 1, 'world_nether') .. ' ' .. mc.getBlock(2, 64, 1)"
                + "     .. ' ' .. tostring(mc.getBlock(1, 64, 1, 'nowhere')))"
                + "   mc.log('spawned ' .. tostring(mc.spawnEntity('zombie', 0, 64, 0, 'world_the_end')))"
                + "   for _, f in ipairs({function() mc.setBlock(0, 0, 0, 'stone', 'nowhere') end,"
                + "       function() mc.setBlock(0, 0, 0, 'no_such_block') end,"
                + "       function() mc.spawnEntity('no_such_mob', 0, 0, 0) end,"
                + "       function() mc.spawnEntity('pig', 0, 0, 0, 'nowhere') end}) do"
                + "     mc.log(select(2, pcall(f)))"
                + "   end"
                + " end")) {
            // A block never set reads as AIR.
            assertHas(server.output(), "* world: block 1 64 1 set to STONE", "* world_nether: block 1 64 1 set to DIRT",
                    "[Lua] STONE DIRT AIR nil", "* world_the_end: spawned ZOMBIE at world_the_end 0.0 64.0 0.0",
                    "[Lua] spawned ZOMBIE", "No such world: 'nowhere'", "Unknown block type: 'no_such_block'",
                    "Unknown entity type: 'no_such_mob'");
            // The pig asked for in a missing world must fail before anything is spawned.
            assertFalse(server.output().contains("spawned PIG"));
        }
    }
}
