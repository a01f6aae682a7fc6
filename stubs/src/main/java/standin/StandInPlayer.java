// Stand-in for a player on a Bukkit server: not a real one.
package standin;

import java.util.Set;

import org.bukkit.entity.Player;

/** A name, op or not, a set of permissions, and the messages that it was sent. */
public class StandInPlayer extends ConsoleSender implements Player {
    private final String name;
    private final boolean op;
    private final Set<String> permissions;

    public StandInPlayer(String name, boolean op, String... permissions) {
        this.name = name;
        this.op = op;
        this.permissions = Set.of(permissions);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to %s] %s".formatted(name, message));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.contains(name);
    }
}
