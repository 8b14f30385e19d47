/*
 * Runs CareStore under Robolectric against the application's real data directory. The tests check
 * that the store returns what it wrote, that no file on disk contains the plain text, and that
 * each account's scope sees only its own notebook and files. They also check that deactivation
 * clears the active mark and scheduled alarms but keeps the data, and that an update whose change
 * throws persists nothing. Most steps open a new CareStore for the same account, so every read
 * goes back to disk rather than through one instance.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules the notebook rests on: encryption, one store per account, deactivation and all-or-nothing changes. */
@RunWith(RobolectricTestRunner.class)
public class CareStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new store over the account's scope on each call, so reads do not depend on an earlier
     * instance's state.
     */
    private CareStore store(String account) throws Exception {
        return new CareStore(app, CareStore.scope(account));
    }

    private static CareRecords.Pet pet(String id, String name) throws Exception {
        return new CareRecords.Pet(new JSONObject().put("id", id).put("name", name));
    }

    @Test public void readsBackWhatItWroteAndKeepsNothingPlainOnDisk() throws Exception {
        // Random values keep the account and the secret unique, so a match on disk can only come
        // from this test's writes.
        String account = "plain-" + UUID.randomUUID() + "@example.test";
        String secret = "Тайная кличка " + UUID.randomUUID();
        new CareRepository(store(account)).savePet(pet("p1", secret), false);
        // The bytes start with a PDF header, and the scan below looks for that marker in every
        // file.
        byte[] scan = ("%PDF-1.4 " + secret).getBytes(StandardCharsets.UTF_8);
        store(account).write("scan.bin", scan);

        assertEquals(secret, new CareRepository(store(account)).pets().get(0).name);
        assertArrayEquals(scan, store(account).read("scan.bin"));
        assertNull(store(account).read("absent.bin"));
        // A name that climbs out of the store's directory is refused with an IOException.
        assertThrows(IOException.class, () -> store(account).write("../outside.bin", scan));

        List<Path> files;
        try (Stream<Path> walk = Files.walk(app.getDataDir().toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // At least the notebook and scan.bin must be on disk, so the scan below is not vacuous.
        assertTrue(files.size() >= 2);
        for (Path file : files) {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // No file may contain the secret name, the account string or the PDF marker in
            // readable form.
            assertFalse(file.toString(), content.contains(secret) || content.contains(account) || content.contains("%PDF"));
        }
    }

    @Test public void eachAccountHasItsOwnNotebook() throws Exception {
        String first = "first-" + UUID.randomUUID();
        String second = "second-" + UUID.randomUUID();
        assertNotEquals(CareStore.scope(first), CareStore.scope(second));
        new CareRepository(store(first)).savePet(pet("p1", "Бим"), false);
        store(first).write("photo.bin", new byte[]{1, 2, 3});

        // The second account sees an empty notebook and no photo, even though the first wrote
        // both.
        assertEquals(0, store(second).load().getJSONArray("pets").length());
        assertEquals(0, store(second).load().getJSONArray("events").length());
        assertNull(store(second).read("photo.bin"));
        assertEquals(1, store(first).load().getJSONArray("pets").length());
    }

    @Test public void deactivateKeepsTheDataAndStopsTheReminders() throws Exception {
        // Grants the notification permission before any alarm is expected from the refresh below.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        String account = "active-" + UUID.randomUUID();
        CareRepository repo = new CareRepository(store(account));
        repo.savePet(pet("p1", "Бим"), false);
        repo.saveReminder(new CareRecords.Reminder(new JSONObject().put("id", "e1").put("petId", "p1").put("title", "Груминг")
                .put("start", LocalDateTime.now().plusDays(1).withNano(0).toString()).put("repeat", "DAY")), false);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Activation leaves a mark from which CareStore.active finds this account again.
        store(account).activate();
        // The active store is found again from the saved mark, as after a reboot.
        assertEquals(1, new CareRepository(CareStore.active(app)).reminders(false, null).size());
        CareReminders.refresh(app, false);
        assertNotNull(alarms.peekNextScheduledAlarm());

        CareStore.deactivate(app);
        // A second deactivation must not throw.
        CareStore.deactivate(app);
        assertNull(CareStore.active(app));
        // Deactivation cancels the scheduled alarm, and with no active store a refresh schedules
        // none.
        assertNull(alarms.peekNextScheduledAlarm());
        CareReminders.refresh(app, false);
        assertNull(alarms.peekNextScheduledAlarm());
        // The repository built before deactivation still reads the reminder and pet, so the data
        // was kept.
        assertEquals("Груминг", repo.reminders(false, null).get(0).title);
        assertEquals(1, repo.pets().size());
    }

    @Test public void aChangeThatThrowsSavesNothing() throws Exception {
        CareStore store = store("update-" + UUID.randomUUID());
        CareRepository repo = new CareRepository(store);
        repo.savePet(pet("p1", "Бим"), false);
        // The change edits a pet and adds another, then throws; the same IOException reaches the
        // caller.
        IOException stop = assertThrows(IOException.class, () -> store.update(root -> {
            root.getJSONArray("pets").getJSONObject(0).put("name", "Изменено");
            root.getJSONArray("pets").put(new JSONObject().put("id", "p2"));
            throw new IOException("stop");
        }));
        assertEquals("stop", stop.getMessage());
        // Updating an id that was never saved fails, which also shows p2 from the thrown change
        // was not stored.
        assertThrows(IOException.class, () -> repo.savePet(pet("gone", "Призрак"), true));
        assertEquals(1, repo.pets().size());
        assertEquals("Бим", repo.pets().get(0).name);
    }
}
