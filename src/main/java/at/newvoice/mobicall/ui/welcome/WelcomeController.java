package at.newvoice.mobicall.ui.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import at.newvoice.mobicall.MobicallAccessibilityService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.log.L;

public class WelcomeController
{
  /**
   * Steps in the order the user sees them. The flow only ever moves to higher ordinals, so
   * reordering constants reorders the flow. A step is entered only when its checker returns true;
   * INTRO and CONNECTION_DATA always run when they are reached.
   */
  private enum WelcomeSteps
  {
    INTRO(WelcomeIntroActivity.class, activity -> true),
    PUSH_PERMISSION(WelcomePushPermissionActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().isNotificationPermissionGranted()),
    LOCATION_PERMISSION(WelcomeLocationActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().isLocationPermissionGranted()),
    BASE_PERMISSIONS(WelcomeBasePermissionsActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().areAllBasePermissionsGranted()),
    BLUETOOTH_PERMISSIONS(WelcomeBluetoothPermissionsActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().areAllBluetoothPermissionsGranted()),
    DO_NOT_DISTURB_PERMISSION(WelcomeDoNotDisturbPermissionActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().isDoNotDisturbOverridePermissionGranted()),
    APPEAR_ON_TOP_PERMISSION(WelcomeAppearOnTopPermissionActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().isAppearOnTopPermissionGranted()),
    BATTERY_OPTIMISATION(WelcomeBatteryOptimisationActivity.class, activity -> !NApplication.CONTEXT.getPermissionsOwner().isBatteryOptimisationDeactivated()),
    ACCESSIBILITY_SERVICE(WelcomeAccessibilityServiceActivity.class, activity -> !MobicallAccessibilityService.isRunning()),
    CONNECTION_DATA(SettingsChooserActivity.class, activity -> true);

    private final Class activityClass;
    private final StepChecker stepChecker;

    WelcomeSteps(final Class activityClass, final StepChecker stepChecker)
    {
      this.activityClass = activityClass;
      this.stepChecker = stepChecker;
    }


    /**
     * Compares the exact class, so a subclass of a step activity, or any non-welcome activity,
     * yields null.
     */
    static WelcomeSteps getStepForActivity(final Activity activityToCheck)
    {
      for (WelcomeSteps step : WelcomeSteps.values())
      {
        if (step.activityClass == activityToCheck.getClass())
          return step;
      }
      return null;
    }

    /**
     * enters the step if the step checker says that a step should be executed.
     * @param currentActivity Activity to start the next task from
     * @return true if a step was entered which often means the created activity will take over
     */
    public boolean enter(final Activity currentActivity)
    {
      // The checker receives the calling activity, not the activity of this step.
      if (!stepChecker.shouldRun(currentActivity))
        return false;
      // The caller has already been finished, so the new activity replaces it rather than stacking
      // on top of it.
      currentActivity.startActivity(new Intent(currentActivity, activityClass));
      return true;
    }
  }


  private interface StepChecker
  {
    boolean shouldRun (final Activity currentWelcomeActivity);
  }

  public static final String WELCOME_SHARED_PREFERENCES_FILE = "welcoming";
  public static final String FIRST_APP_START_COMPLETE_KEY = "first_app_start_complete";

  /**
   * Initializes the class into the main welcome flow and initializes app services the App can work at all. This method is
   * called from the first step of the welcome flow - WelcomeIntroActivity.
   * @param welcomeIntroActivity only the welcome intro can initialize welcome controller
   * @return true if the welcome process continues, false in case we are not in the first start
   */
  public static boolean init(final WelcomeIntroActivity welcomeIntroActivity)
  {
    // Restrictions and services are set up on every pass through the intro, before the first-start
    // check. They therefore also run when the flow is skipped.
    NApplication.CONTEXT.getRemoteConfigOwner().processManifestRestrictions(welcomeIntroActivity);
    NApplication.startServices(welcomeIntroActivity);
    if(!isFirstStart(welcomeIntroActivity))
    {
      // Not a first start: the intro closes and the records screen opens directly.
      welcomeIntroActivity.finish();
      concludeWelcomeFlow(welcomeIntroActivity);
      return false;
    }
    // The multicast configuration listener starts only on a first start.
    WelcomeConfigMultiCastListener.start(welcomeIntroActivity);
    return true;
  }

  /**
   * Resume the welcome flow. This is called from the welcome intro when the user pushes its start button.
   * The welcome controller will figure out the next steps to be executed and will eventually start other activities
   * and finish the welcome intro activity.
   *
   * @param welcomeIntroActivity only the proceedInWelcomeFlow method of the welcome intro activity is allowed to call this method
   */
  public static void continueFromWelcomeIntroActivity(final WelcomeIntroActivity welcomeIntroActivity)
  {
    continueFlow(welcomeIntroActivity);
  }

