// Stand-in for NeoForge's event bus implementation: typed listeners, @SubscribeEvent scanning, cancellation.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    // type == null: a lambda whose event type was erased; learnt per event class from the first delivery.
    private record Listener(Class<?> type, Consumer<Object> action, Map<Class<?>, Boolean> fits) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, (Consumer<Object>) (Consumer<?>) listener, new HashMap<>()));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            // Methods whose static-ness doesn't match the target, or with the wrong parameter
            // count, are skipped silently here; NeoForge rejects them with an exception.
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != statics
                    || m.getParameterCount() != 1) {
                continue;
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(m.getParameterTypes()[0], e -> {
                try {
                    m.invoke(receiver, e);
                } catch (InvocationTargetException ex) {
                    if (ex.getCause() instanceof RuntimeException r) throw r;
                    if (ex.getCause() instanceof Error r) throw r;
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }, null));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order they were added; NeoForge orders them by priority.
        for (Listener l : listeners) {
            // Once an event is canceled no later listener runs here; NeoForge still calls
            // listeners that ask to receive canceled events.
            if (event instanceof ICancellableEvent c && c.isCanceled()) {
                break;
            }
            deliver(l, event);
        }
        return event;
    }

    private void deliver(Listener l, Event event) {
        if (l.type != null) {
            if (l.type.isInstance(event)) l.action.accept(event);
            return;
        }
        Boolean fits = l.fits.get(event.getClass());
        if (fits == Boolean.FALSE) return;
        try {
            l.action.accept(event);
            l.fits.put(event.getClass(), true);
        } catch (ClassCastException ex) {
            // The lambda's own cast of the argument fails before its body runs: past the lambda's (usually hidden)
            // frame, the top frame is this method.
            StackTraceElement top = null;
            for (StackTraceElement f : ex.getStackTrace()) {
                if (!f.getClassName().contains("$$Lambda")) {
                    top = f;
                    break;
                }
            }
            if (fits != null || top == null || !top.getClassName().equals(EventBus.class.getName())
                    || !top.getMethodName().equals("deliver")) {
                throw ex;
            }
            l.fits.put(event.getClass(), false);
        }
    }
}
