package org.ValreVia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * json module for scripts.
 *
 * <p>{@code json.encode(table)} returns a compact JSON string;
 * {@code json.decode(text)} returns a Lua value (nil on invalid input, never throws).
 * {@code json.save(name, table)} writes the table to {@code config/<name>.json} inside
 * the plugin data folder and returns true/false; {@code json.load(name)} reads it back.</p>
 *
 * <p><b>The module gives a script filesystem access, but only on the path the plugin
 * chooses.</b> {@code save} and {@code load} take a bare file <em>name</em>, validate it
 * against an allow-list regex ({@code [A-Za-z0-9_\-]{1,100}}), and resolve it against the
 * {@code config/} directory. A script can never supply a full path, a {@code /},
 * a {@code \}, a {@code ..} segment, or any other path-traversal sequence — anything that
 * fails validation raises a Lua error instead of touching the disk. Files always end in
 * {@code .json}.</p>
 *
 * <p>File I/O is best-effort: a failed save logs a warning in the server log and
 * returns {@code false} from {@code save} — the script keeps running.</p>
 */
final class JsonModule {

    /** Allow-list for file names. Conservative on purpose — no dots, no slashes. */
    private static final Pattern SAFE_NAME =
            Pattern.compile("[A-Za-z0-9_\\-]{1,100}");

    /**
     * HTML escaping is off, so characters such as < and > are written as-is.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Main plugin;
    private final File configDir;

    JsonModule(Main plugin) {
        this.plugin = plugin;
        this.configDir = new File(plugin.getDataFolder(), "config");
    }

    LuaTable build() {
        LuaTable json = new LuaTable();

        json.set("encode", new OneArgFunction() {
            @Override public LuaValue call(LuaValue value) {
                return LuaValue.valueOf(GSON.toJson(luaToJson(value)));
            }
        });

        json.set("decode", new OneArgFunction() {
            @Override public LuaValue call(LuaValue text) {
                try {
                    // checkjstring raises on a non-string argument; that LuaError is caught below,
                    // so decode returns nil instead of failing.
                    JsonElement parsed = JsonParser.parseString(text.checkjstring());
                    return jsonToLua(parsed);
                } catch (Exception e) {
                    return LuaValue.NIL;
                }
            }
        });

        json.set("save", new TwoArgFunction() {
            @Override public LuaValue call(LuaValue name, LuaValue value) {
                // Resolved before the try, so a rejected name raises a Lua error in the script
                // rather than returning false.
                File file = resolve(name.checkjstring());
                try {
                    // Creates config/ on first save; load needs no such step because a missing
                    // file already yields nil.
                    if (!configDir.exists()) configDir.mkdirs();
                    String text = GSON.toJson(luaToJson(value));
                    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
                    return LuaValue.TRUE;
                } catch (IOException e) {
                    plugin.getLogger().warning("[LuaMine] json.save failed for '"
                            + name.checkjstring() + "': " + e.getMessage());
                    return LuaValue.FALSE;
                }
            }
        });

        json.set("load", new OneArgFunction() {
            @Override public LuaValue call(LuaValue name) {
                File file = resolve(name.checkjstring());
                // A valid name with no file, or one naming a directory, gives nil without logging
                // a warning.
                if (!file.isFile()) return LuaValue.NIL;
                try {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    return jsonToLua(JsonParser.parseString(text));
                } catch (Exception e) {
                    plugin.getLogger().warning("[LuaMine] json.load failed for '"
                            + name.checkjstring() + "': " + e.getMessage());
                    return LuaValue.NIL;
                }
            }
        });

        return json;
    }

    /**
     * Resolve a script-supplied file name to a File inside {@code config/}.
     *
     * @throws LuaError on any rejected name (raised as a Lua error)
     */
    private File resolve(String name) {
        // The regex must match the whole name, so "a.b" or "../x" fail on the dot or slash and the
        // file always lands directly inside config/.
        if (name == null || !SAFE_NAME.matcher(name).matches()) {
            throw new LuaError(
                    "json: invalid file name '" + name + "' - only letters, digits, '_' and '-' are allowed "
                            + "(no paths, no '..')");
        }
        // For example "scores" maps to config/scores.json.
        return new File(configDir, name + ".json");
    }

    // ---------- Lua <-> Java conversion ----------

    private static JsonElement luaToJson(LuaValue value) {
        if (value == null || value.isnil()) return JsonNull.INSTANCE;
        if (value.isboolean()) return new JsonPrimitive(value.toboolean());
        // Integers are tested before other numbers so 7 is written as 7, not 7.0. Only number
        // values count: a string of digits such as "007" stays a string.
        if (value.isinttype()) return new JsonPrimitive(value.tolong());
        if (value.type() == LuaValue.TNUMBER) return new JsonPrimitive(value.todouble());
        if (value.isstring()) return new JsonPrimitive(value.tojstring());
        if (value.istable()) {
            LuaTable table = value.checktable();
            // If the table is contiguous 1..n numeric keys, serialise as a JSON array.
            // Otherwise as an object keyed by tostring(key).
            int arrayLength = table.length();
            // An empty table has length 0 and is therefore written as {} rather than [].
            boolean isArray = arrayLength > 0;
            if (isArray) {
                LuaValue k = LuaValue.NIL;
                int count = 0;
                while (true) {
                    Varargs next = table.next(k);
                    k = next.arg1();
                    if (k.isnil()) break;
                    count++;
                    // Every key must be an integer in 1..n and there must be exactly n keys:
                    // {10,20} becomes [10,20], while {10,20,x=1} becomes an object.
                    if (!k.isint() || k.toint() < 1 || k.toint() > arrayLength) {
                        isArray = false;
                        break;
                    }
                }
                if (count != arrayLength) isArray = false;
            }
            if (isArray) {
                JsonArray array = new JsonArray();
                for (int i = 1; i <= arrayLength; i++) array.add(luaToJson(table.get(i)));
                return array;
            }
            JsonObject object = new JsonObject();
            LuaValue k = LuaValue.NIL;
            while (true) {
                Varargs next = table.next(k);
                k = next.arg1();
                if (k.isnil()) break;
                LuaValue v = table.get(k);
                // Keys are stringified, so {[1]=5,[3]=7} becomes {"1":5,"3":7}.
                object.add(k.tojstring(), luaToJson(v));
            }
            return object;
        }
        // functions, userdata, threads are not JSON-serializable — emit null.
        return JsonNull.INSTANCE;
    }

    private static LuaValue jsonToLua(JsonElement element) {
        if (element == null || element.isJsonNull()) return LuaValue.NIL;
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isBoolean()) return LuaValue.valueOf(p.getAsBoolean());
            if (p.isNumber())  {
                double d = p.getAsDouble();
                // Preserve integers; one beyond the long range is kept as a double, not clamped.
                if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) return LuaValue.valueOf((long) d);
                return LuaValue.valueOf(d);
            }
            return LuaValue.valueOf(p.getAsString());
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            LuaTable table = new LuaTable();
            // Arrays are rebuilt 1-based; a JSON null element becomes nil and leaves a hole in the
            // table.
            for (int i = 0; i < array.size(); i++) table.set(i + 1, jsonToLua(array.get(i)));
            return table;
        }
        if (element.isJsonObject()) {
            LuaTable table = new LuaTable();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                table.set(entry.getKey(), jsonToLua(entry.getValue()));
            }
            return table;
        }
        return LuaValue.NIL;
    }
}
