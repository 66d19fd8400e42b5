package fenverex.com.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared instance; two DataStores on the same file fail.
 */
internal val Context.userConfigStore: DataStore<Preferences> by preferencesDataStore(name = "user_config")
