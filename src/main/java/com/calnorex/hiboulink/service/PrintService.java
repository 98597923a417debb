/*
 * Foreground service that keeps a WebSocketConnection open and publishes its status and retry
 * count through process-wide static flows. onCreate dispatches ON_CREATE, loads the log, connector
 * and settings repository, creates the notification channel and launches a ConnectJob.
 * onStartCommand either stops the service on the STOP action or promotes it to the foreground with
 * a "connecting" notification and, when there is no connection and no active reconnect job,
 * launches another ConnectJob. scheduleReconnect clears the connection and, unless shuttingDown is
 * set, schedules a DelayedReconnect with jittered exponential backoff. The fields connection,
 * reconnectJob, reconnectAttempts and shuttingDown are shared by these paths, and shutdown and
 * stopByUser set shuttingDown so that no further retry is scheduled.
 */
package com.calnorex.hiboulink.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.ArraySet;

import com.calnorex.hiboulink.MainActivity;
import com.calnorex.hiboulink.R;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

import unnamed.Check;
import unnamed.ConnectJob;
import unnamed.CoreUtils;
import unnamed.CoroutineLaunchers;
import unnamed.DelayedReconnect;
import unnamed.DurationChecks;
import unnamed.ForegroundCompat;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.LifecycleEvent;
import unnamed.LifecycleOwnerApi;
import unnamed.LifecycleScopes;
import unnamed.LifecycleTracker;
import unnamed.LogBook;
import unnamed.NotificationApi29;
import unnamed.NotificationApi36;
import unnamed.PrintConnector;
import unnamed.RandomSource;
import unnamed.ReadOnlyFlow;
import unnamed.ResponseHolder;
import unnamed.ServiceLifecycleDispatcher;
import unnamed.ServiceStatus;
import unnamed.Settings;
import unnamed.SettingsRepo;
import unnamed.StateFlowSource;
import unnamed.StateRegistry;
import unnamed.WebSocketConnection;

public final class PrintService extends Service implements LifecycleOwnerApi {
    public final HttpClient httpClient;
    /** The saved settings, kept current by the settings watcher. */
    public Settings config;
    /**
     * Assigned in onCreate, so it is null before the service is created.
     */
    public PrintConnector connector;
    /**
     * The pending delayed reconnect. It is cancelled before being replaced, so at most one is
     * outstanding, and it is also cancelled by shutdown and stopByUser.
     */
    public Job reconnectJob;
    /**
     * Counts retries scheduled since the last fresh start. It sets the backoff exponent in
     * scheduleReconnect and is reset to 0 in onStartCommand when a new connect is launched.
     */
    public int reconnectAttempts;
    /**
     * Set by shutdown and stopByUser, and cleared in onStartCommand before a fresh connect. While
     * it is true, scheduleReconnect only clears the connection and schedules nothing.
     */
    public volatile boolean shuttingDown;
    public volatile ResponseHolder stateHolder = new ResponseHolder();
    /**
     * Null whenever no socket is held. onStartCommand starts a new connect only while this is
     * null.
     */
    public WebSocketConnection connection;
    /**
     * Assigned in onCreate. Every reader throws an uninitialized-property exception if it is still
     * null.
     */
    public LogBook log;
    public SettingsRepo printerRegistry;
    /**
     * Turns the service callbacks into lifecycle events. getLifecycle exposes it, and
     * LifecycleScopes.scopeOf(this) launches coroutines against it.
     */
    public final ServiceLifecycleDispatcher lifecycleRegistry = new ServiceLifecycleDispatcher(this);
    public final StateRegistry savedStateRegistryController;

    /**
     * Static, so the status and retry count can be read without a service reference. serviceState
     * and retryCount are read-only views, and only this class writes through the mutable sources.
     */
    public static final StateFlowSource serviceStateFlow = CoreUtils.stateFlowOf(ServiceStatus.STOPPED);
    public static final ReadOnlyFlow serviceState = new ReadOnlyFlow(serviceStateFlow);
    public static final StateFlowSource retryCountFlow = CoreUtils.stateFlowOf(0);
    public static final ReadOnlyFlow retryCount = new ReadOnlyFlow(retryCountFlow);

