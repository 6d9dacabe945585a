/*
 * Contract for modules that put their functions into the Lua table given to register.
 */
package org.ValreVia.modules;

import org.luaj.vm2.LuaTable;

public interface LuaModule {
    void register(LuaTable table);
}
