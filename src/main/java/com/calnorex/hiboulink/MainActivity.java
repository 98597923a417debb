/*
 * Activity that registers a launcher for the notification permission while it is being
 * constructed, then on creation asks for that permission on API 33 and above and shows
 * ComposableContent.MAIN inside a ComposeHostView. If a ComposeHostView is already the first child
 * of the content frame, the content is swapped into it. Otherwise a new one is created, and the
 * decor view is tagged with this activity as lifecycle, view-model-store and saved-state owner
 * where none is found, before the view is set as content.
 */
package com.calnorex.hiboulink;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import unnamed.Check;
import unnamed.CompatActivity;
import unnamed.CompatContextListener;
import unnamed.CompatStateProvider;
import unnamed.ComposableContent;
import unnamed.ComposeHostView;
import unnamed.ContentDefaults;
import unnamed.ContentLambda;
import unnamed.LifecycleStage;
import unnamed.LifecycleTracker;
import unnamed.ObserverContainer;
import unnamed.PermissionContract;
import unnamed.ResultHelper;
import unnamed.ResultLauncher;
import unnamed.ResultObserver;
import unnamed.ResultRegistry;
import unnamed.StateRegistry;
import unnamed.ViewTreeModelStores;
import unnamed.ViewTreeStateRegistries;

public final class MainActivity extends CompatActivity {
    public static final int DEFAULT_FLAGS;
    public final ResultLauncher notificationPermissionLauncher;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * The registration runs in the constructor because it must happen before the lifecycle reaches
     * STARTED, and the check below throws IllegalStateException otherwise. Each instance gets a
     * distinct key from the shared counter, for example "activity_rq#0" for the first registration
     * and "activity_rq#1" for the next.
     */
    public MainActivity() {
        ((StateRegistry) this.savedStateRegistryController.savedStateRegistry).registerProvider("androidx:appcompat", new CompatStateProvider(this));
        addOnContextAvailableListener(new CompatContextListener(this));

        PermissionContract contract = new PermissionContract(1);
        Check resultCallback = new Check(25);
        ResultRegistry activityResultRegistry = this.activityResultRegistry;
        String key = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        LinkedHashMap containers = activityResultRegistry.keyToLifecycleContainers;
        LifecycleTracker lifecycle = this.lifecycleRegistry;
        if (lifecycle.currentState.compareTo(LifecycleStage.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.currentState
                    + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message);
        }
        activityResultRegistry.registerKey(key);
        // A container already stored under this key is reused so that its observers stay together.
        // Otherwise a new container is bound to this activity's lifecycle and then stored under
        // the key.
        ObserverContainer container = (ObserverContainer) containers.get(key);
        if (container == null) {
            container = new ObserverContainer(lifecycle);
        }
        ResultObserver observer = new ResultObserver(activityResultRegistry, key, resultCallback, contract);
        // The observer is attached to the lifecycle, so delivery of the permission result for this
        // key follows the activity's lifecycle state.
        container.lifecycle.addObserver(observer);
        container.observers.add(observer);
        containers.put(key, container);
        this.notificationPermissionLauncher = new ResultLauncher(activityResultRegistry, key, contract, 0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // POST_NOTIFICATIONS became a runtime permission in API 33, so older releases skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) {
            this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }

        ContentLambda content = ComposableContent.MAIN;

        // This is the first child of the content frame, which holds a ComposeHostView when content
        // has already been set on this window.
        View existingChild = ((ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);

        ComposeHostView existingView;
        if (existingChild instanceof ComposeHostView) {
            existingView = (ComposeHostView) existingChild;
        } else {
            existingView = null;
        }

        // When a ComposeHostView is reused, the method returns early and leaves the owner tags as
        // they are.
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }

        ComposeHostView composeView = new ComposeHostView(this);
        composeView.setParentCompositionContext(null);
        composeView.setContent(content);
        View decorView = this.getWindow().getDecorView();

        // Each owner tag is set only when lookup from the decor view finds nothing, so an owner
        // that is already present is never replaced. The tags are set before setContentView so the
        // hosted view can resolve them from the tree.
        if (ResultHelper.findLifecycleOwner(decorView) == null) {
            decorView.setTag(R.id.view_tree_lifecycle_owner, this);
        }

        if (ViewTreeModelStores.findOwner(decorView) == null) {
            decorView.setTag(R.id.view_tree_view_model_store_owner, this);
        }

        if (ViewTreeStateRegistries.findOwner(decorView) == null) {
            decorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        this.setContentView(composeView, ContentDefaults.LAYOUT_PARAMS);
    }
}
