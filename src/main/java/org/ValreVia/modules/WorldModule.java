package org.ValreVia.modules;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * Manipulación de bloques, entidades y acceso al mundo desde Lua.
 *
 * Funciones disponibles:
 *
 * {@code world.setBlock(x, y, z, tipo [, world])} — Coloca un bloque de tipo
 *   {@link Material} en las coordenadas dadas.
 *
 * {@code world.getBlock(x, y, z [, world])} — Devuelve el nombre del
 *   {@link Material} en esas coordenadas.
 *
 * {@code world.spawnEntity(tipo, x, y, z [, world])} — Genera una entidad en
 *   las coordenadas dadas.  Devuelve el objeto entidad.
 */
public class WorldModule implements LuaModule {

    @Override
    public void register(LuaTable table) {

        // ── world.setBlock(x, y, z, tipo [, worldName]) ──────────────────────
        table.set("setBlock", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int    x    = args.arg(1).checkint();
                int    y    = args.arg(2).checkint();
                int    z    = args.arg(3).checkint();
                String type = args.arg(4).checkjstring();

                // The world is resolved before the material, so with both wrong the world error is
                // the one reported. Unlike getBlock, a missing world raises an error here.
                World world = resolveWorld(args, 5);
                Material mat = resolveMaterial(type);

                world.getBlockAt(x, y, z).setType(mat);
                // The result is always true; failures reach Lua only as the errors thrown above.
                return LuaValue.TRUE;
            }
        });

        // ── world.getBlock(x, y, z [, worldName]) ────────────────────────────
        // Devuelve el nombre del Material en formato MC (por ejemplo "STONE").
        table.set("getBlock", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int x = args.arg(1).checkint();
                int y = args.arg(2).checkint();
                int z = args.arg(3).checkint();

                World world = resolveWorldOrNull(args, 4);
                // An unknown world name, or a server with no worlds, yields nil instead of an
                // error.
                if (world == null) return NIL;

                Block block = world.getBlockAt(x, y, z);
                return LuaValue.valueOf(block.getType().name());
            }
        });

        // ── world.spawnEntity(tipo, x, y, z [, worldName]) ───────────────────
        // Devuelve el objeto entidad recién creado.
        table.set("spawnEntity", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                String       typeName = args.arg(1).checkjstring();
                double       x        = args.arg(2).checkdouble();
                double       y        = args.arg(3).checkdouble();
                double       z        = args.arg(4).checkdouble();
                World        world    = resolveWorld(args, 5);
                // The world is checked before the entity type, so a bad world is reported first.
                EntityType   type     = resolveEntityType(typeName);

                Entity entity = world.spawnEntity(new Location(world, x, y, z), type);
                return CoerceJavaToLua.coerce(entity);
            }
        });
    }

    // ── Utilidades internas ───────────────────────────────────────────────────

    /**
     * Resuelve el mundo de un argumento Lua en {@code argIndex}; si no se da
     * ninguno vuelve al primer mundo.  Lanza un {@link LuaError} si no se
     * puede resolver ningún mundo.
     */
    private static World resolveWorld(Varargs args, int argIndex) {
        World w = resolveWorldOrNull(args, argIndex);
        if (w == null) {
            // The name is echoed only when an argument was passed; an explicit nil still shows
            // "?", since it fell back to the default world, which did not exist.
            String name = args.narg() >= argIndex ? args.arg(argIndex).optjstring("?") : "?";
            throw new LuaError("No such world: '" + name + "'");
        }
        return w;
    }

    /**
     * Igual que {@link #resolveWorld} pero devuelve {@code null} si no se puede
     * resolver un mundo en lugar de lanzar una excepción.  Útil para
     * {@code getBlock}, donde {@code nil} es el centinela idiomático de Lua.
     */
    private static World resolveWorldOrNull(Varargs args, int argIndex) {
        // An explicit nil counts as absent and falls back to the default world.
        if (args.narg() >= argIndex && !args.arg(argIndex).isnil()) {
            String name = args.arg(argIndex).checkjstring();
            return Bukkit.getWorld(name); // puede ser null
        }
        // The default is the first entry of the server's world list; an empty list gives null.
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    private static Material resolveMaterial(String name) {
        // matchMaterial ignores case and accepts a "minecraft:" prefix, so "stone" and
        // "minecraft:stone" both give STONE.
        Material mat = Material.matchMaterial(name);
        if (mat == null) throw new LuaError("Unknown block type: '" + name + "'");
        return mat;
    }

    private static EntityType resolveEntityType(String name) {
        try {
            // Locale.ROOT keeps upper-casing independent of the server locale, so "zombie" always
            // matches ZOMBIE.
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new LuaError("Unknown entity type: '" + name + "'");
        }
    }
}
