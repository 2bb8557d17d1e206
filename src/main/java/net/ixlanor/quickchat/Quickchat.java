/*
 * Bootstraps the chat plugin: onEnable loads the config, detects optional integrations, requires
 * LuckPerms, builds the managers and storage backend, registers chat, private-message, menu and
 * join/quit listeners and commands, then prints a status banner. Chat handling is bound at runtime
 * to either Paper's AsyncChatEvent or Spigot's AsyncPlayerChatEvent. The choice depends on whether
 * that class loads and on a config flag, and it is redone on every reload. The plugin object keeps
 * every manager in fields and exposes them through getters. onDisable and reload null-check most
 * of them, because enabling can stop early and leave later fields unset.
 */
package net.ixlanor.quickchat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bstats.bukkit.Metrics;
import net.ixlanor.quickchat.events.PrivateMessageEvent;
import net.ixlanor.quickchat.listeners.ChatSettingsMenuListener;
import net.ixlanor.quickchat.listeners.ColorMenuClickListener;
import net.ixlanor.quickchat.listeners.GlobalListener;
import net.ixlanor.quickchat.listeners.JoinMessageMenuClickListener;
import net.ixlanor.quickchat.listeners.LegacyChatListener;
import net.ixlanor.quickchat.listeners.MuteMenuClickListener;
import net.ixlanor.quickchat.listeners.PaperChatListener;
import net.ixlanor.quickchat.listeners.PlayerJoinQuitListener;
import net.ixlanor.quickchat.listeners.PrivateMessageListener;
import net.ixlanor.quickchat.placeholders.QuickchatExpansion;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.storage.MysqlStorage;
import net.ixlanor.quickchat.storage.SqliteStorage;
import net.ixlanor.quickchat.storage.StorageProvider;
import net.ixlanor.quickchat.storage.YamlStorageProvider;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.BroadcastCommand;
import unnamed.ChatBubbleManager;
import unnamed.ChatColorMenu;
import unnamed.ChatConfig;
import unnamed.ChatFormatter;
import unnamed.ChatItemManager;
import unnamed.ChatMuteManager;
import unnamed.ChatSettingsCommand;
import unnamed.ClearChatCommand;
import unnamed.ColorMenuCommand;
import unnamed.DiscordChatBridge;
import unnamed.IgnoreCommand;
import unnamed.IgnoreManager;
import unnamed.JoinMessageManager;
import unnamed.JoinMessageMenuCommand;
import unnamed.MentionHandler;
import unnamed.MessageManager;
import unnamed.MuteChatCommand;
import unnamed.MuteManager;
import unnamed.AnnouncementManager;
import unnamed.AntiPopup;
import unnamed.PlayerBossBars;
import unnamed.PlayerTaskCommand;
import unnamed.PrivateMessageManager;
import unnamed.QuickchatCommand;
import unnamed.ReplyCommand;
import unnamed.SpyCommand;
import unnamed.StaffChatCommand;
import unnamed.StaffChatManager;
import unnamed.WorldIsolationManager;

public final class Quickchat extends JavaPlugin {

