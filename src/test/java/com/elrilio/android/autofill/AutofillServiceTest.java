/*
 * Builds fake AssistStructure trees in memory, runs SPAutofillService.onFillRequest on them and
 * reads back the FillResponse and the intent that the dataset's authentication would start. node
 * and html set private framework fields by reflection, request wraps a root node in a window, a
 * structure and a FillRequest, and fill hands the request to a service and keeps whatever reaches
 * the callback. authenticationIntent then finds the latest PendingIntent to AutofillActivity, so
 * each check must call it right after the fill it means.
 */
package com.elrilio.android.autofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.util.Pair;
import android.view.ViewStructure.HtmlInfo;
import android.view.autofill.AutofillId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Job: the autofill service finds the login fields of another app's screen. */
@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest {

    /**
     * Pairs the attributes two by two; a trailing odd attribute is dropped, since the array has
     * attributes.length / 2 slots.
     */
    static HtmlInfo html(String tag, String... attributes) {
        return new HtmlInfo() {
            @Override public String getTag() { return tag; }

            @Override public List<Pair<String, String>> getAttributes() {
                Pair<String, String>[] pairs = new Pair[attributes.length / 2];
                for (int i = 0; i < pairs.length; i++)
                    pairs[i] = new Pair<>(attributes[2 * i], attributes[2 * i + 1]);
                return Arrays.asList(pairs);
            }
        };
    }

    /**
     * Writes the node's private fields by reflection, so the service sees the same id, hints,
     * resource id, HTML info and children as on a device.
     */
    static ViewNode node(int id, String[] hints, String idEntry, HtmlInfo html, ViewNode... children) {
        ViewNode node = new ViewNode();
        ReflectionHelpers.setField(node, "mAutofillId", new AutofillId(id));
        ReflectionHelpers.setField(node, "mAutofillHints", hints);
        ReflectionHelpers.setField(node, "mIdEntry", idEntry);
        ReflectionHelpers.setField(node, "mHtmlInfo", html);
        ReflectionHelpers.setField(node, "mChildren", children);
        // Every node is marked focusable, with the flag's value read from ViewNode itself.
        ReflectionHelpers.setField(node, "mFlags", ReflectionHelpers.<Integer>getStaticField(ViewNode.class, "FLAGS_FOCUSABLE"));
        return node;
    }

    /** A web login form on webDomain: e-mail by autofill hint, user by id, password by HTML. */
    static FillRequest loginRequest(String packageName, String webDomain) throws Exception {
        // The root (id 1) has no hints; only the three children, found by a hint, an id entry and
        // HTML, are login fields.
        ViewNode root = node(1, null, null, null,
                node(2, new String[]{"emailAddress"}, null, null),
                node(3, null, "login_name", null),
                node(4, null, null, html("input", "type", "password")));
        // The web domain sits on the root, so the service must read it there and not on the
        // fields.
        ReflectionHelpers.setField(root, "mWebDomain", webDomain);
        return request(packageName, root);
    }

    static FillRequest request(String packageName, ViewNode root) throws Exception {
        AssistStructure structure = new AssistStructure();
        // The package of this component is what the service compares to the app's own (see
        // noLoginFieldsOrTheAppItselfGetNoResponse).
        ReflectionHelpers.setField(structure, "mActivityComponent", new ComponentName(packageName, packageName + ".Login"));
        // Unsafe allocates the WindowNode without running any constructor; only mRoot is set
        // afterwards.
        WindowNode window = (WindowNode) unsafe().allocateInstance(WindowNode.class);
        ReflectionHelpers.setField(window, "mRoot", root);
        ReflectionHelpers.<List<WindowNode>>getField(structure, "mWindowNodes").add(window);
        // One FillContext with request id 1 and the root as focused id; the other arguments are
        // empty, null or 0.
        return new FillRequest(1, List.of(new FillContext(1, structure, root.getAutofillId())), List.of(), null, 0, null, null);
    }

    private static sun.misc.Unsafe unsafe() {
        return ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
    }

    static FillResponse fill(FillRequest request) {
        // setupService creates the service and runs its onCreate before the request.
        return fill(Robolectric.setupService(SPAutofillService.class), request);
    }

    /**
     * Returns null when the service answers onSuccess(null) or never answers, so the null checks
     * below cover both.
     */
    static FillResponse fill(SPAutofillService service, FillRequest request) {
        AtomicReference<FillResponse> answer = new AtomicReference<>();
        IFillCallback callback = new IFillCallback.Default() {
            @Override public void onSuccess(FillResponse response) { answer.set(response); }
        };
        service.onFillRequest(request, new CancellationSignal(), new FillCallback(callback, 1));
        return answer.get();
    }

    /** The intent of the authentication the dataset asks for (the latest one the service made). */
    static Intent authenticationIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Assumes the service gives each authentication PendingIntent the request code
        // AutofillActivity.count and then raises count, so count - 1 is the latest one;
        // FLAG_NO_CREATE only looks up, never makes one.
        int requestCode = ReflectionHelpers.<Integer>getStaticField(AutofillActivity.class, "count") - 1;
        PendingIntent pending = PendingIntent.getActivity(context, requestCode,
                new Intent(context, AutofillActivity.class), PendingIntent.FLAG_NO_CREATE);
        return org.robolectric.Shadows.shadowOf(pending).getSavedIntent();
    }

    @Test
    public void aLoginFormGetsOneDatasetThatAuthenticatesThroughTheAutofillActivity() throws Exception {
        FillResponse response = fill(loginRequest("com.example.shop", "login.example.co.uk"));
        List<Dataset> datasets = response.getDatasets();
        assertEquals(1, datasets.size());
        // The dataset holds the three login fields (2, 3, 4) and not the root.
        assertEquals(Set.of(new AutofillId(2), new AutofillId(3), new AutofillId(4)), new HashSet<>(datasets.get(0).getFieldIds()));
        assertNotNull(datasets.get(0).getAuthentication());

        Intent intent = authenticationIntent();
        // The host login.example.co.uk is cut to its registrable domain, one label above the
        // public suffix co.uk.
        assertEquals("example.co.uk", intent.getStringExtra("domain"));
        Map<String, Object> fields = new HashMap<>();
        // "hints" and "ids" are parallel arrays; pairing them by index makes the check independent
        // of their order.
        for (int i = 0; i < 3; i++)
            fields.put(intent.getStringArrayExtra("hints")[i], intent.getParcelableArrayExtra("ids")[i]);
        // The hint taken from the autofill hint arrives lower case, "emailaddress".
        assertEquals(Map.of("emailaddress", new AutofillId(2), "username", new AutofillId(3), "password", new AutofillId(4)), fields);
    }

    @Test
    public void noLoginFieldsOrTheAppItselfGetNoResponse() throws Exception {
        // A screen whose only field is a search box yields no response.
        assertNull(fill(request("com.example.shop", node(1, null, "search_box", null))));
        // A request from the app's own package yields no response even with a full login form.
        assertNull(fill(loginRequest(RuntimeEnvironment.getApplication().getPackageName(), "login.example.co.uk")));
    }

    @Test
    public void eachRequestOfOneServiceTakesItsOwnPagesDomain() throws Exception {
        // One service instance serves all three requests, so a domain must not carry over from an
        // earlier request.
        SPAutofillService service = Robolectric.setupService(SPAutofillService.class);
        fill(service, loginRequest("com.example.browser", "shop.example.com.au"));
        // shop.example.com.au keeps two labels under com.au: example.com.au.
        assertEquals("example.com.au", authenticationIntent().getStringExtra("domain"));
        fill(service, loginRequest("com.example.browser", "portal.northwind-library.org"));
        assertEquals("northwind-library.org", authenticationIntent().getStringExtra("domain"));
        // An intranet host has no public suffix: no domain to filter by
        fill(service, loginRequest("com.example.browser", "wiki.intranet"));
        assertNull(authenticationIntent().getStringExtra("domain"));
    }
}
