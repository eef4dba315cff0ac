// Stand-in for the outside event dispatcher that the library posts to: the one instance hands
// on to the event bus org.greenrobot:eventbus; subscribers mark their methods with @Subscribe.
package events;

import org.greenrobot.eventbus.EventBus;

public class EventDispatcher extends EventBus {
    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }
}
