/*
 * Builds the sign-in screens from a screen value of the enclosing flow: heading and help return a
 * title and explanatory text, and render adds the input fields and buttons through a Ui callback
 * interface. Each branch adds its fields before its buttons. The primary button passes an action
 * name to Ui.submit. Secondary buttons switch to another screen by key through Ui.open, or call
 * resend or cancelTotp.
 */
package ru.dorvinix.app;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Holder of static helpers only; the private constructor keeps it from being instantiated.
 */
final class AuthScreens {
  private AuthScreens() {
  }

  /**
   * ENROLL_TOTP and PLATFORM_TERMS are matched by identity and the rest by their key string; a
   * screen matching none of these, such as login, gets the welcome-back heading. Calling equals on
   * the literal means a null key reaches that default instead of throwing.
   */
  static String heading(AuthFlow.Screen screen) {
    if (screen == AuthFlow.Screen.ENROLL_TOTP) {
      return "Настройте аутентификатор";
    }
    if (screen == AuthFlow.Screen.PLATFORM_TERMS) {
      return "Профиль Купи пёсика";
    }
    if ("register".equals(screen.key)) {
      return "Создать XtLab ID";
    }
    if ("verify".equals(screen.key)) {
      return "Подтвердите почту";
    }
    if ("correctEmail".equals(screen.key)) {
      return "Исправить почту";
    }
    if ("forgot".equals(screen.key)) {
      return "Восстановить доступ";
    }
    if ("reset".equals(screen.key)) {
      return "Новый пароль";
    }
    if ("staffTotp".equals(screen.key)) {
      return "Код аутентификатора";
    }
    return "С возвращением";
  }

  /**
   * Follows the same matching as heading. The email is concatenated into the verify and staffTotp
   * texts, so a null email would appear as the word "null".
   */
  static String help(AuthFlow.Screen screen, String email) {
    if (screen == AuthFlow.Screen.ENROLL_TOTP) {
      return "Добавьте ключ в приложение-аутентификатор и введите полученный код. Ключ никому не сообщайте.";
    }
    if (screen == AuthFlow.Screen.PLATFORM_TERMS) {
      return "XtLab ID подтверждён. Ознакомьтесь с документами платформы, чтобы создать профиль.";
    }
    if ("register".equals(screen.key)) {
      return "Единый аккаунт XtLab ID для сайта и приложения.";
    }
    if ("verify".equals(screen.key)) {
      return "Код отправлен на " + email + ". Введите 6 цифр из письма.";
    }
    if ("forgot".equals(screen.key)) {
      return "Отправим на почту код для смены пароля XtLab ID прямо в приложении.";
    }
    if ("reset".equals(screen.key)) {
      return "Задайте новый пароль. Другие сеансы будут завершены.";
    }
    if ("correctEmail".equals(screen.key)) {
      return "Для исправления адреса нужен пароль, указанный при регистрации.";
    }
    if ("staffTotp".equals(screen.key)) {
      return "Введите 6 цифр из приложения-аутентификатора для " + email + ".";
    }
    return "Войдите с почтой и паролем единого XtLab ID. Прежний профиль сохранён. Если пароль XtLab ID ещё не задан, нажмите «Забыли пароль?».";
  }

