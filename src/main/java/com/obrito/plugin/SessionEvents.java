package com.obrito.plugin;

/**
 * Session life-cycle events. A login counts as user interaction, so the idle clock restarts.
 */
public final class SessionEvents {

    private static final SessionEvents instance = new SessionEvents();

    public static SessionEvents getInstance() {
        return instance;
    }

    private SessionEvents() {
    }

    public void onLogin() {
        AppSession.getInstance().startSyncManager();
    }
}
