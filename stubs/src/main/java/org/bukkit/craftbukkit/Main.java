// Stand-in for the server's start: java -jar standin-server.jar [--without LuckPerms,PlaceholderAPI,DiscordSRV] <plugin.jar>
// loads the plug-in, then reads console lines from standard input until "stop" or the end of input.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Set<String> without = new HashSet<>();
        String jar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without")) without.addAll(List.of(args[++i].split(",")));
            else jar = args[i];
        }
        if (jar == null) {
            System.err.println("usage: java -jar standin-server.jar [--without LuckPerms,PlaceholderAPI,DiscordSRV] <plugin.jar>");
            System.exit(2);
        }
        CraftServer server = new CraftServer(new File("."), System.out);
        server.loadStandIns(without);
        server.loadPlugin(new File(jar));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            try {
                server.runLine(line);
            } catch (Exception e) {
                server.print("[console] " + line + ": " + e);
            }
        }
        server.shutdown();
        server.print("[console] stopped");
        System.exit(0);
    }
}
