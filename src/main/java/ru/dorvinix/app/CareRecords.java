/*
 * Read-only snapshots of stored JSON records: pets, reminders and attached documents. Pet and
 * Reminder copy out their fields and keep the whole object as a string. That way json() hands back
 * a fresh, independently editable copy that the repository can modify and store.
 */
package ru.dorvinix.app;

import java.time.LocalDateTime;

import org.json.JSONObject;

final class CareRecords {
    private CareRecords() {
    }

    static final class Pet {
        final String id;
        final String name;
        final String breed;
        final String birthday;
        final String gender;
        final String notes;
        final String photo;
        private final String json;

        /**
         * Only id is required; getString throws when it is missing, while every other field
         * defaults to an empty string.
         */
        Pet(JSONObject object) throws Exception {
            this.json = object.toString();
            this.id = object.getString("id");
            this.name = object.optString("name");
            this.breed = object.optString("breed");
            this.birthday = object.optString("birthday");
            this.gender = object.optString("gender");
            this.notes = object.optString("notes");
            this.photo = object.optString("photo");
        }

        String displayName() {
            // A blank or whitespace-only name is shown as a fixed placeholder, but a real name is
            // returned untrimmed.
            return name.trim().isEmpty() ? "Без клички" : name;
        }

        JSONObject json() throws Exception {
            return new JSONObject(json);
        }
    }

    static final class Reminder {
        final String id;
        final String petId;
        final String title;
        final String start;
        final String repeat;
        final int occurrence;
        final boolean done;
        final long completedAt;
        private final String json;

        /**
         * id, petId and start are required and throw when absent; occurrence defaults to 0, done
         * to false and completedAt to 0.
         */
        Reminder(JSONObject object) throws Exception {
            this.json = object.toString();
            this.id = object.getString("id");
            this.petId = object.getString("petId");
            this.title = object.optString("title");
            this.start = object.getString("start");
            this.repeat = object.optString("repeat");
            this.occurrence = object.optInt("occurrence");
            this.done = object.optBoolean("done");
            this.completedAt = object.optLong("completedAt");
        }

        /**
         * Date and time of the current occurrence, derived from start, repeat kind and occurrence
         * index; throws on an unknown repeat or an out-of-range index.
         */
        LocalDateTime due() {
            return CareRules.occurrence(start, repeat, occurrence);
        }

        JSONObject json() throws Exception {
            return new JSONObject(json);
        }
    }

    static final class Document {
        final String file;
        final String name;
        final String mime;

        /**
         * All three keys are required, so a document entry missing any of them cannot be read.
         */
        Document(JSONObject object) throws Exception {
            this.file = object.getString("file");
            this.name = object.getString("name");
            this.mime = object.getString("mime");
        }
    }
}
