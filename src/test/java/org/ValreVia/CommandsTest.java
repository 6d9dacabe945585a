/*
 * Drives a TestServer with Lua scripts that build commands through mc.command(...) and
 * mc.registerCommand, then matches console output. The tests cover running a command, refusing it
 * without permission, the luamine: prefix, tab completion, help entries, error reports, updating a
 * command after a reload, and checks on the builder.
 */
package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.ValreVia.TestServer.assertHas;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands made from Lua: running, permissions, tab completion, help and updates in place. */
class CommandsTest {

    /**
     * JUnit gives each test a fresh empty folder, so scripts and config files written under it
     * never carry over between tests.
     */
    @TempDir
    Path root;

    /**
     * Builds /greet with a permission node. The completer returns two fixed names and #args, so
     * 'greet a' completes to alice, bob, 1. Execute joins the arguments with '+'.
     */
    private static final String GREET = "local mc = require('Minecraft')"
            + " mc.command('greet'):description('Greets'):usage('/greet <name>'):permission('demo.greet')"
            + "   :tabComplete(function(s, args) return {'alice', 'bob', #args} end)"
            + "   :execute(function(s, args) mc.log(s:getName() .. ' greets ' .. table.concat(args, '+')) end):register()";

    @Test
    void luaCommandRunsForPlayersAndConsole() throws Exception {
        try (TestServer server = new TestServer(root, GREET
                + " mc.registerCommand('fail', function() error('boom') end, 'Fails', '/fail <x>')")) {
            assertHas(server.run("greet a b"), "[Lua] CONSOLE greets a+b");
            String refused = server.run("join Steve", "cmd Steve greet x");
            assertHas(refused, "[Steve] You do not have permission");
            assertFalse(refused.contains("greets"), refused);
            // Once Steve is op he passes the permission check, and the luamine: prefix reaches the
            // same command.
            assertHas(server.run("op Steve", "cmd Steve luamine:greet x"), "[Lua] Steve greets x");
            assertHas(server.run("tab Steve greet a"), "[Steve] completions: [alice, bob, 1]");
            assertHas(server.run("help"), "/greet: Greets", "/fail: Fails");
            // A Lua error is reported by the command's name, and the usage is printed on a line of
            // its own.
            assertHas(server.run("fail"), "Error in command 'fail'", "\n/fail <x>\n");
        }
    }

    @Test
    void registeringAgainUpdatesInPlace() throws Exception {
        try (TestServer server = new TestServer(root, GREET)) {
            server.writeScript("test.lua", "local mc = require('Minecraft')"
                    + " mc.registerCommand('greet', function(s, args) mc.log('new greet ' .. args[1]) end)");
            // The new script registers greet as a plain function. The old description stays in
            // help, but the old completer is gone, so tab offers nothing.
            String out = server.run("valrevia reload", "join Steve", "cmd Steve greet x", "tab Steve greet ", "help");
            assertHas(out, "Updated command: /greet", "[Lua] new greet x", "[Steve] completions: []", "/greet: Greets");
        }
    }

    @Test
    void builderNeedsExecuteAndTabResultsAreFiltered() throws Exception {
        try (TestServer server = new TestServer(root, "local mc = require('Minecraft')"
                + " mc.log(select(2, pcall(function() mc.command('half'):register() end)))"
                + " mc.command('text'):tabComplete(function() return 'abc' end):execute(print):register()"
                + " mc.command('holes'):tabComplete(function() return {'a', nil, 5, 'd', 'e'} end):execute(print):register()")) {
            assertHas(server.output(), "mc.command(\"half\") is missing :execute(...)");
            // A completer that returns a string instead of a table gives no completions. Nil holes
            // are skipped and numbers are turned into text.
            assertHas(server.run("join Steve", "tab Steve text ", "tab Steve holes "),
                    "[Steve] completions: []", "[Steve] completions: [a, 5, d, e]");
        }
    }
}
