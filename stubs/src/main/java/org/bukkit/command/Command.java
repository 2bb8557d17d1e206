// Stand-in for the Bukkit Command: a name, aliases, usage and permission from plugin.yml.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    /**
     * The values are fixed once built here; Bukkit's Command also has setAliases, setUsage and
     * setPermission.
     */
    protected Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = aliases;
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
