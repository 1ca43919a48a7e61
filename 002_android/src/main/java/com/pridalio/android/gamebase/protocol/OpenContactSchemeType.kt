package com.pridalio.android.gamebase.protocol

/**
 * How a gamebase://opencontact link opens the contact page: in an SDK web view, in the browser,
 * or in the web view that holds the link.
 */
@Suppress("EnumEntryName")
enum class OpenContactSchemeType { showwebview, openbrowser, loadurl }
