/*
 * Root of the app's dependency graph: its modules supply the bindings, and three functions give
 * the application the view model factory, the settings source and the repository.
 */
package com.beldaren.remonlineowner.di

import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [ContextModule::class, RetrofitModule::class, DataBaseModule::class, ViewModelModule::class])
interface AppComponent {

    fun getFactory(): ViewModelProvider.Factory

    fun getSettingsDataSource(): ISettingsDataSource

    fun getRepository(): IRepository
}
