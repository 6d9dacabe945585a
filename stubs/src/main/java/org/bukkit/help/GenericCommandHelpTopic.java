// Stand-in for the Paper 1.21.1 API (org.bukkit), not the real server: only what LuaMine and the stand-in server call.
package org.bukkit.help;

import org.bukkit.command.Command;

/** The topic of one command; it reads the command's current description. */
public class GenericCommandHelpTopic extends HelpTopic {
    private final Command command;

    public GenericCommandHelpTopic(Command command) {
        this.command = command;
    }

    @Override
    public String getName() { return "/" + command.getName(); }

    @Override
    public String getShortText() { return command.getDescription(); }
}