  /**
   * Switching on a null screen throws NullPointerException. The default branch builds the login
   * form and also covers any constant without its own case.
   */
  static void render(AuthFlow.Screen screen, Ui ui) {
    switch (screen) {
      case ENROLL_TOTP:
        ui.enrollmentDetails();
        // The field is returned by the Ui so its keyboard and length can be restricted here:
        // number input, at most six characters.
        EditText code = ui.field("code", "Код из аутентификатора", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        // TOTP codes must not be remembered by autofill services
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Passing null clears any autofill hints the Ui may have set on the field.
        code.setAutofillHints((String[]) null);
        ui.button("Подтвердить настройку", true, () -> ui.submit("enrollTotp"));
        // The authenticator screens, and the terms screen, back out through cancelTotp rather than
        // by opening the login screen.
        ui.button("Отменить вход", false, ui::cancelTotp);
        break;
      case PLATFORM_TERMS:
        ui.registrationDocuments();
        ui.button("Создать профиль", true, () -> ui.submit("completeProfile"));
        ui.button("Отменить", false, ui::cancelTotp);
        break;
      case STAFF_TOTP:
        // Set up the same way as the enrollment code field: six digits, excluded from autofill.
        EditText staffCode = ui.field("code", "Код из аутентификатора", false);
        staffCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        staffCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        staffCode.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        staffCode.setAutofillHints((String[]) null);
        ui.button("Подтвердить вход", true, () -> ui.submit("staffTotp"));
        ui.button("Войти в другой аккаунт", false, ui::cancelTotp);
        break;
      case REGISTER:
        ui.field("name", "Как к вам обращаться", false);
        ui.field("email", "Почта XtLab ID", false);
        ui.field("password", "Пароль, минимум 8 символов", true);
        ui.field("passwordRepeat", "Повторите пароль", true);
        ui.identityDocuments();
        ui.button("Создать XtLab ID", true, () -> ui.submit("register"));
        ui.button("Уже есть аккаунт — войти", false, () -> ui.open("login"));
        break;
      case VERIFY:
        // Unlike the authenticator fields, this code stays eligible for autofill and is tagged
        // with a one-time-code hint, so an autofill service can offer it.
        EditText verificationCode = ui.field("code", "Проверочный код", false);
        verificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        verificationCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        verificationCode.setAutofillHints("smsOTPCode");
        ui.button("Подтвердить почту", true, () -> ui.submit("verify"));
        ui.button("Отправить код повторно", false, ui::resend);
        ui.button("Войти в другой аккаунт", false, () -> ui.open("login"));
        break;
      case CORRECT_EMAIL:
        ui.field("newEmail", "Правильный адрес почты", false);
        ui.field("password", "Пароль регистрации", true);
        ui.button("Исправить адрес", true, () -> ui.submit("correctEmail"));
        ui.button("Вернуться к коду", false, () -> ui.open("verify"));
        break;
      case FORGOT:
        ui.field("email", "Электронная почта", false);
        ui.button("Получить код XtLab ID", true, () -> ui.submit("forgot"));
        ui.button("Вернуться ко входу", false, () -> ui.open("login"));
        break;
      case RESET:
        // Gets the six-digit limit but no autofill settings. Only the save button is added on this
        // screen.
        EditText resetCode = ui.field("code", "Код из письма XtLab ID", false);
        resetCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        resetCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        ui.field("password", "Новый пароль", true);
        ui.field("passwordRepeat", "Повторите пароль", true);
        ui.button("Сохранить новый пароль", true, () -> ui.submit("reset"));
        break;
      default:
        ui.field("email", "Электронная почта", false);
        ui.field("password", "Пароль XtLab ID", true);
        ui.button("Войти", true, () -> ui.submit("login"));
        ui.button("Создать XtLab ID", false, () -> ui.open("register"));
        ui.button("Забыли пароль?", false, () -> ui.open("forgot"));
        break;
    }
  }

  /**
   * Callbacks that render depends on. Implementations create and lay out the actual views and
   * carry out the actions.
   */
  interface Ui {
    /**
     * The password flag marks secret entries; the returned EditText is then adjusted further by
     * render.
     */
    EditText field(String key, String label, boolean password);

    void identityDocuments();

    void enrollmentDetails();

    void registrationDocuments();

    /**
     * Every branch of render passes true for exactly one button, its submit action.
     */
    void button(String label, boolean primary, Runnable action);

    void submit(String action);

    /**
     * Receives screen keys such as "login", "register", "forgot" and "verify", the same strings
     * heading and help compare against.
     */
    void open(String screen);

    void resend();

    void cancelTotp();
  }
}
