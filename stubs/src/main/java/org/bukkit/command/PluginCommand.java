// Stand-in for the Bukkit PluginCommand: a plugin.yml command handed to its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, Plugin owner) {
        super(name, aliases, usage, permission);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled owner and treats a null executor as the
        // owning plugin; here both cases give this message.
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        boolean done;
        try {
            done = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        if (!done && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return done;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) result = completer.onTabComplete(sender, this, alias, args);
        else if (executor instanceof TabCompleter) result = ((TabCompleter) executor).onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        String last = args[args.length - 1].toLowerCase();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        return names;
    }
}
