/*
 * Opens the app's Room database from the injected context.
 */
package com.beldaren.remonlineowner.di

import android.content.Context
import androidx.room.Room
import com.beldaren.remonlineowner.model.sources.local.RemOnlineDataBase
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DataBaseModule {

    @Singleton
    @Provides
    fun provideRemOnlineDatabase(context: Context): RemOnlineDataBase {
        return Room.databaseBuilder(context, RemOnlineDataBase::class.java, "remonline_database")
            .build()
    }
}
