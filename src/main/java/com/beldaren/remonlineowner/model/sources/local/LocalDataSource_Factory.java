/*
 * Supplies LocalDataSource on top of the Room database. Each get() makes a new source, but the
 * database binding is @Singleton in DataBaseModule, so all sources share one database object per
 * component.
 */
package com.beldaren.remonlineowner.model.sources.local;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for LocalDataSource
 *
 * */
public final class LocalDataSource_Factory implements Factory<LocalDataSource> {
  private final Provider<RemOnlineDataBase> remOnlineDataBaseProvider;

  public LocalDataSource_Factory(Provider<RemOnlineDataBase> remOnlineDataBaseProvider) {
    this.remOnlineDataBaseProvider = remOnlineDataBaseProvider;
  }

  @Override
  public LocalDataSource get() {
    // If nothing else has asked for the database yet, the first call here makes DataBaseModule
    // build it.
    return newInstance(remOnlineDataBaseProvider.get());
  }

  public static LocalDataSource_Factory create(
      Provider<RemOnlineDataBase> remOnlineDataBaseProvider) {
    return new LocalDataSource_Factory(remOnlineDataBaseProvider);
  }

  public static LocalDataSource newInstance(RemOnlineDataBase remOnlineDataBase) {
    return new LocalDataSource(remOnlineDataBase);
  }
}
