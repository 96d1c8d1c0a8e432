/*
 * Creates SettingsViewModel instances from three dependencies: a SettingsDataSource, an
 * IRepository and a FilterUseCase. The settings source is the concrete SettingsDataSource class
 * rather than an interface. Each provider is resolved on every get(), in that order, and the
 * results go to newInstance, which calls the constructor.
 */
package com.beldaren.remonlineowner.ui.settings;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for SettingsViewModel
 *
 * */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * This field is typed to the concrete SettingsDataSource, so whatever binding supplies it must
   * provide that class.
   */
  private final Provider<SettingsDataSource> settingsDataSourceProvider;

  private final Provider<IRepository> repositoryProvider;
  private final Provider<FilterUseCase> filterUseCaseProvider;

  public SettingsViewModel_Factory(Provider<SettingsDataSource> settingsDataSourceProvider,
                                   Provider<IRepository> repositoryProvider,
                                   Provider<FilterUseCase> filterUseCaseProvider) {
    this.settingsDataSourceProvider = settingsDataSourceProvider;
    this.repositoryProvider = repositoryProvider;
    this.filterUseCaseProvider = filterUseCaseProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(settingsDataSourceProvider.get(), repositoryProvider.get(), filterUseCaseProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<SettingsDataSource> settingsDataSourceProvider,
      Provider<IRepository> repositoryProvider,
      Provider<FilterUseCase> filterUseCaseProvider) {
    return new SettingsViewModel_Factory(settingsDataSourceProvider, repositoryProvider, filterUseCaseProvider);
  }

  /**
   * The parameter order matches both get() and the constructor; callers outside injection can pass
   * already-built dependencies here.
   */
  public static SettingsViewModel newInstance(SettingsDataSource settingsDataSource, IRepository repository, FilterUseCase filterUseCase) {
    return new SettingsViewModel(settingsDataSource, repository, filterUseCase);
  }
}
