// Stand-in for the PlaceholderAPI plug-in itself; its static API is me.clip.placeholderapi.PlaceholderAPI.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiPlugin extends JavaPlugin {
}
