package com.pridalio.android.gamebase.base.purchase

/**
 * A store module of the build (`purchase.<store>.Purchase<Store>`), found by reflection.
 */
interface Purchasable {
    val adapterVersion: String
}
