/*
 * Reads and edits care data held as one JSON root with a "pets" array and an "events" array of
 * reminders. Reads parse a fresh load into CareRecords snapshots. Each write is a Change passed to
 * Storage.update, and checks inside it reject edits to a pet or reminder that is gone or has
 * changed. Photo and document files are removed only after the JSON update returns without
 * throwing.
 */
package ru.dorvinix.app;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CareRepository {
    /**
     * Edits the loaded root in place; throwing from apply is how the methods below reject a write.
     */
    interface Change {
        void apply(JSONObject root) throws Exception;
    }

    interface Storage {
        JSONObject load() throws Exception;
        void update(Change change) throws Exception;
        void removeFile(String file);
    }

    private final Storage storage;

    CareRepository(Storage storage) {
        this.storage = storage;
    }

    List<CareRecords.Pet> pets() throws Exception {
        List<CareRecords.Pet> result = new ArrayList<>();
        JSONArray pets = storage.load().getJSONArray("pets");
        for (int index = 0; index < pets.length(); index++) {
            result.add(new CareRecords.Pet(pets.getJSONObject(index)));
        }
        return result;
    }

    /**
     * Keeps reminders whose done flag matches and, unless petId is null, that belong to that pet.
     * Completed ones are sorted newest completion first and pending ones by earliest due time,
     * which parses each start again for every comparison.
     */
    List<CareRecords.Reminder> reminders(boolean done, String petId) throws Exception {
        List<CareRecords.Reminder> result = new ArrayList<>();
        JSONArray events = storage.load().getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            CareRecords.Reminder reminder = new CareRecords.Reminder(events.getJSONObject(index));
            if (reminder.done == done && (petId == null || petId.equals(reminder.petId))) {
                result.add(reminder);
            }
        }
        result.sort((left, right) -> done
                ? Long.compare(right.completedAt, left.completedAt)
                : left.due().compareTo(right.due()));
        return result;
    }

    void savePet(CareRecords.Pet pet, boolean update) throws Exception {
        // The limit is 100 pets. With update true, a pet removed meanwhile causes an error instead
        // of being added back. The stored documents win over the pet's, which may be an older copy.
        storage.update(root -> {
            JSONObject item = pet.json(), stored = find(root.getJSONArray("pets"), pet.id);
            if (stored != null) item.put("documents", stored.opt("documents"));
            upsert(root.getJSONArray("pets"), item, update, 100);
        });
    }

    void deletePet(CareRecords.Pet pet) throws Exception {
        // Files are gathered inside the change and deleted only after update returns, so a failed
        // update leaves them on disk.
        List<String> files = new ArrayList<>();
        storage.update(root -> {
            JSONObject found = find(root.getJSONArray("pets"), pet.id);
            if (found != null) {
                if (!found.optString("photo").isEmpty()) {
                    files.add(found.getString("photo"));
                }
                JSONArray documents = found.optJSONArray("documents");
                for (int index = 0; documents != null && index < documents.length(); index++) {
                    files.add(documents.getJSONObject(index).getString("file"));
                }
            }
            // Deleting a pet also drops all its reminders; an unknown id changes nothing.
            root.put("pets", without(root.getJSONArray("pets"), "id", pet.id));
            root.put("events", without(root.getJSONArray("events"), "petId", pet.id));
        });
        for (String file : files) {
            storage.removeFile(file);
        }
    }

    void addDocument(String petId, CareRecords.Document document) throws Exception {
        storage.update(root -> {
            JSONObject pet = find(root.getJSONArray("pets"), petId);
            if (pet == null) {
                throw new IOException("Pet removed");
            }
            // A pet without a documents array gets a new one; the twentieth document is the last
            // one accepted.
            JSONArray documents = pet.optJSONArray("documents");
            if (documents == null) {
                documents = new JSONArray();
            }
            if (documents.length() >= 20) {
                throw new IOException("Document limit");
            }
            documents.put(new JSONObject().put("file", document.file)
                    .put("name", document.name).put("mime", document.mime));
            pet.put("documents", documents);
        });
    }

    void removeDocument(String petId, String file) throws Exception {
        storage.update(root -> {
            JSONObject pet = find(root.getJSONArray("pets"), petId);
            if (pet == null) {
                throw new IOException("Pet removed");
            }
            // The pet must already have a documents array, or getJSONArray throws and the file is
            // not removed.
            pet.put("documents", without(pet.getJSONArray("documents"), "file", file));
        });
        storage.removeFile(file);
    }

    void saveReminder(CareRecords.Reminder reminder, boolean update) throws Exception {
        storage.update(root -> {
            // A reminder can be stored only for a pet that still exists; the cap is 500 events
            // across all pets.
            if (find(root.getJSONArray("pets"), reminder.petId) == null) {
                throw new IOException("Pet removed");
            }
            upsert(root.getJSONArray("events"), reminder.json(), update, 500);
        });
    }

    void removeReminder(String id) throws Exception {
        storage.update(root -> root.put("events", without(root.getJSONArray("events"), "id", id)));
    }

    void complete(CareRecords.Reminder reminder, LocalDateTime current, long at) throws Exception {
        storage.update(root -> {
            JSONObject event = find(root.getJSONArray("events"), reminder.id);
            // The stored event must still match the snapshot being completed: same start and
            // occurrence, and not done. A double tap or a concurrent edit therefore fails instead
            // of advancing twice.
            if (event == null || event.optBoolean("done")
                    || !event.optString("start").equals(reminder.start)
                    || event.optInt("occurrence") != reminder.occurrence) {
                throw new IOException("Reminder changed");
            }
            // The next index is the first occurrence strictly after current, so missed ones are
            // skipped: a daily reminder at occurrence 3 completed after occurrence 5's time moves
            // to 6. A one-off reminder gets -1 and is marked done; completedAt is set either way.
            int next = CareRules.nextOccurrence(event.getString("start"), event.getString("repeat"),
                    event.optInt("occurrence"), current);
            event.put("completedAt", at);
            if (next < 0) {
                event.put("done", true);
            } else {
                event.put("occurrence", next);
            }
        });
    }

    /**
     * Linear scan that returns the live element, so callers edit the root through it; every
     * element must have an id or getString throws.
     */
    static JSONObject find(JSONArray array, String id) throws Exception {
        for (int index = 0; index < array.length(); index++) {
            if (array.getJSONObject(index).getString("id").equals(id)) {
                return array.getJSONObject(index);
            }
        }
        return null;
    }

    /**
     * Builds a new array of the elements whose key differs from value; an element lacking the key
     * reads as an empty string and is kept.
     */
    private static JSONArray without(JSONArray array, String key, String value) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < array.length(); index++) {
            if (!value.equals(array.getJSONObject(index).optString(key))) {
                result.put(array.getJSONObject(index));
            }
        }
        return result;
    }

    /**
     * A matching id is replaced in place, keeping its position. Otherwise update mode fails, and
     * an insert fails once the array holds limit items.
     */
    private static void upsert(JSONArray array, JSONObject item, boolean update, int limit) throws Exception {
        for (int index = 0; index < array.length(); index++) {
            if (array.getJSONObject(index).getString("id").equals(item.getString("id"))) {
                array.put(index, item);
                return;
            }
        }
        if (update) {
            throw new IOException("Record removed while editing");
        }
        if (array.length() >= limit) {
            throw new IOException("Record limit");
        }
        array.put(item);
    }
}
