/*
 * Checks the order in which the login form applies its rules, and what a valid sign-in stores.
 * submit() fills the three fields, clicks sign in and returns the latest toast, so each call shows
 * which rule fired first. The static email and name checks are also tested on their own.
 */
package com.seltedor.panacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PanacastTestCase {

    private String submit(LoginActivity a, String first, String last, String email) {
        ((EditText) a.findViewById(R.id.txtName)).setText(first);
        ((EditText) a.findViewById(R.id.txtLastName)).setText(last);
        ((EditText) a.findViewById(R.id.txtEmail)).setText(email);
        a.findViewById(R.id.btnSignin).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formChecksEachFieldInTurn() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The rules fire in this order: every field blank, a missing last name, a blank email (a
        // single space counts as blank), a malformed email, then a name with a hyphen. No failed
        // form saves a user, starts an activity or closes the screen.
        assertEquals("Please provide a First Name, Last Name\nand valid Email address to continue.", submit(a, "", "", ""));
        assertEquals("Please enter Complete Name.", submit(a, "Ann", "", "ann@example.com"));
        assertEquals("Please enter email.", submit(a, "Ann", "Lee", " "));
        assertEquals("Please enter correct email.", submit(a, "Ann", "Lee", "ann@example"));
        assertEquals("Please enter correct name (no spaces or special characters).", submit(a, "Ann-Marie", "Lee", "ann@example.com"));
        assertNull(prefs().getRejoinUserID());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void validFormSavesTheUserAndOpensHome() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first name is trimmed and joined to the last name with one space. An email whose
        // domain has several parts is accepted.
        submit(a, " Ann ", "Lee", "ann.lee@example.co.uk");
        assertEquals("ann.lee@example.co.uk", prefs().getRejoinUserID());
        assertEquals("Ann Lee", prefs().getUserName());
        assertEquals(PanacastActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void addressAndNameRules() {
        // Dots and hyphens are allowed on both sides of the @, as are longer top-level domains,
        // but a space is not.
        assertTrue(LoginActivity.isEmailValid("a.b-c@d-e.example.org"));
        assertTrue(LoginActivity.isEmailValid("ann@example.museum"));
        assertFalse(LoginActivity.isEmailValid("a b@example.com"));
        // Ten letters pass and eleven fail, so a name is capped at ten characters. Digits make a
        // name fail.
        assertTrue(LoginActivity.isNameValid("Abcdefghij"));
        assertFalse(LoginActivity.isNameValid("Abcdefghijk"));
        assertFalse(LoginActivity.isNameValid("Jo2"));
    }
}
