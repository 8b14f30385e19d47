/*
 * Chat media screen that uses the upload client and shows its own failure message.
 */
package ru.dorvinix.app;

public class UploadMediaActivity extends ChatMediaActivity {
    @Override ChatMediaClient createClient() { return new UploadMediaClient(); }
    @Override String unavailableMessage() { return "Не удалось загрузить файл. Проверьте соединение и доступ."; }
}
