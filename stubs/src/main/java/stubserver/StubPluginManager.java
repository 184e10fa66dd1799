/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubPluginManager: the installed plug-ins by name, and the @EventHandler methods of
 * registered listeners, which callEvent invokes for events of their parameter type.
 */
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StubPluginManager implements PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    StubPluginManager() {
    }

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (listener == null || plugin == null) {
            throw new IllegalArgumentException("Listener and plugin cannot be null");
        }
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) {
            methods.add(method);
        }
        for (Method method : listener.getClass().getDeclaredMethods()) {
            methods.add(method);
        }
        for (Method method : methods) {
            if (!method.isAnnotationPresent(EventHandler.class)) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, parameters[0].asSubclass(Event.class), plugin));
        }
    }

    /** Removes the plug-in's listeners (done when it is disabled). */
    public synchronized void unregisterListeners(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    /** Passes the event to every handler whose parameter type accepts it, in registration order. */
    public <T extends Event> T callEvent(T event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        // Handlers run in registration order, and EventHandler priority and ignoreCancelled are
        // never read; Bukkit calls handlers by priority and skips a cancelled event for handlers
        // that set ignoreCancelled.
        for (Handler handler : snapshot) {
            if (!handler.eventType.isInstance(event)) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin.getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not call event handler " + handler.method, exception);
            }
        }
        return event;
    }

    private record Handler(Listener listener, Method method, Class<? extends Event> eventType, Plugin plugin) {
    }
}
