/*
 * Supplies RemAuthenticator, which RetrofitModule sets as the authenticator of the main service's
 * client only. It gets settings, the token service and a context. The token service's own client
 * has no authenticator, so the chain ends there instead of looping back.
 */
package com.beldaren.remonlineowner.model.sources.remote;

import android.content.Context;

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for RemAuthenticator
 *
 * */
public final class RemAuthenticator_Factory implements Factory<RemAuthenticator> {
  private final Provider<SettingsDataSource> settingsDataSourceProvider;
  private final Provider<RemTokenService> remTokenServiceProvider;
  private final Provider<Context> contextProvider;

  public RemAuthenticator_Factory(Provider<SettingsDataSource> settingsDataSourceProvider,
      Provider<RemTokenService> remTokenServiceProvider,
      Provider<Context> contextProvider) {
    this.settingsDataSourceProvider = settingsDataSourceProvider;
    this.remTokenServiceProvider = remTokenServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RemAuthenticator get() {
    // Asking for the token service here builds the token client on first use, before the main
    // client exists.
    return newInstance(settingsDataSourceProvider.get(), remTokenServiceProvider.get(), contextProvider.get());
  }

  public static RemAuthenticator_Factory create(
      Provider<SettingsDataSource> settingsDataSourceProvider,
      Provider<RemTokenService> remTokenServiceProvider,
      Provider<Context> contextProvider) {
    return new RemAuthenticator_Factory(settingsDataSourceProvider, remTokenServiceProvider, contextProvider);
  }

  public static RemAuthenticator newInstance(SettingsDataSource settingsDataSource, RemTokenService remTokenService, Context context) {
    return new RemAuthenticator(settingsDataSource, remTokenService, context);
  }
}
