/*
 * Unit tests that pin AuthValidator's messages and the order in which login and registration
 * fields are checked; each helper returns only the reported error message.
 */
package com.jalbetor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthValidatorTest {

    private static String login(String email, String password) {
        return AuthValidator.validateLogin(email, password).getErrorMessage();
    }

    private static String registration(String username, String email, String password, String repeat) {
        return AuthValidator.validateRegistration(username, email, password, repeat).getErrorMessage();
    }

    @Test
    public void loginChecksEmailBeforePassword() {
        // A leading space makes the address invalid, so the email is not trimmed before the format
        // check; a 7-character password fails the length rule and 8 characters pass.
        assertEquals("Введите email", login("  ", ""));
        assertEquals("Некорректный email", login(" anna@example.com", "password1"));
        assertEquals("Некорректный email", login("anna@example", "password1"));
        assertEquals("Введите пароль", login("anna@example.com", ""));
        assertEquals("Минимум 8 символов", login("anna@example.com", "1234567"));
        assertTrue(AuthValidator.validateLogin("anna@example.com", "12345678").isValid());
    }

    @Test
    public void registrationAllowsNoUsernameButChecksEachFieldInOrder() {
        // Username " ab " trims to two letters and fails, but a blank or null username is allowed;
        // after that come email, password length and the match check, in that order.
        assertEquals("Минимум 3 символа", registration(" ab ", "bad", "1", "2"));
        assertEquals("Некорректный email", registration("", "bad", "1", "2"));
        assertEquals("Минимум 8 символов", registration(null, "a@b.c", "1", "2"));
        assertEquals("Пароли не совпадают", registration("abc", "a@b.c", "password1", "password2"));
        assertTrue(AuthValidator.validateRegistration("   ", "a@b.c", "password1", "password1").isValid());
    }
}
