/*
 * Shows the vault's accounts during the system's autofill authentication step and returns the
 * chosen one as a filled Dataset. onCreate wires the views, pre-filters by the domain passed in
 * the launch intent, and builds a MainController. It registers that controller and this activity
 * on a private EventBus. onResume then shows either the not-logged-in screen or the PIN screen. A
 * PIN or fingerprint unlock posts RefreshAccounts, whose Response fills the list. Tapping an
 * account puts its values into the ids passed by newIntentSender and finishes with that dataset as
 * the authentication result.
 */
package com.elrilio.android.autofill;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.autofill.Dataset;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elrilio.android.R;
import com.elrilio.android.controller.MainController;
import com.elrilio.android.controller.ElrilioWebAppInterface;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.model.db.Account;
import com.elrilio.android.model.eventbus.CheckPin;
import com.elrilio.android.model.eventbus.InitFingerprint;
import com.elrilio.android.model.eventbus.InitializeMainController;
import com.elrilio.android.model.eventbus.Logout;
import com.elrilio.android.model.eventbus.RefreshAccounts;
import com.elrilio.android.utils.LocaleHelper;
import com.elrilio.android.widget.AlertDialogFragment;
import com.elrilio.android.widget.NotLoggedInScreen;
import com.elrilio.android.widget.PinScreen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AutofillActivity extends AppCompatActivity implements PinScreen.Callback, AutofillAccountAdapter.Callback, NotLoggedInScreen.Callback {
    /**
     * Incremented for each PendingIntent built by newIntentSender, giving each one a distinct
     * request code within the process.
     */
    private static int count;

    private MainController m_MainConroller;
    /**
     * A private bus rather than the default one, so events travel only between subscribers
     * registered on it here: this activity and its own controller.
     */
    private EventBus m_eventBus = new EventBus();

    private PinScreen m_PinScreen;
    private ImageView m_searchIcon;
    private NotLoggedInScreen m_NotLoggedInScreen;
    private RecyclerView list;
    private EditText searchBar;
    private TextView m_noResults;

    AutofillAccountAdapter m_Adapter = new AutofillAccountAdapter();




    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.autofill_activity);

        list = findViewById(R.id.accountsList);
        m_PinScreen = findViewById(R.id.pin_screen);
        m_searchIcon = findViewById(R.id.autofill_search_icon);
        m_NotLoggedInScreen = findViewById(R.id.not_logged_in);
        m_noResults = findViewById(R.id.no_results);

        searchBar = findViewById(R.id.searchEditText);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit re-filters, including the programmatic setText calls from the domain
                // prefill and the clear icon.
                m_Adapter.filter(charSequence.toString());
                if (charSequence.length() > 0)
                    m_searchIcon.setImageResource(R.drawable.ic_clear);
                else
                    m_searchIcon.setImageResource(R.drawable.ic_search);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Clearing the text goes through onTextChanged, which resets both the filter and the icon.
        m_searchIcon.setOnClickListener(view -> {
            searchBar.setText("");
        });

        list.setLayoutManager(new LinearLayoutManager(this));
        // Set before any filter call, because the adapter reports the list size to this callback
        // on every filter.
        m_Adapter.callback = this;

        m_NotLoggedInScreen.callback = this;
        list.setAdapter(m_Adapter);
        list.setItemAnimator(new DefaultItemAnimator());

        // Filter by the domain that was passed as an intent parameter
        String domain = getIntent().getStringExtra("domain");
        // filter runs before the list has any items, so the query is only stored now and is
        // re-applied when RefreshAccounts.Response delivers accounts through setItems.
        if (domain != null) {
            m_Adapter.filter(domain);
            searchBar.setText(domain);
            searchBar.setSelection(domain.length());
        }

        // initController must come first, since registerEventBus registers the controller it
        // creates.
        initController();
        registerEventBus();

    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = LocaleHelper.getLanguage(newBase);
        if (!language.isEmpty()) {
          Context context = LocaleHelper.setLocale(newBase, language);
          super.attachBaseContext(context);
        } else {
          super.attachBaseContext(newBase);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A null saved username means no one is logged in. Otherwise the PIN screen asks for
        // verification on every resume, offering fingerprint when it is enabled.
        String user = m_MainConroller.credentialUsernameSaved();
        if (user == null) {
            m_NotLoggedInScreen.open();
        } else {
            m_NotLoggedInScreen.hide();
            m_PinScreen.openPinScreen(PinScreen.TypeOfPinScreen.VERIFY, new Credentials(user, null), m_MainConroller.isFingerprintEnabled(), true);
        }

    }

    @Override
    protected void onPause() {
        // Stops a pending fingerprint scan while the activity is not in the foreground.
        m_MainConroller.cancelFingerprintAuthentication();
        super.onPause();
    }

    /**
     * Builds the sender that the autofill service attaches to its placeholder dataset. ids and
     * hints are parallel arrays, so hints[i] describes ids[i]. The rising request code keeps each
     * PendingIntent separate, and FLAG_CANCEL_CURRENT replaces any matching one so stale extras
     * are not reused.
     */
    public static IntentSender newIntentSender(Context context, AutofillId[] autofillIds, String[] hints, String domain) {
        Intent autofillIntent = new Intent(context, AutofillActivity.class);
        autofillIntent.putExtra("ids", autofillIds);
        autofillIntent.putExtra("hints", hints);
        autofillIntent.putExtra("domain", domain);
        return PendingIntent.getActivity(context, count++, autofillIntent, PendingIntent.FLAG_CANCEL_CURRENT).getIntentSender();
    }

    @Override
    public void onClick(Account account) {
        // We will use RemoteViews to create our UI
        Dataset.Builder dataset = new Dataset.Builder(new RemoteViews(getPackageName(), R.layout.autofill_popup));

        Parcelable[] ids = getIntent().getParcelableArrayExtra("ids");
        String[] hints = getIntent().getStringArrayExtra("hints");
        try {
            for (int i = 0; i < ids.length; i++) {
                // Any hint containing "password" gets the decrypted password; every other hint,
                // including "emailAddress" and "name", gets the username.
                if (hints[i].contains("password")) {
                    String password = m_MainConroller.decrypt(account.getPassword());
                    if (password != null) {
                        // The decrypted secret is a JSON object whose "value" field holds the
                        // password text; optString gives an empty string when that field is
                        // missing.
                        JSONObject passwordObject = new JSONObject(password);
                        password = passwordObject.optString("value");
                        dataset.setValue((AutofillId) ids[i], AutofillValue.forText(password));
                    } else {
                        dataset.setValue((AutofillId) ids[i], AutofillValue.forText(""));
                    }
                } else {
                    dataset.setValue((AutofillId) ids[i], AutofillValue.forText(account.getUsername()));
                }
            }

            Intent intent = new Intent();
            // The system replaces the placeholder dataset with this one.
            intent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset.build());
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            // On any failure no result is set, so the finish below returns the default canceled
            // result and nothing is filled.
            Log.d("Error", e.getMessage());
        }
        finish();
    }

    @Override
    public void openApp() {
        String packageName = getApplicationContext().getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the launch as coming from the autofill login screen.
            launchIntent.putExtra("autofillLogin", true);
            startActivity(launchIntent);
        }
    }

    private void initController() {
        m_MainConroller = new MainController(this, m_eventBus);
        m_PinScreen.setCallback(this);
        m_eventBus.post(new InitializeMainController());
    }

    /**
     * Handles the reply to verifyPin's CheckPin. An error asks for the PIN again; full credentials
     * hide the PIN screen and request accounts; any other reply closes the PIN screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CheckPin.Response event) {
        if (event.error != null) {
            m_PinScreen.repeatPin();
        }
        else if (event.credentials != null && event.credentials.username != null && event.credentials.password != null) {
            m_PinScreen.clearPinAttempt();
            m_PinScreen.setVisibility(View.GONE);
            m_eventBus.post(new RefreshAccounts());
        }
        else
            m_PinScreen.closePinScreen();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshAccounts.Response event) {
        // setItems re-applies the current search text, so a domain prefilter from the launch
        // intent takes effect here.
        m_Adapter.clear();
        m_Adapter.setItems(event.accounts);
        m_Adapter.notifyDataSetChanged();
    }

    /**
     * Only decrypt-type fingerprint events are handled. Too many attempts shows a dialog, success
     * unlocks like a correct PIN, and a failed read shakes the PIN screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InitFingerprint.Response event) {
        if (event.response == InitFingerprint.Response.ResponseType.TOO_MANY_ATTEMPTS && event.type == InitFingerprint.EventType.INIT_DECRYPT) {
            new AlertDialogFragment().show(R.string.BIOMETRY_VERIFICATION_FAILED_TITLE,
                    R.string.FINGERPRINT_VERIFICATION_FAILED_TOO_MANY_TRIES_BODY,
                    getFragmentManager(),
                    "FingerprintAuthenticationVerifyTooManyTries");
        } else if (event.response == InitFingerprint.Response.ResponseType.SUCCEEDED && event.type == InitFingerprint.EventType.INIT_DECRYPT && event.credentials != null) {
            m_PinScreen.clearPinAttempt();
            m_PinScreen.setVisibility(View.GONE);
            m_eventBus.post(new RefreshAccounts());
        } else if (event.response == InitFingerprint.Response.ResponseType.FAIL && event.type == InitFingerprint.EventType.INIT_DECRYPT) {
            m_PinScreen.shakeInvalidFingerprint();
        }
    }

    private void registerEventBus() {
        // greenrobot EventBus throws when the same subscriber is registered twice, so each
        // registration is guarded.
        if(!m_eventBus.isRegistered(this))
            m_eventBus.register(this);
        if(!m_eventBus.isRegistered(m_MainConroller))
            m_eventBus.register(m_MainConroller);
    }

    @Override
    public void verifyPin(String pin, Credentials credentials) {
        // Only the PIN is sent; the reply arrives as CheckPin.Response.
        m_eventBus.post(new CheckPin(pin));
    }

    @Override
    public void createPin(String pin, Credentials credentials) {

    }

    @Override
    public void logout() {
        // Clears the stored login, database and fingerprint state, then posts Logout as a sticky
        // event so subscribers that register later on this bus still receive it.
        ElrilioWebAppInterface.logoutWithoutWebview();
        m_MainConroller.removePinAndCredentials();
        m_MainConroller.eraseDatabase();
        m_PinScreen.clearPinAttempt();
        m_MainConroller.cancelFingerprintAuthentication();
        m_eventBus.postSticky(new Logout());
        m_NotLoggedInScreen.open();
    }

    @Override
    public void initFingerprintForUnlock() {
        // Starts the fingerprint listener; its outcome comes back as InitFingerprint.Response.
        m_MainConroller.getFingerprintHandler().initDecryptFingerprintHandler();
    }

    @Override
    public void onChangeList(int length) {
        // An empty filtered list swaps the list view for the no-results message.
        if(length == 0) {
            list.setVisibility(View.GONE);
            m_noResults.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            m_noResults.setVisibility(View.GONE);
        }
    }
}
