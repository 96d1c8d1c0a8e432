/*
 * Supplies RemAuthInterceptor, the OkHttp interceptor that RetrofitModule adds to both API
 * clients, built from a SettingsDataSource.
 */
package com.beldaren.remonlineowner.model.sources.remote;

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for RemAuthInterceptor
 *
 * */
public final class RemAuthInterceptor_Factory implements Factory<RemAuthInterceptor> {
  /**
   * Keyed on the concrete SettingsDataSource, not ISettingsDataSource, so this binding key is
   * separate from the one the view models and the application request.
   */
  private final Provider<SettingsDataSource> settingsDataSourceProvider;

  public RemAuthInterceptor_Factory(Provider<SettingsDataSource> settingsDataSourceProvider) {
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public RemAuthInterceptor get() {
    return newInstance(settingsDataSourceProvider.get());
  }

  public static RemAuthInterceptor_Factory create(
      Provider<SettingsDataSource> settingsDataSourceProvider) {
    return new RemAuthInterceptor_Factory(settingsDataSourceProvider);
  }

  public static RemAuthInterceptor newInstance(SettingsDataSource settingsDataSource) {
    return new RemAuthInterceptor(settingsDataSource);
  }
}
