/*
 * Routes named events to listeners tied to an activity, held in one static map shared by the whole
 * process. subscribe registers a listener for an activity under an event name. publish calls every
 * listener for that name in the order they were added, passing each its activity and the event
 * arguments. unsubscribe and unsubscribeAll drop an activity's registrations.
 */
package app.events;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public abstract class EventHub {
    /**
     * Event name to subscriptions in registration order; lists emptied by unsubscribe stay in the
     * map.
     */
    private static Map<String, ArrayList<Subscription>> listeners = new TreeMap<>();

    public interface SyncListener {
        void onEvent(FragmentActivity fragment, Object... event);
    }

    public static void subscribe(String eventName, FragmentActivity fragment, SyncListener listener) {
        ArrayList<Subscription> subscriptions;
        subscriptions = getListeners(eventName);

        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
            listeners.put(eventName, subscriptions);
        }

        for (Subscription s : subscriptions) {
            // A pair with an equal activity and listener already present is ignored, so
            // subscribing twice does not double delivery.
            if (s.fragment.equals(fragment) && s.listener.equals(listener)) return;
        }
        subscriptions.add(new Subscription(fragment, listener));
    }

    public static void publish(String eventName, Object... args) {
        ArrayList<Subscription> subscriptions = getListeners(eventName);
        if (subscriptions != null) {
            // The list is iterated directly, so a listener must not subscribe or unsubscribe for
            // this same event while it is being called.
            for (Subscription s : subscriptions) {
                s.listener.onEvent(s.fragment, args);
            }
        }
    }

    private static ArrayList<Subscription> getListeners(String eventName) {
        ArrayList<Subscription> subscriptions;
        subscriptions = listeners.get(eventName);
        return subscriptions;
    }

    /**
     * Walks every event name and removes all of the activity's subscriptions, whatever listener
     * they hold.
     */
    public static void unsubscribeAll(FragmentActivity fragment) {
        Iterator<String> iterator;
        for (iterator = listeners.keySet().iterator(); iterator.hasNext(); ) {
            String eventName = iterator.next();
            unsubscribe(eventName, fragment);
        }
    }

    public static void unsubscribe(String eventName, FragmentActivity fragment) {
        ArrayList<Subscription> subscriptions;
        subscriptions = getListeners(eventName);
        if (subscriptions != null) {
            for (Iterator<Subscription> iterator = subscriptions.iterator(); iterator.hasNext(); ) {
                Subscription s = iterator.next();
                // Matches on the activity only, so every listener that activity added for this
                // event is removed.
                if (s.fragment.equals(fragment)) {
                    iterator.remove();
                }
            }
        }
    }

    private static class Subscription {
        FragmentActivity fragment;
        SyncListener listener;

        Subscription(FragmentActivity fragment, SyncListener listener) {
            this.fragment = fragment;
            this.listener = listener;
        }
    }

}
