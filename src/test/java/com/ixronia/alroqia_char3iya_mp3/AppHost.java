/*
 * Acts as a JUnit rule that, for the length of one test, takes over the application context's
 * service calls through ContextShadow and routes them here through the static current field. Each
 * service class gets one Rec keyed by class name, holding its instance, binder, clients and start
 * and stop ids. start, stop, bind and unbind update the Rec on the calling thread and post the
 * service callbacks to the main looper. Robolectric only records a service's own stopSelf calls,
 * so waitFor polls them through checkStopSelf between looper runs. Exceptions on any thread are
 * captured and rethrown as test failures the next time the app is run or when the test ends.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the app's services under Robolectric (PAUSED looper mode).
 *
 * <p>startService, startForegroundService, PendingIntent.getService(..).send() and bindService reach
 * ONE real instance per service class (declared in the manifest), created on demand; onCreate,
 * onStartCommand, onBind and onServiceConnected run later on the main looper, as on a device.
 * stopSelf(startId) / stopService destroy the service once no client is bound; unbindService of the
 * last client calls onUnbind and destroys a service that is not started. Every MediaPlayer data
 * source "plays" for {@link #mediaDurationMs}.
 *
 * <p>Use: {@code @Rule public final AppHost host = new AppHost();} and, in robolectric.properties,
 * {@code shadows=com.ixronia.alroqia_char3iya_mp3.AppHost$ContextShadow}. Without an AppHost rule the shadow
 * behaves as plain Robolectric. Let app time pass with {@link #settle}, {@link #waitFor}, {@link
 * #runFor}.
 */
public final class AppHost implements TestRule {
  /**
   * Set only while a test's statement runs; ContextShadow reads it from any thread, hence
   * volatile, and falls back to plain Robolectric when it is null.
   */
  private static volatile AppHost current;

  /** Duration of every MediaPlayer data source; set before the player's setDataSource. */
  public volatile int mediaDurationMs = 10_000;

  /**
   * Keyed by service class name; a Rec stays after its service is destroyed, so a later start
   * continues its start ids.
   */
  private final Map<String, Rec> services = new ConcurrentHashMap<>();
  /**
   * Only the first uncaught exception is kept until checkCrash clears it; others arriving
   * meanwhile are dropped.
   */
  private final AtomicReference<Throwable> crash = new AtomicReference<>();
  /**
   * The handler through which every service callback is posted to the main looper.
   */
  private Handler main;

  /**
   * started, lastStartId and stopId change under the Rec's lock, because start and stop may come
   * from other threads; service, binder and bindIntent are written by posted tasks and by
   * teardown.
   */
  private static final class Rec {
    final ComponentName name;
    final List<ServiceConnection> clients = new CopyOnWriteArrayList<>();
    /**
     * null while not running; create builds it on demand.
     */
    Service service;
    /**
     * One binder is shared by all clients: onBind runs for the first bind and again only after
     * stopIfUnused has cleared it.
     */
    IBinder binder;
    /**
     * The intent of the bind that produced binder, passed back to onUnbind.
     */
    Intent bindIntent;
    /**
     * Counts starts over the Rec's life; stopSelf(startId) stops the service only when it matches
     * this newest id.
     */
    int lastStartId;
    int stopId; // the last stopSelf(startId) seen
    /**
     * True from a start until stopService or a matching stopSelf; a started service is not
     * destroyed when its last client unbinds.
     */
    boolean started;

    Rec(ComponentName name) {
      this.name = name;
    }
  }

