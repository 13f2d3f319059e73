package com.jalrorel.game.artofwar2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * The licence client: it binds the platform's licensing service, asks it about this package and
 * hands each answer, or a timeout, to the request's Messages on its own handler thread.
 */
public final class Encoder implements ServiceConnection {
  static final String SERVICE = "com.android.vending.licensing.ILicensingService";
  private final Context context;
  private final LoaderConfig policy;
  final String encoderKey;
  final Handler slotGrid;
  /**
   * pendingTargets holds requests sent and not yet answered. waiting holds those not yet sent
   * because the service is not bound.
   */
  final Set<Messages> pendingTargets = Collections.synchronizedSet(new HashSet<Messages>());
  private final Queue<Messages> waiting = new LinkedList<Messages>();
  private final SecureRandom random = new SecureRandom();
  private RemoteListener service = null;

  public Encoder(Context context, LoaderConfig policy, String publicKey) {
    this.context = context;
    this.policy = policy;
    this.encoderKey = publicKey;
    // Answers and timeouts run on this thread, not the caller's. destroy stops it, so the Encoder
    // is unusable afterwards.
    HandlerThread thread = new HandlerThread("licence");
    thread.start();
    slotGrid = new Handler(thread.getLooper());
  }

  /**
   * A policy that already allows access answers at once; otherwise the service is asked, and a
   * service that cannot be bound counts as no answer.
   */
  public synchronized void check(LifecycleListener callback) {
    if (policy.allowAccess()) {
      callback.onStart();
      return;
    }
    Messages request = new Messages(policy, callback, random.nextInt(), context.getPackageName());
    // Queued before binding so that onServiceConnected finds and sends it.
    waiting.add(request);
    if (service != null) {
      runChecks();
      return;
    }
    boolean bound;
    try {
      // setPackage makes the intent explicit, which bindService requires on newer Android
      // versions.
      bound = context.bindService(new Intent(SERVICE).setPackage("com.android.vending"), this,
          Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      bound = false;
    }
    if (!bound) {
      waiting.remove(request);
      // Answered at once on the calling thread, so the callback may run inside check.
      request.deliver(encoderKey, Messages.NO_ANSWER, null, null);
    }
  }

  private void runChecks() {
    Messages request;
    while ((request = waiting.poll()) != null) {
      // Added before the call so that a quick answer or timeout finds the request still pending.
      pendingTargets.add(request);
      try {
        service.request(request.nonce, request.packageName, new TimeoutWatcher(this, request));
      } catch (RemoteException e) {
        // A failed call is answered as NO_ANSWER and dropped. The loop goes on with the next
        // request.
        handleTimeout(request);
        release(request);
      }
    }
  }

  synchronized void handleTimeout(Messages request) {
    // Only a request still pending is answered, so a timeout arriving after release is ignored.
    if (pendingTargets.contains(request)) {
      request.deliver(encoderKey, Messages.NO_ANSWER, null, null);
    }
  }

  synchronized void release(Messages request) {
    pendingTargets.remove(request);
    // The service stays bound while any request is pending or queued.
    if (pendingTargets.isEmpty() && waiting.isEmpty()) {
      unbind();
    }
  }

  private void unbind() {
    if (service != null) {
      service = null;
      try {
        // Unbinding a service that is no longer bound throws IllegalArgumentException, which is
        // ignored.
        context.unbindService(this);
      } catch (IllegalArgumentException e) {
      }
    }
  }

  public synchronized void destroy() {
    unbind();
    slotGrid.getLooper().quit();
  }

  /**
   * Only a service in this process can be asked: its binder holds the interface itself.
   */
  @Override
  public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
    service = binder == null ? null : (RemoteListener) binder.queryLocalInterface(SERVICE);
    if (service == null) {
      // Every queued request gets NO_ANSWER so that no callback waits forever.
      context.unbindService(this);
      Messages request;
      while ((request = waiting.poll()) != null) {
        request.deliver(encoderKey, Messages.NO_ANSWER, null, null);
      }
      return;
    }
    runChecks();
  }

  @Override
  public synchronized void onServiceDisconnected(ComponentName name) {
    // Pending requests are kept. The next check binds again because service is null.
    service = null;
  }
}
