/*
 * Supplies EmployeesSettingsViewModel from the repository and settings interfaces. create() only
 * records the two providers; the work happens in get(), which reads both and passes them to
 * newInstance.
 */
package com.beldaren.remonlineowner.ui.settings.employees;

import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for EmployeesSettingsViewModel
 *
 * */
public final class EmployeesSettingsViewModel_Factory implements Factory<EmployeesSettingsViewModel> {
  /**
   * Uses the same IRepository key as EmployeesViewModel, so both employee screens see the same
   * repository whenever that binding is scoped.
   */
  private final Provider<IRepository> repositoryProvider;
  private final Provider<ISettingsDataSource> settingsDataSourceProvider;

  public EmployeesSettingsViewModel_Factory(Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsDataSourceProvider = settingsDataSourceProvider;
  }

  @Override
  public EmployeesSettingsViewModel get() {
    // Each call returns a new view model; nothing here remembers an earlier one.
    return newInstance(repositoryProvider.get(), settingsDataSourceProvider.get());
  }

  public static EmployeesSettingsViewModel_Factory create(
      Provider<IRepository> repositoryProvider,
      Provider<ISettingsDataSource> settingsDataSourceProvider) {
    return new EmployeesSettingsViewModel_Factory(repositoryProvider, settingsDataSourceProvider);
  }

  public static EmployeesSettingsViewModel newInstance(IRepository repository, ISettingsDataSource settingsDataSource) {
    return new EmployeesSettingsViewModel(repository, settingsDataSource);
  }
}
