package com.zalrevio.kalendarium.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// One DataStore per process for this file; the delegate keeps a single instance.
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_store")

fun Context.getDataStore(): DataStore<Preferences> = appDataStore
