/*
 * Checks sign-in and registration input one field at a time. Each check returns a ValidationResult
 * holding either success or a Russian message for the user. The two form-level methods run the
 * field checks in a fixed order and return the first failure, so only one message is reported at a
 * time. Every method is static and the class holds no state except the compiled email pattern.
 */
package com.jalbetor.client;

import java.util.regex.Pattern;

/**
 * Класс для валидации полей авторизации/регистрации
 */
public class AuthValidator {

    // Паттерн для проверки email
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    // Результат валидации
    public static class ValidationResult {
        private final boolean isValid;
        private final String errorMessage;

        /**
         * The constructor is private, so results come only from ok(), which carries a null
         * message, or from error().
         */
        private ValidationResult(boolean isValid, String errorMessage) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return isValid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public static ValidationResult ok() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult error(String message) {
            return new ValidationResult(false, message);
        }
    }

    /**
     * Валидация логина
     */
    public static ValidationResult username(String username) {
        // Null counts as empty, and a blank value passes because the login is optional. Otherwise
        // the trimmed length must be at least 3: " ab " trims to "ab" and fails. There is no upper
        // limit and no character rule.
        String trimmed = username == null ? "" : username.trim();

        // Логин опциональный, но если есть - валидируем
        if (trimmed.isEmpty()) {
            return ValidationResult.ok();
        }

        if (trimmed.length() < 3) {
            return ValidationResult.error("Минимум 3 символа");
        }

        return ValidationResult.ok();
    }

    /**
     * Валидация email
     */
    public static ValidationResult email(String email) {
        if (email == null || email.trim().isEmpty()) {
            return ValidationResult.error("Введите email");
        }

        if (!EMAIL_PATTERN.matcher(email).matches()) {
            return ValidationResult.error("Некорректный email");
        }

        return ValidationResult.ok();
    }

    /**
     * Валидация пароля
     */
    public static ValidationResult password(String password) {
        // Only emptiness and a length of at least 8 UTF-16 characters are checked. Whitespace
        // counts, so eight spaces pass.
        if (password == null || password.isEmpty()) {
            return ValidationResult.error("Введите пароль");
        }

        if (password.length() < 8) {
            return ValidationResult.error("Минимум 8 символов");
        }

        return ValidationResult.ok();
    }

    /**
     * Валидация повтора пароля
     */
    public static ValidationResult repeatPassword(String password, String repeatPassword) {
        // A null on either side, including both, counts as a mismatch.
        if (password == null || repeatPassword == null || !password.equals(repeatPassword)) {
            return ValidationResult.error("Пароли не совпадают");
        }

        return ValidationResult.ok();
    }

    /**
     * Валидация формы авторизации (вход)
     * Возвращает первую найденную ошибку или ok
     */
    public static ValidationResult validateLogin(String email, String password) {
        // The email is checked before the password, so a bad email hides any problem with the
        // password.
        ValidationResult emailResult = email(email);
        if (!emailResult.isValid()) {
            return emailResult;
        }

        ValidationResult passwordResult = password(password);
        if (!passwordResult.isValid()) {
            return passwordResult;
        }

        return ValidationResult.ok();
    }

    /**
     * Валидация формы регистрации
     * Возвращает первую найденную ошибку или ok
     */
    public static ValidationResult validateRegistration(String username, String email,
                                                        String password, String repeatPassword) {
        // Логин
        ValidationResult usernameResult = username(username);
        // The order is username, email, password, then repeat. A mismatch is reported only once
        // the password itself is valid.
        if (!usernameResult.isValid()) {
            return usernameResult;
        }

        // Email
        ValidationResult emailResult = email(email);
        if (!emailResult.isValid()) {
            return emailResult;
        }

        // Пароль
        ValidationResult passwordResult = password(password);
        if (!passwordResult.isValid()) {
            return passwordResult;
        }

        // Повтор пароля
        ValidationResult repeatResult = repeatPassword(password, repeatPassword);
        if (!repeatResult.isValid()) {
            return repeatResult;
        }

        return ValidationResult.ok();
    }
}
