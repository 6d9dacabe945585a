package org.ValreVia;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Per-execution CPU budget enforcement using a Lua debug hook on top of the
 * regular luaj-jse Globals.
 */
public final class LuaSafeExec {

    /** Per-script execution budget (milliseconds). */
    private static final long MAX_MILLIS = 300L;

    /** Hook interval in Lua instructions. */
    private static final int HOOK_INSTRUCTIONS = 10_000;

    /** Absolute time (ms) by which the current invocation must finish. */
    private long deadline = 0L;

    private LuaSafeExec() {
    }

    /**
     * Hardens the given Globals:
     *  - loads {@code debug} only so we can install a counter-hook (which
     *    needs {@code debug.sethook}),
     *  - installs the hook, which throws LuaError once the deadline has passed,
     *  - then removes {@code debug} from both {@code globals} and
     *    {@code package.loaded} so scripts can't reach {@code sethook} /
     *    {@code getlocal} afterwards, and returns the {@code LuaSafeExec}
     *    instance for the host to drive the budget via
     *    {@link #resetBudget()}.
     */
    public static LuaSafeExec install(Globals globals) {
        LuaSafeExec exec = new LuaSafeExec();

        // debug is needed only to reach sethook and is removed again once the hook is in place.
        globals.load(new DebugLib());

        LuaValue debug = globals.get("debug");
        LuaValue sethook = debug.get("sethook");
        LuaValue watchdogHook = new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // After a reset at 1000 ms the deadline is 1300 ms; the first check past that
                // raises the error in the running script.
                if (System.currentTimeMillis() > exec.deadline) {
                    throw new LuaError("script exceeded its execution time budget ("
                            + MAX_MILLIS + "ms) - likely an infinite loop, aborting");
                }
                return NONE;
            }
        };
        // The hook runs every 10,000 instructions, so the deadline is only checked that often;
        // time spent inside a single Java call is not interrupted.
        sethook.call(watchdogHook, LuaValue.valueOf(""), LuaValue.valueOf(HOOK_INSTRUCTIONS));

        globals.set("debug", LuaValue.NIL);
        LuaValue pkg = globals.get("package");
        LuaValue loaded = pkg.get("loaded");
        if (!loaded.isnil()) {
            loaded.set("debug", LuaValue.NIL);
        }

        // deadline starts at 0, so until a budget is set the hook fails on its first check.
        exec.resetBudget();
        return exec;
    }

    /** Reset the per-execution CPU budget. Call before each script invocation. */
    public void resetBudget() {
        this.deadline = System.currentTimeMillis() + MAX_MILLIS;
    }
}