    /**
     * Static handle set as the first step of onEnable; it stays null until the server enables the
     * plugin.
     */
    private static Quickchat instance;
    private ChatConfig configManager;
    private ChatFormatter formatManager;
    private PrivateMessageManager privateMessageManager;
    private IgnoreManager ignoreManager;
    private ChatMuteManager chatManager;
    private AntiPopup antiPopupManager;
    private ChatColorMenu chatColorsManager;
    /**
     * Holds the LuckPerms API from the services manager; it can stay null even when the LuckPerms
     * plugin is present, if no provider is registered.
     */
    private LuckPerms luckPerms;
    private boolean placeholderApiEnabled;
    /**
     * Current Spigot-path listener object; both of its registrations (the recording one and the
     * real one) hang off it, so unregistering it removes both.
     */
    private LegacyChatListener chatListener;
    private PaperChatListener paperChatListener;
    /**
     * True only when Paper's AsyncChatEvent class can be loaded; registerPaperChatListener resets
     * it to false on a failed registration, which also changes the banner's Env and Event text.
     */
    private boolean paperEventAvailable;
    /**
     * Filled once by detectHexSupport during onEnable and never recomputed on reload.
     */
    private boolean hexColorsSupported;
    private DiscordChatBridge discordSrvManager;
    private MentionHandler mentionHandler;
    private ChatItemManager chatItemManager;
    private MessageManager messageManager;
    private StorageProvider storageProvider;
    private StaffChatManager staffChatManager;
    private PlayerBossBars playerBossBars;
    private MuteManager muteManager;
    private WorldIsolationManager worldIsolationManager;
    private RedisManager redisManager;
    private AnnouncementManager announcementManager;
    private ChatBubbleManager chatBubbleManager;
    private JoinMessageManager joinMessageManager;
    // Mapa para almacenar los mensajes originales mientras se procesan los eventos
    private final Map<AsyncPlayerChatEvent, String> eventMessages = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the live synchronized map, not a copy; callers that iterate it must synchronize on
     * it themselves.
     */
    public Map<AsyncPlayerChatEvent, String> getEventMessages() {
        return eventMessages;
    }

    @Override
    public void onEnable() {
        // Set before anything else so managers built below can reach the plugin through
        // getInstance during their constructors.
        instance = this;

        // Save default config and load it
        saveDefaultConfig();
        // Forces the config to be reread from disk after saveDefaultConfig has possibly just
        // written it.
        reloadConfig();

        // Initialize config manager first (needed by other managers)
        this.configManager = new ChatConfig(this);

        // Initialize world isolation manager (after config manager)
        this.worldIsolationManager = new WorldIsolationManager(this);

        // Check for PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Only presence is checked here, not whether PlaceholderAPI is enabled; this flag
            // later decides whether the expansion is registered.
            this.placeholderApiEnabled = true;
        } else {
            this.placeholderApiEnabled = false;
        }

