// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING
}
