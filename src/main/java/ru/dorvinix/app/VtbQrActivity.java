/*
 * Chat media screen that uses the QR client and shows its own failure message.
 */
package ru.dorvinix.app;

public class VtbQrActivity extends ChatMediaActivity {
    @Override ChatMediaClient createClient() { return new VtbQrClient(); }
    @Override String unavailableMessage() { return "QR пока недоступен. Обновите статус платежа; новую оплату не создавайте."; }
}
