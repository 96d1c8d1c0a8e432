/*
 * Supplies MainViewModel from the repository and settings interfaces, the same pair the settings
 * screens' view models take.
 */
package com.beldaren.remonlineowner.ui;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for MainViewModel
 *
 * */
public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<IRepository> repositoryProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public MainViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public MainViewModel get() {
    // Both providers are read on every call in constructor order, and a fresh MainViewModel is
    // returned; nothing is reused between calls.
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new MainViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  /**
   * A static path for code that holds both dependencies and needs no Provider.
   */
  public static MainViewModel newInstance(IRepository repository, ISettingsDataSource settingsDataSource) {
    return new MainViewModel(repository, settingsDataSource);
  }
}
