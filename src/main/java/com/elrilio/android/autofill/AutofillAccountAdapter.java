/*
 * Keeps a sorted master list of accounts and a filtered view of it for a RecyclerView. Each row
 * shows the account's host, with its registrable name in bold, and its username. setItems sorts a
 * new master list by URL and re-applies the current query, and filter stores a new query and
 * rebuilds the view. Both report the visible count to callback before redrawing, so callback must
 * be assigned before either is called.
 */
package com.elrilio.android.autofill;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.net.InternetDomainName;
import com.elrilio.android.R;
import com.elrilio.android.model.db.Account;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutofillAccountAdapter extends RecyclerView.Adapter<AutofillAccountAdapter.ViewHolder> {

    /**
     * Receives list-size changes and row clicks; filterAccounts calls it every time it runs.
     */
    public Callback callback;
    /**
     * Last query, kept so that setItems can re-apply it to a fresh list.
     */
    private String filterQuery = "";
    private List<Account> accounts = new ArrayList<>();
    private List<Account> allAccounts = new ArrayList<>();

    /**
     * Empties only the visible list; allAccounts is untouched and no redraw is requested here.
     */
    public void clear() {
        accounts.clear();
    }

    public void setItems(List<Account> accounts) {
        this.allAccounts = accounts;
        sortAccounts();
        filterAccounts(filterQuery);
    }

    public void filter(String query) {
        this.filterQuery = query;
        filterAccounts(filterQuery);
    }

    /**
     * A null or empty query shows a copy of every account. Otherwise it keeps the accounts whose
     * URL contains the query as a case-sensitive substring, in the sorted order of allAccounts.
     */
    private void filterAccounts(String query) {
        if (query == null || query.length() == 0) {
            this.accounts = new ArrayList<>(this.allAccounts);
        } else {
            accounts.clear();
            for (Account account : allAccounts) {
                if (account.getUrl().contains(query)) {
                    accounts.add(account);
                }
            }
        }
        callback.onChangeList(accounts.size());
        notifyDataSetChanged();
    }

    private void sortAccounts() {
        // Sorts in place, so the list passed to setItems is reordered too.
        Collections.sort(allAccounts, (account, t1) -> account.getUrl().compareTo(t1.getUrl()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.autofill_item, viewGroup,false);
        return new ViewHolder((view));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Account acc = accounts.get(i);
        viewHolder.domain.setText(getFormattedDomain(acc.getUrl()));
        viewHolder.username.setText(acc.getUsername());
        viewHolder.itemView.setOnClickListener((view -> {
            callback.onClick(acc);
        }));
    }

    private SpannableStringBuilder getFormattedDomain(String uri) {
        try {
            String host = new URL(uri).getHost();
            SpannableStringBuilder formattedDomain = new SpannableStringBuilder(host);
            InternetDomainName name = InternetDomainName.from(host).topDomainUnderRegistrySuffix();
            String topLevelDomain = name.parts().get(0);
            int start = host.length() - name.toString().length();
            int end = start + topLevelDomain.length();

            formattedDomain.setSpan(
                    new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            return formattedDomain;

        } catch(Exception e) {
            // not a valid URL
            return new SpannableStringBuilder(uri);
        }
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView domain;
        public TextView username;

        public ViewHolder(View view) {
            super(view);

            domain = view.findViewById(R.id.domain);
            username = view.findViewById(R.id.username);
        }
    }

    public interface Callback {
        void onChangeList(int length);
        void onClick(Account account);
    }
}
