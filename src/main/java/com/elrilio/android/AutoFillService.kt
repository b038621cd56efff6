/*
 * Autofill service entry point that keeps the base service's behaviour unchanged.
 */
package com.elrilio.android

import autofill.BaseAutoFillService

class AutoFillService : BaseAutoFillService()
