/*
 * Starts app-wide services once per process, then builds the single dependency graph that
 * activities reach through the three getters below. Each getter asks the component on every
 * access, so the getters only work after onCreate has assigned it.
 */
package com.beldaren.remonlineowner

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.di.AppComponent
import com.beldaren.remonlineowner.di.ContextModule
import com.beldaren.remonlineowner.di.DaggerAppComponent
import com.beldaren.remonlineowner.di.RetrofitModule
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.lokalise.sdk.Lokalise
import io.intercom.android.sdk.Intercom
import timber.log.Timber

class RemOnlineDirectorApplication : Application() {

    /**
     * If it is read before onCreate assigns it, any getter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appComponent: AppComponent

    val viewModelFactory: ViewModelProvider.Factory
        get() = appComponent.getFactory()

    val repository: IRepository
        get() = appComponent.getRepository()

    val settingsDataSource: ISettingsDataSource
        get() = appComponent.getSettingsDataSource()

    override fun onCreate() {
        super.onCreate()
        // Planted first, so anything logged during the later setup is already printed.
        Timber.plant(Timber.DebugTree())
        // Both run before any activity is created, so attachBaseContext and the login flows find
        // them ready.
        Lokalise.init(this)
        Intercom.initialize(this, "android_sdk-remonline-owner", "remonline-owner")
        // Built last, so neither init call above can rely on the graph.
        appComponent = DaggerAppComponent.builder()
            .contextModule(ContextModule(this))
            .retrofitModule(RetrofitModule())
            .build()
    }
}
