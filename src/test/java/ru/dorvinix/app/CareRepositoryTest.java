/*
 * Exercises CareRepository against an in-memory CareRepository.Storage, so the repository's
 * limits, ordering, cascades and completion guard are checked without Android. Every test drives
 * the repository through its public calls, then inspects either its read methods or the Memory
 * fields directly. Memory reparses its root on each load and swaps in the edited copy only after a
 * change returns, so a rejected change leaves root byte-for-byte as it was. The removed list
 * records each file the repository asks to delete, in call order, which lets the document tests
 * check what went and when.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The notebook's records: limits, ordering, cascades and the completion guard. */
public class CareRepositoryTest {
    /** Keeps the root in memory; an update that throws leaves it as it was, as the store must. */
    static final class Memory implements CareRepository.Storage {
        /**
         * The committed notebook; it is replaced as a whole only when a change has applied without
         * throwing.
         */
        JSONObject root;
        final List<String> removed = new ArrayList<>();

        /**
         * An empty notebook holds a "pets" and an "events" array, which the repository reads from
         * the start.
         */
        Memory() throws Exception { root = new JSONObject().put("pets", new JSONArray()).put("events", new JSONArray()); }
        /**
         * Reparsing the serialized root hands out a deep copy, so edits a caller makes to the
         * returned object never reach root.
         */
        @Override public JSONObject load() throws Exception { return new JSONObject(root.toString()); }
        @Override public void update(CareRepository.Change change) throws Exception {
            // The change works on a fresh copy; if apply throws, the assignment below is skipped
            // and root keeps its earlier state.
            JSONObject next = load();
            change.apply(next);
            root = next;
        }
        /**
         * Records only the name, so tests can count removals and check their order without
         * touching real files.
         */
        @Override public void removeFile(String file) { removed.add(file); }
    }

    private final Memory memory;
    private final CareRepository repo;

    public CareRepositoryTest() throws Exception {
        memory = new Memory();
        repo = new CareRepository(memory);
    }

    private static CareRecords.Pet pet(String id, String name) throws Exception {
        return new CareRecords.Pet(new JSONObject().put("id", id).put("name", name));
    }

    private static CareRecords.Reminder reminder(String id, String petId, String start, String repeat) throws Exception {
        return new CareRecords.Reminder(new JSONObject().put("id", id).put("petId", petId).put("start", start).put("repeat", repeat));
    }

    private static CareRecords.Document document(String file) throws Exception {
        return new CareRecords.Document(new JSONObject().put("file", file).put("name", file).put("mime", "application/pdf"));
    }

    /**
     * Passes when the action throws any Exception; fail raises an AssertionError, which is not an
     * Exception, so a call that wrongly succeeds is not swallowed by the catch.
     */
    private static void fails(String what, Action action) {
        try {
            action.run();
            fail(what);
        } catch (Exception expected) {
        }
    }

    interface Action { void run() throws Exception; }

    /**
     * savePet with false adds a pet and with true replaces the one with the same id in place, so
     * p0 stays first; updating an unknown id fails.
     */
    @Test public void petsUpsertInPlaceUpToAHundred() throws Exception {
        repo.savePet(pet("p0", "Рекс"), false);
        repo.savePet(pet("p1", "Белка"), false);
        repo.savePet(pet("p0", "Рекс II"), true);
        assertEquals("Рекс II", repo.pets().get(0).name);
        fails("update of a removed pet", () -> repo.savePet(pet("gone", ""), true));
        // Indices 2 to 99 bring the count to exactly 100, so the next add is the 101st and is
        // refused.
        for (int i = 2; i < 100; i++) repo.savePet(pet("p" + i, ""), false);
        fails("101st pet", () -> repo.savePet(pet("p100", ""), false));
        // An update is still accepted at the cap, because it replaces a pet instead of adding one.
        repo.savePet(pet("p99", "Последний"), true);
        assertEquals(100, repo.pets().size());
    }

