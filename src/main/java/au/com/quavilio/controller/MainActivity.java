/*
 * Runs a kiosk controller on Android: it rebuilds its whole screen in code on every render, puts
 * settings behind a maintenance window whose deadline is kept in preferences, and, as device
 * owner, pins the configured target app in lock task mode and relaunches it within a retry budget.
 * Preferences hold the shared state (maintenanceUntil, active, target, attempts, window), and
 * fields hold the rest. A main-looper handler runs the relaunch, the maintenance timeout and a
 * one-second status refresh. A single worker thread runs password checks, enrollment, pairing and
 * updates, then posts each result back through the handler. render() nulls the status views before
 * the shown section sets them again, so refreshSetupStatus only updates views that are on screen.
 */
package au.com.quavilio.controller;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Every posted Runnable (launch, timeout, refreshSetup and worker results) runs on the UI thread
   * through this handler, so fields changed there need no locking. onDestroy removes everything
   * still queued.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * A single thread runs the background jobs one at a time, in the order they were submitted.
   * onDestroy shuts it down, after which further execute calls are rejected.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private DevicePolicyManager dpm;

  private ComponentName admin;

  private LinearLayout body;

  /**
   * Busy flag shared by credential setup, password checks, updates and fleet actions. It is set on
   * the UI thread before work is submitted and cleared in the posted result, so a second tap made
   * while work is running returns early.
   */
  private boolean busy;

  /**
   * Non-null while enrollment metadata is waiting to connect. It is set only in onCreate, when the
   * fleet runtime has no history, and the worker clears it after a successful connect. While it is
   * non-null, render shows the registration screen instead of maintenance.
   */
  private JSONObject installation;

  private boolean enrolling;

  /**
   * Name of the selected maintenance tab, restored from the saved instance state. settings()
   * compares it as a string, and any value it does not match falls through to the Kiosk page.
   */
  private String page = "Remote";

  /**
   * Verified update waiting to be installed. The activity owns it, so a replaced, abandoned or
   * failed candidate is discarded rather than left behind.
   */
  private ControllerUpdate.Candidate updateCandidate;

  private String updateStatus = "Check the DEV download for a newer signed Controller.";

  private TextView setupRecoveryStatus;

  private TextView setupInstallStatus;

  private TextView setupTouchStatus;

  private TextView setupViewingStatus;

  private TextView setupReportingStatus;

  /**
   * Capability flags from the previous refresh, joined into one string. When the new string
   * differs, a report is requested at once. It starts as null, so the first refresh only records
   * the flags.
   */
  private String lastSetupState;

  /**
   * Tracks the single screen-capture consent prompt that may be pending. The ticket, generation
   * and administrator revision below record the context at request time, so onActivityResult hands
   * the consent on only if that context is unchanged.
   */
  private final SetupChecklist.CaptureRequest captureRequest = new SetupChecklist.CaptureRequest();

  private String captureTicket;

  private String captureGeneration;

  private String captureAdministrator;

  private TextView maintenanceStatus;

  /**
   * True from onResume until onPause. Relaunch, refresh and timeout rendering check it, so none of
   * them act while the controller is not visible.
   */
  private boolean foreground;

  /**
   * One-second loop that reschedules itself and stops once the activity leaves the foreground or
   * maintenance ends. Callers remove it before posting it again, so at most one copy is queued.
   */
  private final Runnable refreshSetup = new Runnable() {
    @Override public void run() {
      if (!foreground || !maintenance()) return;
      refreshSetupStatus();
      handler.postDelayed(this, 1_000);
    }
  };

  /**
   * An empty string means there is no error, and render shows the text only when it is non-empty.
   * The worker thread in automaticEnrollment writes it.
   */
  private String enrollmentError = "";

  private SharedPreferences prefs() {
    return Store.prefs(this);
  }

  private boolean owner() {
    return dpm.isDeviceOwnerApp(getPackageName());
  }

  /**
   * Maintenance is open while the stored deadline lies in the future; the default or a cleared
   * value of 0 closes it. For example, a deadline of now plus 600000 keeps maintenance open for
   * ten minutes.
   */
  private boolean maintenance() {
    return prefs().getLong("maintenanceUntil", 0) > System.currentTimeMillis();
  }

  /**
   * Configured means a credential hash is stored and the target package is not empty. Kiosk
   * activation and resume-time relaunch both depend on it.
   */
  private boolean configured() {
    return prefs().contains("hash") && !prefs().getString("target", "").isEmpty();
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Restores the tab after a configuration change. On a fresh start the default Remote tab is
    // kept.
    if (saved != null) page = saved.getString("controllerPage", "Remote");
    dpm = getSystemService(DevicePolicyManager.class);
    admin = new ComponentName(this, AdminReceiver.class);
    // The window flag keeps the display on for as long as the controller is showing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Enrollment metadata is read only when the fleet runtime has no history. Any failure leaves
    // installation null and shows a notice, so startup carries on with the existing settings.
    try { if (!FleetRuntime.get(this).hasHistory()) installation = InstallationEnrollment.metadata(this); }
    catch (Exception e) { enrollmentError = "Fleet enrollment state needs review. Existing settings have been preserved."; }
    // Enrollment starts here only if an administrator credential already exists. Otherwise setup()
    // runs first and starts enrollment once the credential is saved.
    if (installation != null && Store.administratorReady(this)) automaticEnrollment();
    HeartbeatService.start(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle out) { out.putString("controllerPage", page); super.onSaveInstanceState(out); }

  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    render();
    // Every return to the foreground, including from Android settings, asks for a fresh status
    // report.
    requestSetupReport();
    // Removing before posting keeps a single refresh loop, even across repeated resumes.
    handler.removeCallbacks(refreshSetup);
    if (maintenance()) handler.postDelayed(refreshSetup, 1_000);
    // A settings destination arrives as intent extras. It is acted on only when its fleet
    // generation matches the current snapshot and maintenance is open; a missing generation or a
    // failed snapshot counts as stale.
    String destination = getIntent().getStringExtra("configurationDestination");
    if (destination != null) {
      String generation = getIntent().getStringExtra("fleetGeneration");
      boolean current = false;
      try { current = generation != null && generation.equals(FleetRuntime.get(this).snapshot().generation); }
      catch (Exception ignored) {}
      // The extra is removed before it is handled, so a later resume with the same intent does not
      // open Settings again.
      getIntent().removeExtra("configurationDestination");
      if (current && maintenance() && "settings".equals(destination)) {
        // Leaving lock task mode lets the Settings activity come to the front. Failures are
        // ignored so that the Settings attempt still goes ahead.
        try { if (owner()) stopLockTask(); } catch (RuntimeException ignored) {}
        if (SetupChecklist.firstAvailable(() -> startActivity(new Intent(Settings.ACTION_SETTINGS))) < 0)
          message("Android Settings could not be opened on this device");
      }
    }
    // During maintenance only the automatic close is scheduled. Outside maintenance, an active,
    // configured device owner has its policies reapplied and a delayed relaunch scheduled.
    if (maintenance()) scheduleTimeout();
    else if (configured() && prefs().getBoolean("active", false) && owner()) {
      try {
        applyPolicies();
        // The relaunch is skipped when recoveryEnabled or targetSelectionPaused is set. The delay
        // comes from RecoveryBudget, based on the stored attempt count.
        if (!prefs().getBoolean("recoveryEnabled", false) && !prefs().getBoolean("targetSelectionPaused", false))
          handler.postDelayed(launch, RecoveryBudget.delay(prefs().getInt("attempts", 0)));
      } catch (RuntimeException e) { Store.log(this, "Policy error: " + e.getClass().getSimpleName()); render(); }
    }
  }

  @Override
  protected void onPause() {
    foreground = false;
    // Relaunch is cancelled while the controller is hidden. launchTarget also checks foreground,
    // which covers a launch that is already running.
    handler.removeCallbacks(launch);
    handler.removeCallbacks(refreshSetup);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Closes any capture consent prompt opened with request code 40. The ticket is then closed and
    // the request cleared, so no stale grant is kept once the activity is gone.
    finishActivity(40);
    CaptureRecovery.closed(captureTicket);
    captureRequest.clear();
    handler.removeCallbacksAndMessages(null);
    // Interrupts any running job. Callbacks that jobs post afterwards check isDestroyed before
    // touching the UI.
    worker.shutdownNow();
    // A downloaded but uninstalled candidate is discarded along with the activity.
    if (updateCandidate != null) updateCandidate.discard();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // While the kiosk is active outside maintenance, Back does nothing, so the controller cannot
    // be closed that way.
    if (!maintenance() && prefs().getBoolean("active", false)) return;
    super.onBackPressed();
  }

  private void scheduleTimeout() {
    handler.removeCallbacks(timeout);
    // Math.max(1, …) keeps the delay positive when the deadline has already passed, so the timeout
    // runs at once and sees the expiry.
    handler.postDelayed(timeout,
        Math.max(1, prefs().getLong("maintenanceUntil", 0) - System.currentTimeMillis()));
  }

  private final Runnable launch = () -> launchTarget(false);

  private final Runnable timeout = () -> {
    // The deadline may have been extended after this was posted, so the check is repeated and the
    // timeout rescheduled for the new deadline.
    if (maintenance()) {
      scheduleTimeout();
      return;
    }
    // The maintenance deadline and the remote-configuration flag are cleared together. If the
    // write is not confirmed, handling stops here without reapplying policies.
    if (!prefs().edit().putLong("maintenanceUntil", 0).putBoolean("remoteConfiguration", false).commit()) return;
    // A true result from AppManagement.restoreTarget ends handling here, before any policy is
    // reapplied.
    if (AppManagement.restoreTarget(this)) return;
    if (prefs().getBoolean("active", false) && owner()) {
      Store.log(this, "Maintenance expired");
      // Policies are reapplied with the target allowed again, and this activity is restarted with
      // CLEAR_TOP so it comes back on top; its onResume then schedules the relaunch.
      try {
        applyPolicies();
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      } catch (RuntimeException e) {
        Store.log(this, "Return failed: " + e.getClass().getSimpleName());
      }
    } else if (foreground) render();
  };

  private void applyPolicies() {
    // Does nothing unless this app is device owner and the kiosk is active, so callers may invoke
    // it at any time.
    if (!owner() || !prefs().getBoolean("active", false)) return;
    // The lock task allowlist always holds the controller. The target and support packages are
    // added only outside maintenance, so during maintenance only the controller can be pinned.
    List<String> packages = new ArrayList<>();
    packages.add(getPackageName());
    if (!maintenance()) {
      packages.add(prefs().getString("target", ""));
      // Support entries are split on commas and trimmed, and blanks are skipped. For example,
      // "a.b, ,c.d" adds "a.b" and "c.d".
      for (String pkg : prefs().getString("support", "").split(",")) if (!pkg.trim().isEmpty()) packages.add(pkg.trim());
    }
    dpm.setLockTaskPackages(admin, packages.toArray(new String[0]));
    // On API 28 and later, Home is the only lock task feature enabled, so the Home button stays
    // usable while pinned. Earlier releases skip the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME);
    // Registering this activity as the persistent preferred HOME handler makes Home always return
    // to the controller.
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_HOME);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    dpm.addPersistentPreferredActivity(admin, filter,
        new ComponentName(this, MainActivity.class));
    // The three plug flags are ORed into one value, so the screen stays on under AC, USB or
    // wireless power.
    dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
        String.valueOf(BatteryManager.BATTERY_PLUGGED_AC
            | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS));
    // The keyguard is disabled and safe boot, factory reset and adding users are restricted. The
    // Release kiosk button undoes each of these.
    dpm.setKeyguardDisabled(admin, true);
    dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT);
    dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
    dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER);
  }

  /**
   * manual is true for operator actions. A manual launch ignores the selection pause and the owner
   * and active checks, and it resets the retry budget.
   */
  private void launchTarget(boolean manual) {
    if (!manual && prefs().getBoolean("targetSelectionPaused", false)) return;
    if (!foreground || maintenance() || !manual && (!owner() || !prefs().getBoolean("active", false))) return;
    long now = System.currentTimeMillis();
    // With no stored window the current time is used, so the first automatic launch opens a fresh
    // window.
    long window = prefs().getLong("window", now);
    int attempts = prefs().getInt("attempts", 0);
    // A manual launch, or a window that RecoveryBudget reports as expired, starts a new window at
    // now with the count at 0.
    if (manual || RecoveryBudget.expired(window, now)) {
      window = now;
      attempts = 0;
    }
    // Once the budget is exhausted, the event is logged and nothing is rescheduled. Only a manual
    // launch resets the count.
    if (RecoveryBudget.exhausted(attempts, window, now)) {
      Store.log(this, "Recovery budget exhausted; operator action required");
      render();
      return;
    }
    String target = prefs().getString("target", "");
    // A null launch intent means the package is missing or has no launcher activity. The attempt
    // is then neither counted nor retried.
    Intent intent = getPackageManager().getLaunchIntentForPackage(target);
    if (intent == null) {
      Store.log(this, "Configured Annunciator app missing or has no launcher");
      render();
      return;
    }
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    // While the keyguard is locked, the method returns without counting an attempt or scheduling a
    // retry.
    if (keyguard.isKeyguardLocked()) {
      Store.log(this, "Annunciator locked; waiting for operator unlock");
      return;
    }
    // The attempt is counted with a synchronous commit before the start call, so a start that
    // throws still uses up budget.
    prefs().edit()
        .putLong("window", window)
        .putInt("attempts", attempts + 1)
        .commit();
    try {
      // On API 28 and later, an active device owner launches the target with lock task enabled, so
      // it is pinned at once. In every other case the target starts as a normal task.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && owner() && prefs().getBoolean("active", false)) {
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLockTaskEnabled(true);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle());
      } else startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      // A successful operator launch clears the selection pause, so automatic relaunch can resume
      // afterwards.
      if (manual) prefs().edit().putBoolean("targetSelectionPaused", false).commit();
      Store.log(this, "Annunciator app launch requested (health unverified)");
    } catch (RuntimeException e) {
      Store.log(this, "Launch failed: " + e.getClass().getSimpleName());
      render();
      // A failed start schedules a retry using the delay for the next attempt number. The retry
      // passes through the same budget checks.
      handler.postDelayed(launch, RecoveryBudget.delay(attempts + 1));
    }
  }

  private void automaticEnrollment() {
    // The enrolling flag stops duplicate submissions from repeated renders or retry taps.
    // Preconditions match the call made in onCreate.
    if (enrolling || installation == null || !Store.administratorReady(this)) return;
    enrolling = true;
    enrollmentError = "";
    worker.execute(() -> {
      try {
        // connect runs on the worker. Clearing installation on success takes render out of the
        // registration screen, while a failure leaves it set so Retry stays offered.
        InstallationEnrollment.connect(this, installation);
        installation = null;
      } catch (Exception e) {
        enrollmentError = e.getMessage() == null ? "Registration unavailable" : e.getMessage();
      }
      // The result is handed back to the UI thread, where the flag is cleared and the screen
      // redrawn if the activity still exists.
      handler.post(() -> {
        enrolling = false;
        if (!isDestroyed()) render();
      });
    });
  }

  private void render() {
    // Status views from the previous tree are dropped, so refreshSetupStatus does not update views
    // that are no longer shown. Sections assign the ones they display.
    setupRecoveryStatus = null;
    setupInstallStatus = null;
    setupTouchStatus = null;
    setupViewingStatus = null;
    setupReportingStatus = null;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(8), dp(16), dp(8));
    // body points at root for a moment, so the title, the version and the tab rows go above the
    // scroll area.
    body = root;
    label("Quavilio Controller", 22);
    label(controllerVersion(), 14);
    if (maintenance() && Store.administratorReady(this)) {
      LinearLayout nav = new LinearLayout(this);
      root.addView(nav);
      // Narrow screens (under 600dp) or large fonts (over 1.3) get three tabs per row, otherwise
      // four. With eight tabs that gives rows of 3, 3 and 2, or of 4 and 4.
      boolean compact = getResources().getConfiguration().screenWidthDp < 600
          || getResources().getConfiguration().fontScale > 1.3f;
      int col = 0;
      for (String section : new String[]{"Remote", "Pairing", "Install", "Apps", "Kiosk", "Permissions", "Update", "Info"}) {
        if (col > 0 && col % (compact ? 3 : 4) == 0) {
          nav = new LinearLayout(this);
          root.addView(nav);
        }
        ++col;
        Button tab = new Button(this);
        tab.setText(section);
        tab.setAllCaps(false);
        tab.setMinHeight(dp(48));
        tab.setSelected(page.equals(section));
        // The current tab is disabled and marked selected, which gives screen readers the
        // selection and avoids redrawing the same page.
        tab.setEnabled(!page.equals(section));
        tab.setContentDescription(section + (page.equals(section) ? ", selected" : " section"));
        tab.setOnClickListener(v -> {
          page = section;
          render();
        });
        // Width 0 with weight 1 shares each row equally among its tabs.
        nav.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      }
    }
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    // From here on, labels and buttons go into a vertical layout inside the scroll view.
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(body);
    // Height 0 with weight 1 lets the scroll area fill whatever space the header leaves.
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    if (!enrollmentError.isEmpty()) label(enrollmentError, 18);
    // Branches in priority order: credential setup, then the pending registration screen, then
    // maintenance with its tabs, then the locked screen.
    if (!Store.administratorReady(this)) setup();
    else if (installation != null) {
      label(enrolling ? "Registering this Annunciator automatically…" : "Registration: " + enrollmentError, 20);
      if (!enrolling) button("Retry automatic registration", this::automaticEnrollment);
    } else if (maintenance()) {
      maintenanceStatus = label("", 18);
      updateMaintenanceCountdown();
      button("End maintenance and return to app", () -> {
        // The deadline, the remote flag and the report request are written in one commit. If the
        // commit is unconfirmed, only a notice is shown.
        if (!prefs().edit()
            .putLong("maintenanceUntil", 0)
            .putBoolean("remoteConfiguration", false)
            .putBoolean("reportNow", true)
            .commit()) {
          message("Could not save maintenance end");
          return;
        }
        try {
          // Policies are reapplied outside maintenance, which puts the target back on the
          // allowlist before the manual launch.
          applyPolicies();
          render();
          launchTarget(true);
        } catch (RuntimeException e) {
          message("Maintenance ended; app launch unavailable");
        }
      });
      settings();
    } else {
      // Devices whose administrator is managed through the portal get no local unlock button.
      if (prefs().getBoolean("portalManagedAdmin", false))
        label("Open maintenance from this Annunciator’s Remote controls in the fleet portal.", 18);
      else
        button("Administrator maintenance", this::authenticate);
      label("The Annunciator app starts after a short recovery delay. Use Home to reach this controller. Maintenance requires the administrator password.", 16);
    }
  }

  private String network() {
    ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
    // Null capabilities, for example with no active network, are reported as offline.
    if (capabilities == null) return "offline";
    // The VALIDATED capability means Android has confirmed internet access on the network.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ? "internet validated" : "connected; internet unverified";
  }

  private void status(TextView view, String label, int state, String detail) {
    // A null view means its section is not on screen, so the update is skipped.
    if (view == null) return;
    // state 2 shows the done style, 1 the partial style and any other value the idle style. The
    // detail text goes into the accessibility description and the tap dialog.
    view.setText((state == 2 ? "✓" : state == 1 ? "●" : "○") + "  " + label + "  ›");
    view.setTextColor(state == 2 ? 0xff176137 : state == 1 ? 0xff855500 : 0xff595959);
    view.setBackgroundColor(state == 2 ? 0xffe5f4e9 : state == 1 ? 0xfffff2d5 : 0xffeeeeee);
    view.setPadding(dp(12), dp(8), dp(12), dp(8));
    view.setMinHeight(dp(48));
    view.setContentDescription(label + ": " + detail + " Tap for details.");
    view.setFocusable(true);
    view.setOnClickListener(v -> help(label, detail));
  }

  private int dp(int value) {
    // Converts dp to pixels, rounded. For example, 16dp is 32px at density 2.0 and 24px at density
    // 1.5.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void help(String title, String detail) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(detail)
        .setPositiveButton("Close", null).show();
  }

  private TextView label(String text, int sizeSp) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setPadding(0, dp(4), 0, dp(4));
    // Appends to whatever body points at now, and callers move body to place views in columns or
    // containers.
    body.addView(view);
    return view;
  }

  private EditText field(String hint, String text, boolean secret) {
    EditText edit = new EditText(this);
    edit.setHint(hint);
    edit.setText(text);
    edit.setSingleLine(true);
    // The password variation masks secret fields. Other fields are plain single-line text.
    edit.setInputType(secret
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT);
    body.addView(edit);
    return edit;
  }

  private void button(String text, Runnable action) {
    Button view = new Button(this);
    view.setText(text);
    view.setAllCaps(false);
    view.setMinHeight(dp(48));
    view.setOnClickListener(v -> action.run());
    body.addView(view);
  }

  private void message(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  private void setup() {
    label("Initial setup — use a spare Annunciator. Set a unique administrator password before activating policies.", 18);
    EditText first = field("Administrator password (12+ characters)", "", true);
    EditText second = field("Confirm password", "", true);
    button("Create administrator credential", () -> {
      String password = first.getText().toString();
      // The length and match checks run before the busy check, so bad input always gets feedback.
      if (password.length() < 12 || !password.equals(second.getText().toString())) {
        message("Passwords must match and contain at least 12 characters");
        return;
      }
      if (busy) return;
      busy = true;
      worker.execute(() -> {
        boolean saved;
        try {
          // The credential is stored on the worker. Setup then opens a ten-minute maintenance
          // window (10 × 60000 = 600000 ms) so configuration can start at once.
          Store.setPin(this, password);
          if (!prefs().edit().putLong("maintenanceUntil",
              System.currentTimeMillis() + 10 * 60_000L).commit()) {
            // An unconfirmed commit is turned into an exception, so both kinds of failure take the
            // same path.
            throw new IOException("Setup save failed");
          }
          saved = true;
        } catch (Exception e) {
          Store.log(this, "Credential setup failed");
          saved = false;
        }
        // Copied into an effectively final local so the posted lambda can capture it.
        boolean ok = saved;
        handler.post(() -> {
          busy = false;
          if (isDestroyed()) return;
          if (!ok) {
            message("Setup save could not be confirmed. Registration has not started.");
            render();
            return;
          }
          // Runs only after a confirmed save. It starts the heartbeat, starts enrollment if
          // metadata is pending, arms the maintenance timeout and redraws.
          HeartbeatService.start(this);
          if (installation != null) automaticEnrollment();
          scheduleTimeout();
          render();
        });
      });
    });
  }

  private void authenticate() {
    if (busy) return;
    // While the block deadline is in the future, no prompt is shown at all.
    if (prefs().getLong("authBlockedUntil", 0) > System.currentTimeMillis()) {
      message("Too many attempts; wait one minute");
      return;
    }
    // Hold off automatic relaunch while the password prompt is open.
    handler.removeCallbacks(launch);
    // A recovery pause with a reason and a 60-second deadline is recorded. Cancelling the dialog
    // or failing the check clears it again.
    prefs().edit()
        .putString("recoveryPauseReason", "administrator unlock")
        .putLong("recoveryPauseUntil", System.currentTimeMillis() + 60_000L)
        .commit();
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Administrator password")
        .setView(input).setNegativeButton("Cancel",
            (ignored, which) -> onAuthenticationCancelled())
        .setPositiveButton("Unlock", (ignored, which) -> {
          // The busy flag is set as soon as Unlock is pressed, and the dialog closes while the
          // worker checks the password.
          busy = true;
          String typed = input.getText().toString();
          worker.execute(() -> {
            Store.Authentication authentication = Store.authenticate(this, typed);
            handler.post(() -> {
              busy = false;
              if (isDestroyed()) return;
              // Store.grantMaintenance decides from the authentication result whether maintenance
              // opens. If it does, policies are reapplied so the allowlist shrinks to the
              // controller.
              if (Store.grantMaintenance(this, authentication)) {
                Store.log(this, "Authenticated maintenance opened");
                try {
                  applyPolicies();
                } catch (RuntimeException e) {
                  Store.log(this, "Maintenance policy error");
                }
                render();
                scheduleTimeout();
              } else {
                // Failures are counted in preferences. The fifth and every later failure block
                // prompts for 60 seconds; a count of 4 writes 0, so no block.
                int failures = prefs().getInt("authFailures", 0) + 1;
                prefs().edit()
                    .putInt("authFailures", failures)
                    .putLong("authBlockedUntil", failures >= 5
                        ? System.currentTimeMillis() + 60_000L : 0L)
                    .commit();
                message("Incorrect password");
                onAuthenticationCancelled();
              }
            });
          });
        }).create();
    // Back or a touch outside cancels the dialog without pressing a button, and this listener
    // handles that case.
    dialog.setOnCancelListener(ignored -> onAuthenticationCancelled());
    dialog.show();
  }

  private void onAuthenticationCancelled() {
    // Clears the pause deadline asynchronously. If the kiosk is active, a relaunch is scheduled in
    // 2 seconds, and launchTarget's own checks decide whether it goes ahead.
    prefs().edit().putLong("recoveryPauseUntil", 0).apply();
    if (prefs().getBoolean("active", false)) handler.postDelayed(launch, 2_000);
  }

  private boolean maintenanceSetupAllowed() {
    // Setup actions need open maintenance and an existing credential. Otherwise a notice is shown
    // and the screen redrawn to show the locked state.
    if (maintenance() && Store.administratorReady(this)) return true;
    message("Open authenticated maintenance before changing Android setup");
    render();
    return false;
  }

  private void requestSetupReport() {
    if (!Store.administratorReady(this)) return;
    // Raises the report flag and starts the heartbeat service, which handles the report. Nothing
    // is requested before a credential exists.
    prefs().edit().putBoolean("reportNow", true).apply();
    HeartbeatService.start(this);
  }

  private void updateMaintenanceCountdown() {
    // Adding 999 before dividing rounds partial seconds up, and the result is floored at 0. For
    // example, 61001 ms gives (61001 + 999) / 1000 = 62, shown as "1:02".
    long seconds = Math.max(0, (prefs().getLong("maintenanceUntil", 0)
        - System.currentTimeMillis() + 999) / 1000);
    if (maintenanceStatus != null) {
      maintenanceStatus.setText("Maintenance: " + seconds / 60 + ":"
          + String.format(Locale.ROOT, "%02d", seconds % 60) + " remaining");
    }
  }

  private void refreshSetupStatus() {
    // The countdown is updated even when maintenance has just ended. The other checks run only
    // during maintenance.
    updateMaintenanceCountdown();
    if (!maintenance()) return;
    try {
      FleetEnvironmentSession.Snapshot fleet = FleetRuntime.get(this).snapshot();
      boolean active = fleet.state == FleetEnvironmentSession.State.ACTIVE;
      // The fleet row reaches the partial state at best. Any connection failure text is appended
      // on a new line.
      status(setupReportingStatus, "Fleet", active ? 1 : 0,
          SetupChecklist.reporting(active,
              fleet.environment == null ? "" : fleet.environment.name(),
              prefs().getString("lastReport", ""))
          + (HeartbeatService.connectionFailure.isEmpty() ? "" : "\n"
          + HeartbeatService.connectionFailure));
    } catch (Exception ignored) {
      // If the fleet snapshot fails, the runtime's recovery issue is shown instead.
      status(setupReportingStatus, "Fleet", 0, FleetRuntime.recoveryIssue());
    }
    boolean running = ScreenShareService.ready;
    boolean touch = RemoteControlService.active != null;
    boolean unattended = RemoteControlService.unattendedCaptureAvailable();
    boolean yf = YfManufacturer.captureAvailable(this);
    boolean unknownSources = getPackageManager().canRequestPackageInstalls();
    boolean installerOwner = owner();
    boolean yfInstaller = YfManufacturer.silentInstallAvailable(this);
    // Screen counts as done if any capture path is available. Only API 27 appends the capture
    // recovery label.
    status(setupViewingStatus, "Screen",
        running || unattended || yf ? 2 : 0,
        SetupChecklist.viewing(Build.VERSION.SDK_INT, running, unattended, yf)
        + (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
            ? " Recovery: " + CaptureRecovery.label(this) + "." : ""));
    status(setupTouchStatus, "Touch", touch ? 2 : 0, SetupChecklist.touch(touch));
    // Install counts as done if any install path is present: unknown-source permission, device
    // owner or the manufacturer installer.
    status(setupInstallStatus, "Install",
        unknownSources || installerOwner || yfInstaller ? 2 : 0,
        SetupChecklist.installation(unknownSources, installerOwner, yfInstaller));
    // Joins the seven capability flags. A change between refreshes, such as touch turning on,
    // requests a report at once.
    String state = running + ":" + touch + ":" + unattended + ":" + yf + ":"
        + unknownSources + ":" + installerOwner + ":" + yfInstaller;
    if (lastSetupState != null && !lastSetupState.equals(state)) requestSetupReport();
    lastSetupState = state;
    // The recovery row exists only while the Apps page is shown. installed requires a non-empty
    // target with a launch intent.
    if (setupRecoveryStatus != null) {
      String selected = prefs().getString("target", "");
      boolean installed = !selected.isEmpty() && getPackageManager().getLaunchIntentForPackage(selected) != null;
      status(setupRecoveryStatus, "Recovery",
          prefs().getBoolean("recoveryEnabled", false) ? 1 : 0,
          SetupChecklist.recovery(prefs().getBoolean("recoveryEnabled", false),
              selected, installed, RemoteControlService.active != null));
    }
  }

  private void openSetupSettings(boolean accessibility) {
    if (!maintenanceSetupAllowed()) return;
    // The guidance is shown only when the specific page did not open, either with the general
    // Settings fallback or after a total failure.
    String guidance = accessibility
        ? "Open Android Settings > Accessibility > Quavilio Remote Control, turn it on and accept Android's warning. Then return to Controller."
        : "Open Android Settings > Apps > Special app access > Install unknown apps > Quavilio Controller, then choose Allow from this source if you want APK installs. Menu names vary by firmware.";
    Intent target = accessibility
        ? new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        : new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName()));
    // The code treats 0 as the specific page opened, a negative result as nothing opened, and any
    // other value as the general Settings fallback.
    int result = SetupChecklist.firstAvailable(() -> startActivity(target),
        () -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
    if (result != 0) message((result < 0 ? "Settings could not be opened. " :
        "Opened general Settings. ") + guidance);
  }

  private void requestScreenSharing() {
    if (!maintenanceSetupAllowed()) return;
    if (ScreenShareService.ready) {
      message("Screen-sharing service is already running. Check the live image in Fleet.");
      return;
    }
    try {
      FleetEnvironmentSession.Snapshot snapshot = FleetRuntime.get(this).snapshot();
      // begin refuses while a prompt is pending or while pairing is not active. The pending state
      // picks which notice is shown.
      if (!captureRequest.begin(true,
          snapshot.state == FleetEnvironmentSession.State.ACTIVE,
          snapshot.generation, prefs().getString("administratorRevision", ""))) {
        message(captureRequest.pending()
            ? "Complete or cancel the Android screen-capture prompt first"
            : "Complete Fleet pairing before enabling screen sharing");
        return;
      }
      // Records the generation and administrator revision the consent belongs to. onActivityResult
      // compares these values before handing the consent on.
      captureGeneration = snapshot.generation;
      captureAdministrator = prefs().getString("administratorRevision", "");
      captureTicket = CaptureRecovery.beginManual(this, captureGeneration);
      // A null ticket means a capture request already exists. The local request is cleared so it
      // does not stay marked pending.
      if (captureTicket == null) {
        captureRequest.clear();
        message("A capture request is already pending");
        return;
      }
      // Request code 40 ties the consent prompt to onActivityResult and to the finishActivity call
      // in onDestroy.
      startActivityForResult(getSystemService(MediaProjectionManager.class)
          .createScreenCaptureIntent(), 40);
    } catch (Exception e) {
      // Any failure closes the ticket and clears the request, leaving no pending state behind.
      CaptureRecovery.closed(captureTicket);
      captureRequest.clear();
      message("Android screen capture could not be opened. No permission was granted; check this device's firmware support.");
    }
  }

  private void setupChecklist() {
    label("Remote access", 20);
    LinearLayout group = body;
    LinearLayout row = new LinearLayout(this);
    // Two columns only when the screen is at least 600dp wide and the font scale is at most 1.3.
    // Otherwise the columns stack.
    boolean wide = getResources().getConfiguration().screenWidthDp >= 600
        && getResources().getConfiguration().fontScale <= 1.3f;
    row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    group.addView(row);
    LinearLayout left = new LinearLayout(this);
    left.setOrientation(LinearLayout.VERTICAL);
    left.setPadding(0, 0, dp(8), 0);
    row.addView(left, wide
        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    // body is pointed at the left column, then the right, then back to the outer group, so each
    // status label lands in its column.
    body = left;
    setupViewingStatus = label("Checking capture...", 16);
    button("Share screen", this::requestScreenSharing);
    button("Stop sharing", () -> {
      if (!maintenanceSetupAllowed()) return;
      // Capture recovery is revoked before the service stops. A false result means the revocation
      // was not saved, and the notice says so.
      boolean stopped = CaptureRecovery.disable(this);
      captureRequest.clear();
      stopService(new Intent(this, ScreenShareService.class));
      message(stopped
          ? "Stop requested. Android 11+ may still have Accessibility or manufacturer capture."
          : "Stopped, but recovery revocation could not be saved. Keep Controller running and retry Disable before restarting.");
      requestSetupReport();
      refreshSetupStatus();
    });
    // The capture recovery controls exist only on API 27 (O_MR1).
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
      button("Capture recovery", () -> new AlertDialog.Builder(this)
          .setTitle("Capture recovery")
          .setMessage("Opt in to one fresh Android capture request when an authenticated Fleet session needs it. Android may ask for local approval. A cancelled, interrupted or timed-out request needs re-arming here. Stop sharing turns recovery off. Device Owner does not grant capture permission.")
          .setPositiveButton("Enable", (ignored, which) -> {
            try {
              // configure may throw when its preconditions are not met, and the notice lists what
              // to do first.
              CaptureRecovery.configure(this, true);
              refreshSetupStatus();
            } catch (Exception e) {
              message("Complete any pending capture request, open maintenance and connect Fleet before enabling recovery.");
            }
          })
          .setNegativeButton("Disable", (ignored, which) -> {
            if (!CaptureRecovery.disable(this))
              message("Recovery stopped, but the change could not be saved. Retry before restarting.");
            refreshSetupStatus();
          })
          .setNeutralButton("Close", null)
          .show());
    }
    LinearLayout right = new LinearLayout(this);
    right.setOrientation(LinearLayout.VERTICAL);
    row.addView(right, wide
        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    body = right;
    setupTouchStatus = label("Checking touch...", 16);
    button("Touch settings", () -> openSetupSettings(true));
    button("Setup help", () -> help("Remote access",
        SetupChecklist.viewingHelp(Build.VERSION.SDK_INT)
        + "\n\nFor touch: select Quavilio Remote Control in Accessibility, enable it and approve Android's warning. Return with Back. Disable it in the same screen."));
    body = group;
    setupReportingStatus = label("Checking Fleet...", 16);
    // Fills the new status views at once, then restarts the one-second loop if the controller is
    // visible.
    refreshSetupStatus();
    handler.removeCallbacks(refreshSetup);
    if (foreground) handler.postDelayed(refreshSetup, 1_000);
  }

  private void settings() {
    // Dispatches on the tab name, and Kiosk is the fallback for any other value.
    if (page.equals("Update")) {
      updateSettings();
      return;
    }
    if (page.equals("Permissions")) {
      permissionSettings();
      return;
    }
    if (page.equals("Remote")) {
      setupChecklist();
      return;
    }
    if (page.equals("Pairing")) {
      // Once a device has enrolled automatically, manual pairing controls are replaced by the
      // stored fleet label.
      if (!prefs().getBoolean("automaticEnrollment", false)) reportingSettings();
      else label("Automatically registered: "
          + prefs().getString("fleetLabel", ""), 18);
      return;
    }
    if (page.equals("Info")) {
      label(controllerVersion(), 18);
      // The recovery issue is read twice, and the label appears only when the text is non-empty.
      if (!FleetRuntime.recoveryIssue().isEmpty()) label(FleetRuntime.recoveryIssue(), 16);
      label("Android " + Build.VERSION.RELEASE + " | " + Build.MANUFACTURER + " " + Build.MODEL, 18);
      label("Firmware: " + Build.DISPLAY + "\nNetwork: " + network(), 16);
      label("Device Owner: " + (owner() ? "verified" : "not provisioned"), 16);
      label("Annunciator: " + prefs().getString("target", "not configured")
          + "\nApp responsiveness: unverified (heartbeat integration required)", 16);
      label("Fault history: samples every 2 minutes; rolling 60 minutes / 64 MiB, incident copies 7 days / 64 MiB. Oldest history rotates when storage fills. Manual diagnostic exports have no byte or record cap.", 16);
      // Diagnostic sampling defaults to on. The button flips the stored flag and redraws to update
      // its text.
      button(prefs().getBoolean("diagnosticSampling", true)
          ? "Pause fault history" : "Resume fault history", () -> {
            prefs().edit().putBoolean("diagnosticSampling",
                !prefs().getBoolean("diagnosticSampling", true)).commit();
            render();
          });
      label("Recent diagnostics\n" + prefs().getString("log", "No events yet"), 14);
      return;
    }
    if (page.equals("Install")) {
      label("APK installation", 20);
      label("If RTDB keeps returning to the foreground during maintenance, turn off Auto resume in RTDB Settings first. Restore that setting afterwards. Controller cannot change another app's private setting.", 16);
      setupInstallStatus = label("Checking install permission...", 16);
      button("Installation help", () -> help("APK installation",
          "Enable Allow from this source for Quavilio Controller only if you "
          + "need app updates. Ordinary installs still need Android approval. "
          + "Remote viewing and touch do not need this permission."));
      button("Allow APK installation", () -> openSetupSettings(false));
      // The manufacturer section appears only on API 30 (R).
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
        label("Manufacturer integration: "
            + (YfManufacturer.supported()
            ? "YF RK356x firmware detected" : "matching YF firmware not detected"), 16);
        button(YfManufacturer.enabled(this)
            ? "Disable YF manufacturer integration"
            : "Enable YF manufacturer integration", () -> {
              // Handlers check maintenance again, because it may have expired between render and
              // the tap.
              if (!maintenance()) return;
              if (!YfManufacturer.supported()) {
                message("Matching Android 11 YF firmware and SDK required");
                return;
              }
              YfManufacturer.setEnabled(this, !YfManufacturer.enabled(this));
              render();
            });
        label("Manufacturer reboot: "
            + (YfManufacturer.rebootAvailable(this)
            ? "receiver available; Annunciator test pending" : "unavailable")
            + "\nManufacturer capture: "
            + (YfManufacturer.captureAvailable(this)
            ? "local capture verified" : YfManufacturer.captureCandidate(this)
            ? "run local screenshot test" : "matching platform signing and firmware helper required"), 16);
        button("Test manufacturer reboot", () -> {
          if (!maintenance()) return;
          if (!YfManufacturer.rebootAvailable(this)) {
            message("Manufacturer reboot receiver unavailable or permission denied");
            return;
          }
          new AlertDialog.Builder(this).setTitle("Reboot this test Annunciator?")
              .setMessage("This interrupts the Annunciator. Test on a spare Annunciator and confirm the controller and Annunciator app return after reboot.")
              .setNegativeButton("Cancel", null)
              .setPositiveButton("Reboot", (ignored, which) -> {
                if (!maintenance()) return;
                try {
                  Store.log(this, "Local manufacturer reboot test requested");
                  YfManufacturer.reboot(this);
                } catch (Exception e) {
                  message(e.getMessage());
                }
              }).show();
        });
        button("Test manufacturer screenshot locally", () -> {
          if (!maintenance()) return;
          worker.execute(() -> {
            String result;
            try {
              // The screenshot runs on the worker. The bitmap is recycled in finally, so only its
              // size is reported and the image is kept nowhere.
              Bitmap bitmap = YfManufacturer.screenshot(this);
              try {
                result = "Manufacturer screenshot verified: "
                    + bitmap.getWidth() + " x " + bitmap.getHeight()
                    + ". Image discarded; no upload.";
              } finally {
                bitmap.recycle();
              }
            } catch (Exception e) {
              result = e.getMessage();
            }
            String displayed = result;
            // The result is shown through runOnUiThread, because a Toast must start on the UI
            // thread.
            runOnUiThread(() -> message(displayed));
          });
        });
      }
      refreshSetupStatus();
      return;
    }
    if (page.equals("Apps")) {
      label("App and recovery", 20);
      button("Recovery help", () -> help("Automatic recovery",
          "Choose and save an installed app first. Recovery brings it to the foreground "
          + "and requires Quavilio Remote Control accessibility. It is separate from "
          + "kiosk lockdown and optional for remote access."));
      setupRecoveryStatus = label("Checking recovery configuration...", 16);
      // Fills the recovery row that was just created.
      refreshSetupStatus();
      EditText target = field("Annunciator app package", prefs().getString("target", ""), false);
      button("Choose app", () -> {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(launcher, 0);
        // The TreeMap sorts choices by label. Entries with the same label and package collapse
        // into one key, and the controller itself is excluded.
        TreeMap<String, String> choices = new TreeMap<>();
        for (ResolveInfo match : matches) {
          String pkg = match.activityInfo.packageName;
          if (!pkg.equals(getPackageName()))
            choices.put(match.loadLabel(getPackageManager()) + " (" + pkg + ")", pkg);
        }
        String[] labels = choices.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("Select your Annunciator application")
            .setItems(labels, (ignored, which) -> target.setText(choices.get(labels[which])))
            .setNegativeButton("Cancel", null).show();
      });
      EditText support = field("Support package names, comma separated", prefs().getString("support", ""), false);
      button("Save configuration", () -> {
        if (!maintenance()) {
          render();
          return;
        }
        String targetPackage = target.getText().toString().trim();
        String supportPackages = support.getText().toString().trim();
        // The target must be well formed and must not be the controller. Support entries are
        // checked one by one, with blank entries ignored.
        if (!validPackage(targetPackage) || targetPackage.equals(getPackageName())) {
          message("Enter a valid Annunciator app package, different from this controller");
          return;
        }
        for (String item : supportPackages.split(",")) if (!item.trim().isEmpty() && !validPackage(item.trim())) {
          message("Invalid support package");
          return;
        }
        // The target must also be installed with a launcher, because launchTarget needs a launch
        // intent.
        if (getPackageManager().getLaunchIntentForPackage(targetPackage) == null) {
          message("Annunciator app must be installed and have a launcher activity");
          return;
        }
        prefs().edit().putString("target", targetPackage).putString("support", supportPackages).commit();
        Store.log(this, "Configuration saved");
        render();
      });
      button(prefs().getBoolean("recoveryEnabled", false)
          ? "Disable automatic recovery" : "Enable automatic recovery", () -> {
            if (!maintenance()) return;
            // Enabling clears targetSelectionPaused, while disabling keeps its current value.
            // SetupChecklist.canChangeRecovery decides from validity and the accessibility service
            // state.
            boolean enable = !prefs().getBoolean("recoveryEnabled", false);
            String selected = prefs().getString("target", "");
            boolean valid = validPackage(selected) && !selected.equals(getPackageName())
                && getPackageManager().getLaunchIntentForPackage(selected) != null;
            if (!SetupChecklist.canChangeRecovery(enable, valid, RemoteControlService.active != null)) {
              message(!valid
                  ? "Choose an installed Annunciator app and save its configuration first"
                  : "Enable Quavilio Remote Control first");
              return;
            }
            if (!prefs().edit()
                .putBoolean("recoveryEnabled", enable)
                .putBoolean("targetSelectionPaused", enable
                    ? false : prefs().getBoolean("targetSelectionPaused", false))
                .putBoolean("reportNow", true)
                .commit()) {
              message("Recovery setting could not be confirmed; check its status");
            }
            requestSetupReport();
            render();
          });
      button("Return to app", () -> {
        if (!maintenance()) {
          render();
          return;
        }
        // Closes maintenance but leaves remoteConfiguration set. Policies are then reapplied and
        // the target launched manually.
        prefs().edit().putLong("maintenanceUntil", 0).commit();
        try {
          applyPolicies();
          render();
          launchTarget(true);
        } catch (RuntimeException e) {
          Store.log(this, "Return failed");
          render();
        }
      });
      return;
    }
    label("Kiosk", 20);
    button("Kiosk help", () -> help("Kiosk policies",
        "Device Owner and kiosk policies are not required for remote access. "
        + "Device-admin activation does not provision Device Owner. Do not "
        + "reset or reprovision a device for remote setup."));
    // The status row marks the kiosk as partial when active. Its detail combines the device-owner
    // check with the on/off state.
    status(label("Kiosk", 18), "Kiosk", prefs().getBoolean("active", false) ? 1 : 0,
        SetupChecklist.kiosk(Build.VERSION.SDK_INT, owner())
        + " Kiosk policies: "
        + (prefs().getBoolean("active", false) ? "enabled" : "off") + ".");
    button("Activate kiosk", () -> {
      if (!maintenance()) {
        render();
        return;
      }
      // Activation requires API 28 or later, where the target can be launched with lock task
      // enabled.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        message("External-app kiosk needs Android 9+ or Annunciator-app integration. Fleet reporting is available.");
        return;
      }
      // Device owner and a saved configuration (credential hash and target) are both required
      // before the confirmation dialog appears.
      if (!owner() || !configured()) {
        message("Device Owner provisioning and saved Annunciator app configuration required");
        return;
      }
      new AlertDialog.Builder(this).setTitle("Activate on this test Annunciator?")
          .setMessage("Sets this controller as Home, keeps the powered screen awake and restricts factory reset, safe boot and adding users. Retain the administrator password.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Activate", (ignored, which) -> {
            if (!maintenance()) return;
            // The active flag and the closed deadline are committed together before applyPolicies
            // runs, so it sees an active kiosk outside maintenance and allows the target.
            prefs().edit().putBoolean("active", true).putLong("maintenanceUntil", 0).commit();
            try {
              applyPolicies();
              render();
              launchTarget(true);
            } catch (RuntimeException e) {
              Store.log(this, "Activation failed: " + e.getClass().getSimpleName());
              render();
            }
          }).show();
    });
    button("Release kiosk", () -> {
      if (!maintenance() || !owner()) return;
      try {
        // Undoes applyPolicies step by step. active is cleared only after every call succeeds, so
        // a throw leaves the kiosk still marked active.
        dpm.setLockTaskPackages(admin, new String[0]);
        dpm.clearPackagePersistentPreferredActivities(admin, getPackageName());
        dpm.setGlobalSetting(admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "0");
        dpm.setKeyguardDisabled(admin, false);
        for (String restriction : new String[]{UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_ADD_USER}) {
          dpm.clearUserRestriction(admin, restriction);
        }
        prefs().edit().putBoolean("active", false).commit();
        Store.log(this, "Kiosk policies released");
        render();
      } catch (RuntimeException e) {
        Store.log(this, "Release failed: " + e.getClass().getSimpleName());
        render();
      }
    });
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Only results for request code 40 are handled here.
    if (request != 40) return;
    boolean approved = false;
    try {
      FleetEnvironmentSession.Snapshot snapshot = FleetRuntime.get(this).snapshot();
      // finish requires approval, non-null data, open maintenance with a credential, an active
      // pairing, and the same generation and administrator revision as at request time. Any
      // exception clears the request and counts as not approved.
      approved = captureRequest.finish(result == RESULT_OK, data != null,
          maintenance() && Store.administratorReady(this),
          snapshot.state == FleetEnvironmentSession.State.ACTIVE,
          snapshot.generation, prefs().getString("administratorRevision", ""));
    } catch (Exception ignored) {
      captureRequest.clear();
    }
    if (approved) {
      try {
        // deliver returns false when the authorization context changed. The ticket is then closed
        // and no service start is claimed.
        if (!CaptureRecovery.deliver(this, captureTicket, captureGeneration,
            captureAdministrator, result, data)) {
          CaptureRecovery.closed(captureTicket);
          message("Capture authorization changed; request again in maintenance");
          return;
        }
        message("Android consent accepted; starting screen sharing. Verify service status and a live image in Fleet.");
      } catch (RuntimeException e) {
        message("Screen-sharing service could not start. No live image has been verified.");
      }
    } else {
      CaptureRecovery.closed(captureTicket);
      // RESULT_OK without approval means the context changed. Any other result means the user
      // declined.
      message(result == RESULT_OK
          ? "Setup context changed or maintenance expired. Reopen maintenance and request screen sharing again."
          : "Screen sharing was not enabled. You can approve it later.");
    }
    requestSetupReport();
    refreshSetupStatus();
  }

  private void permissionSettings() {
    label("Android permissions and capabilities", 20);
    label("Checked again whenever you return from Android settings. Privileged capabilities need approved provisioning; this screen does not grant them silently.", 16);
    try {
      // Failures while building the report show only the exception class name.
      label(ControllerPermissions.report(this), 16);
    } catch (Exception e) {
      label("Permission check incomplete (" + e.getClass().getSimpleName() + ").", 16);
    }
    button("Accessibility / remote touch",
        () -> openSetupSettings(true));
    button("Allow Controller APK installation",
        () -> openSetupSettings(false));
    button("Controller app settings", () -> openPermissionPage(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
    button("Battery settings", () -> openPermissionPage(
        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
    button("Default Home app", () -> openPermissionPage(
        new Intent(Settings.ACTION_HOME_SETTINGS)));
    // The screen sharing and manufacturer buttons switch tabs instead of opening Android settings.
    button("Screen sharing", () -> {
      page = "Remote";
      render();
    });
    button("Manufacturer and reboot settings", () -> {
      page = "Install";
      render();
    });
    String target = prefs().getString("target", "");
    // Annunciator app permissions is offered only when a target package is stored.
    if (!target.isEmpty())
      button("Annunciator app permissions", () -> openPermissionPage(
          new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + target))));
  }

  private void openPermissionPage(Intent target) {
    // Falls back to general Settings. A negative result means neither page could be opened.
    if (!maintenanceSetupAllowed()) return;
    if (SetupChecklist.firstAvailable(() -> startActivity(target),
        () -> startActivity(new Intent(Settings.ACTION_SETTINGS))) < 0)
      message("Android settings could not be opened");
  }

  private void updateSettings() {
    label(controllerVersion(), 18);
    label(updateStatus, 16);
    // remoteConfiguration marks maintenance opened from the portal. The local password prompt is
    // offered before the update controls.
    if (prefs().getBoolean("remoteConfiguration", false))
      button("Authenticate locally to update Controller", this::authenticate);
    label("Updates come from updates.example. The app identity, newer build and matching signing certificate are checked before installation. Keep the existing app installed to retain its data.", 16);
    button(busy ? "Checking / preparing update..." : "Check for Controller update", () -> {
      if (busy) return;
      // Authorization failures show their message, and nothing is downloaded.
      try { ControllerUpdate.authorize(this); }
      catch (Exception e) { message(e.getMessage()); return; }
      // Any earlier candidate is discarded before a new check, so only one candidate exists at a
      // time.
      if (updateCandidate != null) { updateCandidate.discard(); updateCandidate = null; }
      busy = true;
      updateStatus = "Downloading and checking the signed APK...";
      render();
      worker.execute(() -> {
        ControllerUpdate.Candidate result = null;
        String status;
        try {
          result = ControllerUpdate.check(this);
          status = "Available: " + result.version + " (build " + result.build
              + "). Signing certificate verified.";
        } catch (Exception e) {
          // Security, argument and I/O exceptions show their own message. Other exceptions show
          // only their class name.
          status = e instanceof SecurityException || e instanceof IllegalArgumentException
              || e instanceof IOException ? e.getMessage()
              : "Update check failed (" + e.getClass().getSimpleName() + ")";
        }
        ControllerUpdate.Candidate found = result;
        String finalStatus = status;
        handler.post(() -> {
          busy = false;
          // If the activity is gone when the check finishes, the candidate is discarded, because
          // nothing else holds it.
          if (isDestroyed()) {
            if (found != null) found.discard();
            return;
          }
          updateCandidate = found;
          updateStatus = finalStatus;
          render();
        });
      });
    });
    if (updateCandidate != null)
      button("Install verified update", () -> {
        if (busy) return;
        new AlertDialog.Builder(this).setTitle("Update Controller?")
            .setMessage("Android will install the verified update over this Controller. Monitoring restarts during the update. Approve the Android installer when asked.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Install", (ignored, which) -> {
              // The candidate is taken out of the field before the worker starts, so a second tap
              // cannot install it twice. A failure discards it.
              if (busy || updateCandidate == null) return;
              ControllerUpdate.Candidate chosen = updateCandidate;
              updateCandidate = null;
              busy = true;
              worker.execute(() -> {
                String status;
                try {
                  ControllerUpdate.install(this, chosen);
                  status = "Update submitted to Android. Complete the installation approval prompt.";
                } catch (Exception e) {
                  chosen.discard();
                  status = "Update not confirmed: "
                      + (e instanceof SecurityException ? e.getMessage() : e.getClass().getSimpleName())
                      + ". Check Android installer before retrying.";
                }
                String result = status;
                handler.post(() -> {
                  busy = false;
                  updateStatus = result;
                  if (!isDestroyed()) render();
                });
              });
            }).show();
      });
    button("Allow APK installation", () -> openSetupSettings(false));
  }

  private String controllerVersion() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // API 28 and later report the long version code. Older releases use the int versionCode.
      long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode() : info.versionCode;
      return "Controller " + info.versionName + " (build " + build + ")";
    } catch (PackageManager.NameNotFoundException e) {
      return "Controller version unavailable";
    }
  }

  private void reportingSettings() {
    label("Fleet reporting", 20);
    // remoteConfiguration means maintenance was opened remotely. Every fleet action below requires
    // local authentication and returns while the flag is set.
    if (prefs().getBoolean("remoteConfiguration", false))
      button("Authenticate locally for environment controls", this::authenticate);
    final FleetRuntime runtime;
    try { runtime = FleetRuntime.get(this); }
    catch (Exception e) {
      label(FleetRuntime.recoveryIssue(), 16);
      // The cancel-installs option appears only when the recovery issue text contains this phrase.
      if (FleetRuntime.recoveryIssue()
          .contains("unfinished Android installation")) {
        button("Cancel pending installs and reconnect", () -> {
          if (!maintenance() || prefs().getBoolean("remoteConfiguration", false) || busy) {
            message("Authenticate locally as administrator first");
            return;
          }
          new AlertDialog.Builder(this).setTitle("Cancel pending installations?")
              .setMessage("Cancel unfinished installations started by this Controller, then reconnect with the saved pairing. Installed apps, settings and permissions are not removed. You can retry a cancelled installation later.")
              .setNegativeButton("Keep waiting", null)
              .setPositiveButton("Cancel installs and reconnect", (dialog, which) -> {
                if (busy) return;
                busy = true;
                worker.execute(() -> {
                  String outcome;
                  try {
                    // Pending installs are cancelled and the heartbeat restarted on the worker. On
                    // failure the saved pairing stays in place.
                    FleetRuntime.cancelPendingInstallations(this);
                    HeartbeatService.start(this);
                    outcome = "Pending installations cancelled. Reconnecting to Fleet.";
                  } catch (Exception cause) {
                    outcome = "Recovery not completed ("
                        + cause.getClass().getSimpleName()
                        + "). Saved pairing retained.";
                  }
                  String shown = outcome;
                  handler.post(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    message(shown);
                    render();
                  });
                });
              }).show();
        });
      }
      return;
    }
    FleetEnvironmentSession.Snapshot snapshot = runtime.snapshot();
    label("Active environment: "
        + (snapshot.state == FleetEnvironmentSession.State.ACTIVE
        ? snapshot.environment.name() : "Disconnected"), 18);
    // canResume means a saved environment exists but its last change did not finish. The
    // snapshot's environment is used by name here.
    if (runtime.canResume()) {
      label("Saved environment: " + snapshot.environment.name()
          + ". A previous change is incomplete; reporting remains paused. Authenticate locally to resume this saved pairing.", 16);
      button("Resume saved " + snapshot.environment.name() + " pairing", () -> {
        if (!maintenance() || prefs().getBoolean("remoteConfiguration", false) || busy) return;
        new AlertDialog.Builder(this).setTitle("Resume " + snapshot.environment.name() + "?")
            .setMessage("Use only the saved credential for this environment. No previous commands, sessions or queued results will be replayed.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Resume", (ignored, which) -> {
              if (!maintenance() || prefs().getBoolean("remoteConfiguration", false)
                  || busy) return;
              busy = true;
              worker.execute(() -> {
                String outcome = "Resume failed; reporting remains paused";
                try {
                  // The authorization argument is evaluated on the worker when it runs, so
                  // maintenance that expired after the tap is passed as false.
                  runtime.resume(maintenance()
                      && !prefs().getBoolean("remoteConfiguration", false));
                  HeartbeatService.start(this);
                  outcome = "Saved pairing resumed";
                } catch (Exception e) { }
                String shown = outcome;
                handler.post(() -> {
                  busy = false;
                  if (isDestroyed()) return;
                  message(shown);
                  render();
                });
              });
            }).show();
      });
    }
    label("Pair with a fresh code from the selected environment. Existing credentials are never sent to another environment.", 16);
    List<FleetEnvironmentSession.Environment> environments =
        new ArrayList<>(FleetEnvironmentConfig.origins().keySet());
    Spinner environmentSpinner = new Spinner(this);
    List<String> names = new ArrayList<>();
    for (FleetEnvironmentSession.Environment environment : environments) names.add(environment.name());
    environmentSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    body.addView(environmentSpinner);
    // Preselects the saved environment, or the bootstrap environment when none is saved. The
    // spinner is then disabled, so pairing always uses that environment.
    environmentSpinner.setSelection(environments.indexOf(snapshot.environment != null
        ? snapshot.environment : FleetEnvironmentConfig.bootstrap()));
    environmentSpinner.setEnabled(false);
    label("Environment reassignment is disabled. Updates preserve the saved environment. Fresh setup uses the environment of this signed installer.", 16);
    EditText code = field("Pairing code from Fleet", "", false);
    button("Connect this Annunciator to Quavilio", () -> {
      if (!maintenance() || prefs().getBoolean("remoteConfiguration", false) || busy) {
        message("Authenticate locally as administrator to pair or switch environments");
        return;
      }
      // Dashes and whitespace are removed and the code uppercased. For example, "ab12-cd 34ef"
      // becomes "AB12CD34EF", which matches the ten-hex form; four digits is the other accepted
      // form.
      String pairingCode = code.getText().toString().replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
      if (!pairingCode.matches("(?:[0-9]{4}|[A-F0-9]{10})")) {
        message("Enter the pairing code shown in the Fleet portal");
        return;
      }
      FleetEnvironmentSession.Environment environment = environments.get(environmentSpinner.getSelectedItemPosition());
      new AlertDialog.Builder(this).setTitle("Pair with " + environment.name() + "?")
          .setMessage(environment == FleetEnvironmentSession.Environment.PROD
              ? "Confirm Production access for this Annunciator. Current Fleet work will stop." :
              "This will replace the pairing in the selected environment. Current Fleet work "
              + "will stop. Pairing must complete before reporting resumes. Kiosk and maintenance controls remain active.")
          .setNegativeButton("Cancel", null)
          .setPositiveButton("Confirm", (ignored, which) -> {
            if (!maintenance() || prefs().getBoolean("remoteConfiguration", false)
                || busy) return;
            busy = true;
            worker.execute(() -> {
              String outcome;
              try {
                runtime.pair(environment, pairingCode,
                    maintenance() && !prefs().getBoolean("remoteConfiguration", false));
                HeartbeatService.start(this);
                outcome = "Annunciator paired with " + environment.name();
              } catch (Exception e) {
                // The failure text depends on runtime.active(): either the existing pairing stayed
                // active or Fleet is paused.
                outcome = "Pairing could not be confirmed. "
                    + (runtime.active() ? "The existing pairing remains active."
                    : "Fleet is paused. Restart reconnects only a saved active pairing; an incomplete saved change stays disconnected.")
                    + " Check Fleet status before retrying.";
              }
              String shown = outcome;
              handler.post(() -> {
                busy = false;
                if (isDestroyed()) return;
                message(shown);
                render();
              });
            });
          }).show();
    });
    button("Disable fleet reporting", () -> {
      if (!maintenance() || prefs().getBoolean("remoteConfiguration", false) || busy) return;
      busy = true;
      worker.execute(() -> {
        String outcome;
        try {
          // Disconnect receives the same authorization value, evaluated on the worker. If it
          // fails, the notice warns that a restart may restore the saved pairing.
          runtime.disconnect(maintenance()
              && !prefs().getBoolean("remoteConfiguration", false));
          outcome = "Fleet reporting disabled and saved.";
        } catch (Exception e) {
          outcome = "Disabling reporting could not be confirmed. Check Fleet status. A restart may restore the last saved active pairing.";
        }
        String shown = outcome;
        handler.post(() -> {
          busy = false;
          if (isDestroyed()) return;
          message(shown);
          render();
        });
      });
    });
  }

  static boolean validPackage(String value) {
    // Needs at least two dot-separated segments, each starting with a letter followed by letters,
    // digits or underscores. "org.demo.app" passes, while "app" (one segment) and "org.1x" fail.
    return value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
  }
}