        // Check for DiscordSRV
        if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            try {
                // A failed hook is logged and leaves discordSrvManager null; the plugin keeps
                // running and the banner shows DiscordSRV in red.
                this.discordSrvManager = new DiscordChatBridge();
            } catch (Exception e) {
                getLogger().severe("Failed to hook into DiscordSRV!");
                e.printStackTrace();
            }
        }

        // Check for LuckPerms
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
                if (provider != null) {
                    this.luckPerms = provider.getProvider();
                }
            } catch (Exception e) {
                getLogger().severe("Failed to hook into LuckPerms!");
                e.printStackTrace();
                // LuckPerms is mandatory: on failure the plugin disables itself and returns, so
                // every manager below stays null, which is why onDisable guards each one.
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }
        } else {
            getLogger().severe("LuckPerms not found! This plugin requires LuckPerms to function.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize managers
        this.chatItemManager = new ChatItemManager(this);
        // These managers are built after configManager and the LuckPerms hook, since they receive
        // the plugin and may read either during construction.
        this.formatManager = new ChatFormatter(this);
        this.ignoreManager = new IgnoreManager(this);
        this.privateMessageManager = new PrivateMessageManager(this);
        this.chatManager = new ChatMuteManager(this);
        this.antiPopupManager = new AntiPopup(this);
        this.messageManager = new MessageManager(this);
        this.staffChatManager = new StaffChatManager(this);
        this.playerBossBars = new PlayerBossBars(this);
        this.muteManager = new MuteManager(this);
        this.announcementManager = new AnnouncementManager(this);
        this.chatBubbleManager = new ChatBubbleManager(this);

        // Initialize storage provider
        String storageType = configManager.getString("storage.type", "YAML").toUpperCase();
        // Matching is case-insensitive through toUpperCase, so "sqlite" picks SQLite; any value
        // other than SQLITE or MYSQL, including a typo, falls back to YAML storage.
        if (storageType.equals("SQLITE")) {
            this.storageProvider = new SqliteStorage(this);
        } else if (storageType.equals("MYSQL")) {
            this.storageProvider = new MysqlStorage(this);
        } else {
            this.storageProvider = new YamlStorageProvider(this);
        }
        // Storage is initialised before any listener is registered, so join/quit and chat handlers
        // registered below find it ready.
        this.storageProvider.init();

        // Check if Paper's AsyncChatEvent is available
        try {
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            // Must be decided before registerChatListener runs, since that method reads this flag
            // to choose the event type.
            this.paperEventAvailable = true;
        } catch (ClassNotFoundException e) {
            this.paperEventAvailable = false;
        }

        // Register chat listener based on available API and config
        registerChatListener();

        // Register private message listener with configured priority
        registerPrivateMessageListener(new PrivateMessageListener(this), PrivateMessageEvent.class);
        
        // Register player join/quit listener for storage
        PlayerJoinQuitListener joinQuitListener = new PlayerJoinQuitListener(this);
        // The join/quit listener uses the default handler priority, unlike chat and private
        // messages, whose priority comes from config.
        getServer().getPluginManager().registerEvents(joinQuitListener, this);

        // Register commands
        QuickchatCommand mainCommand = new QuickchatCommand(this);
        getCommand("quickchat").setExecutor(mainCommand);
        getCommand("quickchat").setTabCompleter(mainCommand);

        ReplyCommand replyCommand = new ReplyCommand(this);
        getCommand("msg").setExecutor(replyCommand);
        getCommand("msg").setTabCompleter(replyCommand);
        getCommand("r").setExecutor(replyCommand);
        getCommand("r").setTabCompleter(replyCommand);

        getCommand("staffchat").setExecutor(new StaffChatCommand(this));

        ChatSettingsCommand chatSettingsCommand = new ChatSettingsCommand(this);
        getCommand("chatsettings").setExecutor(chatSettingsCommand);
        getServer().getPluginManager().registerEvents(new ChatSettingsMenuListener(this), this);

        getCommand("mutechat").setExecutor(new MuteChatCommand(this));
        getCommand("clearchat").setExecutor(new ClearChatCommand(this));
        
        SpyCommand spyCmd = new SpyCommand(this);
        getCommand("spy").setExecutor(spyCmd);
        getCommand("spy").setTabCompleter(spyCmd);

        IgnoreCommand ignoreCmd = new IgnoreCommand(this);
        getCommand("ignore").setExecutor(ignoreCmd);
        getCommand("ignore").setTabCompleter(ignoreCmd);
        getCommand("unignore").setExecutor(ignoreCmd);
        getCommand("unignore").setTabCompleter(ignoreCmd);

        // Register color menu
        this.chatColorsManager = new ChatColorMenu(this);
        getCommand("chatcolors").setExecutor(new ColorMenuCommand(this));

        getServer().getPluginManager().registerEvents(new ColorMenuClickListener(this), this);

        // Register join message menu
        this.joinMessageManager = new JoinMessageManager(this);
        getCommand("joinmessage").setExecutor(new JoinMessageMenuCommand(this));
        getServer().getPluginManager().registerEvents(new JoinMessageMenuClickListener(this), this);
        
        getServer().getPluginManager().registerEvents(new MuteMenuClickListener(this), this);
        getServer().getPluginManager().registerEvents(new GlobalListener(), this);
        
        // Commands looked up with getCommand must also be declared in the plugin descriptor; an
        // undeclared name returns null and the setExecutor call throws.
        getCommand("qcview").setExecutor(new PlayerTaskCommand(this));

        // Initialize mention handler
        this.mentionHandler = new MentionHandler(this);

        // Register say command
        BroadcastCommand broadcastCmd = new BroadcastCommand(this);
        getCommand("say").setExecutor(broadcastCmd);
        getCommand("say").setTabCompleter(replyCommand);

        // Detect if the current version supports hex colors (1.16+)
        try {
            // Any exception while reading or parsing the server version string counts as no hex
            // support.
            hexColorsSupported = detectHexSupport(Bukkit.getServer().getVersion());
        } catch (Exception e) {
            hexColorsSupported = false;
        }

        // Initialize Redis
        this.redisManager = new RedisManager(this);
        // Redis is started after listeners and commands are in place; the banner below reads its
        // enabled state and server id.
        this.redisManager.init();

        // Register PlaceholderAPI expansion
        if (placeholderApiEnabled) {
            new QuickchatExpansion(this).register();
        }

        // Initialize bStats metrics
        int pluginId = 28831;
        // The bStats plugin id is passed to the Metrics constructor, which starts metrics
        // collection for this plugin.
        new Metrics(this, pluginId);

        sendStartupBanner();
    }

    private void sendStartupBanner() {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        String version = getDescription().getVersion();
        // Legacy section-sign color codes give the bracketed, colored console prefix used on every
        // banner line.
        String prefix = "\u00A78[\u00A7bQuickchat\u00A78] \u00A7f";

        console.sendMessage("\u00A77 ");
        console.sendMessage(prefix + "Starting v" + version + " \u00A77(Author: \u00A7bSam_Example\u00A77)");
        
        // Keeps only the text before the first dash, so "1.20.1-R0.1-SNAPSHOT" becomes "1.20.1".
        String bVersion = Bukkit.getBukkitVersion().split("-")[0];
        // Paper detection takes precedence; Folia is only checked when Paper's chat event class is
        // absent, and anything else is shown as Spigot.
        String env = paperEventAvailable ? "\u00A7aPaper" : (FoliaUtils.isFolia() ? "\u00A7aFolia" : "\u00A7eSpigot");
        String storage = "\u00A7a" + configManager.getString("storage.type", "YAML").toUpperCase();
        String hex = hexColorsSupported ? "\u00A7aYES" : "\u00A7cNO";
        // Repeats the condition used by registerChatListener, so it reports the chat event
        // actually bound; after a Paper fallback paperEventAvailable is false and this shows the
        // Spigot event.
        String event = (paperEventAvailable && configManager.getBoolean("event-priority.use-paper-event", false))
                ? "\u00A7aAsyncChatEvent \u00A77(Paper)"
                : "\u00A7eAsyncPlayerChatEvent \u00A77(Spigot)";

        console.sendMessage(prefix + "\u00A77Env: " + env + " " + bVersion + " \u00A78| \u00A77Event: " + event + " \u00A78| \u00A77Hex: " + hex + " \u00A78| \u00A77Storage: " + storage);

        StringBuilder integrations = new StringBuilder();
        integrations.append(placeholderApiEnabled ? "\u00A7aPlaceholderAPI" : "\u00A7cPlaceholderAPI");
        integrations.append("\u00A78, ");
        integrations.append(luckPerms != null ? "\u00A7aLuckPerms" : "\u00A7cLuckPerms");
        integrations.append("\u00A78, ");
        integrations.append(discordSrvManager != null ? "\u00A7aDiscordSRV" : "\u00A7cDiscordSRV");
        console.sendMessage(prefix + "\u00A77Integrations: " + integrations.toString());

        List<String> modules = new ArrayList<>();
        if (configManager.getBoolean("mentions.enabled", true)) modules.add("Mentions");
        // ChatColors is listed whenever its manager object exists, whereas most other modules are
        // listed only from their config flags.
        if (chatColorsManager != null) modules.add("ChatColors");
        if (configManager.getBoolean("bossbar.enabled", false)) modules.add("BossBar");
        if (configManager.getBoolean("staffchat.enabled", true)) modules.add("StaffChat");
        if (configManager.getBoolean("anti-popup.enabled", true)) modules.add("AntiPopup");
        if (configManager.getBoolean("private-messages.enabled", true)) modules.add("PrivateMessages");
        if (worldIsolationManager != null && worldIsolationManager.isEnabled()) {
            modules.add("WorldIsolation(" + worldIsolationManager.getIsolatedWorldCount() + ")");
        }
        if (redisManager != null && redisManager.isEnabled()) {
            modules.add("Redis(" + redisManager.getServerId() + ")");
        }
        if (joinMessageManager != null && joinMessageManager.isEnabled()) modules.add("JoinMessages");

        // The Modules line is skipped entirely when nothing is enabled, rather than printed empty.
        if (!modules.isEmpty()) {
            console.sendMessage(prefix + "\u00A77Modules: \u00A7a" + String.join("\u00A78, \u00A7a", modules));
        }

        console.sendMessage(prefix + "\u00A7aPlugin enabled successfully! \uD83D\uDE80");
        console.sendMessage("\u00A77 ");
    }

    @Override
    public void onDisable() {
        // Each shutdown step is null-guarded because onEnable may have returned at the LuckPerms
        // check before these managers were created.
        if (ignoreManager != null) ignoreManager.saveIgnoredPlayers();
        if (storageProvider != null) this.storageProvider.close();
        if (chatManager != null) chatManager.saveChatSettings();
        if (playerBossBars != null) playerBossBars.clearAll();
        if (redisManager != null) redisManager.shutdown();
        
        if (announcementManager != null) announcementManager.stopTimer();
        if (chatBubbleManager != null) chatBubbleManager.shutdown();
        
        // Cancel all tasks
        try {
            // Any exception while cancelling scheduled tasks is swallowed so the disable message
            // is still logged.
            Bukkit.getScheduler().cancelTasks(this);
        } catch (Exception ignored) {}
        getLogger().info("Quickchat has been disabled!");
    }

    /**
     * Safe to call repeatedly: any listener from an earlier call is unregistered before the new
     * one is bound, so a reload never leaves duplicate chat handlers.
     */
    public void registerChatListener() {
        if (chatListener != null) {
            HandlerList.unregisterAll(chatListener);
        }
        if (paperChatListener != null) {
            HandlerList.unregisterAll(paperChatListener);
        }

        // Priority is read fresh from config on each call, which lets reload change chat priority
        // without a restart.
        EventPriority priority = configManager.getEventPriority("chat");
        boolean usePaperEvent = paperEventAvailable && configManager.getBoolean("event-priority.use-paper-event", false);

        if (usePaperEvent) {
            registerPaperChatListener(priority);
        } else {
            registerSpigotChatListener(priority);
        }
    }

    /**
     * Binds LegacyChatListener through executor lambdas instead of annotations, so the priority
     * can come from config at runtime.
     */
    private void registerSpigotChatListener(EventPriority priority) {
        chatListener = new LegacyChatListener(this);

        // Register a dummy listener first to store the original message; it is registered under
        // chatListener so the next registerChatListener unregisters it too
        Bukkit.getPluginManager().registerEvent(
                AsyncPlayerChatEvent.class,
                chatListener,
                EventPriority.LOWEST,
                (listener, event) -> {
                    // Running at LOWEST makes this the earliest handler for this plugin, so the
                    // recorded text is the player's message before this plugin's higher-priority
                    // handlers change it.
                    if (event instanceof AsyncPlayerChatEvent) {
                        AsyncPlayerChatEvent chatEvent = (AsyncPlayerChatEvent) event;
                        // The map is weak-keyed, so entries vanish once the event object is
                        // garbage collected, and nothing here removes them explicitly.
                        eventMessages.put(chatEvent, chatEvent.getMessage());
                    }
                },
                this
        );

        // Now register the real listener
        Bukkit.getPluginManager().registerEvent(
                AsyncPlayerChatEvent.class,
                chatListener,
                priority,
                (listener, event) -> {
                    // The instanceof check filters out subclasses or other events the executor
                    // could receive before casting.
                    if (event instanceof AsyncPlayerChatEvent) {
                        ((LegacyChatListener) listener).onPlayerChat((AsyncPlayerChatEvent) event);
                    }
                },
                this
        );
    }

    /**
     * Loads the Paper event class by name at runtime instead of referencing it directly in the
     * registerEvent call.
     */
    private void registerPaperChatListener(EventPriority priority) {
        try {
            // Initialize paperChatListener first
            paperChatListener = new PaperChatListener(this);
            
            // Register the event using Bukkit's event system
            Class<?> eventClass = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            Bukkit.getPluginManager().registerEvent(
                eventClass.asSubclass(Event.class),
                paperChatListener,
                priority,
                (listener, event) -> {
                    // isInstance guards the cast because the executor receives a generic Event.
                    if (eventClass.isInstance(event)) {
                        ((PaperChatListener) listener).onChat((AsyncChatEvent) event);
                    }
                },
                this
            );
        } catch (Exception e) {
            // Any failure, such as the class not loading, switches this session to the Spigot path
            // and clears paperEventAvailable, so later reloads also take the Spigot path.
            getLogger().warning("Failed to register Paper chat listener, falling back to Spigot: " + e.getMessage());
            paperEventAvailable = false;
            registerSpigotChatListener(priority);
        }
    }

    /**
     * Registers any listener for the given event type by finding a method named onEvent that takes
     * exactly that event type and calling it reflectively.
     */
    public <T extends Event> void registerPrivateMessageListener(Listener listener, Class<T> eventClass) {
        // Priority is fixed at registration time; reload does not call this method again, so a
        // changed private-message priority is not applied by reload.
        EventPriority priority = configManager.getPrivateMessageEventPriority();
        Bukkit.getPluginManager().registerEvent(
                eventClass,
                listener,
                priority,
                (l, event) -> {
                    // The lookup runs on every dispatched event, and getDeclaredMethod only finds
                    // onEvent declared on the listener's own class, not one it inherits.
                    if (eventClass.isInstance(event)) {
                        try {
                            // Get the event handling method using reflection
                            Method eventHandler = listener.getClass().getDeclaredMethod("onEvent", eventClass);
                            // setAccessible lets a private or package-private onEvent be invoked
                            // from here.
                            eventHandler.setAccessible(true);
                            // Invoke the method with the event instance
                            eventHandler.invoke(listener, eventClass.cast(event));
                        } catch (Exception e) {
                            // Reflection errors, and any exception thrown inside onEvent, are
                            // logged and swallowed, so a failing handler does not stop the event
                            // from continuing to other listeners.
                            getLogger().severe("Error al manejar evento de mensaje privado: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },
                this
        );
    }

    /**
     * The config is reloaded first so every manager's reload below reads the new values.
     */
    public void reload() {
        configManager.reloadConfig();

        // Reload all managers
        if (chatItemManager != null) chatItemManager.reload();
        // formatManager has no null guard, unlike most others; it is set whenever onEnable got
        // past the LuckPerms check.
        formatManager.loadFormats(); // Asegurarse de recargar los formatos
        
        // Re-registrar el listener de chat con la nueva prioridad
        registerChatListener();
        // Some managers are not refreshed here: storage, staff chat and the DiscordSRV bridge keep
        // their state from startup.
        if (antiPopupManager != null) antiPopupManager.reload();
        if (chatColorsManager != null) chatColorsManager.reload();
        if (ignoreManager != null) ignoreManager.reload();
        if (mentionHandler != null) mentionHandler.reload();
        if (playerBossBars != null) playerBossBars.reload();
        if (messageManager != null) messageManager.reload();
        if (worldIsolationManager != null) worldIsolationManager.reload();
        if (redisManager != null) redisManager.reload();
        if (announcementManager != null) announcementManager.reload();
        if (privateMessageManager != null) privateMessageManager.reloadConfig();
        if (chatManager != null) chatManager.reload();
        if (muteManager != null) muteManager.reloadSettings();
        if (joinMessageManager != null) joinMessageManager.reload();
        if (chatBubbleManager != null) chatBubbleManager.reloadSettings();

        // The reload message is logged only when debug is enabled in config.
        if (configManager.isDebugEnabled()) {
            getLogger().info("Quickchat has been reloaded!");
        }
    }

    // Detect if the current version supports hex colors (1.16+)
    private boolean detectHexSupport(String version) {
        // Try to parse version like "git-Paper-473 (MC: 1.20.1)"
        Matcher matcher = Pattern.compile("MC:\\s*(\\d+)\\.(\\d+)").matcher(version);
        if (matcher.find()) {
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            return major > 1 || (major == 1 && minor >= 16);
        }
        // fallback: check the version string for pre-1.16 versions
        return !(version.contains("1.8") || version.contains("1.9") || version.contains("1.10")
                || version.contains("1.11") || version.contains("1.12") || version.contains("1.13")
                || version.contains("1.14") || version.contains("1.15"));
    }

    /**
     * Returns null before onEnable has run.
     */
    public static Quickchat getInstance() {
        return instance;
    }

    public ChatConfig getConfigManager() {
        return configManager;
    }

    public ChatFormatter getFormatManager() {
        return formatManager;
    }

    public PrivateMessageManager getPrivateMessageManager() {
        return privateMessageManager;
    }

    public IgnoreManager getIgnoreManager() {
        return ignoreManager;
    }

    public ChatMuteManager getChatManager() {
        return chatManager;
    }

    public AnnouncementManager getAnnouncementManager() {
        return announcementManager;
    }

    public AntiPopup getAntiPopupManager() {
        return antiPopupManager;
    }

    public ChatColorMenu getChatColorsManager() {
        return chatColorsManager;
    }

    /**
     * Can return null even though enabling requires the LuckPerms plugin, if no LuckPerms service
     * provider was registered.
     */
    public LuckPerms getLuckPerms() {
        return luckPerms;
    }

    /**
     * Reflects only whether PlaceholderAPI was present at enable time; it is not rechecked on
     * reload.
     */
    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }

    /**
     * Computed once in onEnable from the server version string.
     */
    public boolean isHexColorsSupported() {
        return hexColorsSupported;
    }

    /**
     * Null when DiscordSRV was not enabled at startup or when creating the bridge threw an
     * exception.
     */
    public DiscordChatBridge getDiscordSrvManager() {
        return discordSrvManager;
    }

    public MentionHandler getMentionHandler() {
        return mentionHandler;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ChatItemManager getChatItemManager() {
        return chatItemManager;
    }

    /**
     * Set to the SQLite, MySQL or YAML backend according to storage.type at enable time; reload
     * does not switch the backend.
     */
    public StorageProvider getStorageProvider() {
        return storageProvider;
    }

    public StaffChatManager getStaffChatManager() {
        return staffChatManager;
    }

    public MuteManager getMuteManager() {
        return muteManager;
    }

    /**
     * Built right after the config manager, before the LuckPerms check, so it can be set even when
     * enabling stopped early.
     */
    public WorldIsolationManager getWorldIsolationManager() {
        return worldIsolationManager;
    }

    /**
     * Null when onEnable stopped at the LuckPerms check; otherwise created and initialised near
     * the end of onEnable.
     */
    public RedisManager getRedisManager() {
        return redisManager;
    }

    public ChatBubbleManager getChatBubbleManager() {
        return chatBubbleManager;
    }

    /**
     * Created during command registration; the banner lists JoinMessages only when this manager
     * reports itself enabled.
     */
    public JoinMessageManager getJoinMessageManager() {
        return joinMessageManager;
    }
}
