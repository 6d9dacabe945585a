// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