  @Override
  public Statement apply(Statement base, Description description) {
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        // Fails at once when the shadow is not configured, since service calls would otherwise go
        // to plain Robolectric without notice.
        if (!(Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())
            instanceof ContextShadow)) {
          throw new IllegalStateException(
              "add shadows=" + ContextShadow.class.getName() + " to robolectric.properties");
        }
        main = new Handler(Looper.getMainLooper());
        // Every data source gets the current mediaDurationMs and zero preparation delay, which is
        // why the field must be set before setDataSource.
        ShadowMediaPlayer.setMediaInfoProvider(
            source -> new ShadowMediaPlayer.MediaInfo(mediaDurationMs, 0));
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Without this, exceptions on background threads would not fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.compareAndSet(null, e));
        current = AppHost.this;
        try {
          base.evaluate();
          // Catches a crash that happened after the test's last waitFor.
          checkCrash();
        } finally {
          // Teardown runs even when the test fails: the shadow goes back to plain behaviour, the
          // previous handler returns and every live service gets onDestroy without onUnbind.
          current = null;
          Thread.setDefaultUncaughtExceptionHandler(before);
          for (Rec r : services.values()) {
            r.clients.clear();
            if (r.service != null) destroy(r);
          }
          // a static singleton that would keep this test's receivers and pending broadcasts
          ReflectionHelpers.setStaticField(
              android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        }
      }
    };
  }

  /** The running instance of a service, or null. */
  public <T extends Service> T service(Class<T> type) {
    Rec r = services.get(type.getName());
    // Looked up by exact class name, so a superclass does not find a subclass's instance.
    return r == null ? null : type.cast(r.service);
  }

  /** The launcher activity's intent, from the manifest's MAIN/LAUNCHER filter. */
  public Intent launcherIntent() {
    Application app = RuntimeEnvironment.getApplication();
    return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
  }

  /** Creates, starts, resumes and shows the intent's activity, then {@link #settle}s. */
  public ActivityController<? extends Activity> launch(Intent intent) throws Exception {
    // The intent must name an explicit component; a null component throws here.
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(type, intent).setup();
    settle();
    return controller;
  }

  /** Runs the app until the main looper, every background Looper and AsyncTask are idle. */
  public void settle() {
    waitFor(AppHost::quiet);
  }

  /** Runs the main looper (and waits for background work) until the condition holds; 10 s at most. */
  public void waitFor(BooleanSupplier condition) {
    // In PAUSED mode the main looper runs only when idled here, so posted service callbacks happen
    // inside this loop.
    ShadowPausedLooper mainLooper = Shadow.extract(Looper.getMainLooper());
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (true) {
      // Runs every task due now on the main looper without moving the app's clock.
      mainLooper.idle();
      checkCrash();
      if (checkStopSelf()) continue; // ran onUnbind/onDestroy: look again at once
      if (condition.getAsBoolean()) {
        // a worker may have called stopSelf just before the condition saw it idle
        if (!checkStopSelf()) return;
        continue;
      }
      // The deadline is real time measured with System.nanoTime, independent of the app's clock.
      if (System.nanoTime() > end) throw new AssertionError("timed out waiting for the app");
      mainLooper.poll(10); // returns early when another thread posts to the main looper
    }
  }

  /** Lets the app's clock run for the given time, 100 ms at a time, settling after each step. */
  public void runFor(Duration time) {
    // E.g. 250 ms runs steps of 100, 100 and 50 ms, settling after each so services react between
    // steps.
    for (long ms = time.toMillis(); ms > 0; ms -= 100) {
      // Advances the clock by the step and runs the tasks that fall due.
      ShadowLooper.idleMainLooper(Math.min(100, ms), TimeUnit.MILLISECONDS);
      settle();
    }
  }

  private void checkCrash() {
    // getAndSet clears the crash so it is reported only once.
    Throwable e = crash.getAndSet(null);
    if (e != null) throw new AssertionError("the app crashed on a background thread", e);
  }

  private static boolean quiet() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Loopers of threads that have died are skipped, since their queues will never drain.
      if (looper != Looper.getMainLooper()
          && looper.getThread().isAlive()
          && !shadowOf(looper).isIdle()) return false;
    }
    // Only AsyncTask's shared pool is watched; tasks sent to other executors are not seen.
    ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    return tasks.getActiveCount() == 0
        && tasks.getQueue().isEmpty()
        && shadowOf(Looper.getMainLooper()).isIdle();
  }

  // ---- the "system" side; called on any thread, runs the service's code on the main looper ----

  private Rec find(Intent intent) {
    // An implicit intent is resolved through the package manager; a Rec is made only for a service
    // declared in the manifest.
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    ComponentName name = intent.getComponent();
    if (name == null) {
      ResolveInfo info = pm.resolveService(intent, 0);
      if (info == null) return null;
      name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
    try {
      pm.getServiceInfo(name, 0); // undeclared services do not start on a device either
    } catch (PackageManager.NameNotFoundException e) {
      System.err.println("AppHost: no <service> in the manifest for " + intent);
      return null;
    }
    ComponentName found = name;
    // computeIfAbsent keeps one Rec per class even when two threads reach the same service at
    // once.
    return services.computeIfAbsent(name.getClassName(), k -> new Rec(found));
  }

  /**
   * Called from posted tasks; a new instance resets stopId because its shadow starts with no
   * stopSelf recorded.
   */
  private Service create(Rec r) {
    if (r.service == null) {
      try {
        r.service =
            Robolectric.buildService(Class.forName(r.name.getClassName()).asSubclass(Service.class))
                .get(); // attached to the application, not created yet
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      r.stopId = 0;
      // onCreate runs here on the first posted start or bind, before that task's onStartCommand or
      // onBind.
      r.service.onCreate();
    }
    return r.service;
  }

  ComponentName start(Intent intent) {
    Rec r = find(intent);
    if (r == null) return null;
    int startId;
    synchronized (r) {
      // Ids start at 1 and rise with every start, even while earlier starts are still queued.
      startId = ++r.lastStartId;
      r.started = true;
    }
    // Copied so a caller changing the intent afterwards does not change what onStartCommand sees.
    Intent copy = new Intent(intent);
    // flags are always 0: no redelivery or retry is modelled.
    main.post(() -> create(r).onStartCommand(copy, 0, startId));
    // Returns before the service exists, as startService does on a device.
    return r.name;
  }

  boolean stop(Intent intent) {
    Rec r = find(intent);
    if (r == null) return false;
    synchronized (r) {
      // Stopping a service that is not started returns false and changes nothing.
      if (!r.started) return false;
      r.started = false;
    }
    // Posted so the stop comes after any start or bind already queued.
    main.post(() -> stopIfUnused(r));
    return true;
  }

  boolean bind(Intent intent, ServiceConnection client, int flags) {
    Rec r = find(intent);
    if (r == null) return false;
    // The client is registered at once, so an unbind before the posted task runs cancels the
    // connection.
    r.clients.add(client);
    Intent copy = new Intent(intent);
    main.post(
        () -> {
          if (!r.clients.contains(client)) return; // unbound before it connected
          // Without BIND_AUTO_CREATE the bind connects only if the service is already running; the
          // client stays registered either way.
          if (r.service == null && (flags & Context.BIND_AUTO_CREATE) == 0) return;
          create(r);
          if (r.binder == null) {
            r.bindIntent = copy;
            r.binder = r.service.onBind(copy);
          }
          // A null binder from onBind gives onNullBinding, as on a device.
          if (r.binder != null) client.onServiceConnected(r.name, r.binder);
          else client.onNullBinding(r.name);
        });
    return true;
  }

  void unbind(ServiceConnection client) {
    // Removes the client from the first Rec that holds it; an unknown client throws, as the
    // platform does.
    for (Rec r : services.values()) {
      if (r.clients.remove(client)) {
        main.post(() -> stopIfUnused(r)); // no onServiceDisconnected: a device does not call it
        return;
      }
    }
    throw new IllegalArgumentException("Service not registered: " + client);
  }

  // ShadowService only records stopSelf calls; read them here, on the main thread
  private boolean checkStopSelf() {
    // Returns true when any service was stopped, so waitFor idles the looper again for the
    // callbacks that follow.
    boolean stopped = false;
    for (Rec r : services.values()) {
      if (r.service == null) continue;
      ShadowService shadow = shadowOf(r.service);
      boolean flagged = shadow.isStoppedBySelf();
      // The larger of the ids from stopSelf(int) and stopSelfResult(int); a bare stopSelf() only
      // sets the flag.
      int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
      synchronized (r) {
        // An unchanged id with no pending bare stopSelf() means nothing new; a bare stopSelf()
        // with id 0 passes on and stops regardless of start ids.
        if (id == r.stopId && (!flagged || id > 0)) continue; // nothing new
        ReflectionHelpers.setField(shadow, "selfStopped", false); // to see the next stopSelf()
        r.stopId = id;
        // E.g. after starts 1 and 2, stopSelf(1) is remembered but ignored because 1 is not
        // lastStartId 2; stopSelf(2) then stops the service.
        if (id > 0 && id != r.lastStartId) continue; // stopSelf(startId) of an older start
        r.started = false;
      }
      // Runs outside the lock, since it calls the service's onUnbind and onDestroy.
      stopIfUnused(r);
      stopped = true;
    }
    return stopped;
  }

  private void stopIfUnused(Rec r) {
    // Bound clients keep the service alive; nothing happens until the last one leaves.
    if (r.service == null || !r.clients.isEmpty()) return;
    // onUnbind runs once per binder, with the intent of the bind that created it.
    if (r.binder != null) {
      r.binder = null;
      r.service.onUnbind(r.bindIntent);
    }
    // A started service survives losing its clients until it is stopped.
    if (!r.started) destroy(r);
  }

  /**
   * The fields are cleared before onDestroy, so the Rec reads as not running even if onDestroy
   * throws.
   */
  private static void destroy(Rec r) {
    Service service = r.service;
    r.service = null;
    r.binder = null;
    service.onDestroy();
  }

  // ---- seeing the screen ----

  /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
  public static File screenshot(Activity activity, File png) throws IOException {
    View root = activity.getWindow().getDecorView();
    // The decor view must already be laid out; a zero width or height makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // getAbsoluteFile gives a relative path a parent, so mkdirs works for a bare file name.
    png.getAbsoluteFile().getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      // The quality value has no effect for PNG.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return png;
  }

  /** The text of every shown, non-empty TextView under the view, in layout order. */
  public static List<String> visibleTexts(View view) {
    List<String> texts = new ArrayList<>();
    // A view that is not VISIBLE hides its whole subtree; only each view's own visibility is
    // checked.
    if (view.getVisibility() != View.VISIBLE) return texts;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      // Depth first: a parent's text comes before its children's, and children go in index order.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }

  /** Sends the app's service calls to the running test's AppHost; plain Robolectric without one. */
  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class ContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) { // startForegroundService calls this
      // Each override reads current once, so a single call uses one host even if the test ends
      // meanwhile.
      AppHost host = current;
      if (host == null) return super.startService(service);
      // Runs the plain shadow's intent validation before the host handles the call.
      validateServiceIntent(service);
      return host.start(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
      AppHost host = current;
      if (host == null) return super.stopService(service);
      validateServiceIntent(service);
      return host.stop(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
      AppHost host = current;
      if (host == null) return super.bindService(service, conn, flags);
      validateServiceIntent(service);
      return host.bind(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
      AppHost host = current;
      // unbindService takes no intent, so there is nothing to validate.
      if (host == null) super.unbindService(conn);
      else host.unbind(conn);
    }
  }
}
