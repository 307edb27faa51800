// Stand-in for Forge's event bus: register and post, nothing more.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus {
	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	/** Registers the public @SubscribeEvent methods of this object. */
	public void register(Object listener) {
		listeners.add(listener);
	}

	/** Calls each registered handler whose parameter takes the event. */
	public void post(Event event) {
		for (Object listener : listeners) {
			for (Method handler : listener.getClass().getMethods()) {
				if (handler.isAnnotationPresent(SubscribeEvent.class) && handler.getParameterCount() == 1
					&& handler.getParameterTypes()[0].isInstance(event)) {
					try {
						handler.invoke(listener, event);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("handler " + handler + " failed", e);
					}
				}
			}
		}
	}
}
