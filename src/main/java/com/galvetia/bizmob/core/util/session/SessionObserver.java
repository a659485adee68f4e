package com.galvetia.bizmob.core.util.session;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Monitors user activity and navigates to {@link BMCInit#splashClass} when the configured
 * session timeout elapses without any touch, key, or generic motion event on the current
 * {@link android.app.Activity}.
 *
 * <p>Call {@link #installCallback(Activity)} to hook the activity's
 * {@link android.view.Window.Callback}. After that, touch, key and generic motion events
 * reset the inactivity clock.
 *
 * <p>The session ID is stored in {@link #setSessionId(String)} / {@link #getSessionId()}.
 * Timeout duration is configured via {@link #setTimeoutSeconds(int)}.
 *
 * <p>When the timeout fires and the current activity has window focus, the activity
 * starts an intent to {@link BMCInit#splashClass} with a {@code session_timeout} extra.
 * If the activity has no focus at that moment, {@link #timedOut} is set and the clock stops
 * being reset, so the timeout fires once focus returns.
 */
public class SessionObserver {

    /** Seconds per minute. */
    private final static int MINUTE = 60;

    /** Set when the timeout elapsed while the current activity had no window focus. */
    public static boolean timedOut;

    /** Current session identifier. */
    public static String sessionId = "";

    /** User identifier associated with the session. */
    public static String sessionUser = "";

    /**
     * Session timeout expressed in seconds. Set to 0 to disable timeout.
     * Default is 7200 seconds (120 minutes).
     */
    public static int timeoutSeconds = 120 * MINUTE; // 2시간

    /** Session monitoring flag. */
    public static boolean enabled = true;

    private static int marker = 551245;
    private static long lastActivityTime;
    private static Timer checkTimer;
    private static String logTag = "SessionObserver";

    private static SessionObserver instance = new SessionObserver();
    /**
     * A static final field copies BMCInit.splashClass once at class initialization, so later
     * changes to splashClass are not seen here.
     */
    private static final Class loginActivityClass = BMCInit.splashClass;

    private Activity currentActivity;
    /**
     * The grace period is both the check interval and extra slack. The default 7200 s therefore
     * fires after more than 7,201,000 ms idle, checked every second.
     */
    private int gracePeriod = 1; // 1 second

    /**
     * The private constructor keeps a single instance, so currentActivity and the one check timer
     * are shared by every activity.
     */
    private SessionObserver() {}

    /**
     * Stores the session identifier for later retrieval.
     *
     * @param id session identifier
     */
    public static void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Returns the session identifier previously set via {@link #setSessionId(String)}.
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Sets the inactivity timeout in seconds.
     * Set to 0 to disable timeout entirely.
     *
     * @param seconds timeout duration in seconds
     */
    public static void setTimeoutSeconds(int seconds) {
        timeoutSeconds = seconds;
    }

    /**
     * Returns the current inactivity timeout in seconds.
     */
    public static int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Installs a {@link Window.Callback} on the given activity so that touch, key, and
     * generic motion events update {@code lastActivityTime}.
     *
     * <p>The original callback is wrapped and forwarded; touch events are handed to the
     * activity's {@link BMCFragmentActivity#handleWindowEvent} after recording activity.
     *
     * @param activity the activity to attach the session observer to; must be a
     *                 {@link BMCFragmentActivity}
     */
    public static void installCallback(final Activity activity) {
        // The cast throws ClassCastException for any other activity type, before any callback is
        // installed.
        final BMCFragmentActivity fragmentactivity = (BMCFragmentActivity)activity;

        instance.recordActivity(activity);
        instance.currentActivity = activity;

        // The current callback is captured before it is replaced. Installing twice wraps the
        // earlier wrapper, so events pass through both.
        final Window.Callback original = activity.getWindow().getCallback();
        activity.getWindow().setCallback(new Window.Callback(){
            @Override
            public void onActionModeFinished(ActionMode mode) {
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
            }

            @Override
            public void onAttachedToWindow() {
                original.onAttachedToWindow();
            }

            @Override
            public void onContentChanged() {
                original.onContentChanged();
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return original.onCreatePanelMenu(featureId, menu);
            }

            @Override
            public View onCreatePanelView(int featureId) {
                return original.onCreatePanelView(featureId);
            }

            @Override
            public void onDetachedFromWindow() {
                original.onDetachedFromWindow();
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return original.onMenuItemSelected(featureId, item);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return original.onMenuOpened(featureId, menu);
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                original.onPanelClosed(featureId, menu);
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return original.onPreparePanel(featureId, view, menu);
            }

            @Override
            public boolean onSearchRequested() {
                return original.onSearchRequested();
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                original.onWindowAttributesChanged(attrs);
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                original.onWindowFocusChanged(hasFocus);
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback c) {
                return null;
            }


            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback c, int type) {
                return null;
            }

            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                return false;
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                // Trackball, shortcut and accessibility events pass straight through and do not
                // reset the inactivity clock.
                return original.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Activity is recorded before dispatch, so even events the activity later ignores
                // postpone the timeout.
                touch(activity);
                // The original callback is handed to the activity so it decides how to forward the
                // touch.
                return fragmentactivity.handleWindowEvent(original, event);
            }
            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return original.dispatchPopulateAccessibilityEvent(event);
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                instance.recordActivity(activity);

                return original.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                instance.recordActivity(activity);
                return original.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                return original.dispatchKeyShortcutEvent(event);
            }
        });
    }

    // Update Time of Last Activity; starts the periodic timeout check on first use
    private void recordActivity(Activity activity) {
        // This returns early only when the wall clock reads earlier than the last recorded time
        // for the same activity, for example after a clock change.
        if(activity == currentActivity && System.currentTimeMillis() < lastActivityTime) {
            return;
        }

        currentActivity = activity;

        // Once timedOut is set, new input no longer moves the deadline, so the timeout fires as
        // soon as an activity has focus.
        if(!timedOut)
            lastActivityTime = System.currentTimeMillis();

        // A zero timeout returns before a timer is created. A timer that is already running keeps
        // running but does not fire while the timeout is zero.
        if(timeoutSeconds == 0)
            return;

        if(checkTimer == null) {
            // This is a daemon timer on its own thread; UI work must therefore be posted with
            // runOnUiThread.
            checkTimer = new Timer("Session Check Timer", true);

            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // currentActivity is null after a timeout navigation, until the next recorded
                    // event sets it again. A zero timeout turns the check off.
                    if(currentActivity == null || timeoutSeconds == 0)
                        return;

                    // This is computed in int, so timeoutSeconds above 2,147,482 overflows:
                    // (2,147,482 + 1) × 1000 is the largest value that fits.
                    if(System.currentTimeMillis() - lastActivityTime >
                            timeoutSeconds * 1000 + gracePeriod * 1000) {

                        // Without focus (for example under a dialog or in the background),
                        // navigation is deferred and checked again on the next tick.
                        if (currentActivity.hasWindowFocus()) {
                            // Calling cancel from inside its own task makes this the timer's last
                            // run. Clearing the field lets the next recordActivity start a fresh
                            // timer.
                            checkTimer.cancel();
                            checkTimer = null;

                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(currentActivity, loginActivityClass);
                                    intent.putExtra("session_timeout", true);
                                    // If the splash activity is already in the back stack,
                                    // everything above it is finished and the existing instance
                                    // receives the intent instead of a new one being created.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    currentActivity.startActivity(intent);
                                    // Clearing currentActivity and timedOut lets the next event
                                    // from any activity record time again.
                                    currentActivity = null;
                                    timedOut = false;
                                }
                            });
                        } else {
                             // This stays true until navigation happens, which freezes
                             // lastActivityTime so the expired session cannot be extended by
                             // input.
                             timedOut = true;
                        }
                    }
                }
            }, gracePeriod*1000, gracePeriod*1000);
        }
    }

    /**
     * Records activity at time of touch, postponing the session timeout.
     *
     * <p>This call bridges to the private instance to ensure a single instance of the timer.
     */
    public static void touch(Activity activity) {
        // All recording goes through the single instance, so there is only ever one check timer.
        instance.recordActivity(activity);
    }

    /**
     * Sets the session user.
     *
     * @param id user identifier
     */
    public static void setSessionUser(String id) {
        sessionUser = id;
    }

    /**
     * Gets the session user.
     *
     * @return user identifier for the session
     */
    public static String getSessionUser() {
        return sessionUser;
    }
}
