/*
 * Drives the billing confirmation screen. render either resumes a saved pending request or loads
 * the order terms for the action named in the link, then builds the matching form; the confirm
 * button validates the form and stores the request body before send posts it. The stored
 * "billingPending" entry is shared state: while it exists, render shows the retry-or-discard view
 * from pending instead of a new form. Only a successful send or an explicit discard clears it. The
 * session cookie captured at construction is re-checked before each submission, and a mismatch
 * re-renders instead of posting.
 */
package ru.dorvinix.app;

import android.net.Uri;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCheckout {
  private final NativeMarketplace ui;
  /**
   * Session cookie at the moment this screen was built; the confirm handler and send compare it
   * with the current one and re-render instead of submitting when the session has changed.
   */
  private final String cookie = MarketplaceClient.cookie();
  /**
   * Set once the first submission from this form has been stored, so a second tap on the confirm
   * button does nothing.
   */
  private boolean started;

  NativeCheckout(NativeMarketplace ui) {
    this.ui = ui;
  }

  private String jsonString(JSONObject object, String name) {
    return ui.s(object, name);
  }

  private String query(Uri uri, String name) {
    return ui.query(uri, name);
  }

  void render(Uri uri) {
    ui.text(ui.toolbar, "Подтверждение заказа", 25, true);
    // A stored pending request takes priority over the link: the user must retry or discard it
    // before a new order can start.
    final String pending = ui.remembered("billingPending", "");
    if (!pending.isEmpty()) {
      try {
        pending(new JSONObject(pending));
      } catch (JSONException ignored) {
        ui.text(
            ui.body, "Запрос не удалось прочитать. Проверьте баланс и свои заказы.", 18, true);
        wallet();
      }
      return;
    }
    final String requested = query(uri, "action");
    // A link without action is treated as a purchase; each of the four known actions maps to one
    // query below, and any other value stops with an error text.
    final String action = requested.isEmpty() ? "purchase" : requested;
    final String api;
    if (action.equals("purchase")) {
      api =
          "section=checkout&purpose="
              + ui.enc(query(uri, "purpose"))
              + "&kind="
              + ui.enc(query(uri, "kind"))
              + "&targetId="
              + ui.enc(query(uri, "targetId"))
              + "&tier="
              + ui.enc(query(uri, "tier"))
              + "&months="
              + ui.enc(query(uri, "months"));
    } else if (action.equals("publish")) {
      api =
          "section=listing&kennelId="
              + ui.enc(query(uri, "kennelId"))
              + "&dogId="
              + ui.enc(query(uri, "dogId"));
    } else if (action.equals("pack")) {
      api = "section=packs";
    } else if (action.equals("topup")) {
      api = "section=topup";
    } else {
      ui.text(ui.body, "Неизвестный заказ", 18, true);
      return;
    }
    // Loads the terms with no request body; the second callback re-renders the screen on failure.
    ui.request(
        "/api/mobile/billing?" + api,
        null,
        response -> {
          final JSONObject wallet = response.getJSONObject("wallet");
      if (wallet.optBoolean("test")) {
        ui.text(ui.body, "ТЕСТОВЫЙ РЕЖИМ — реальные деньги не списываются", 18, true)
            .setTextColor(0xFF9C3528);
      }
      ui.text(ui.body, "Баланс: " + ui.money(wallet, "balanceKopecks", true), 20, true);
      // Offer acceptance is required for every action except publish, and for publish only when it
      // is paid from the wallet, e.g. source FREE or PACKAGE needs just the plain confirmation
      // box.
      final boolean acceptanceRequired =
          !action.equals("publish")
              || jsonString(response, "source").equals("WALLET");
      // Top-up depends only on the response flag; pack and purchase need the wallet enabled, pack
      // also the terms' walletEnabled; publish needs eligibility plus, when acceptance is
      // required, both wallet flags.
      final boolean enabled;
      if (action.equals("topup")) {
        enabled = response.optBoolean("enabled");
      } else if (action.equals("pack")) {
        enabled =
            wallet.optBoolean("enabled")
                && response.getJSONObject("terms").optBoolean("walletEnabled");
      } else if (!action.equals("publish")) {
        enabled = wallet.optBoolean("enabled");
      } else {
        enabled =
            response.optBoolean("eligible")
                && (!acceptanceRequired
                    || (wallet.optBoolean("enabled")
                        && response.getJSONObject("terms").optBoolean("walletEnabled")));
      }
      ui.button(ui.body, "Оферта платформы", () -> ui.navigate("/offer"));
      ui.button(ui.body, "Документы и согласия", () -> ui.navigate("/account/legal"));
      if (!enabled) {
        ui.text(
            ui.body,
            action.equals("publish") && response.optBoolean("legacy")
                ? "Объявление уже опубликовано без срока окончания"
                : "Эта операция сейчас недоступна. Настройки оплаты и состояние объявления не изменены.",
            18,
            true);
        wallet();
        return;
      }
      // Free or package publications skip this documents check because acceptanceRequired is false
      // for them.
      if (acceptanceRequired && !response.optBoolean("documentsConfirmed")) {
        ui.text(
            ui.body,
            "Сначала подтвердите актуальные правила и политику в разделе документов.",
            18,
            true);
        wallet();
        return;
      }
      final JSONObject product = response.optJSONObject("product");
      if (action.equals("purchase")) {
        ui.text(ui.body, jsonString(response, "description"), 22, true);
        ui.text(ui.body, ui.money(response, "amountKopecks", true), 25, true);
      }
      if (action.equals("publish")) {
        ui.text(ui.body, "Публикация: " + jsonString(response, "name"), 22, true);
        ui.text(ui.body, "Срок: " + response.optInt("days") + " дней", 18, false);
        final String source = jsonString(response, "source");
        ui.text(
            ui.body,
            source.equals("FREE")
                ? "Бесплатная публикация этого месяца"
                : source.equals("PACKAGE")
                    ? "Будет использована 1 публикация из пакета"
                    : ui.money(response, "amountKopecks", true) + " с баланса",
            20,
            true);
      }
      // The amount field exists only for top-ups, and later code uses amount != null as the test
      // for a top-up.
      final EditText amount;
      if (action.equals("topup")) {
        amount = ui.field(ui.body, "Сумма пополнения, ₽", "amount", 9, "1000", false);
      } else {
        amount = null;
      }
      if (amount != null) {
        // Comma is allowed because the click handler turns it into a dot before validating.
        amount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        amount.setRawInputType(
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ui.text(
                ui.body,
                "От 100 до 20 000 ₽. Перевод подтвердите в приложении своего банка. Банковские карты не принимаются.",
            17,
            false);
      }
      final String[] quantities;
      final Spinner packs;
      // quantities keeps the raw quantity per spinner position so the selected index maps back to
      // the value sent.
      if (action.equals("pack")) {
        final JSONArray values = response.getJSONArray("packs");
        quantities = new String[values.length()];
        final String[] labels = new String[values.length()];
        for (int i = 0; i < values.length(); i++) {
          final JSONObject pack = values.getJSONObject(i);
          quantities[i] = jsonString(pack, "quantity");
          labels[i] =
              quantities[i] + " публикаций · итого " + ui.money(pack, "totalKopecks", true);
        }
        packs = ui.choice(ui.body, "Пакет публикаций", "quantity", labels, quantities);
      } else {
        quantities = null;
        packs = null;
      }
      final CheckBox accepted = new CheckBox(ui.activity);
      accepted.setText(
          acceptanceRequired
              ? "Принимаю оферту для этого заказа, редакция " + jsonString(response, "offerVersion")
              : "Подтверждаю выбранный способ публикации");
      accepted.setTextSize(16);
      ui.body.addView(accepted);
      final CheckBox autoRenewal = new CheckBox(ui.activity);
      autoRenewal.setText(
          "Автопродление полной суммы с внутреннего баланса. Банковские автоплатежи не включаются.");
      // The box is shown only for PLAN products, but its state is sent as autoRenew for any
      // product, so when hidden it sends "false".
      if (product != null && jsonString(product, "purpose").equals("PLAN")) ui.body.addView(autoRenewal);
      if (packs != null) {
        // Changing the pack invalidates the previous confirmation.
        packs.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                accepted.setChecked(false);
              }

              @Override
              public void onNothingSelected(AdapterView<?> parent) {}
            });
      }
      ui.button(
          ui.body,
          action.equals("topup")
              ? "Открыть перевод через СБП"
              : action.equals("publish")
                  ? "Подтвердить публикацию"
                  : "Подтвердить оплату с баланса",
          () -> {
            // Checks run in order: double-tap guard, session, acceptance, then amount; each
            // failure returns before anything is stored.
            if (started) return;
            if (!Objects.equals(cookie, MarketplaceClient.cookie())) {
              ui.render();
              return;
            }
            if (!accepted.isChecked()) {
              accepted.setError("Подтвердите условия заказа");
              accepted.requestFocus();
              return;
            }
            if (amount != null) {
              final String value = amount.getText().toString().trim().replace(',', '.');
              try {
                // Allows up to six integer digits and two decimals, then 100 to 20000 inclusive:
                // "150,5" becomes "150.5" and passes, "99.99" and "20000.01" fail the range,
                // "1234567" fails the pattern. The thrown exception routes every failure to the
                // same message.
                if (!value.matches("[0-9]{1,6}(\\.[0-9]{1,2})?")
                    || new BigDecimal(value).compareTo(new BigDecimal("100")) < 0
                    || new BigDecimal(value).compareTo(new BigDecimal("20000")) > 0)
                  throw new NumberFormatException();
              } catch (Exception ignored) {
                amount.setError("Укажите от 100 до 20 000 ₽");
                amount.requestFocus();
                return;
              }
            }
            // requestId is generated once per click; retries from the pending view reuse this same
            // body and therefore the same id.
            final JSONObject body =
                ui.json(
                    "action",
                    action,
                    "requestId",
                    UUID.randomUUID().toString(),
                    "offerAccepted",
                    acceptanceRequired ? "yes" : "no",
                    "offerVersion",
                    jsonString(response, "offerVersion"));
            // The receipt shown later in the pending view is built alongside the body; each later
            // branch replaces it, so pack, publish or top-up text wins over the product
            // description.
            try {
              String receipt = jsonString(response, "description");
              if (product != null) {
                for (final String name :
                    new String[] {"purpose", "kind", "targetId", "tier", "months"}) {
                  body.put(name, jsonString(product, name));
                }
                body.put("autoRenew", autoRenewal.isChecked() ? "true" : "false");
                body.put("expectedAmountKopecks", jsonString(response, "amountKopecks"));
                receipt += " · " + ui.money(response, "amountKopecks", true);
              }
              if (action.equals("pack")) {
                // The spinner index picks both the quantity and the pack object, so quantities
                // must stay in the same order as the packs array.
                body.put("quantity", quantities[packs.getSelectedItemPosition()]);
                final JSONObject pack =
                    response.getJSONArray("packs").getJSONObject(packs.getSelectedItemPosition());
                body.put(
                    "expectedAmountKopecks", jsonString(pack, "totalKopecks"));
                receipt =
                    "Пакет: "
                        + jsonString(pack, "quantity")
                        + " публикаций · "
                        + ui.money(pack, "totalKopecks", true);
              }
              if (action.equals("publish")) {
                for (final String name : new String[] {"kennelId", "dogId", "source", "expectedUntil"}) {
                  body.put(name, jsonString(response, name));
                }
                body.put("expectedAmountKopecks", jsonString(response, "amountKopecks"));
                receipt =
                    "Публикация: "
                        + jsonString(response, "name")
                        + " · "
                        + ui.money(response, "amountKopecks", true);
              }
              if (amount != null) body.put("amount", amount.getText().toString());
              if (amount != null) {
                receipt = "Пополнение: " + amount.getText() + " ₽";
              }
              // If the receipt cannot be saved the click ends silently before the request is
              // stored; started stays false, so the user can tap again.
              if (!ui.rememberNow("billingDescription", receipt)) return;
            } catch (JSONException error) {
              return;
            }
            // The request is persisted before sending so it can be retried with the same id.
            if (!ui.rememberNow("billingPending", body.toString())) {
              ui.text(ui.body, "Запрос не удалось сохранить. Оплата не отправлена.", 18, true);
              return;
            }
            // Setting started and re-rendering before send means the screen already shows the
            // pending view, built from the stored body, while the request is in flight.
            started = true;
            ui.render();
            send(body);
          });
      wallet();
        },
        ui::render);
  }

  private void wallet() {
    ui.button(ui.body, "Проверить мой баланс", () -> ui.navigate("/account/wallet"));
    ui.button(ui.body, "Платежи и пополнение", () -> ui.navigate("/account/billing"));
  }

  /**
   * Builds the recovery view for a stored request: a status link for top-ups and resumed payments,
   * the saved receipt, a retry that posts the identical body, and a guarded discard.
   */
  private void pending(JSONObject body) throws JSONException {
    final String request = body.getString("requestId");
    final String action = body.getString("action");
    ui.text(ui.body, "Заказ № " + request, 21, true);
    ui.text(
        ui.body,
        "Проверьте результат перед повтором. Приложение не повторяет оплату автоматически. Повторная отправка использует тот же номер и исходные условия.",
        18,
        true);
    // Only top-up and resume get a payment page: resume links to the stored paymentId, top-up to
    // the request id itself.
    if (action.equals("topup") || action.equals("resume")) {
      ui.button(
          ui.body,
          "Проверить этот платёж",
          () ->
              ui.navigate(
                  "/payments/"
                      + ui.enc(action.equals("resume") ? jsonString(body, "paymentId") : request)));
    }
    ui.text(
        ui.body,
        ui.remembered("billingDescription", "Исходные условия заказа сохранены"),
        17,
        false);
    // A one-element array lets the click lambda disable its own button, which is not yet assigned
    // when the lambda is created.
    final Button[] repeated = new Button[1];
    repeated[0] =
        ui.button(
            ui.body,
            "Повторить тот же заказ",
            () -> {
              // Disabling the button blocks further retries from this view until it is rebuilt.
              repeated[0].setEnabled(false);
              send(body);
            });
    wallet();
    ui.text(
        ui.body,
        "Удаление черновика не отменяет платёж. Новый заказ может привести к отдельной покупке — сначала проверьте баланс, платежи и подключённые услуги.",
        17,
        true);
    final CheckBox discarded = new CheckBox(ui.activity);
    discarded.setText("Я проверил результат и хочу удалить этот черновик");
    ui.body.addView(discarded);
    ui.button(
        ui.body,
        "Удалить черновик заказа",
        () -> {
          // Discarding needs explicit confirmation because it drops the stored request, including
          // its id.
          if (!discarded.isChecked()) {
            discarded.setError("Сначала проверьте результат");
            return;
          }
          ui.clearDraft();
          ui.render();
        });
  }

  /**
   * Posts a freshly built or stored body. It re-saves the body first so the pending entry matches
   * what is sent, and if that save fails nothing is posted.
   */
  void send(JSONObject body) {
    if (!Objects.equals(cookie, MarketplaceClient.cookie())) {
      ui.render();
      return;
    }
    if (!ui.rememberNow("billingPending", body.toString())) return;
    ui.request(
        "/api/mobile/billing",
        body,
        response -> {
          // A refused request keeps the draft, so the re-render shows the pending view with its
          // retry option.
          if (!response.optBoolean("ok")) {
            Toast.makeText(ui.activity, jsonString(response, "error"), Toast.LENGTH_LONG).show();
            ui.render();
            return;
          }
          // The draft is cleared before navigating so a later visit to checkout starts a new form.
          ui.clearDraft();
          Toast.makeText(
                  ui.activity,
                  jsonString(response, "message").isEmpty()
                      ? "Запрос подтверждён"
                      : jsonString(response, "message"),
                  Toast.LENGTH_LONG)
              .show();
          final String href = jsonString(response, "href");
          // The app follows only a /payments/ path with exactly 36 lowercase hex digits or dashes;
          // any other href, including an empty one, falls back to the billing page.
          if (href.matches("/payments/[0-9a-f-]{36}")) ui.navigate(href);
          else ui.navigate("/account/billing");
        },
        ui::render);
  }
}
