/*
 * Supplies EmployeesViewModel from the repository alone; unlike the employees settings view model,
 * it takes no settings source.
 */
package com.beldaren.remonlineowner.ui.employees;

import com.beldaren.remonlineowner.model.repositories.IRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for EmployeesViewModel
 *
 * */
public final class EmployeesViewModel_Factory implements Factory<EmployeesViewModel> {
  private final Provider<IRepository> repositoryProvider;

  public EmployeesViewModel_Factory(Provider<IRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EmployeesViewModel get() {
    // Each call reads the repository once and returns a new view model; the provider passed to
    // create() is kept and read again each time.
    return newInstance(repositoryProvider.get());
  }

  public static EmployeesViewModel_Factory create(
      Provider<IRepository> repositoryProvider) {
    return new EmployeesViewModel_Factory(repositoryProvider);
  }

  public static EmployeesViewModel newInstance(IRepository repository) {
    return new EmployeesViewModel(repository);
  }
}