  /**
   * Resume the welcome flow. This is called from the settings chooser activity.
   * The welcome controller will figure out the next steps to be executed and will eventually start other activities
   * and finish the settings chooser activity.
   *
   * @param settingsChooserActivity only the settings chooser activity is allowed to call this method
   */
  public static void continueFromSettingsChooserActivity(final SettingsChooserActivity settingsChooserActivity)
  {
    continueFlow(settingsChooserActivity);
  }


  /**
   * To be called from any step if the step should be skipped (user decided to skip it right now). This will proceed to the next step but not
   * execute current step again.
   * @param currentActivity Activity to start the next task from
   */
  public static void skipStep(final Activity currentActivity)
  {
    // Because continueFlow only looks at later steps, the skipped step is not shown again in this
    // run.
    continueFlow(currentActivity);
  }


  /**
   * To be called from onResume() of every welcome activity. If the step of the resumed activity no longer needs
   * to run (e.g. the permission has been granted meanwhile), the welcome flow continues with the next step.
   *
   * @param resumedWelcomeActivity the activity that received its onResume()
   */
  public static void onWelcomeActivityResumed(final Activity resumedWelcomeActivity)
  {
    final WelcomeSteps stepForActivity = WelcomeSteps.getStepForActivity(resumedWelcomeActivity);
    if (stepForActivity == null) // not a welcome activity, so do not proceed
    {
      L.e("Unknown welcome activity: " + resumedWelcomeActivity + ". Not automatically proceeding.");
      return;
    }
    // Covers returning from system dialogs or settings: once the permission is granted, the flow
    // moves on without a tap.
    if (!stepForActivity.stepChecker.shouldRun(resumedWelcomeActivity)) // if the step is done, fine we continue
      continueFlow(resumedWelcomeActivity);
  }

  public static boolean isWelcomeFlowComplete(final Context context)
  {
    return !isFirstStart(context);
  }

  /**
   * Executes to enter the remaining welcome steps one by one. This either starts a step activity (if step was not done yet) or concludes the welcome flow (if all steps were done).
   *
   * @param currentActivity the calling activity that will be finished immediately such that the user is routed to the next step
   */
  private static void continueFlow(final Activity currentActivity)
  {
    // The caller is finished before the next step starts, so completed steps do not stay on the
    // back stack.
    currentActivity.finish();

    final WelcomeSteps stepForActivity = WelcomeSteps.getStepForActivity(currentActivity);
    if (stepForActivity == null)
    {
      // Concluding, rather than stopping, marks the first start as done so the user is not stuck.
      L.e("Could not find step for activity " + currentActivity + " Skipping welcome flow!");
      concludeWelcomeFlow(currentActivity);
      return;
    }

    // Example: called from BASE_PERMISSIONS with Bluetooth already granted,
    // BLUETOOTH_PERMISSIONS.enter returns false and DO_NOT_DISTURB_PERMISSION is tried next.
    // CONNECTION_DATA always enters, so the line below is reached only when called from its own
    // activity.
    for(WelcomeSteps step : WelcomeSteps.values())
    {
      if(step.ordinal() > stepForActivity.ordinal() && step.enter(currentActivity))
        return;
    }
    concludeWelcomeFlow(currentActivity);
  }

  /**
   * @return true if the first start has not been completed yet and no records data is present
   */
  private static boolean isFirstStart(final Context context)
  {
    // A missing key counts as not completed.
    final boolean firstStartComplete = sharedPreferences(context).getBoolean(FIRST_APP_START_COMPLETE_KEY, false);
    final FileSerialized recordsData = NApplication.CONTEXT.getRecordsOwner().getRecordsData();
    // Existing records count as a completed start even without the flag. No records data, or zero
    // records, together with a false flag means a first start.
    final boolean dataPresent = recordsData != null && recordsData.getAllRecords().size() > 0;
    return !firstStartComplete && !dataPresent;
  }

  /**
   * Marks that first app start is done. This is the final end of the welcome process, step into the records activity.
   *
   * @param context context to start records activity
   */
  private static void concludeWelcomeFlow(final Context context)
  {
    // apply() writes asynchronously, but later reads in this process already see the new value.
    WelcomeController.storeFirstStartDone(context);
    context.startActivity(new Intent(context, RecordsActivity.class));
  }

  private static void storeFirstStartDone(final Context context)
  {
    sharedPreferences(context).edit().putBoolean(FIRST_APP_START_COMPLETE_KEY, true).apply();
  }

  private static SharedPreferences sharedPreferences(final Context context)
  {
    // MODE_PRIVATE keeps the file readable only by this app.
    return context.getSharedPreferences(WELCOME_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
  }

}
