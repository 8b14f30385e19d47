/*
 * Exercises the care calendar opened from a signed-in MainActivity, checking what the screen shows
 * against a CareRepository over the same store. Each test first saves a pet with id luna, so every
 * event has a pet to belong to. Events are created, marked done, edited and deleted through the
 * screen. reminders(false, null) then reads the pending ones and reminders(true, null) the
 * finished ones, going by what the tests expect of them. The last test saves an overdue reminder
 * directly, brings the activity back, and uses Robolectric's alarm and notification shadows to
 * fire the alarm and inspect the notification.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The care calendar through CareActivity, and the reminder that CareReminders posts. */
@RunWith(RobolectricTestRunner.class)
public class CareCalendarTest {
    /**
     * Requested when the first event is saved, and granted up front in the alarm test.
     */
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private static CareRepository withPet(MainActivity main) throws Exception {
        // Built on the main activity's store, so pets and reminders saved or read here are the
        // ones the care screen uses.
        CareRepository repo = new CareRepository(store(main));
        repo.savePet(new CareRecords.Pet(new JSONObject().put("id", "luna").put("name", "Луна")), false);
        return repo;
    }

    private static Spinner repeat(Activity activity) {
        // The repeat choice is the second spinner on the screen; going by the labels waited for
        // afterwards, index 2 is weekly and index 0 is no repeat.
        return (Spinner) all(activity.getWindow().getDecorView(), Spinner.class).get(1);
    }

    @Test public void weeklyAndOneOffEventsAreAddedDoneEditedAndDeleted() throws Exception {
        MainActivity main = signedIn().get();
        CareRepository repo = withPet(main);
        Activity care = open(main, "calendar").get();
        click(care, "Добавить событие");
        field(care, "Что нужно сделать *").setText("Прививка");
        repeat(care).setSelection(2);
        click(care, "Сохранить");
        waitFor(care, "Луна · Каждую неделю");
        // The first saved event asks for the notification permission.
        assertArrayEquals(new String[]{NOTIFICATIONS}, shadowOf(care).getLastRequestedPermission().requestedPermissions);

        click(care, "Добавить событие");
        field(care, "Что нужно сделать *").setText("Груминг");
        click(care, "Сохранить");
        waitFor(care, "Луна · Без повтора");

        // Done on a weekly event moves it on by a week; the one-off goes to the history.
        LocalDateTime first = repo.reminders(false, null).get(0).due();
        click(care, "Выполнено");
        // Formatted in the Russian locale with the full month name, as the screen writes it; the
        // weekly event's due moment plus seven days is the text to wait for.
        String nextWeek = first.plusWeeks(1).format(DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", new Locale("ru")));
        waitFor(care, nextWeek);
        // The second Выполнено now belongs to the one-off event, which moves to the history marked
        // выполнено.
        click(care, "Выполнено");
        waitFor(care, "Груминг · Луна · выполнено");

        click(care, "Изменить");
        EditText title = field(care, "Что нужно сделать *");
        assertEquals("Прививка", title.getText().toString());
        title.setText("Прививка от бешенства");
        repeat(care).setSelection(0);
        click(care, "Сохранить");
        // The edited event keeps next week's moment but now has no repeat.
        waitFor(care, nextWeek + " · Луна · Без повтора");
        // A new rule counts from the new start, so the one-off is readable and due then.
        List<CareRecords.Reminder> pending = repo.reminders(false, null);
        assertEquals("Прививка от бешенства", pending.get(0).title);
        // Occurrence restarts at 0 and the due moment is the new start, one week after the
        // original first due moment.
        assertEquals(0, pending.get(0).occurrence);
        assertEquals(first.plusWeeks(1), pending.get(0).due());

        click(care, "Удалить");
        // Deleting removes the only pending event, while the finished grooming stays in the
        // history.
        until(() -> !shows(care, "Прививка от бешенства"));
        assertTrue(repo.reminders(false, null).isEmpty());
        assertEquals("Груминг", repo.reminders(true, null).get(0).title);
    }

    @Test public void anEmptyTitleIsRefused() throws Exception {
        MainActivity main = signedIn().get();
        withPet(main);
        Activity care = open(main, "calendar").get();
        click(care, "Добавить событие");
        // A title of only spaces counts as empty.
        field(care, "Что нужно сделать *").setText("   ");
        click(care, "Сохранить");
        assertNotNull(field(care, "Что нужно сделать *").getError());
        // The editor stays open under its Новое событие heading instead of saving.
        assertTrue(shows(care, "Новое событие"));
    }

    @Test public void theAlarmAnnouncesADueEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before anything runs, so the reminder can be posted without a permission prompt.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        ActivityController<MainActivity> main = signedIn();
        CareRepository repo = withPet(main.get());
        // A one-off event whose start lies five minutes in the past, with seconds and nanos
        // cleared, is already overdue when the activity resumes.
        String start = LocalDateTime.now().minusMinutes(5).withSecond(0).withNano(0).toString();
        repo.saveReminder(new CareRecords.Reminder(new JSONObject().put("id", "worms").put("petId", "luna")
                .put("title", "Глистогонка").put("start", start).put("repeat", "NONE").put("occurrence", 0)), false);
        // Back in the app, as on unlock: an overdue event is not announced at once but by the alarm a second later.
        main.pause().resume();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Nothing is posted at the moment of resuming.
        assertEquals(0, notifications.size());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set to go off no more than one second from now.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 1_000);

        alarms.fireAlarm(alarm);
        // until polls until exactly one notification has been posted.
        until(() -> notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("pet-care", shown.getChannelId());
        assertEquals("Пора позаботиться о питомце", shown.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity with careSection set to calendar, not the
        // care screen directly.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("calendar", tap.getStringExtra("careSection"));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The announced moment is kept, so the next run does not repeat it.
        until(() -> {
            try {
                return repo.reminders(false, null).get(0).json().has("notified");
            } catch (Exception error) {
                return false;
            }
        });
    }
}