    @Test public void remindersFilterSortAndNeedTheirPet() throws Exception {
        repo.savePet(pet("a", "A"), false);
        repo.savePet(pet("b", "B"), false);
        repo.saveReminder(reminder("late", "a", "2024-03-01T09:00", "NONE"), false);
        repo.saveReminder(reminder("early", "b", "2024-02-01T09:00", "NONE"), false);
        repo.saveReminder(reminder("weekly", "a", "2024-01-01T09:00", "WEEK"), false);
        fails("reminder of a missing pet", () -> repo.saveReminder(reminder("x", "none", "2024-01-01T09:00", "DAY"), false));
        // Open reminders are sorted by start: weekly (January), early (February), late (March);
        // the pet filter keeps only a's two.
        assertEquals("weekly,early,late", ids(repo.reminders(false, null)));
        assertEquals("weekly,late", ids(repo.reminders(false, "a")));

        // early is b's only reminder and late is a's second in start order; both repeat NONE, so
        // completing them moves them to the done list.
        repo.complete(repo.reminders(false, "b").get(0), LocalDateTime.parse("2024-02-01T10:00"), 100L);
        repo.complete(repo.reminders(false, "a").get(1), LocalDateTime.parse("2024-03-01T10:00"), 200L);
        // late has both the later start and the later completion stamp, and the done list shows it
        // first.
        assertEquals("late,early", ids(repo.reminders(true, null)));
        assertEquals("weekly", ids(repo.reminders(false, null)));

        // Deleting pet a also removes its reminders, weekly and late, leaving only b's completed
        // early.
        repo.deletePet(pet("a", ""));
        assertEquals("early", ids(repo.reminders(true, null)));
        repo.removeReminder("early");
        assertEquals("", ids(repo.reminders(true, null)));
        // After the removals the notebook has no reminders, so 500 new ones reach the cap and the
        // 501st is refused.
        for (int i = 0; i < 500; i++) repo.saveReminder(reminder("r" + i, "b", "2024-01-01T09:00", "DAY"), false);
        fails("501st reminder", () -> repo.saveReminder(reminder("r500", "b", "2024-01-01T09:00", "DAY"), false));
        repo.saveReminder(reminder("r0", "b", "2024-05-01T09:00", "DAY"), true);
    }

    /**
     * Starting at 2024-01-01T09:00 daily, occurrences 0, 1 and 2 (January 1, 2 and 3 at 09:00) all
     * fall before a completion at January 3 10:00, so the next is occurrence 3 and completedAt
     * holds the passed stamp.
     */
    @Test public void completionAdvancesPastMissedOccurrencesOnlyForTheShownState() throws Exception {
        repo.savePet(pet("c", ""), false);
        repo.saveReminder(reminder("daily", "c", "2024-01-01T09:00", "DAY"), false);
        CareRecords.Reminder shown = repo.reminders(false, "c").get(0);
        repo.complete(shown, LocalDateTime.parse("2024-01-03T10:00"), 5L);
        CareRecords.Reminder next = repo.reminders(false, "c").get(0);
        assertEquals(3, next.occurrence);
        assertEquals(5L, next.completedAt);
        // The same completion again, from a stale screen, must not advance a second time.
        String before = memory.root.toString();
        // shown still carries occurrence 0 while the store holds 3, so the repository refuses it.
        fails("stale completion", () -> repo.complete(shown, LocalDateTime.parse("2024-01-05T10:00"), 6L));
        // Same id but a different start, so the stored reminder no longer matches what was shown.
        fails("completion of an edited reminder",
                () -> repo.complete(reminder("daily", "c", "2024-01-02T09:00", "DAY"), LocalDateTime.parse("2024-01-05T10:00"), 6L));
        // Both refusals left the stored notebook unchanged.
        assertEquals(before, memory.root.toString());
    }

    @Test public void documentsAreCappedAndFilesGoOnlyAfterTheRecord() throws Exception {
        // The pet has a photo file, which its deletion later removes along with its documents.
        repo.savePet(new CareRecords.Pet(new JSONObject().put("id", "d").put("photo", "photo.webp")), false);
        fails("document of a missing pet", () -> repo.addDocument("none", document("x.pdf")));
        // Taken before any documents exist; saving it later must not wipe them.
        CareRecords.Pet edited = repo.pets().get(0);
        // Twenty documents reach the per-pet cap, so doc20.pdf is refused.
        for (int i = 0; i < 20; i++) repo.addDocument("d", document("doc" + i + ".pdf"));
        // The card's editor opened before the documents came saves its older copy: they stay.
        repo.savePet(edited, true);
        fails("21st document", () -> repo.addDocument("d", document("doc20.pdf")));
        // The document's file is deleted through the storage, and the record drops to 19 entries.
        repo.removeDocument("d", "doc0.pdf");
        assertEquals("[doc0.pdf]", memory.removed.toString());
        assertEquals(19, repo.pets().get(0).json().getJSONArray("documents").length());
        fails("removal from a missing pet", () -> repo.removeDocument("none", "doc1.pdf"));
        // The refused removal deleted no file.
        assertEquals(1, memory.removed.size());

        // Deleting the pet removes its 19 remaining documents and its photo, 20 more files for 21
        // in total, with the photo as the first of them.
        repo.deletePet(pet("d", ""));
        assertEquals(21, memory.removed.size());
        assertEquals("photo.webp", memory.removed.get(1));
        assertEquals(0, repo.pets().size());
    }

    /**
     * Joins reminder ids with commas in list order; an empty list gives "".
     */
    private static String ids(List<CareRecords.Reminder> reminders) {
        StringBuilder out = new StringBuilder();
        for (CareRecords.Reminder item : reminders) out.append(out.length() == 0 ? "" : ",").append(item.id);
        return out.toString();
    }
}
