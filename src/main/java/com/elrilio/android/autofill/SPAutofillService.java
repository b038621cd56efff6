/*
 * Answers autofill requests from other apps by finding labelled input fields and offering one
 * locked dataset whose unlocking opens AutofillActivity. onFillRequest walks every window's view
 * tree through addAutofillableFields. That method labels each node via getHint (explicit hints,
 * then view hint, resource id, EditText text, HTML attributes) and records the web domain it
 * meets. The field ids, their hints and that domain are then passed to
 * AutofillActivity.newIntentSender. The domain field is state shared between these calls and is
 * reset at the start of each request.
 */
package com.elrilio.android.autofill;

import android.annotation.TargetApi;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewStructure.HtmlInfo;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.google.common.net.InternetDomainName;
import com.elrilio.android.R;

import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.O)
public class SPAutofillService extends AutofillService {

    private static final String TAG = "ContentValues";

    private String domain;

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {

        // Cleared so a domain from an earlier request never carries into this one.
        domain = null;
        AssistStructure structure = getLatestAssistStructure(request);
        String packageHint = structure.getActivityComponent().getPackageName();

        // Check if the password is filling itself in SafePass
        if (packageHint.equals(getPackageName())) {
            // Requests from this app's own screens get no suggestions.
            callback.onSuccess(null);
            return;
        }

        Map<String, AutofillId> autofillableFields = getAutofillableFields(structure);

        // A null response tells the system there is nothing to offer.
        if (autofillableFields.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        String[] hints = new String[autofillableFields.size()];
        AutofillId[] autofillIds = new AutofillId[autofillableFields.size()];

        Dataset.Builder datasetBuilder = new Dataset.Builder();

        int i = 0;
        for (Map.Entry<String, AutofillId> entry : autofillableFields.entrySet()) {
            hints[i] = entry.getKey();
            autofillIds[i] = entry.getValue();

            RemoteViews presentation = newDatasetPresentation(getPackageName());
            // Each field gets a placeholder value and a popup. These values are never filled,
            // because the dataset requires authentication and AutofillActivity returns the real
            // one.
            datasetBuilder.setValue(entry.getValue(), AutofillValue.forText("authentication"), presentation);

            i++;
        }

        // hints[i] and autofillIds[i] come from the same map entry, which AutofillActivity relies
        // on when filling.
        datasetBuilder.setAuthentication(AutofillActivity.newIntentSender(this, autofillIds, hints, domain));
        FillResponse fillResponse = new FillResponse.Builder()
                .addDataset(datasetBuilder.build())
                .build();

        callback.onSuccess(fillResponse);

    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {

    }

    @Override
    public void onConnected() {
        super.onConnected();
    }

    static AssistStructure getLatestAssistStructure(FillRequest request) {
        // The last fill context holds the screen as it is now; earlier ones come from previous
        // requests in the same session.
        List<FillContext> fillContexts = request.getFillContexts();
        return fillContexts.get(fillContexts.size() - 1).getStructure();
    }

    private Map<String, AutofillId> getAutofillableFields(@NonNull AssistStructure structure) {
        final Map<String, AutofillId> fields = new ArrayMap<String, AutofillId>();
        final int nodes = structure.getWindowNodeCount();
        for (int i = 0; i < nodes; i++) {
            final WindowNode node = structure.getWindowNodeAt(i);
            addAutofillableFields(fields, node.getRootViewNode());
        }
        return fields;
    }

    /**
     * Visits the tree depth first, each parent before its children. Only the first web domain
     * under a public suffix is kept, reduced to its registrable part; for example,
     * "login.example.co.uk" becomes "example.co.uk". A node counts as a field when it has a hint
     * and is focusable or comes from HTML. The first node found for each hint wins.
     */
    private void addAutofillableFields(@NonNull Map<String, AutofillId> fields,
                                       @NonNull ViewNode node) {

        String hint = getHint(node);

        String nodeDomain = node.getWebDomain();

        // A host with no public suffix, such as an intranet one, has no registrable part
        if (domain == null && nodeDomain != null && InternetDomainName.isValid(nodeDomain)
                && InternetDomainName.from(nodeDomain).isUnderPublicSuffix()) {
            domain = InternetDomainName.from(nodeDomain).topPrivateDomain().toString();
        }

        if (hint != null && (node.isFocusable() || node.getHtmlInfo() != null)) {
            final AutofillId id = node.getAutofillId();
            if (!fields.containsKey(hint)) { // TODO: use a Multimap instead, as there could be more than one ID per field
                Log.v(TAG, "Setting hint '" + hint + "' on " + id);
                fields.put(hint, id);
            } else {
                Log.v(TAG, "Ignoring hint '" + hint + "' on " + id + " because it was already set");
            }
        }

        int childrenSize = node.getChildCount();
        for (int i = 0; i < childrenSize; i++) {
            addAutofillableFields(fields, node.getChildAt(i));
        }
    }

    /**
     * Creates a presentation for an autofillable dataset.
     */
    static RemoteViews newDatasetPresentation(@NonNull String packageName) {
        // Builds a new RemoteViews on each call, so each field gets its own presentation.
        RemoteViews presentation = new RemoteViews(packageName, R.layout.autofill_popup);
        return presentation;
    }

    /**
     * Gets the hint of a node, in case it's an HTML node, using the HTML hints.
     */
    protected String getHintFromHtmlElement(ViewNode node) {
        final HtmlInfo htmlInfo = node.getHtmlInfo();

        if (htmlInfo == null) {
            return null;
        }

        // Only input elements are checked. Password is tested before username, so an element
        // matching both becomes a password field.
        if (! htmlInfo.getTag().equals("input")) {
            return null;
        }

        if (HtmlAnalyzer.isPassword(htmlInfo.getAttributes()))
            return "password";

        if (HtmlAnalyzer.isUsername(htmlInfo.getAttributes()))
            return "username";

        return null;

    }

    protected String getHint(ViewNode node) {
        // The first declared autofill hint wins outright; the other sources are consulted only
        // when the node declares none.
        final String[] autofillHints = node.getAutofillHints();

        if (autofillHints != null) {
            return autofillHints[0].toLowerCase();
        }

        String hint = inferHint(node, node.getHint());
        if (hint != null) {
            Log.d(TAG, "Found hint using view hint(" + node.getHint() + "): " + hint);
            return hint;
        } else if (!TextUtils.isEmpty(node.getHint())) {
            Log.v(TAG, "No hint using view hint: " + node.getHint());
        }

        hint = inferHint(node, node.getIdEntry());
        if (hint != null) {
            Log.d(TAG, "Found hint using resourceId(" + node.getIdEntry() + "): " + hint);
            return hint;
        } else if (!TextUtils.isEmpty(node.getIdEntry())) {
            Log.v(TAG, "No hint using resourceId: " + node.getIdEntry());
        }

        CharSequence text = node.getText();
        CharSequence className = node.getClassName();
        // Text is used only for nodes whose class name contains "EditText".
        if (text != null && className != null && className.toString().contains("EditText")) {
            hint = inferHint(node, "" + text);
            if (hint != null) {
                Log.d(TAG, "Found hint using text(" + text + "): " + hint);
                return hint;
            }
        } else if (!TextUtils.isEmpty(text)) {
            Log.v(TAG, "No hint using text: " + text + " and class " + className);
        }
        // Reached only when the earlier sources gave no hint.
        if (node.getHtmlInfo() != null) {
            return getHintFromHtmlElement(node);
        }

        return null;
    }

    /**
     * Uses heuristics to infer an autofill hint from a {@code string}.
     *
     * @return standard autofill hint, or {@code null} when it could not be inferred.
     */
    @Nullable
    protected String inferHint(ViewNode node, @Nullable String string) {
        // The node parameter is not used; the result depends only on the string.
        if (string == null)
            return null;

        string = string.toLowerCase();

        // Checks run in order and the first match wins. For example, "email_id" contains "id" and
        // yields "username" before the email check is reached, while "user_email" yields
        // "emailAddress". "password_label" yields null because the label check comes first.
        if (string.contains("label") || string.contains("container")) {
            Log.v(TAG, "Ignoring 'label/container' hint: " + string);
            return null;
        }
        if (string.contains("password")) {
            return "password";
        }
        if (string.contains("username") || string.contains("login") || string.contains("id")) {
            return "username";
        }
        if (string.contains("email")) {
            return "emailAddress";
        }
        if (string.contains("name"))
            return "name";

        return null;
    }
}
