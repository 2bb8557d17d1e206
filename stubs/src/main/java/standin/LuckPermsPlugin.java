// Stand-in for the LuckPerms plug-in: provides the real net.luckperms.api LuckPerms service, answering
// the members Quickchat calls (each player's primary group, "default" unless set from the console;
// groups with an optional display name).
package standin;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {
    private final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    private final Map<String, String> displayNames = new ConcurrentHashMap<>();

    /** Sets a player's primary group and, when given, the group's display name. */
    public void setGroup(UUID player, String group, String displayName) {
        primaryGroups.put(player, group);
        if (displayName != null) displayNames.put(group, displayName);
    }

    @Override
    public void onEnable() {
        // Every UUID gives a user, unlike LuckPerms, where an unloaded user gives null.
        UserManager users = answer(UserManager.class, (name, args) -> name.equals("getUser") && args[0] instanceof UUID ? user((UUID) args[0]) : null);
        // Every name gives a group, unlike LuckPerms, where an unknown group gives null.
        GroupManager groups = answer(GroupManager.class, (name, args) -> name.equals("getGroup") ? group((String) args[0]) : null);
        LuckPerms api = answer(LuckPerms.class, (name, args) -> name.equals("getUserManager") ? users : name.equals("getGroupManager") ? groups : null);
        getServer().getServicesManager().register(LuckPerms.class, api, this);
    }

    private User user(UUID id) {
        return answer(User.class, (name, args) -> name.equals("getPrimaryGroup") ? primaryGroups.getOrDefault(id, "default")
                : name.equals("getUniqueId") ? id : null);
    }

    private Group group(String groupName) {
        return answer(Group.class, (name, args) -> name.equals("getName") ? groupName
                : name.equals("getDisplayName") ? displayNames.get(groupName) : null);
    }

    private interface Answer {
        Object call(String method, Object[] args);
    }

    /** An object of the API interface that answers the named members; every other member is refused. */
    private static <T> T answer(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("toString")) return type.getSimpleName();
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            Object[] a = args == null ? new Object[0] : args;
            Object result = answer.call(method.getName(), a);
            if (result == null && !method.getName().equals("getDisplayName")) {
                throw new UnsupportedOperationException("stand-in LuckPerms does not answer " + method.getName());
            }
            return result;
        }));
    }
}
