package com.pridalio.android.gamebase.event

/**
 * Told of events of the terms module; each kind of event has its own sub-interface.
 */
interface TermsListener
