/*
 * Supplies RemoteDataSource from the main API service and settings. Each get() makes a new source,
 * but RemOnlineService is @Singleton, so all sources share one client with its interceptor and
 * authenticator.
 */
package com.beldaren.remonlineowner.model.sources.remote;

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for RemoteDataSource
 *
 * */
public final class RemoteDataSource_Factory implements Factory<RemoteDataSource> {
  private final Provider<RemOnlineService> remonlineServiceProvider;
  /**
   * Uses the concrete SettingsDataSource again, as the auth classes do.
   */
  private final Provider<SettingsDataSource> settingsDataSourceProvider;

  public RemoteDataSource_Factory(Provider<RemOnlineService> remonlineServiceProvider,
      Provider<SettingsDataSource> settingsDataSourceProvider) {
    this.remonlineServiceProvider = remonlineServiceProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public RemoteDataSource get() {
    // The first call here builds the whole auth chain: the service needs the authenticator and the
    // interceptor, and the authenticator needs the token service.
    return newInstance(remonlineServiceProvider.get(), settingsDataSourceProvider.get());
  }

  public static RemoteDataSource_Factory create(
      Provider<RemOnlineService> remonlineServiceProvider,
      Provider<SettingsDataSource> settingsDataSourceProvider) {
    return new RemoteDataSource_Factory(remonlineServiceProvider, settingsDataSourceProvider);
  }

  public static RemoteDataSource newInstance(RemOnlineService remonlineService, SettingsDataSource settingsDataSource) {
    return new RemoteDataSource(remonlineService, settingsDataSource);
  }
}
