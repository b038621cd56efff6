/*
 * Starts the autofill screen with the extras that a dataset authentication passes: two field ids,
 * their hints and a domain. Without sign-in, the screen asks the user to log in and opens the main
 * activity with autofillLogin set. After AutofillSupport.signInWithAccounts, it shows the PIN
 * screen and, once the PIN is right, lists the accounts matching the domain. The search box
 * filters that list, and tapping an account returns a Dataset that fills both fields.
 */
package com.elrilio.android.autofill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elrilio.android.AutofillSupport;
import com.elrilio.android.MainActivity;
import com.elrilio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the autofill screen, started as the service's dataset authentication starts it. */
@RunWith(RobolectricTestRunner.class)
public class AutofillActivityTest {

    private static AutofillActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // The ids and hints arrays line up by index: id 3 is the user name field and id 4 the
        // password field. The returned dataset must keep them in that order.
        Intent intent = new Intent(context, AutofillActivity.class)
                .putExtra("ids", new AutofillId[]{new AutofillId(3), new AutofillId(4)})
                .putExtra("hints", new String[]{"username", "password"})
                .putExtra("domain", "example.co.uk");
        // setup runs create, start and resume, so the views are ready when the test reads them.
        return Robolectric.buildActivity(AutofillActivity.class, intent).setup().get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void notSignedInAsksToLogInAndOpensTheApp() {
        AutofillActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.not_logged_in));
        assertEquals("Please log in to ElriLio first", ((TextView) activity.findViewById(R.id.please_log_in_text)).getText().toString());

        assertTrue(activity.findViewById(R.id.open_app_btn).performClick());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("autofillLogin", false));
    }

    @Test
    public void thePinListsTheDomainsAccountsAndATapFillsThem() {
        AutofillSupport.signInWithAccounts();
        AutofillActivity activity = start();
        assertEquals(View.VISIBLE, visibility(activity, R.id.pin_screen));
        assertEquals(View.GONE, visibility(activity, R.id.logoutBtn));

        // One wrong PIN shows the incorrect title and leaves the screen open for the right PIN.
        assertEquals(activity.getString(R.string.PIN_SCREEN_INCORRECT_PIN), AutofillSupport.wrongPin(activity));

        RecyclerView list = activity.findViewById(R.id.accountsList);
        AutofillSupport.typePin(activity, "1234");
        // The list fills asynchronously after the right PIN, so the test polls until it holds the
        // one account matching the domain.
        AutofillSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, visibility(activity, R.id.pin_screen));

        EditText search = activity.findViewById(R.id.searchEditText);
        assertEquals("example.co.uk", search.getText().toString());
        // A query with no match shows the no-results view. The search icon then clears the query,
        // which lists every account, two here.
        search.setText("nothing-like-it");
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_results));
        assertTrue(activity.findViewById(R.id.autofill_search_icon).performClick());
        assertEquals("", search.getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());

        search.setText("example.co.uk");
        // RecyclerView creates its child views only during measure and layout. The test lays the
        // list out at 800 by 800 before reading its first item.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        View item = list.getChildAt(0);
        assertEquals("carol", ((TextView) item.findViewById(R.id.username)).getText().toString());
        assertTrue(item.performClick());

        // Tapping an account finishes the screen with RESULT_OK and the Dataset in
        // EXTRA_AUTHENTICATION_RESULT. That Dataset fills the account's user name and password
        // into ids 3 and 4.
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Dataset dataset = shadow.getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(List.of(new AutofillId(3), new AutofillId(4)), dataset.getFieldIds());
        assertEquals("carol", dataset.getFieldValues().get(0).getTextValue().toString());
        assertEquals("pw-one", dataset.getFieldValues().get(1).getTextValue().toString());

        // The right PIN cleared the wrong one: at the next autofill one wrong PIN is only "incorrect"
        AutofillActivity next = start();
        assertEquals(next.getString(R.string.PIN_SCREEN_INCORRECT_PIN), AutofillSupport.wrongPin(next));
    }
}
