/*
 * Supplies AppearanceViewModel from the repository and settings interfaces. Its inputs match the
 * other settings screens' view models, so a change to those bindings reaches all of them.
 */
package com.beldaren.remonlineowner.ui.settings.appearance;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for AppearanceViewModel
 *
 * */
public final class AppearanceViewModel_Factory implements Factory<AppearanceViewModel> {
  private final Provider<IRepository> repositoryProvider;
  /**
   * The interface key ISettingsDataSource is distinct from the concrete SettingsDataSource key the
   * auth interceptor and authenticator use. The two can be different objects unless both bindings
   * resolve to one scoped instance.
   */
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public AppearanceViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public AppearanceViewModel get() {
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static AppearanceViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new AppearanceViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  public static AppearanceViewModel newInstance(IRepository repository, ISettingsDataSource settingsDataSource) {
    return new AppearanceViewModel(repository, settingsDataSource);
  }
}
