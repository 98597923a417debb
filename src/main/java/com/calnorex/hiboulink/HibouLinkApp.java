/*
 * Application subclass that, once the process is created, launches a StartupJob coroutine for this
 * instance in a scope built from ScopeContexts.APP.
 */
package com.calnorex.hiboulink;

import android.app.Application;

import kotlinx.coroutines.CoroutineScopeKt;

import unnamed.CoroutineLaunchers;
import unnamed.ScopeContexts;
import unnamed.StartupJob;

public final class HibouLinkApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        CoroutineLaunchers.launch(CoroutineScopeKt.CoroutineScope(ScopeContexts.APP), null, new StartupJob(this, null, 2), 3);
    }
}
