/*
 * Keeps a static list of weak listener references and guards it by synchronizing on the list
 * itself. register adds a listener once by identity and unregister removes it. publish and
 * publishArgs post one UiThreadUtil task per live listener. Every pass over the list also drops
 * references whose listener has been collected.
 */
package com.obrito.plugin;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple event bus. Events are posted to listeners on the main thread.
 * Listeners are only referenced weakly.
 */
public class EventBus {
	public interface EventListener {
		void onEvent(Object sender, Object[] args);
	}

	public interface DialogFactory extends Serializable {
		@NonNull
		Dialog createDialog(FragmentActivity activity);
	}

	private static final List<WeakReference<EventListener>> listeners = new ArrayList<>();

	public static void publish(final Object source, final Object eventArg) {
		// Wraps the single argument in a one-element array, so listeners receive the same array
		// form from both publish methods.
		Object[] eventArgs = { eventArg };
		publishArgs(source, eventArgs);
	}

	public static void publishArgs(final Object source, final Object[] eventArgs) {
		synchronized (listeners) {
			Iterator<WeakReference<EventListener>> iterator = listeners.iterator();

			while(iterator.hasNext()) {
				final EventListener listener = iterator.next().get();
				if (listener == null) {
					// garbage collected
					iterator.remove();
					continue;
				}

				// callback on main thread
				UiThreadUtil.post(new Runnable() {
					@Override
					public void run() {
						listener.onEvent(source, eventArgs);
					}
				});
			}
		}
	}

	public static void register(EventListener listener) {
		synchronized (listeners) {
			Iterator<WeakReference<EventListener>> iterator = listeners.iterator();

			while(iterator.hasNext()) {
				EventListener existing = iterator.next().get();
				if (existing == null) {
					// garbage collected
					iterator.remove();
					continue;
				}

				// Compared by identity, so registering the same object twice is a no-op, while
				// equal but distinct objects each get an entry.
				if(existing == listener) {
					// class is already registered
					return;
				}
			}

			listeners.add(new WeakReference<>(listener));
		}
	}


	public static void unregister(EventListener listener) {
		synchronized (listeners) {
			Iterator<WeakReference<EventListener>> iterator = listeners.iterator();

			while(iterator.hasNext()) {
				EventListener existing = iterator.next().get();
				if (existing == null) {
					// garbage collected
					iterator.remove();
					continue;
				}

				// The loop keeps going after a match, so every entry for this object is removed.
				if(existing == listener) {
					// remove the registered listener
					iterator.remove();
				}
			}
		}
	}
}
