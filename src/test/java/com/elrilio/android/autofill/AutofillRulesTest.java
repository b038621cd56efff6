/*
 * Checks three pure rules of the autofill code with worked inputs: how HtmlAnalyzer classes an
 * HTML input from its attribute pairs, how SPAutofillService.inferHint maps free text to an
 * autofill hint, and how AutofillAccountAdapter sorts and filters accounts. The adapter test
 * records every list length the adapter reports through its callback, so it can check both the
 * call order and what is shown.
 */
package com.elrilio.android.autofill;

import android.util.Pair;

import com.elrilio.android.model.db.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the autofill jobs rest on: HTML fields, hints inferred from text, the account list. */
@RunWith(RobolectricTestRunner.class)
public class AutofillRulesTest {

    /**
     * Reads the varargs as alternating key and value; an odd count would fail on keysAndValues[i +
     * 1].
     */
    private static List<Pair<String, String>> attributes(String... keysAndValues) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            pairs.add(new Pair<>(keysAndValues[i], keysAndValues[i + 1]));
        return pairs;
    }

    @Test
    public void htmlAnalyzerTellsPasswordAndUsernameInputs() {
        assertTrue(HtmlAnalyzer.isPassword(attributes("type", "password")));
        assertTrue(HtmlAnalyzer.isPassword(attributes("type", "text", "autocomplete", "current-password")));
        // The name alone is enough, and "PWD" matches in any letter case.
        assertTrue(HtmlAnalyzer.isPassword(attributes("name", "user_PWD")));
        assertFalse(HtmlAnalyzer.isPassword(attributes("type", "text", "name", "q")));
        // A password type wins even when the name says nothing about passwords.
        assertTrue(HtmlAnalyzer.isPassword(attributes("name", "secret", "type", "password")));

        assertTrue(HtmlAnalyzer.isUsername(attributes("type", "text", "id", "login-email")));
        assertTrue(HtmlAnalyzer.isUsername(attributes("aria-label", "User name")));
        assertFalse(HtmlAnalyzer.isUsername(attributes("placeholder", "Search")));
        // A bare email type is not taken as a username field, while a placeholder of "E-mail"
        // below is.
        assertFalse(HtmlAnalyzer.isUsername(attributes("type", "email")));
        assertTrue(HtmlAnalyzer.isUsername(attributes("id", "field-1", "placeholder", "E-mail")));
    }

    @Test
    public void theServiceInfersHintsFromTexts() {
        SPAutofillService service = new SPAutofillService();
        // Matching ignores case: "PASSWORD" still gives the password hint.
        assertEquals("password", service.inferHint(null, "Enter PASSWORD"));
        assertEquals("username", service.inferHint(null, "login_field"));
        assertEquals("emailAddress", service.inferHint(null, "Your email"));
        assertEquals("name", service.inferHint(null, "full name"));
        // Text that names a label of a password field gives no hint.
        assertNull(service.inferHint(null, "password_label"));
        assertNull(service.inferHint(null, "search"));
        assertNull(service.inferHint(null, null));
    }

    @Test
    public void theAccountListIsSortedByUrlAndFilteredByText() {
        List<Integer> shown = new ArrayList<>();
        AutofillAccountAdapter adapter = new AutofillAccountAdapter();
        adapter.callback = new AutofillAccountAdapter.Callback() {
            @Override public void onChangeList(int length) { shown.add(length); }
            @Override public void onClick(Account account) { }
        };
        List<Account> accounts = new ArrayList<>(List.of(
                new Account("1", "u1", null, "https://b.example.org"),
                new Account("2", "u2", null, "https://a.example.com"),
                new Account("3", "u3", null, "https://c.example.com")));

        // The filter is set before any items, so the first report is 0; setItems then reports 2,
        // the two example.com URLs.
        adapter.filter("example.com");
        adapter.setItems(accounts);
        assertEquals(List.of(0, 2), shown);
        // setItems sorts the caller's own list by URL: a.example.com (2), b.example.org (1),
        // c.example.com (3).
        assertEquals("2 1 3", accounts.get(0).getId() + " " + accounts.get(1).getId() + " " + accounts.get(2).getId());

        // An empty filter shows all three accounts again.
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
        adapter.filter("nowhere");
        assertEquals(0, adapter.getItemCount());
    }
}
