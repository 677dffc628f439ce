/*
 * Holds one menu row's optional title and icon resource ids. The fields are mutable so the adapter
 * can change a title in place.
 */
package com.zalrevio.kalendarium.adapter

data class MenuData(
    var titleResId: Int? = null,
    var imageResId: Int? = null
)
