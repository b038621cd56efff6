/*
 * Writes an account and a shared account through one DatabaseDAO and reads them back through a
 * second, checking that the stored fields survive the SQLite tables. The reader only finds rows
 * after loadAccountItemsFromCache, which is why it is called again after the second write.
 */
package com.elrilio.android.controller;

import com.elrilio.android.model.db.DatabaseHelper;
import com.elrilio.android.model.eventbus.AccountItem;
import com.elrilio.android.model.eventbus.SharedAccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDAOTest {

    @Test
    public void accountItemsAndSharedItemsComeBackFromTheTables() throws Exception {
        // Clears the static DatabaseHelper singleton so the helper is made again for this test's
        // application context.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "Instance", null);
        AccountItem item = new AccountItem("https://example.com", "alice", null, "signed", null, "acc-1", "k", "1-a",
                "owner", "acc-1", "1-a", "icon", "notes", "[\"work\"]", 5L, null, "Account", 10L, null, true, false,
                null, "signed-old");
        DatabaseDAO writer = new DatabaseDAO(RuntimeEnvironment.getApplication());
        writer.addSharedAccountItems(new LinkedList<>(java.util.List.of(new SharedAccountItem("s1", "{\"url\":\"u\"}"))));
        writer.addAccountItems(new LinkedList<>(java.util.List.of(item)));

        // A separate reader proves the data comes from the tables, not from the writer's memory.
        DatabaseDAO reader = new DatabaseDAO(RuntimeEnvironment.getApplication());
        reader.loadAccountItemsFromCache();
        AccountItem read = reader.findAccountItemsForId("acc-1");
        // The items are compared by their web-app JSON form rather than field by field.
        assertEquals(item.createWebAppJsonString().toString(), read.createWebAppJsonString().toString());
        // The signed passwords come back as written, and lastPasswordUpdate is read back as 0.
        assertEquals("signed signed-old 0", read.signPass + " " + read.signOldPasswordsJson + " " + read.lastPasswordUpdate);
        assertEquals("{\"url\":\"u\"}", reader.findSharedAccountItemsForId("s1").json);

        // Saving the shared accounts again leaves the accounts in their table
        writer.addSharedAccountItems(new LinkedList<>(java.util.List.of(new SharedAccountItem("s2", "{}"))));
        reader.loadAccountItemsFromCache();
        assertNotNull(reader.findAccountItemsForId("acc-1"));
    }
}
