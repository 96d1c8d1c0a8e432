/*
 * Supplies AboutViewModel from IRepository and ISettingsDataSource. The settings source comes
 * through the interface key, the one the application also exposes through getSettingsDataSource().
 * That differs from the concrete SettingsDataSource key the network classes use.
 */
package com.beldaren.remonlineowner.ui.settings.about;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for AboutViewModel
 *
 * */
public final class AboutViewModel_Factory implements Factory<AboutViewModel> {
  private final Provider<IRepository> repositoryProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public AboutViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public AboutViewModel get() {
    // Both providers are read on each call and a new AboutViewModel is returned. ViewModelProvider
    // calls the factory only when its store lacks one, so each store keeps a single instance.
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static AboutViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new AboutViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  public static AboutViewModel newInstance(IRepository repository, ISettingsDataSource settingsDataSource) {
    return new AboutViewModel(repository, settingsDataSource);
  }
}
