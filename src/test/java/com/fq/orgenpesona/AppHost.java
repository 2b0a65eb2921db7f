package com.fq.orgenpesona;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the phone for the tests: starts the launcher activity, answers its service
 * binds with the real services' binders and delivers every started service intent.
 */
final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** The host records binds as started intents too; these are answered by onBind alone. */
    private static final List<Intent> bindIntents = new ArrayList<>();
    private static int startId;
    private static Application process;

    private AppHost() {
    }

    /** Launches Audio377406 as the launcher would and delivers what it starts. */
    static ActivityController<Audio377406> launch() {
        if (process != RuntimeEnvironment.getApplication()) {
            newProcess();
        }
        services.clear();
        bindIntents.clear();
        Application app = RuntimeEnvironment.getApplication();
        answerBind(new Intent("com.fq.orgenpesona.audio.action.START", null, app, AudioService.class),
                AudioService.class);
        answerBind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio377406> controller =
                Robolectric.buildActivity(Audio377406.class, launcher).setup();
        deliver();
        return controller;
    }

    /**
     * Forgets what a test's earlier process left in static fields: the support library's one
     * broadcast manager (with the receivers of earlier activities) and the manager's playlist.
     */
    static void newProcess() {
        process = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio377406_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void answerBind(Intent intent, Class<? extends Service> type) {
        Service service = service(type);
        bindIntents.add(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
    }

    /** The live instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs the main looper and every started service intent until nothing is left to do. */
    @SuppressWarnings("unchecked")
    static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (isBind(intent)) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                service((Class<? extends Service>) type).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** The context menu that a long press on the row opens. */
    static Menu contextMenu(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /** The row's context menu entry of the group, or null when the row does not offer it. */
    static MenuItem contextEntry(Activity activity, int position, int group) {
        Menu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
