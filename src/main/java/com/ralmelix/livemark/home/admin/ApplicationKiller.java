/*
 * Enforces per-user time limits on listed applications. It tracks which of them each login is
 * running, adds their running time to a usage quota, and schedules a warning, a countdown and
 * finally termination as the limit nears. An edition status notification switches it on or off.
 * Once it is both active and has its services loaded, it registers as the desktop message
 * service's application handler and starts a one-minute timer that charges time for the current
 * user. Start and stop callbacks maintain a login-to-application map, and each tracked application
 * holds at most one pending stage task.
 */
package com.ralmelix.livemark.home.admin;

import app.annotation.NonNull;
import app.annotation.Nullable;
import com.ralmelix.notification.Notification;
import com.ralmelix.notification.NotificationCenter;
import com.ralmelix.livemark.home.admin.net.BlockAppsSettings;
import com.ralmelix.livemark.home.admin.net.ConnectionStats;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.admin.net.ScheduleSettings;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.b.component.ComponentManager;
import com.garvivel.core.CoreResources;
import com.garvivel.home.DesktopMessageService;
import com.garvivel.product.edition.EditionService;
import com.jalnedor.resources.ResourceManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ApplicationKiller implements ValueListener {
   protected final ResourceManager translator = CoreResources.resources;
   protected static final Logger log = CoreResources.logger;
   /**
    * Set from the status notification; the quota timer runs only while this is true and the
    * services are loaded.
    */
   private boolean active;
   private UserRegistry users;
   private FilteringService settingsStore;
   private KillerComponent usageStore;
   private ComponentManager container;
   /**
    * Any sender's profiles-loaded notification re-charges and re-evaluates the current user's
    * applications, but only while active.
    */
   private final NotificationCenter.Observer profilesLoadedListener = new NotificationCenter.Observer() {
      @Override
      public void onNotification(Notification notification) {
         if(ApplicationKiller.this.active) {
            ApplicationKiller.this.refreshCurrentUser();
         }

      }
   };
   /**
    * Expects the notification's user info to carry a Boolean under "status"; it drives activation.
    */
   private final NotificationCenter.Observer statusListener = new NotificationCenter.Observer() {
      @Override
      public void onNotification(Notification notification) {
         Boolean status = (Boolean)notification.getUserInfo().get("status");
         ApplicationKiller.this.setActive(status.booleanValue());
      }
   };
   /**
    * Created on activation and cancelled on deactivation; every stage task is scheduled on it, so
    * stages can only be scheduled while active.
    */
   private Timer timer;
   private TimerTask refreshTask;
   /**
    * Login, then lower-cased application name, maps to its running state; lookups lower-case the
    * name the same way.
    */
   private Map<String, Map<String, ApplicationKiller.RunningApp>> runningApps = new HashMap();
   /**
    * The event name, MESSAGE_KEY and LOGIN_KEY match the literals used in sendKillNotification.
    */
   public static final String APP_KILLED_EVENT = "com.garvivel.home.killer.application-killed";
   public static final String MESSAGE_KEY = "message";
   public static final String LOGIN_KEY = "login";

   /**
    * Listens for status changes only from the EditionService component.
    */
   public ApplicationKiller(ComponentManager container) {
      this.container = container;
      EditionService editionService = container.getComponent(EditionService.class);
      NotificationCenter.getInstance().addObserver(this.statusListener, "CPGarvivelStatusDidChange", editionService);
   }

   /**
    * If services are not loaded yet, loadServices starts the timer later, so the two calls may
    * come in either order.
    */
   void setActive(boolean active) {
      this.active = active;
      if(this.usageStore != null) {
         this.toggleQuotaTimer(active);
      }

   }

   /**
    * Timer and observer changes happen only when the handler registration or removal succeeds,
    * which keeps them from being set up or torn down twice.
    */
   private void toggleQuotaTimer(boolean active) {
      DesktopMessageService messageService = this.container.getComponent(DesktopMessageService.class);
      if(active) {
         if(messageService.addApplicationHandler(this)) {
            // Daemon thread, so it does not keep the process alive; first run after one minute,
            // then every minute.
            this.timer = new Timer("Application Quota", true);
            this.timer.schedule(new TimerTask() {
               @Override
               public void run() {
                  UserAccount user = ApplicationKiller.this.users.currentUser();
                  if(user != null) {
                     // Charges the current user's running apps and keeps their clocks counting
                     // only if filtering is enabled.
                     ApplicationKiller.this.updateUserApps(user, ApplicationKiller.this.isFiltered(user));
                  }

               }
            }, TimeUnit.MINUTES.toMillis(1L), TimeUnit.MINUTES.toMillis(1L));
            NotificationCenter.getInstance().addObserver(this.profilesLoadedListener, "com.garvivel.HomeAdmin.FilteringManagerDidLoadProfiles", (Object)null);
         }
      } else if(messageService.removeApplicationHandler(this)) {
         NotificationCenter.getInstance().removeObserver(this.profilesLoadedListener);
         // Clears every login's tracked apps; their pending tasks are discarded when the timer is
         // cancelled.
         this.runningApps.clear();
         this.timer.cancel();
         this.timer = null;
      }

   }

   /**
    * Must run before any callback, since users, settingsStore and usageStore are dereferenced
    * without null checks.
    */
   void loadServices() {
      this.users = this.container.getComponent(UserRegistry.class);
      this.settingsStore = this.container.getComponent(FilteringService.class);
      this.usageStore = this.container.getComponent(KillerComponent.class);
      if(this.active) {
         this.toggleQuotaTimer(true);
      }

   }

   /**
    * Stops the timer before clearing the services that its task reads.
    */
   void unloadServices() {
      if(this.active) {
         this.toggleQuotaTimer(false);
      }

      this.usageStore = null;
      this.settingsStore = null;
      this.users = null;
   }

   private boolean isCurrentUser(UserAccount user) {
      // Only the current user's clock counts toward the quota.
      return user != null && user.equals(this.users.currentUser());
   }

   /**
    * A user with no filter settings counts as unfiltered.
    */
   private boolean isFiltered(@NonNull UserAccount user) {
      FilterSettings filterSettings = this.settingsStore.dataFor(user);
      return filterSettings != null && filterSettings.isEnabled();
   }

   /**
    * Returns the first listed entry whose path equals the name ignoring case, and only when the
    * user is filtered and block-apps settings are in use; otherwise null.
    */
   private BlockAppsSettings.BlockAppEntry findAppEntry(String name, UserAccount user) {
      if(user != null && this.isFiltered(user)) {
         BlockAppsSettings blockApps = this.usageStore.dataFor(user);
         if(blockApps != null && blockApps.isUse()) {
            for(BlockAppsSettings.BlockAppEntry entry : blockApps.getBlockApps()) {
               if(entry.getPath().equalsIgnoreCase(name)) {
                  return entry;
               }
            }
         }
      }

      return null;
   }

   /**
    * True only when the entry has a schedule whose connect-time quota is in use.
    */
   private boolean isTimeLimited(@Nullable BlockAppsSettings.BlockAppEntry entry) {
      if(entry != null) {
         ScheduleSettings schedule = entry.getTimes();
         if(schedule != null) {
            ConnectionStats stats = schedule.getConnectTime();
            return stats != null && stats.isUse();
         }
      }

      return false;
   }

   /**
    * A limit is active if the schedule window itself is in use or its connect-time quota is.
    */
   private boolean hasActiveLimit(@NonNull ScheduleSettings schedule) {
      if(schedule.isUse()) {
         return true;
      } else {
         ConnectionStats stats = schedule.getConnectTime();
         return stats != null && stats.isUse();
      }
   }

   /**
    * Returns -1 when there is no schedule or no active limit, otherwise the smaller of the
    * schedule's remaining time and the value from getRuleHandler().getElapsed(stats); a non-positive
    * schedule result skips the stats lookup.
    */
   private long remainingTime(ScheduleSettings schedule) {
      if(schedule != null && this.hasActiveLimit(schedule)) {
         long remaining = Long.MAX_VALUE;
         if(schedule.isUse()) {
            remaining = this.usageStore.getEntryHandler().millisUntilNextAllowed(schedule);
         }

         if(remaining > 0L) {
            ConnectionStats stats = schedule.getConnectTime();
            if(stats != null && stats.isUse()) {
               remaining = Math.min(remaining, this.usageStore.getRuleHandler().getElapsed(stats));
            }
         }

         return remaining;
      } else {
         return -1L;
      }
   }

   /**
    * No entry means no restriction, shown as Long.MAX_VALUE so callers treat it as unlimited.
    */
   private long remainingTimeOf(@Nullable BlockAppsSettings.BlockAppEntry entry) {
      long remaining;
      if(entry != null) {
         remaining = this.remainingTime(entry.getTimes());
      } else {
         remaining = Long.MAX_VALUE;
      }

      return remaining;
   }

   /**
    * First stage: fires five minutes before the deadline, then chains the countdown.
    */
   private void scheduleWarning(final BlockAppsSettings.BlockAppEntry entry, final UserAccount user, final ApplicationKiller.RunningApp app, final long deadline) {
      final String login = user.getLogin();
      final String displayName = entry.getDisplayName();
      final String title = this.translator.getString("KillerFeature.0");
      TimerTask task = new TimerTask() {
         @Override
         public void run() {
            long left = ApplicationKiller.timeLeft(deadline);
            String timeText = TimeUnit.MILLISECONDS.toMinutes(left) + " mn";
            ApplicationKiller.this.sendKillNotification(login, title, ApplicationKiller.this.translator.getFormattedString("KillerFeature.Warn", new Object[]{displayName, timeText}));
            ApplicationKiller.this.scheduleCountdown(entry, user, app, deadline);
         }
      };
      // For a deadline ten minutes away the warning fires after five minutes; RunningApp clamps a
      // negative delay to zero.
      app.schedule(this.timer, task, timeLeft(deadline) - TimeUnit.MINUTES.toMillis(5L));
   }

   private void scheduleCountdown(final BlockAppsSettings.BlockAppEntry entry, final UserAccount user, final ApplicationKiller.RunningApp app, final long deadline) {
      final String login = user.getLogin();
      final String displayName = entry.getDisplayName();
      final String title = this.translator.getString("KillerFeature.0");
      TimerTask task = new TimerTask() {
         @Override
         public void run() {
            long left = ApplicationKiller.timeLeft(deadline);
            String timeText;
            // At 90 s left the text reads "1 mn", while at 45 s left it reads "45 s".
            if(left >= TimeUnit.SECONDS.toMillis(60L)) {
               timeText = TimeUnit.MILLISECONDS.toMinutes(left) + " mn";
            } else {
               timeText = TimeUnit.MILLISECONDS.toSeconds(left) + " s";
            }

            ApplicationKiller.this.sendKillNotification(login, title, ApplicationKiller.this.translator.getFormattedString("KillerFeature.Warn", new Object[]{displayName, timeText}));
            ApplicationKiller.this.scheduleKill(entry, user, app, deadline);
         }
      };
      // Fires one minute before the deadline, then chains the kill at the deadline itself.
      app.schedule(this.timer, task, timeLeft(deadline) - TimeUnit.MINUTES.toMillis(1L));
   }

   private void scheduleKill(final BlockAppsSettings.BlockAppEntry blockEntry, UserAccount user, final ApplicationKiller.RunningApp app, final long deadline) {
      final String login = user.getLogin();
      final String displayName = blockEntry.getDisplayName();
      final String title = this.translator.getString("KillerFeature.0");
      TimerTask task = new TimerTask() {
         @Override
         public void run() {
            ApplicationKiller.log.debug("Try to kill {}", blockEntry.getPath());
            // Returns the number of terminated processes for that path and login; zero means
            // nothing was killed and only a warning is logged.
            int killCount = ApplicationKiller.this.container.getComponent(DesktopMessageService.class).terminateApplication(blockEntry.getPath(), login);
            if(killCount > 0) {
               ApplicationKiller.this.sendKillNotification(login, title, ApplicationKiller.this.translator.getFormattedString("KillerFeature.1", new Object[]{displayName}));
            } else {
               ApplicationKiller.log.warn("Failed to kill application " + blockEntry.getPath() + " (" + login + ")");
            }

         }
      };
      app.schedule(this.timer, task, timeLeft(deadline));
   }

   // Deadlines are expressed on the monotonic clock, in milliseconds.
   private static long toDeadline(long delay) {
      return TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) + delay;
   }

   /**
    * Can be negative once the deadline has passed, which the stage delays clamp to zero.
    */
   private static long timeLeft(long deadline) {
      return deadline - TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
   }

   /**
    * Returns the entry's connect-time quota even when it is not in use; the caller decides whether
    * to charge it.
    */
   @Nullable
   private ConnectionStats getTimeQuota(@Nullable BlockAppsSettings.BlockAppEntry entry) {
      if(entry != null) {
         ScheduleSettings schedule = entry.getTimes();
         if(schedule != null) {
            return schedule.getConnectTime();
         }
      }

      return null;
   }

   private void scheduleKillCheck(@Nullable BlockAppsSettings.BlockAppEntry entry, @NonNull UserAccount user, @NonNull ApplicationKiller.RunningApp app, long now) {
      // The remaining time decides which stage (kill, countdown or warning) comes next.
      long remaining = this.remainingTimeOf(entry);
      // A null entry gives Long.MAX_VALUE and cancels the task, so the stage methods always
      // receive a non-null entry. For example, 60 000 ms remaining starts the countdown at once,
      // and 10 minutes remaining starts the warning.
      if(remaining <= 0L) {
         this.scheduleKill(entry, user, app, toDeadline(remaining));
      } else if(remaining < TimeUnit.SECONDS.toMillis(90L)) {
         this.scheduleCountdown(entry, user, app, toDeadline(remaining));
      } else if(remaining < Long.MAX_VALUE) {
         this.scheduleWarning(entry, user, app, toDeadline(remaining));
      } else {
         app.cancelTask();
      }

      // Charges any elapsed time, then counts only when the entry is time-limited and the user is
      // filtered and current.
      this.updateAppClockAt(app, entry, this.isTimeLimited(entry) && this.isFiltered(user) && this.isCurrentUser(user), now);
   }

   /**
    * The user must be non-null; an unknown login or app returns null.
    */
   public ApplicationKiller.RunningApp findRunningApp(String name, @NonNull UserAccount user) {
      Map map = this.runningApps.get(user.getLogin());
      return map != null?(ApplicationKiller.RunningApp)map.get(name.toLowerCase()):null;
   }

   /**
    * Vetoes the start (returns false) after notifying the user when the matching entry has 10 s or
    * less left; users not found and unmatched apps give true.
    */
   @Override
   public boolean onUpdate(String name, String login) {
      UserAccount user = this.users.findByLogin(login);
      if(user != null) {
         BlockAppsSettings.BlockAppEntry entry = this.findAppEntry(name, user);
         if(this.remainingTimeOf(entry) <= TimeUnit.SECONDS.toMillis(10L)) {
            String title = this.translator.getString("KillerFeature.0");
            this.sendKillNotification(user.getLogin(), title, this.translator.getFormattedString("KillerFeature.1", new Object[]{entry.getDisplayName()}));
            return false;
         }
      }

      return true;
   }

   @Override
   public synchronized void onChange(String name, String login) {
      UserAccount user = this.users.findByLogin(login);
      if(user != null) {
         ApplicationKiller.RunningApp app = this.findRunningApp(name, user);
         if(app != null) {
            log.trace("Start instance of {} ({})", name, user.getLogin());
            // A further instance reuses the existing state and schedule.
            app.count += 1;
         } else {
            // The first instance registers the app and decides its first stage.
            app = new ApplicationKiller.RunningApp(name);
            Map map = this.runningApps.get(user.getLogin());
            if(map == null) {
               map = new HashMap();
               this.runningApps.put(user.getLogin(), map);
               log.trace("Start application {} ({})", name, user.getLogin());
            }

            map.put(name.toLowerCase(), app);
            long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            BlockAppsSettings.BlockAppEntry entry = this.findAppEntry(name, user);
            this.scheduleKillCheck(entry, user, app, now);
         }
      }

   }

   @Override
   public synchronized void onAdd(String name, String login) {
      UserAccount user = this.users.findByLogin(login);
      if(user != null) {
         ApplicationKiller.RunningApp app = this.findRunningApp(name, user);
         // Only the last instance's exit ends tracking; earlier ones just decrement.
         if(app != null && app.count > 1) {
            log.trace("Stop instance of {} ({})", name, user.getLogin());
            app.count -= 1;
         } else if(app != null) {
            // Cancels the pending stage before dropping the app so no warning or kill fires after
            // it exits.
            app.cancelTask();
            this.runningApps.get(user.getLogin()).remove(name.toLowerCase());
            log.trace("Stop application {} ({})", name, user.getLogin());
            BlockAppsSettings.BlockAppEntry entry = this.findAppEntry(name, user);
            if(entry != null) {
               // Charges the time the app was counting before it is discarded.
               this.updateAppClock(app, entry, app.startedAt > 0L);
            }
         }
      }

   }

   /**
    * Handles a switch of the active login. The previous user's apps are charged and stop counting,
    * while the new user's apps start counting if filtered.
    */
   @Override
   public void onRemove(String oldLogin, String newLogin) {
      UserAccount oldUser = oldLogin != null?this.users.findByLogin(oldLogin):null;
      if(oldUser != null && this.isFiltered(oldUser)) {
         this.updateUserApps(oldUser, false);
      }

      UserAccount newUser = newLogin != null?this.users.findByLogin(newLogin):null;
      if(newUser != null && this.isFiltered(newUser)) {
         this.updateUserApps(newUser, true);
      }

   }

   /**
    * Called from the profiles-loaded observer, which runs only while active.
    */
   private void refreshCurrentUser() {
      UserAccount user = this.users.currentUser();
      if(user != null) {
         this.updateUserApps(user, this.isFiltered(user));
      }

   }

   /**
    * Synchronized with the start and stop callbacks because the timer thread calls it too.
    */
   private synchronized void updateUserApps(@NonNull UserAccount user, boolean enabled) {
      long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
      Map map = this.runningApps.get(user.getLogin());
      if(map != null) {
         BlockAppsSettings settings = this.usageStore.dataFor(user);
         if(settings != null) {
            // Clocks count only when filtering is on and the block-apps settings are in use; apps
            // not in the list are left alone.
            boolean limitEnabled = enabled && settings.isUse();
            for(BlockAppsSettings.BlockAppEntry entry : settings.getBlockApps()) {
               ApplicationKiller.RunningApp app = (ApplicationKiller.RunningApp)map.get(entry.getPath().toLowerCase());
               if(app != null) {
                  this.updateAppClockAt(app, entry, limitEnabled, now);
               }
            }
         }
      }

   }

   private void updateAppClock(ApplicationKiller.RunningApp app, BlockAppsSettings.BlockAppEntry entry, boolean counting) {
      this.updateAppClockAt(app, entry, counting, TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
   }

   /**
    * A startedAt of 0 means not counting. With startedAt 1 000 and now 61 000, 60 000 ms is added
    * to the quota and startedAt becomes 61 000; it then drops to 0 if counting is false.
    */
   private void updateAppClockAt(ApplicationKiller.RunningApp app, @Nullable BlockAppsSettings.BlockAppEntry entry, boolean counting, long now) {
      // Flushes elapsed time first, so switching the counting state never loses or double-counts
      // an interval.
      if(app.startedAt > 0L) {
         ConnectionStats stats = this.getTimeQuota(entry);
         if(stats != null) {
            this.usageStore.getRuleHandler().addUsage(stats, now - app.startedAt);
         }

         app.startedAt = now;
      }

      // Only the transitions between counting and not counting change startedAt here.
      if(!counting && app.startedAt > 0L) {
         app.startedAt = 0L;
      } else if(counting && app.startedAt == 0L) {
         app.startedAt = now;
      }

   }

   /**
    * After a user's settings change, re-evaluates each of that user's running apps and reschedules
    * its stage; does nothing while inactive.
    */
   void reloadUserData(UserAccount user) {
      if(user != null && this.active) {
         log.debug("Reload application monitor data for user: {}", user.getLogin());
         Map map = this.runningApps.get(user.getLogin());
         if(map != null) {
            long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            for(ApplicationKiller.RunningApp app : (Collection<ApplicationKiller.RunningApp>)map.values()) {
               this.scheduleKillCheck(this.findAppEntry(app.name, user), user, app, now);
            }
         }
      }

   }

   private void sendKillNotification(@NonNull String login, @NonNull String title, @NonNull String message) {
      if(log.isTraceEnabled()) {
         log.trace("Notify " + login + ": " + title + " / " + message);
      }

      // The title and message are joined with "*" into one string under the message key.
      String payload = title + "*" + message;
      Map map = new HashMap();
      map.put("message", payload);
      map.put("login", login);
      NotificationCenter.getInstance().postNotification("com.garvivel.home.killer.application-killed", this, map);
   }

   private static class RunningApp {
      final String name;
      /**
       * Monotonic milliseconds when counting began or was last charged; 0 when not counting.
       */
      long startedAt;
      // Number of running instances of the application.
      int count;
      /**
       * The single pending stage task; scheduling a new one replaces it.
       */
      TimerTask task;

      private RunningApp(String name) {
         this.count = 1;
         this.name = name;
      }

      /**
       * Cancels any previous task first, so each app has at most one stage pending; a null task
       * just clears it.
       */
      void schedule(Timer timer, TimerTask task, long delay) {
         this.cancelTask();
         if(task != null) {
            this.task = task;
            timer.schedule(this.task, Math.max(0L, delay));
         }

      }

      /**
       * Safe to call repeatedly; the field is nulled after cancelling.
       */
      void cancelTask() {
         if(this.task != null) {
            this.task.cancel();
            this.task = null;
         }

      }
   }
}
