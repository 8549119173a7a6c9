// Part of the stand-in server (stand-in for the Paper server API).
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/** The console: holds every permission; its messages are printed as "CONSOLE: text" and recorded. */
final class StandInConsole implements CommandSender {

    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        server.consoleMessage(StandInServer.plain(message));
    }
}
