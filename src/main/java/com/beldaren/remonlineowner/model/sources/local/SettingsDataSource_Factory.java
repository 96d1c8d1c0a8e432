/*
 * Supplies SettingsDataSource from the injected Context, one new object per get().
 */
package com.beldaren.remonlineowner.model.sources.local;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for SettingsDataSource
 *
 * */
public final class SettingsDataSource_Factory implements Factory<SettingsDataSource> {
  private final Provider<Context> cxtProvider;

  public SettingsDataSource_Factory(Provider<Context> cxtProvider) {
    this.cxtProvider = cxtProvider;
  }

  @Override
  public SettingsDataSource get() {
    // The auth interceptor, authenticator and remote data source factories also request this class
    // by its concrete type.
    return newInstance(cxtProvider.get());
  }

  public static SettingsDataSource_Factory create(
      Provider<Context> cxtProvider) {
    return new SettingsDataSource_Factory(cxtProvider);
  }

  public static SettingsDataSource newInstance(Context cxt) {
    return new SettingsDataSource(cxt);
  }
}