    public PrintService() {
        HttpClientBuilder builder = new HttpClientBuilder();
        // 30 s ping interval, 10 s timeout
        builder.pingInterval = DurationChecks.toMillis(30L, "interval");
        builder.connectTimeout = DurationChecks.toMillis(10L, "timeout");
        this.httpClient = new HttpClient(builder);

        // The saved-state registry is bound to this service as its owner.
        StateRegistry jvmSavedStateRegistry = new StateRegistry(this);
        this.savedStateRegistryController = jvmSavedStateRegistry;
    }

    /**
     * Backoff example: the base is min(60000, 1000 * 2^min(attempts, 6)), so attempts 0, 3 and 6
     * give 1000, 8000 and min(60000, 64000) = 60000 ms. Jitter then adds lift times 20% of the
     * base, with lift in [-1, 1). With 0 attempts the result is 800 to 1200 ms, which the floor
     * raises to 1000 to 1200. At the cap it is 48000 to 72000 ms.
     */
    public static final void scheduleReconnect(PrintService service) {
        // The connection is cleared before the shuttingDown check, so it is null on every path and
        // a later onStartCommand sees no connection.
        service.connection = null;

        if (service.shuttingDown) {
            return;
        }
        // exponential backoff capped at 60 s, with +/-20% jitter and a 1 s floor
        long baseReconnectDelay = Math.min(
                60000L,
                1000L * (1L << Math.min(service.reconnectAttempts, 6))
        );
        double lift = RandomSource.DEFAULT.javaRandom().nextDouble() * 2 - 1;
        long reconnectDelay = baseReconnectDelay + (long) (lift * (baseReconnectDelay * 0.2D));
        if (reconnectDelay < 1000L) {
            reconnectDelay = 1000L;
        }
        // The counter is incremented after the delay is computed, so the first retry uses exponent
        // 0 and the published count starts at 1.
        service.reconnectAttempts = service.reconnectAttempts + 1;
        serviceStateFlow.updateState(null, ServiceStatus.RECONNECTING);
        retryCountFlow.updateState(null, service.reconnectAttempts);
        String disconnected = service.getString(R.string.notif_disconnected);
        disconnected.getClass();

        service.updateNotification(disconnected);
        LogBook currentLog = service.log;
        if (currentLog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        // The delay is shown in whole seconds by integer division, for example 1199 ms is logged
        // as 1 s.
        String str = service.getString(
                R.string.log_ws_retry,
                Long.valueOf(reconnectDelay / 1000L),
                Integer.valueOf(service.reconnectAttempts)
        );
        str.getClass();
        currentLog.append(str);
        // Any earlier pending reconnect is cancelled, so only the newest delay is in effect.
        Job currentJob = service.reconnectJob;
        if (currentJob != null) {
            currentJob.cancel(null);
        }
        service.reconnectJob = CoroutineLaunchers.launch(LifecycleScopes.scopeOf(service), null, new DelayedReconnect(reconnectDelay, service, null, 0), 3);
    }

    /**
     * Builds the ongoing service notification on the "hiboulink_service" channel with the given
     * text, and tapping it opens MainActivity. The action, person and invisible-action lists start
     * empty and nothing here adds to them, so the branches that iterate them fall through and the
     * method returns the built notification.
     */
    public final Notification buildNotification(String contentText) {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above. FLAG_UPDATE_CURRENT
        // lets a rebuild reuse the same intent with its extras refreshed.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        ArrayList<Object> mActions = new ArrayList<Object>();
        ArrayList<Object> mPersonList = new ArrayList<Object>();
        ArrayList<Object> mInvisibleActions = new ArrayList<Object>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList<String> mPeople = new ArrayList<String>();

        notification.icon = R.drawable.ic_stat_name;
        String localizedText = this.getString(R.string.notif_title);
        CharSequence title = localizedText;
        // Text longer than 5120 characters is cut to its first 5120, for example a 6000-character
        // title keeps only characters 0 to 5119. The content text is limited the same way below.
        if (title != null && localizedText.length() > 5120) {
            title = localizedText.subSequence(0, 5120);
        }

        CharSequence paramText;
        if (contentText.length() > 5120) {
            paramText = contentText.subSequence(0, 5120);
        } else {
            paramText = contentText;
        }

        // Setting bit 2 makes setOngoing(true) below, and clearing bit 8 makes
        // setOnlyAlertOnce(false). Bits 0x10 and 0x80 remain unset, so auto-cancel and the
        // full-screen flag are off.
        notification.flags = notification.flags | 2;
        notification.flags &= -9;

        Bundle mExtras = new Bundle();
        // This must match the id created in createNotificationChannel, or the notification would
        // be posted to a channel that does not exist.
        String channelId = "hiboulink_service";
        Notification.Builder builder = new Notification.Builder(this, channelId);
        builder.setWhen(notification.when)
        .setSmallIcon(notification.icon, notification.iconLevel)
        .setContent(notification.contentView)
        .setTicker(notification.tickerText, null)
        .setVibrate(notification.vibrate)
        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
        .setOngoing((notification.flags & 2) != 0)
        .setOnlyAlertOnce((notification.flags & 8) != 0)
        .setAutoCancel((notification.flags & 0x10) != 0)
        .setDefaults(notification.defaults)
        .setContentTitle(title)
        .setContentText(paramText)
        .setContentInfo(null)
        .setContentIntent(pendingIntent)
        .setDeleteIntent(notification.deleteIntent)
        .setFullScreenIntent(null, (notification.flags & 0x80) != 0)
        .setNumber(0)
        .setProgress(0, 0, false);

        builder.setLargeIcon((Icon) null);
        builder.setSubText(null)
        .setUsesChronometer(false)
        .setPriority(0);

        Iterator<Object> actionIterator = mActions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            Check.fail();
            return null;
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory("service");
        builder.setColor(0);
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);

        // Below API 28, person keys and plain people are merged through an ArraySet, which drops
        // duplicates before addPerson is called for each.
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList<Object> personKeys = new ArrayList<Object>(mPersonList.size());
            Iterator<Object> personIterator = mPersonList.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                Check.fail();
                return null;
            }
            ArraySet mergedPeople = new ArraySet(personKeys.size() + mPeople.size());
            mergedPeople.addAll(personKeys);
            mergedPeople.addAll(mPeople);
            mPeople = new ArrayList<String>(mergedPeople);
        }

        if (!mPeople.isEmpty()) {
            int mPeopleSize = mPeople.size();
            int index = 0;
            while (index < mPeopleSize) {
                String person = mPeople.get(index);
                index++;
                builder.addPerson(person);
            }
        }

        Bundle notifExtras;
        // With no invisible actions, the extras stay null and setExtras receives null.
        if (mInvisibleActions.size() > 0) {
            notifExtras = new Bundle();
            Bundle carExtensions = notifExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle invisibleActionsBundle = new Bundle(carExtensions);
            Bundle invisibleActions = new Bundle();
            if (mInvisibleActions.size() > 0) {
                Integer.toString(0);
                if (mInvisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                Check.fail();
                return null;
            }

            carExtensions.putBundle("invisible_actions", invisibleActions);
            invisibleActionsBundle.putBundle("invisible_actions", invisibleActions);
            notifExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            mExtras.putBundle("android.car.EXTENSIONS", invisibleActionsBundle);
        } else {
            notifExtras = null;
        }

        builder.setExtras(notifExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(0);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(0);

        // Because channelId is a non-empty constant, this branch always runs. It clears
        // per-notification sound, defaults, lights and vibration so that the channel's settings
        // govern them.
        if (!TextUtils.isEmpty(channelId)) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 28) {
            Iterator<Object> personIterator = mPersonList.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                Check.fail();
                return null;
            }
        }

        if (sdkInt >= 29) {
            NotificationApi29.setContextualActions(builder);
            NotificationApi29.setBubbleMetadata(builder);
        }

        if (sdkInt >= 36) {
            NotificationApi36.applyDefaults(builder);
        }

        Notification built = builder.build();
        built.getClass();
        return built;
    }

    /**
     * IMPORTANCE_LOW keeps the notification silent. Creating a channel that already exists with
     * the same id is allowed, so repeat calls do no harm.
     */
    public final void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                "hiboulink_service",
                this.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        String str2 = this.getString(R.string.notif_channel_desc);
        channel.setDescription(str2);
        Object notificationManager = this.getSystemService("notification");
        notificationManager.getClass();
        ((NotificationManager) notificationManager).createNotificationChannel(channel);
    }

    /**
     * ON_CREATE is dispatched before super.onCreate, so coroutines launched from onCreate find the
     * lifecycle already created.
     */
    public final void dispatchOnCreate() {
        ServiceLifecycleDispatcher lifecycle = this.lifecycleRegistry;
        lifecycle.getClass();
        lifecycle.dispatch(LifecycleEvent.ON_CREATE);
        super.onCreate();
    }

    /**
     * ON_STOP and then ON_DESTROY are dispatched before super.onDestroy, in that order.
     */
    public final void dispatchOnDestroy() {
        ServiceLifecycleDispatcher lifecycle = this.lifecycleRegistry;
        lifecycle.getClass();
        lifecycle.dispatch(LifecycleEvent.ON_STOP);
        lifecycle.dispatch(LifecycleEvent.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public final LifecycleTracker getLifecycle() {
        return this.lifecycleRegistry.registry;
    }

    /**
     * Logs why foreground promotion failed, using the exception's simple class name when it has no
     * message (a bare SecurityException logs "SecurityException"), publishes STOPPED and stops the
     * service.
     */
    public final void handleStartFailure(RuntimeException exception) {
        LogBook log2 = this.log;
        if (log2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        String strM = exception.getMessage();
        if (strM == null) {
            strM = exception.getClass().getSimpleName();
            strM.getClass();
        }

        String errorString = this.getString(
                R.string.log_service_start_failed,
                strM
        );
        errorString.getClass();
        log2.append(errorString);

        StateFlowSource stateFlow = serviceStateFlow;
        ServiceStatus stoppedYet = ServiceStatus.STOPPED;
        stateFlow.getClass();
        stateFlow.updateState(null, stoppedYet);
        this.stopSelf();
    }

    /**
     * shuttingDown is set first, so any scheduleReconnect call made after this returns without
     * scheduling. Code 1000 is the normal-closure status defined for WebSockets.
     */
    public final void shutdown() {
        this.shuttingDown = true;
        Job reconnectJob = this.reconnectJob;
        if (reconnectJob != null) {
            reconnectJob.cancel(null);
        }

        WebSocketConnection connection = this.connection;
        if (connection != null) {
            connection.close("service destroyed", 1000);
        }

        this.connection = null;
        StateFlowSource serviceState = serviceStateFlow;
        ServiceStatus stoppedYet = ServiceStatus.STOPPED;
        serviceState.getClass();
        serviceState.updateState(null, stoppedYet);
        LogBook log = this.log;
        if (log == null) {
            Intrinsics.throwUninitializedPropertyAccessException("log");
            throw null;
        }
        String str = this.getString(R.string.log_service_stopped);
        str.getClass();
        log.append(str);
    }

    /**
     * Unlike shutdown, this removes the foreground notification and calls stopSelf. It does not
     * publish STOPPED or log here, because that is done by shutdown once onDestroy runs.
     */
    public final void stopByUser() {
        this.shuttingDown = true;
        Job reconnectJob = this.reconnectJob;
        if (reconnectJob != null) {
            reconnectJob.cancel(null);
        }
        WebSocketConnection connection = this.connection;
        if (connection != null) {
            connection.close("stopped by user", 1000);
        }
        this.connection = null;
        this.stopForeground(STOP_FOREGROUND_REMOVE);
        this.stopSelf();
    }

    /**
     * Id 1001 matches the one passed to startForeground below API 29, so posting replaces the
     * foreground notification rather than adding a second one.
     */
    public final void updateNotification(String contentText) {
        Object nManager = this.getSystemService("notification");
        nManager.getClass();
        NotificationManager notificationManager = (NotificationManager) nManager;
        Notification notification = this.buildNotification(contentText);
        int notificationId = 1001;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Binding only dispatches ON_START. Returning null means clients cannot get an interface to
     * this service.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        intent.getClass();
        ServiceLifecycleDispatcher lifecycle = this.lifecycleRegistry;
        lifecycle.getClass();
        lifecycle.dispatch(LifecycleEvent.ON_START);
        return null;
    }

    /**
     * dispatchOnCreate runs first so the lifecycle scope exists before ConnectJob is launched into
     * it. log is assigned before any path that appends to it.
     */
    @Override
    public final void onCreate() {
        this.dispatchOnCreate();
        this.log = LogBook.Companion.get(this);
        PrintService ctx = this;
        this.connector = new PrintConnector(ctx);
        this.createNotificationChannel();
        this.printerRegistry = SettingsRepo.Companion.get(this);

        CoroutineLaunchers.launch(LifecycleScopes.scopeOf(ctx), null, new ConnectJob(this, 1), 3);
        this.createNotificationChannel();
    }

    @Override
    public final void onDestroy() {
        this.shutdown();
        this.dispatchOnDestroy();
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        ServiceLifecycleDispatcher lifecycle = this.lifecycleRegistry;
        lifecycle.getClass();
        lifecycle.dispatch(LifecycleEvent.ON_START);
        super.onStart(intent, startId);
    }

    /**
     * The intent can be null when the system restarts a sticky service, so a null action is
     * handled as a normal start. The hash comparison only pre-filters the string equals check for
     * the STOP action.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String str3 = null;
        if (intent != null) {
            str3 = intent.getAction();
        }

        // START_NOT_STICKY on a user stop keeps the system from recreating the service afterwards.
        if (str3 != null && str3.hashCode() == -1817255358 && str3.equals("com.calnorex.hiboulink.action.STOP")) {
            this.stopByUser();
            return START_NOT_STICKY;
        }
        String connectingUiState = this.getString(R.string.notif_connecting);
        connectingUiState.getClass();
        Notification notificationBuild = this.buildNotification(connectingUiState);

        // startForeground can throw SecurityException or IllegalStateException, for example when a
        // foreground start is not allowed from the background. Either failure ends the start
        // through handleStartFailure.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.startForeground(this, notificationBuild);
            } else {
                int serviceId = 1001;
                this.startForeground(serviceId, notificationBuild);
            }

            LogBook log = this.log;
            if (log == null) {
                Intrinsics.throwUninitializedPropertyAccessException("log");
                throw null;
            }
            String serviceStarted = this.getString(R.string.log_service_started);
            serviceStarted.getClass();
            log.append(serviceStarted);
        } catch (SecurityException exception) {
            this.handleStartFailure(exception);
            return START_NOT_STICKY;
        } catch (IllegalStateException exception) {
            this.handleStartFailure(exception);
            return START_NOT_STICKY;
        }

        // A connect is launched only when no socket is held and no reconnect is pending or
        // running, so repeated start commands do not open duplicate connections. shuttingDown and
        // the retry count are reset first so that backoff restarts from 1 s.
        WebSocketConnection connection = this.connection;
        if (connection == null) {
            Job currentJob = this.reconnectJob;
            if (currentJob == null || !currentJob.isActive()) {
                this.shuttingDown = false;
                this.reconnectAttempts = 0;
                CoroutineLaunchers.launch(LifecycleScopes.scopeOf(this), null, new ConnectJob(this, 0), 3);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }
}
