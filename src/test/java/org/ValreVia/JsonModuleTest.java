/*
 * Runs Lua through require('json') and checks the logged results. It covers saving and loading
 * tables as files in the plugin's config folder, decoding with nulls and bad input, choosing
 * between JSON arrays and objects on encode, and refusing file names with dots or slashes.
 */
package org.ValreVia;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.ValreVia.TestServer.assertHas;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The require("json") codec and its config files. */
class JsonModuleTest {

    @TempDir
    Path root;

    @Test
    void saveAndLoadUseTheConfigFolder() throws Exception {
        try (TestServer server = new TestServer(root, "local mc, json = require('Minecraft'), require('json')"
                + " mc.log('saved ' .. tostring(json.save('scores', {alex = 3, list = {1, 2}})))"
                + " local back = json.load('scores')"
                + " mc.log('loaded ' .. back.alex .. ' ' .. back.list[2] .. ' ' .. tostring(json.load('missing')))"
                + " local d = json.decode('{\"a\":[1,null,2.5],\"b\":true}')"
                + " mc.log('decoded ' .. d.a[1] .. ' ' .. tostring(d.a[2]) .. ' ' .. d.a[3] .. ' ' .. tostring(d.b)"
                + "   .. ' ' .. tostring(json.decode('{bad')) .. ' ' .. tostring(json.decode({})))")) {
            // A missing file loads as nil, and a JSON null inside an array reads back as nil.
            // Malformed text, or a table instead of a string, decodes to nil rather than raising.
            assertHas(server.output(), "[Lua] saved true", "[Lua] loaded 3 2 nil", "[Lua] decoded 1 nil 2.5 true nil nil");
            // Only fragments are checked, so the order of keys in the file does not matter.
            assertHas(Files.readString(root.resolve("plugins/LuaMine/config/scores.json")), "\"alex\":3", "\"list\":[1,2]");
        }
    }

    @Test
    void encodeTellsArraysFromObjects() throws Exception {
        try (TestServer server = new TestServer(root, "local mc, json = require('Minecraft'), require('json')"
                + " mc.log(json.encode({10, 20}) .. ' ' .. json.encode({}) .. ' ' .. json.encode({1, 2, x = 'a<b'})"
                + "   .. ' ' .. json.encode({[1] = 5, [3] = 7}) .. ' ' .. json.encode({7, 1.5, false, print, '007'}))")) {
            // Only a table with keys 1..n, no gaps and no other keys, encodes as an array. Mixed
            // or sparse tables become objects with string keys, a function becomes null, an empty
            // table becomes {}, and '007' stays a quoted string.
            assertHas(server.output(), "[Lua] [10,20] {} {\"1\":1,\"2\":2,\"x\":\"a<b\"} {\"1\":5,\"3\":7} [7,1.5,false,null,\"007\"]");
        }
    }

    @Test
    void fileNamesWithPathsAreRejected() throws Exception {
        try (TestServer server = new TestServer(root, "local mc, json = require('Minecraft'), require('json')"
                + " for _, name in ipairs({'a.b', '../x', 'a/b', '..'}) do"
                + "   mc.log(name .. ' ' .. tostring(pcall(json.save, name, {})) .. ' ' .. tostring(pcall(json.load, name)))"
                + " end")) {
            assertHas(server.output(), "[Lua] a.b false false", "[Lua] ../x false false", "[Lua] a/b false false", "[Lua] .. false false");
            // None of the rejected names may even create the config folder.
            assertTrue(Files.notExists(root.resolve("plugins/LuaMine/config")));
        }
    }
}
