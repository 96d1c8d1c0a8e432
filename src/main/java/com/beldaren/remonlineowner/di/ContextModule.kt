/*
 * Hands the context given at construction, here the application, to every binding that needs a
 * Context.
 */
package com.beldaren.remonlineowner.di

import android.content.Context
import dagger.Module
import dagger.Provides

@Module
class ContextModule(private val context: Context) {

    @Provides
    fun provideContext(): Context {
        return context
    }
}
