/*
 * Routes one plugin command through its first argument to admin tools (reload, color reference and
 * tests, version report, anti-popup and announcement control, global chat mute) and to player
 * actions (private-message and chat toggles, opening shared inventory or ender chest snapshots).
 * onCommand passes the sender through a coarse permission gate, then a switch that checks each
 * subcommand's own node before calling a print or handle helper. Every reply text comes from the
 * plugin's message manager by key, or from inline color-coded strings run through
 * ColorUtils.colorize. Work that must run on a scheduler goes through FoliaUtils. onTabComplete
 * offers the same subcommand names and the second-level words for antipopup and announcements.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class QuickchatCommand implements CommandExecutor, TabCompleter {
    /**
     * Every manager is fetched from this handle at the moment it is used, and no manager is held
     * in a field of this class.
     */
    private final Quickchat plugin;

    public QuickchatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, including errors, so Bukkit never prints the command's usage
     * text, and each failure is reported through a message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The gate at the top lets anyone reach viewinv, viewec, msgtoggle and chattoggle (these
        // check their own nodes below), and everything else requires quickchat.admin.
        if (!((args.length > 0 && (args[0].equalsIgnoreCase("viewinv") || args[0].equalsIgnoreCase("viewec") || args[0].equalsIgnoreCase("msgtoggle") || args[0].equalsIgnoreCase("chattoggle"))) || sender.hasPermission("quickchat.admin"))) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // Only senders with quickchat.admin get here with no arguments, because the gate above
        // needs a first argument before it lets others through. A non-admin who types the bare
        // command gets the no-permission message, not the help.
        if (args.length == 0) {
            printHelp(sender);
            return true;
        }

        // Lowercasing the first argument makes subcommands case-insensitive, which matches the
        // equalsIgnoreCase test in the gate.
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!sender.hasPermission("quickchat.admin.reload")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                // The reloaded message is looked up inside the task after plugin.reload() returns,
                // so the confirmation is sent only once the reload has run and is read from the
                // message manager as it stands after reloading.
                FoliaUtils.runTask(plugin, () -> {
                    plugin.reload();
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.reloaded"));
                });
                break;
            case "help":
                printHelp(sender);
                break;
            case "colors":
                if (!sender.hasPermission("quickchat.admin.colors")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                printColors(sender);
                break;
            case "testcolors":
                if (!sender.hasPermission("quickchat.admin.colors")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                printTestColors(sender);
                break;
            case "version":
                // This subcommand checks the base admin node rather than a node of its own.
                if (!sender.hasPermission("quickchat.admin")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                printVersion(sender);
                break;
            case "antipopup":
                if (!sender.hasPermission("quickchat.admin.antipopup")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                handleAntiPopup(sender, args);
                break;
            case "mutechat":
                if (!sender.hasPermission("quickchat.admin.mutechat")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                // A player gets the mute GUI and chooses there, while the console has no GUI, so
                // it flips the global mute at once.
                if (sender instanceof Player player) {
                    plugin.getChatManager().openMuteGUI(player);
                } else {
                    // The return value of toggleGlobalChatMute picks the broadcast, with true
                    // sending the muted text. Each getMessage call passes a built-in fallback
                    // text, and the result is colorized before it reaches every online player.
                    if (plugin.getChatManager().toggleGlobalChatMute())
                        plugin.getServer().broadcastMessage(ColorUtils.colorize(plugin.getChatManager().getMessage("broadcast-muted", "&c&l[CHAT] &cGlobal chat has been muted by an administrator.")));
                    else
                        plugin.getServer().broadcastMessage(ColorUtils.colorize(plugin.getChatManager().getMessage("broadcast-unmuted", "&a&l[CHAT] &aGlobal chat has been unmuted.")));
                }
                break;
            case "msgtoggle":
                // With exactly one argument the sender toggles their own setting. With two or
                // more, args[1] names the target and any further arguments are ignored.
                if (args.length == 1) {
                    // Comando solo: toggle propio
                    if (!(sender instanceof Player)) {
                        // Console is turned away here because there is no own setting to flip
                        // without a named player.
                        sender.sendMessage(ColorUtils.colorize("&cSolo jugadores pueden hacer esto sin especificar a otro jugador."));
                        return true;
                    }
                    if (!sender.hasPermission("quickchat.msgtoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    Player player = (Player) sender;
                    // The toggle runs first and the state is read back afterwards, so the status
                    // shows the new value. A muted player sees the status-disabled text, meaning
                    // private messages are now off for them.
                    plugin.getMuteManager().togglePmsMute(player.getUniqueId());
                    String status = plugin.getMuteManager().isPmsMuted(player.getUniqueId()) ?
                            plugin.getMuteManager().getSettings().getString("status-disabled", "&cDisabled") :
                            plugin.getMuteManager().getSettings().getString("status-enabled", "&aEnabled");
                    // The status text from settings is joined to the prefix before colorize runs,
                    // so any & codes in the configured value get converted as well.
                    player.sendMessage(ColorUtils.colorize("&aMensajes privados: " + status));
                } else {
                    // Comando con jugador: toggle de otro jugador (solo admin)
                    if (!sender.hasPermission("quickchat.admin.msgtoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    // Bukkit.getPlayer resolves only online players, so an offline name ends in
                    // the not-found reply.
                    Player target = org.bukkit.Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ColorUtils.colorize("&cJugador no encontrado."));
                        return true;
                    }
                    // Only the sender is told about the change, and the target player receives no
                    // message here.
                    plugin.getMuteManager().togglePmsMute(target.getUniqueId());
                    String status = plugin.getMuteManager().isPmsMuted(target.getUniqueId()) ?
                            plugin.getMuteManager().getSettings().getString("status-disabled", "&cDisabled") :
                            plugin.getMuteManager().getSettings().getString("status-enabled", "&aEnabled");
                    sender.sendMessage(ColorUtils.colorize("&aMensajes privados de " + target.getName() + ": " + status));
                }
                break;
            case "chattoggle":
                // Mirrors msgtoggle step for step but works on the chat mute state, with its own
                // self and admin permission nodes.
                if (args.length == 1) {
                    // Comando solo: toggle propio
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(ColorUtils.colorize("&cSolo jugadores pueden hacer esto sin especificar a otro jugador."));
                        return true;
                    }
                    if (!sender.hasPermission("quickchat.chattoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    Player player = (Player) sender;
                    // The state is read back after the toggle, as in msgtoggle. A muted player
                    // sees the status-disabled text for global chat.
                    plugin.getMuteManager().toggleChatMute(player.getUniqueId());
                    String status = plugin.getMuteManager().isChatMuted(player.getUniqueId()) ?
                            plugin.getMuteManager().getSettings().getString("status-disabled", "&cDisabled") :
                            plugin.getMuteManager().getSettings().getString("status-enabled", "&aEnabled");
                    player.sendMessage(ColorUtils.colorize("&aChat global: " + status));
                } else {
                    // Comando con jugador: toggle de otro jugador (solo admin)
                    if (!sender.hasPermission("quickchat.admin.chattoggle")) {
                        sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                        return true;
                    }
                    Player target = org.bukkit.Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ColorUtils.colorize("&cJugador no encontrado."));
                        return true;
                    }
                    plugin.getMuteManager().toggleChatMute(target.getUniqueId());
                    String status = plugin.getMuteManager().isChatMuted(target.getUniqueId()) ?
                            plugin.getMuteManager().getSettings().getString("status-disabled", "&cDisabled") :
                            plugin.getMuteManager().getSettings().getString("status-enabled", "&aEnabled");
                    sender.sendMessage(ColorUtils.colorize("&aChat global de " + target.getName() + ": " + status));
                }
                break;
            case "announcements":
                if (!sender.hasPermission("quickchat.admin.announcements")) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
                    return true;
                }
                handleAnnouncements(sender, args);
                break;
            case "viewinv":
            case "viewec":
                // Console senders and calls without a snapshot id get no reply at all here, not
                // even the unknown-command message. The pattern binding to player is also what the
                // scheduled task below captures.
                if (!(sender instanceof Player player)) return true;
                // A player who sends no snapshot id gets no reply. args[1] is passed on unchanged
                // as the id, and any extra arguments are ignored.
                if (args.length < 2) return true;
                String snapshotId = args[1];
                // Se ejecuta en el scheduler del jugador que ejecuta el comando
                FoliaUtils.runEntityTask(plugin, player, () -> {
                    // The chat item manager may be null, and in that case the command silently does
                    // nothing. A false return from openSnapshot is what triggers the expired message.
                    if (plugin.getChatItemManager() != null) {
                        if (!plugin.getChatItemManager().openSnapshot(player, snapshotId)) {
                            player.sendMessage(plugin.getChatItemManager().getExpiredMessage());
                        }
                    }
                });
                break;
            default:
                // The {label} placeholder takes the alias the sender typed, so the error names the
                // same command they used.
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.unknown-command").replace("{label}", label));
                break;
        }

        return true;
    }

    /**
     * Sends the help header and one line for each admin subcommand. msgtoggle, chattoggle, viewinv
     * and viewec have no line here.
     */
    private void printHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.reload"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.colors"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.testcolors"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.version"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.antipopup"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.mutechat"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.announcements"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.help.help"));
    }

    /**
     * Each standard color and format line starts with that ChatColor, so the literal code text
     * such as "&c" shows up in its own color. ChatColor.WHITE is then placed before the name.
     * These strings skip ColorUtils, so the & codes stay visible as text.
     */
    private void printColors(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.standard"));

        sender.sendMessage(ChatColor.BLACK + "&0" + ChatColor.WHITE + " Black");
        sender.sendMessage(ChatColor.DARK_BLUE + "&1" + ChatColor.WHITE + " Dark Blue");
        sender.sendMessage(ChatColor.DARK_GREEN + "&2" + ChatColor.WHITE + " Dark Green");
        sender.sendMessage(ChatColor.DARK_AQUA + "&3" + ChatColor.WHITE + " Dark Aqua");
        sender.sendMessage(ChatColor.DARK_RED + "&4" + ChatColor.WHITE + " Dark Red");
        sender.sendMessage(ChatColor.DARK_PURPLE + "&5" + ChatColor.WHITE + " Dark Purple");
        sender.sendMessage(ChatColor.GOLD + "&6" + ChatColor.WHITE + " Gold");
        sender.sendMessage(ChatColor.GRAY + "&7" + ChatColor.WHITE + " Gray");
        sender.sendMessage(ChatColor.DARK_GRAY + "&8" + ChatColor.WHITE + " Dark Gray");
        sender.sendMessage(ChatColor.BLUE + "&9" + ChatColor.WHITE + " Blue");
        sender.sendMessage(ChatColor.GREEN + "&a" + ChatColor.WHITE + " Green");
        sender.sendMessage(ChatColor.AQUA + "&b" + ChatColor.WHITE + " Aqua");
        sender.sendMessage(ChatColor.RED + "&c" + ChatColor.WHITE + " Red");
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "&d" + ChatColor.WHITE + " Light Purple");
        sender.sendMessage(ChatColor.YELLOW + "&e" + ChatColor.WHITE + " Yellow");
        // Here the code and the name both show in white, because the leading color and the reset
        // color are the same.
        sender.sendMessage(ChatColor.WHITE + "&f" + ChatColor.WHITE + " White");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.formats"));
        sender.sendMessage(ChatColor.BOLD + "&l" + ChatColor.WHITE + " Bold");
        sender.sendMessage(ChatColor.ITALIC + "&o" + ChatColor.WHITE + " Italic");
        sender.sendMessage(ChatColor.UNDERLINE + "&n" + ChatColor.WHITE + " Underline");
        sender.sendMessage(ChatColor.STRIKETHROUGH + "&m" + ChatColor.WHITE + " Strikethrough");
        sender.sendMessage(ChatColor.MAGIC + "&k" + ChatColor.WHITE + " Magic");
        // After RESET the code text shows in the default chat color, and the name shows in white.
        sender.sendMessage(ChatColor.RESET + "&r" + ChatColor.WHITE + " Reset");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-format"));

        // Where the server supports hex colors, the examples are sent as preformatted strings that
        // the client renders directly. Otherwise each example uses the closest legacy ChatColor
        // and is labelled as approximated.
        if (plugin.isHexColorsSupported()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-examples"));
            // These strings are sent as-is without ColorUtils, and the readable "&#rrggbb" part is
            // literal text for the reader to copy.
            sender.sendMessage("§x§f§f§0§0§0§0&#ff0000 Red");
            sender.sendMessage("§x§0§0§f§f§0§0&#00ff00 Green");
            sender.sendMessage("§x§0§0§0§0§f§f&#0000ff Blue");
            sender.sendMessage("§x§f§f§0§0§f§f&#ff00ff Magenta");
            sender.sendMessage("§x§f§f§f§f§0§0&#ffff00 Yellow");
            sender.sendMessage("§x§0§0§f§f§f§f&#00ffff Cyan");
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-examples-approx"));
            sender.sendMessage(ChatColor.RED + "&#ff0000 Red (approximated)");
            sender.sendMessage(ChatColor.GREEN + "&#00ff00 Green (approximated)");
            sender.sendMessage(ChatColor.BLUE + "&#0000ff Blue (approximated)");
            sender.sendMessage(ChatColor.LIGHT_PURPLE + "&#ff00ff Magenta (approximated)");
            sender.sendMessage(ChatColor.YELLOW + "&#ffff00 Yellow (approximated)");
            sender.sendMessage(ChatColor.AQUA + "&#00ffff Cyan (approximated)");
        }

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.colors.hex-note"));
    }

    /**
     * Every sample line is passed through ColorUtils.colorize, so this output shows how that
     * method handles hex codes, gradient tags, rainbow tags and mixes of them on the current
     * server. Section labels come from the message manager and are not colorized again here.
     */
    private void printTestColors(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.header"));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.basic-hex"));
        sender.sendMessage(ColorUtils.colorize("  &#ff0000Este es texto rojo"));
        sender.sendMessage(ColorUtils.colorize("  &#00ff00Este es texto verde"));
        sender.sendMessage(ColorUtils.colorize("  &#0080ffEste es texto azul cielo"));
        sender.sendMessage(ColorUtils.colorize("  &#ff6b35Este es texto naranja"));
        sender.sendMessage(ColorUtils.colorize("  &#9b59b6Este es texto púrpura"));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.gradient-label"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:ff0000:00ff00>Gradiente de rojo a verde</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:ff6b35:9b59b6>Gradiente naranja a púrpura</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:00ffff:0080ff>Gradiente cian a azul</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <gradient:ffff00:ff00ff>Gradiente amarillo a magenta</gradient>"));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.rainbow-label"));
        sender.sendMessage(ColorUtils.colorize("  <rainbow>¡Este texto tiene efecto arcoíris!</rainbow>"));
        sender.sendMessage(ColorUtils.colorize("  <rainbow>ABCDEFGHIJKLMNOPQRSTUVWXYZ</rainbow>"));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.advanced-label"));
        // The mixed samples put gradient and rainbow spans next to plain hex codes and a bold
        // code, so they show whether the spans interfere with the colors around them.
        sender.sendMessage(ColorUtils.colorize("  <gradient:ff0000:ffff00>SERVIDOR</gradient> &#8c8c8c| <rainbow>¡Bienvenido!</rainbow>"));
        sender.sendMessage(ColorUtils.colorize("  &#ff6b35Hola &#ffffff<gradient:00ffff:0080ff>jugador</gradient>&#ffffff!"));
        sender.sendMessage(ColorUtils.colorize("  &#ff0000&l[ADMIN] &#ffffff<gradient:ffaa00:ff6b35>Mensaje importante</gradient>"));
        sender.sendMessage(ColorUtils.colorize("  <rainbow>Texto arcoíris simple</rainbow> &#ffffff- sin conflictos"));
        sender.sendMessage("");

        // The closing note depends on the same hex-support flag as printColors, so both commands
        // report the same capability.
        if (plugin.isHexColorsSupported()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.server-support"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.testcolors.server-approx"));
        }

        // Ends with the statistics text from ColorUtils, which reflects the colorize calls made up
        // to this point, including the samples above.
        sender.sendMessage(ColorUtils.colorize("&#ffffff📊 " + ColorUtils.getCacheStats()));
    }

    /**
     * Builds a report in this order: plugin version and author, the server info from ColorUtils,
     * feature lines chosen by hex support, PlaceholderAPI and LuckPerms availability, and then
     * color cache statistics.
     */
    private void printVersion(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.header"));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.plugin-label").replace("{version}", plugin.getDescription().getVersion()));
        // Only the first entry of the author list fills {author}.
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.author-label").replace("{author}", plugin.getDescription().getAuthors().get(0)));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.server-info-label"));
        sender.sendMessage(ColorUtils.colorize("  &#ffffff" + ColorUtils.getServerVersionInfo()));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.features-label"));
        if (plugin.isHexColorsSupported()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.hex-native"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.gradients"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.rainbow"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.hex-approx"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.gradients-approx"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.rainbow-approx"));
        }

        if (plugin.isPlaceholderApiEnabled()) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.papi-success"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.papi-fail"));
        }

        // LuckPerms counts as present when the plugin holds a non-null handle to it.
        if (plugin.getLuckPerms() != null) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.luckperms-success"));
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.luckperms-fail"));
        }
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.cache-stats"));
        sender.sendMessage(ColorUtils.colorize("  &#ffffff" + ColorUtils.getCacheStats()));
        sender.sendMessage("");

        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.version.test-hint"));
    }

    /**
     * With no second argument, or with info or status, the status report is shown. Any word other
     * than reload, clear or clearcache falls through to the help, the same as an explicit "help".
     */
    private void handleAntiPopup(CommandSender sender, String[] args) {
        if (args.length == 1) {
            printAntiPopupStatus(sender);
            return;
        }

        switch (args[1].toLowerCase()) {
            case "info":
            case "status":
                printAntiPopupStatus(sender);
                break;

            case "reload":
                // The anti-popup manager may be null, so each action checks for it and replies
                // not-available instead of calling it.
                if (plugin.getAntiPopupManager() != null) {
                    plugin.getAntiPopupManager().reload();
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.reload-success"));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.not-available"));
                }
                break;

            case "clear":
            case "clearcache":
                if (plugin.getAntiPopupManager() != null) {
                    plugin.getAntiPopupManager().clearCache();
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.clear-success"));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.not-available"));
                }
                break;

            case "help":
                printAntiPopupHelp(sender);
                break;

            default:
                printAntiPopupHelp(sender);
                break;
        }
    }

    /**
     * Reports whether anti-popup is enabled and compatible, along with the manager's system info,
     * the configured process delay and the feature lines. When the manager is null, it instead
     * points the sender to the config. The more-help footer is sent in both cases.
     */
    private void printAntiPopupStatus(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.header"));
        sender.sendMessage("");

        if (plugin.getAntiPopupManager() != null) {
            String status = plugin.getAntiPopupManager().isEnabled()
                    ? plugin.getMessageManager().getMessage("commands.qchat.antipopup.enabled")
                    : plugin.getMessageManager().getMessage("commands.qchat.antipopup.disabled");
            // The status and compatibility texts are appended straight after their label messages,
            // so any spacing has to come from the message files.
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.status-label") + status);

            String compatibility = plugin.getAntiPopupManager().isCompatibleVersion()
                    ? plugin.getMessageManager().getMessage("commands.qchat.antipopup.compatible")
                    : plugin.getMessageManager().getMessage("commands.qchat.antipopup.incompatible");
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.compatibility-label") + compatibility);

            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.system-info-label"));
            sender.sendMessage(ColorUtils.colorize("  &#ffffff" + plugin.getAntiPopupManager().getSystemInfo()));

            // The delay is read in ticks with a default of 20, and seconds are worked out as ticks
            // / 20.0. The default gives 1.0 seconds, and a delay of 30 gives 1.5.
            long delay = plugin.getConfig().getLong("anti-popup.advanced.process-delay", 20L);
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.process-delay").replace("{ticks}", String.valueOf(delay)).replace("{seconds}", String.valueOf(delay / 20.0)));
            sender.sendMessage("");

            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.features-label"));
            // The enabled branch lists what the system does. The disabled branch adds a version
            // warning only when the manager reports that it is incompatible.
            if (plugin.getAntiPopupManager().isEnabled()) {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-block"));
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-disable"));
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-intercept"));
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-compatible"));
            } else {
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-disabled"));
                if (!plugin.getAntiPopupManager().isCompatibleVersion()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.feature-incompatible-version"));
                }
            }
        } else {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.not-available"));
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.check-config"));
        }

        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.more-help"));
    }

    /**
     * Sends fixed lines only, with no calls to the anti-popup manager, so it works even when that
     * manager is null.
     */
    private void printAntiPopupHelp(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.header"));
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.info"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.detailed-info"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.reload"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.clear"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.show-help"));
        sender.sendMessage("");
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-header"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-1"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-2"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-3"));
        sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.antipopup.help.desc-4"));
    }

    /**
     * A bare call or "status" shows the summary, while next, toggle and list act on the manager.
     * Any other word sends the announcements help message.
     */
    private void handleAnnouncements(CommandSender sender, String[] args) {
        // Every announcements subcommand, including the bare status view, needs the announcement
        // manager, so this check returns before anything dereferences it.
        if (plugin.getAnnouncementManager() == null) {
            sender.sendMessage(ColorUtils.colorize("&cAnnouncements manager is not loaded."));
            return;
        }

        if (args.length == 1) {
            printAnnouncementsStatus(sender);
            return;
        }

        switch (args[1].toLowerCase()) {
            case "status":
                printAnnouncementsStatus(sender);
                break;

            case "next":
                // The success message is sent right after broadcastNow returns, with nothing
                // checked in between.
                plugin.getAnnouncementManager().broadcastNow();
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.broadcast-success"));
                break;

            case "toggle":
                // The state is read back after toggle, so the reply names the new state.
                plugin.getAnnouncementManager().toggle();
                if (plugin.getAnnouncementManager().isEnabled()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.toggled-on"));
                } else {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.toggled-off"));
                }
                break;

            case "list":
                sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.list-header"));
                // Only the values of this map are used. Keys are ignored, and the list is numbered
                // in the order the map's values() returns.
                Map<?, AnnouncementManager.Announcement> messages = plugin.getAnnouncementManager().getMessages();
                if (messages.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().getMessage("commands.qchat.announcements.list-empty"));
                } else {
                    // Numbering starts at 1 and goes up once per announcement, so the third entry
                    // shows {index} as 3.
                    int index = 1;
                    for (AnnouncementManager.Announcement entry : messages.values()) {
                        // An announcement with no lines shows an empty preview instead of failing
                        // on get(0).
                        String preview = entry.lines.isEmpty() ? "" : entry.lines.get(0);
                        // Lines longer than 40 characters are cut to their first 37 plus "...", so
                        // a 50-character line becomes exactly 40 characters, and a 40-character
                        // line is left as it is. Color codes in the raw line count toward this
                        // length, because the cut happens before colorize.
                        if (preview.length() > 40) {
                            preview = preview.substring(0, 37) + "...";
                        }
                        // Placeholders are filled before colorize runs, so color codes inside the
                        // preview are converted along with the template's own.
                        sender.sendMessage(ColorUtils.colorize(
                                plugin.getMessageManager().getMessage("commands.qchat.announcements.list-entry")
                                        .replace("{index}", String.valueOf(index))
                                        .replace("{preview}", preview)
                        ));
                        index++;
                    }
                }
                break;

            default:
                sender.sendMessage(ColorUtils.colorize(plugin.getMessageManager().getMessage("commands.qchat.announcements.help")));
                break;
        }
    }

    /**
     * Called only after handleAnnouncements has checked that the manager is not null. The
     * hardcoded &a and &c status text is converted to color because colorize runs after {status}
     * is replaced.
     */
    private void printAnnouncementsStatus(CommandSender sender) {
        String status = plugin.getAnnouncementManager().isEnabled() ? "&aEnabled" : "&cDisabled";
        int count = plugin.getAnnouncementManager().getMessageCount();
        int interval = plugin.getAnnouncementManager().getInterval();
        sender.sendMessage(ColorUtils.colorize(
                plugin.getMessageManager().getMessage("commands.qchat.announcements.status")
                        .replace("{status}", status)
                        .replace("{count}", String.valueOf(count))
                        .replace("{interval}", String.valueOf(interval))
        ));
    }

    /**
     * Completion is the same for every sender, and permissions are checked only when the command
     * runs.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>(Arrays.asList(
                    "reload", "help", "colors", "testcolors", "version", "antipopup",
                    "mutechat", "msgtoggle", "chattoggle", "announcements",
                    "viewinv", "viewec"
            ));
            // The typed prefix is lowercased and all candidates are lowercase, so "RE" offers
            // reload. An empty first argument matches every subcommand.
            return subcommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Only antipopup and announcements have second-level words. Every other case returns the
        // empty list below, and an empty list, unlike null, stops Bukkit from suggesting online
        // player names, so msgtoggle and chattoggle get no name suggestions.
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("antipopup")) {
                List<String> antiPopupSubs = Arrays.asList(
                        "info", "status", "reload", "clear", "clearcache", "help"
                );
                return antiPopupSubs.stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            if (args[0].equalsIgnoreCase("announcements")) {
                List<String> subs = Arrays.asList("status", "next", "list", "toggle");
                return subs.stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        return new ArrayList<>();
    }
}
