package com.elrilio.android.model.eventbus;

/**
 * An event with no payload: the controller loads the stored accounts into its cache.
 */
public class InitializeMainController {
}
