/*
 * A process-wide singleton that follows whichever journey is active and passes that journey's
 * next-instruction updates on to every registered presenter, either at once or at a delayed alarm
 * time. The constructor registers two listeners: one for preference changes and one for
 * active-journey changes across all journeys. An active-journey change moves the per-journey
 * update listener to the new uuid. Each instruction update goes through updateNextInstruction,
 * which cancels any pending callback and then either fires at once or posts a delayed runnable.
 * The update listener, the preference listener and that runnable share nextInstruction,
 * lastInstruction and nextInstructionScheduled. initDelegateManager must run before
 * getDelegateManager.
 */
package de.quavatra.realtime.app.delegate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.quavatra.realtime.app.model.journeywrapper.JourneyWrapper;
import de.quavatra.realtime.app.service.JourneyUpdateServiceFacade;
import de.quavatra.realtime.app.service.OnJourneyUpdateAdapter;
import de.quavatra.realtime.app.util.Log;
import de.quavatra.realtime.app.util.configuration.Configuration;

import java.util.ArrayList;

/**
 * forwards instructions received via the callback to all registered delegates
 * 
 */
public class InstructionPresenterManager implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = InstructionPresenterManager.class.getName();

  /**
   * The no-argument Handler binds to the looper of the thread that constructs this manager, so
   * delayed firings run on that same thread.
   */
  private final Handler handler = new Handler();
  private final ArrayList<JourneyInstructionPresenter> delegates = new ArrayList<JourneyInstructionPresenter>();

  /**
   * Holds the latest instruction reported by the active journey; it is null until the first update
   * and again after each active-journey change.
   */
  private JourneyInstruction nextInstruction;
  /**
   * Holds the instruction that nextInstruction replaced; it is used to suppress repeated
   * instructions and to detect the step from TRANSFER to BOARDING.
   */
  private JourneyInstruction lastInstruction;
  /**
   * Set by scheduleNextInstruction and cleared by fireNextInstruction, so it is true only while a
   * delayed firing is pending.
   */
  private boolean nextInstructionScheduled = false;
  private String nextActiveJourneyUuid;
  private static InstructionPresenterManager delegateManager;
  /**
   * Lead time subtracted from an instruction's expire time. For example, a setting of 120 seconds
   * becomes 120000 milliseconds here.
   */
  private int transferAdvanceWarningTimeInMillis;

  public InstructionPresenterManager(Context context) {
    if (Log.D) Log.d(TAG, "new InstructionDelegateManager()");
    PreferenceManager.getDefaultSharedPreferences(context)
    .registerOnSharedPreferenceChangeListener(this);
    registerUpdateListenerForAllJourneyUuids();
    // The configured default in seconds is multiplied as a long and then cast to int;
    // onSharedPreferenceChanged later replaces it with the user's preference.
    transferAdvanceWarningTimeInMillis = (int) (Configuration.getConfiguration()
        .getNavigation()
        .getTransferAdvanceWarningTimeInS() * 1000L);
  }

  /**
   * Returns the delegate manager. Do not forget to {@link #initDelegateManager(Context)} before
   * using this accessor method.
   */
  public static InstructionPresenterManager getDelegateManager() {
    if (Log.D) Log.d(TAG, "getDelegateManager()");
    if (delegateManager != null) {
      return delegateManager;
    } else {
      throw new RuntimeException("InstructionDelegateManager not initialized. "
          + "You must first call initDelegateManager() before using getDelegateManager().");
    }
  }

  /**
   * Initializes this singleton.
   */
  public static void initDelegateManager(Context context) {
    if (Log.I) Log.i(TAG, "initDelegateManager()");
    // Only the first call constructs the instance, so a context passed on any later call is
    // ignored.
    if (delegateManager == null) {
      delegateManager = new InstructionPresenterManager(context);
    } else {
      Log.w(TAG, "initDelegateManager() - InstructionDelegateManager is already initialized, "
          + "skipping initialization steps to prevent inconsistent application state.");
    }
  }

  /**
   * Listens on all journeys for changes of the active journey.
   */
  private void registerUpdateListenerForAllJourneyUuids() {
    if (Log.D) Log.d(TAG, "registerUpdateListenerForAllJourneyUuids()");
    OnJourneyUpdateAdapter listener = new OnJourneyUpdateAdapter() {
      @Override
      public void onChangeActiveJourney(JourneyWrapper journey) {
        if (Log.D) Log.d(TAG, "onChangeActiveJourney()");
        InstructionPresenterManager.this.onChangeActiveJourney(journey);
      }
    };
    JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListenerForAllUuids(listener);
  }

  /**
   * Switches the per-journey update listener from the previous active journey to the new one, or
   * detaches it when activeJourney is null.
   */
  private void onChangeActiveJourney(JourneyWrapper activeJourney) {
    if (Log.D) Log.d(TAG, "onChangeActiveJourney()");
    // Cancels a firing still pending for the old journey before its state is discarded.
    deleteScheduledCallbacks();
    JourneyUpdateServiceFacade.getFacade().removeOnJourneyUpdateListener(nextActiveJourneyUuid,
        activeJourneyUpdateListener);
    // With nextInstruction cleared, the first update from the new journey sets lastInstruction to
    // null, so neither loop suppression nor the transfer case carries over from the old journey.
    nextInstruction = null;
    if (activeJourney != null) {
      nextActiveJourneyUuid = activeJourney.getUuid();
      JourneyUpdateServiceFacade.getFacade().addOnJourneyUpdateListener(nextActiveJourneyUuid,
          activeJourneyUpdateListener);
    } else {
      nextActiveJourneyUuid = null;
    }
  }

  /**
   * Receives instructions only for the uuid in nextActiveJourneyUuid; it is attached and detached
   * by onChangeActiveJourney.
   */
  private final OnJourneyUpdateAdapter activeJourneyUpdateListener = new OnJourneyUpdateAdapter() {
    @Override
    public void onNextInstructionUpdate(JourneyInstruction journeyInstruction) {
      if (Log.D) Log.d(TAG, "onNextInstructionUpdate()");
      // Every update starts out as new; the check below clears the flag only in the repeat case.
      journeyInstruction.setNewInstruction(true);
      lastInstruction = nextInstruction;
      nextInstruction = journeyInstruction;
      // protect against instruction loops: if the new instruction has the same type as the last one
      // and nothing is scheduled, explicitly set the newInstruction flag to false, to prevent
      // periodic warnings every update cycle.
      if (lastInstruction != null && lastInstruction.getType().equals(nextInstruction.getType()) && !nextInstructionScheduled) {
        nextInstruction.setNewInstruction(false);
      }
      updateNextInstruction();
    }
  };

  /**
   * Add delegate for consumption of successive instructions broadcasted via this
   * {@link InstructionPresenterManager}.
   */
  public void addDelegate(JourneyInstructionPresenter delegate) {
    if (Log.D) Log.d(TAG, "addDelegate()");
    delegates.add(delegate);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (Log.D) Log.d(TAG, "onSharedPreferenceChanged()");
    // Only the transfer-warning key matters here. The stored int is in seconds and falls back to
    // the configured default, so a stored 90 becomes 90000 ms.
    if (key.equals("pref_transfer_warning_time")) {
      transferAdvanceWarningTimeInMillis = (int) (sharedPreferences.getInt("pref_transfer_warning_time",
          Configuration.getConfiguration().getNavigation().getTransferAdvanceWarningTimeInS()) * 1000L);
      // update a scheduled instruction, so that the new warning time is applied to it
      if (nextInstruction != null && nextInstructionScheduled) {
        updateNextInstruction();
      }
    }
  }

  private void updateNextInstruction() {
    if (Log.D) Log.d(TAG, "updateNextInstruction()");
    deleteScheduledCallbacks();
    // True when the previous instruction was a TRANSFER and the new one is a BOARDING.
    boolean isBetweenTransfer = (lastInstruction != null)
        && (lastInstruction.getType() == JourneyInstruction.JourneyInstructionType.TRANSFER)
        && (nextInstruction.getType() == JourneyInstruction.JourneyInstructionType.BOARDING);
    if (isBetweenTransfer) {
      // fire the boarding instruction right away, without marking it as new
      fireBetweenTransferInstruction();
    }
    // Example: an expire time of 10:05:00 with a 120000 ms warning gives an alarm at 10:03:00. At
    // 10:02:00 the delay is 60000, so the instruction is scheduled; at 10:04:00 the delay is
    // negative, so it fires now.
    long alarmRingTimeInUnixMillis = nextInstruction.getExpireTimeInUnixEpochMillis()
        - transferAdvanceWarningTimeInMillis;
    long millisToAlarm = alarmRingTimeInUnixMillis - System.currentTimeMillis();
    // A DONE instruction fires immediately whatever its expire time.
    if (millisToAlarm <= 0 || nextInstruction.getType() == JourneyInstruction.JourneyInstructionType.DONE) {
      if (isBetweenTransfer) {
        // the instruction was already fired above
        return;
      }
      fireNextInstruction();
    } else {
      scheduleNextInstruction(millisToAlarm);
    }
    // A JOURNEY_START whose alarm is still in the future also tells presenters right away, in
    // addition to the scheduled firing.
    if (millisToAlarm > 0 && nextInstruction.getType() == JourneyInstruction.JourneyInstructionType.JOURNEY_START) {
      triggerNextJourneyStart(nextInstruction.clone());
    }
  }

  private void fireBetweenTransferInstruction() {
    if (Log.D) Log.d(TAG, "fireBetweenTransferInstruction()");
    // keep an unmodified copy to restore after firing
    JourneyInstruction copyOfNextInstruction = nextInstruction.clone();
    // just set newInstruction for between transfer to false
    nextInstruction.setNewInstruction(false);
    fireNextInstruction();
    // Restores the copy made before firing, so a later scheduled firing delivers the
    // newInstruction flag as the update listener set it.
    nextInstruction = copyOfNextInstruction;
  }

  private void fireNextInstruction() {
    if (Log.D) Log.d(TAG, "fireNextInstruction()");
    // first check if instruction is actually set. after the active journey changed, instruction
    // may be null and firing it would make no sense
    if (nextInstruction != null) {
      for (JourneyInstructionPresenter delegate : delegates) {
        // Each presenter receives its own clone rather than the shared field.
        delegate.onTriggerInstruction(nextInstruction.clone());
      }
      nextInstructionScheduled = false;
    }
  }

  private void scheduleNextInstruction(long millis) {
    if (Log.D) Log.d(TAG, "scheduleNextInstruction()");
    // mark nextInstruction as scheduled
    nextInstructionScheduled = true;
    // Posting the same Runnable instance lets deleteScheduledCallbacks remove it by identity, so
    // at most one firing is pending.
    handler.postDelayed(fireNextInstructionRunnable, millis);
  }

  private void triggerNextJourneyStart(JourneyInstruction journeyInstruction) {
    if (Log.V) Log.v(TAG, "triggerNextJourneyStart()");
    if (journeyInstruction != null) {
      for (JourneyInstructionPresenter delegate : delegates) {
        delegate.onTriggerNextJourneyStart(journeyInstruction.clone());
      }
    }
  }

  private final Runnable fireNextInstructionRunnable = new Runnable() {
    @Override
    public void run() {
      if (Log.V) Log.v(TAG, "run()");
      fireNextInstruction();
    }
  };

  private void deleteScheduledCallbacks() {
    if (Log.D) Log.d(TAG, "deleteScheduledCallbacks()");
    if (fireNextInstructionRunnable != null) {
      handler.removeCallbacks(fireNextInstructionRunnable);
    }
  }
}
