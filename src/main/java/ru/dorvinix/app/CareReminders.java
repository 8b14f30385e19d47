/*
 * Schedules and posts reminder notifications for the care calendar. refresh runs under the
 * CareStore class lock and first drops any pending alarm. It then scans stored events for their
 * current due moments, posts a single notification when some are due, records which moment was
 * announced, and sets one alarm for the earliest moment still ahead. onReceive reruns that refresh
 * on a background thread when the alarm fires, after boot, after an app update, or after a clock
 * or time-zone change; cancel clears both the alarm and the posted notification.
 */
package ru.dorvinix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CareReminders extends BroadcastReceiver {
    private static final String CHANNEL = "pet-care";
    /**
     * Used as the request code of both pending intents and as the notification id, so all
     * reminders share one notification and one alarm slot.
     */
    private static final int ALARM = 4_100;

    private static PendingIntent intent(Context context) {
        // A fixed request code and action give every call the same alarm identity, which is what
        // lets cancel and a later schedule replace it.
        return PendingIntent.getBroadcast(context, ALARM, new Intent(context, CareReminders.class)
                .setAction("ru.dorvinix.CARE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean allowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // From API 33 posting needs the runtime permission; a missing channel counts as allowed
        // because refresh creates it before posting.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void cancel(Context context) {
        context.getSystemService(AlarmManager.class).cancel(intent(context));
        context.getSystemService(NotificationManager.class).cancel(ALARM);
    }

    static void refresh(Context context, boolean notify) throws Exception {
        // Holding the CareStore class monitor keeps the load, mark and save below from
        // interleaving with other code that synchronizes on that class.
        synchronized (CareStore.class) {
            refreshLocked(context, notify);
        }
    }

    private static void refreshLocked(Context context, boolean notify) throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Cancelling first means an early return, with no store or notifications off, leaves no
        // alarm behind.
        alarms.cancel(intent(context));
        CareStore store = CareStore.active(context);
        if (store == null || !allowed(context)) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Уход за питомцами",
                NotificationManager.IMPORTANCE_DEFAULT));
        JSONObject root = store.load();
        JSONArray events = root.getJSONArray("events");
        long current = System.currentTimeMillis();
        boolean changed = false;
        boolean notifyNow = false;
        long next = Long.MAX_VALUE;
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (event.optBoolean("done")) {
                continue;
            }
            // The current occurrence becomes epoch milliseconds in the device's zone, which is why
            // time and zone changes trigger a rerun. An invalid event throws out of the loop, so
            // nothing is saved or scheduled in that pass.
            long moment = CareRules.occurrence(event.getString("start"), event.getString("repeat"),
                    event.optInt("occurrence")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // notified holds the moment last announced; once completion advances the occurrence
            // the moment differs, so the next one can be announced.
            if (event.optLong("notified", -1) == moment) {
                continue;
            }
            // With notify false a past moment is not announced here but scheduled one second
            // ahead: an event due 10 s ago gets an alarm at now + 1 000 ms, which then announces
            // it.
            if (moment <= current && notify) {
                event.put("notified", moment);
                notifyNow = true;
                changed = true;
            } else {
                // Keeps the earliest moment; the one-second floor stops an alarm from being set at
                // or before now.
                next = Math.min(next, Math.max(current + 1_000, moment));
            }
        }
        if (notifyNow) {
            PendingIntent open = PendingIntent.getActivity(context, ALARM,
                    new Intent(context, MainActivity.class).putExtra("careSection", "calendar")
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.notify(ALARM, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_tab_dogs)
                    .setContentTitle("Пора позаботиться о питомце")
                    .setContentText("Откройте календарь ухода в «Купи пёсика».")
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(open).setAutoCancel(true).build());
        }
        if (changed) {
            store.save(root);
        }
        if (next != Long.MAX_VALUE) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent received) {
        String action = received.getAction();
        if (!"ru.dorvinix.CARE".equals(action)
                && !Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !Intent.ACTION_TIME_CHANGED.equals(action)
                && !Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            return;
        }
        // goAsync keeps the broadcast alive while the refresh, which reads and may write storage,
        // runs off the main thread; finish runs even when refresh throws.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                refresh(context, true);
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }, "care-reminders").start();
    }
}
