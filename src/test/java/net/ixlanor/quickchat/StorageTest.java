/*
 * Checks that per-player choices survive a restart for each storage type: ignore list, message
 * toggle, chat toggle and chat colour. It also checks that a later unignore and colour reset
 * persist. restart reuses the temporary folder, so files and rows carry over.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StorageTest extends ServerTest {

    /** Restarts the server on the same folder, lets Alice and Bob join again and returns what Alice received. */
    private String restart(String... lines) throws Exception {
        stop();
        start();
        // The wait lets time pass after both joins before the commands run.
        run("join Alice op", "join Bob", "wait 10");
        run(lines);
        return joined(received("Alice"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"YAML", "SQLITE", "MYSQL"})
    void choicesSurviveRestartAndReset(String type) throws Exception {
        if (type.equals("MYSQL")) {
            // The database of storage.mysql in config.yml (started by .ci/run) must be there: no skip.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/quickchat", "quickchat", "quickchat");
                 Statement st = c.createStatement()) {
                // Drops both tables so rows from earlier runs cannot leak into this one.
                st.execute("DROP TABLE IF EXISTS quickchat_users, quickchat_ignored");
            }
        }
        set("config.yml", "storage.type", type);
        start();
        run("join Alice op", "join Bob", "chat Alice /ignore Bob", "chat Alice /quickchat msgtoggle",
                "console quickchat chattoggle Bob", "chat Alice /chatcolors", "click Alice 10");
        String out = restart("chat Alice hello", "chat Alice /ignore", "chat Bob /msg Alice hi", "chat Bob psst");
        assertTrue(out.contains("Alice&f&8: &f&chello"), out);
        assertTrue(out.contains("&7- &fBob"), out);
        String bob = joined(received("Bob"));
        assertTrue(bob.contains("&cEl jugador Alice tiene los mensajes privados desactivados.")
                && bob.contains("tienes el chat global desactivado"), bob);

        // Bob quits first. The unignore and the slot 22 reset then happen with only Alice online.
        run("quit Bob", "chat Alice /unignore Bob", "wait 10", "chat Alice /chatcolors", "wait 10", "click Alice 22");
        out = restart("chat Alice hello", "chat Alice /ignore", "chat Bob /msg Alice hi");
        assertTrue(out.contains("Alice&f&8: &f&7hello"), out);
        assertTrue(out.contains("&7No ignoras a nadie."), out);
        // the reset clears colour and styles only
        bob = joined(received("Bob"));
        assertTrue(bob.contains("&cEl jugador Alice tiene los mensajes privados desactivados."), bob);
    }
}
