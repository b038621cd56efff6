/*
 * Autofill activity that gives the base autofill flow app-specific component options built from
 * the application context.
 */
package com.elrilio.android

import app.AppOptions

import autofill.BaseAutoFillActivity

import config.ComponentOptions

class AutoFillActivityApp : BaseAutoFillActivity() {
    override fun createOptions(): ComponentOptions = AppOptions(applicationContext)
}
