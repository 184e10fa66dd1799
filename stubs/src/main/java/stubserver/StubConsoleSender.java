/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubConsoleSender: the console; it has every permission and its messages print as [CONSOLE].
 */
package stubserver;

import org.bukkit.command.ConsoleCommandSender;

public class StubConsoleSender implements ConsoleCommandSender {
    private final StubServer server;

    StubConsoleSender(StubServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        server.print("CONSOLE", message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
