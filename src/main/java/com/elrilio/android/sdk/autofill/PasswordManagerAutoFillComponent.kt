/*
 * Autofill view that holds the caller's listeners, options and view binding, and pairs a domain
 * search with the search box. The options and viewBinding properties are lateinit and are not
 * assigned here, so callers must set them before reading cachedUser or calling setDomainSearch.
 */
package com.elrilio.android.sdk.autofill

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import config.PasswordManagerAutoFillOptions

import databinding.PasswordManagerAutofillBinding

import listener.PasswordManagerAutofillOptionsListener

import model.AutofillResponseItem

import search.DomainSearchHelper

import storage.SecurePreferences

/**
 * The constructor asserts the context with !!, so a null context throws before the FrameLayout is
 * built.
 */
class PasswordManagerAutoFillComponent(context: Context?, attrs: AttributeSet?) : FrameLayout(context!!, attrs) {

    private var accountSelectedListener: ((AutofillResponseItem) -> Unit)? = null
    var optionsListener: PasswordManagerAutofillOptionsListener? = null

    lateinit var options: PasswordManagerAutoFillOptions
    lateinit var viewBinding: PasswordManagerAutofillBinding

    val domainSearchHelper = DomainSearchHelper()

    /**
     * Recomputed on every read from SecurePreferences, using a fixed key and the "cryptor_prefs"
     * store; touching options first throws if options was never assigned.
     */
    val cachedUser: String
        get() {
            options.getStorageKey()
            return SecurePreferences.read(context, "fb2ef3e0-8f15-11ec-9e4f-00155d7fefa2", "cryptor_prefs")
        }

    fun setAccountSelectedListener(listener: (AutofillResponseItem) -> Unit) {
        accountSelectedListener = listener
    }

    /**
     * Stores the domain, runs the search, then fills the search box and moves the cursor to the
     * end, so "example.com" leaves the cursor at index 11.
     */
    fun setDomainSearch(domain: String) {
        domainSearchHelper.domain = domain
        domainSearchHelper.search(domain)
        viewBinding.searchBox.setText(domain)
        viewBinding.searchBox.setSelection(domain.length)
    }

    companion object {
        internal const val DEFAULT_VALUE = 0
    }

}
