/*
 * Builds and holds the app's object graph. initialize links Provider objects in a chain: the
 * context, database and Retrofit modules feed the data sources, the data sources feed the
 * repositories, and the repositories feed twenty ViewModel providers. Those ViewModel providers
 * are collected into a map keyed by class, and the map backs one ViewModelFactory. Providers
 * wrapped in DoubleCheck create their object on the first get() and return that same object
 * afterwards, so each of these exists once per component: the database, the settings source, the
 * network services, the repositories and the factory. The other providers build a new object on
 * every call. Only Builder can construct the component.
 */
package com.beldaren.remonlineowner.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.beldaren.remonlineowner.model.repositories.FilterRepository;
import com.beldaren.remonlineowner.model.repositories.FilterRepository_Factory;
import com.beldaren.remonlineowner.model.repositories.IFilterRepository;
import com.beldaren.remonlineowner.model.repositories.IRepository;
import com.beldaren.remonlineowner.model.repositories.Repository;
import com.beldaren.remonlineowner.model.repositories.Repository_Factory;
import com.beldaren.remonlineowner.model.sources.local.FilterDataSource;
import com.beldaren.remonlineowner.model.sources.local.FilterDataSource_Factory;
import com.beldaren.remonlineowner.model.sources.local.IFilterDataSource;
import com.beldaren.remonlineowner.model.sources.local.ILocalDataSource;
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource;
import com.beldaren.remonlineowner.model.sources.local.LocalDataSource;
import com.beldaren.remonlineowner.model.sources.local.LocalDataSource_Factory;
import com.beldaren.remonlineowner.model.sources.local.RemOnlineDataBase;
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource;
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource_Factory;
import com.beldaren.remonlineowner.model.sources.remote.IRemoteDataSource;
import com.beldaren.remonlineowner.model.sources.remote.RemAuthInterceptor;
import com.beldaren.remonlineowner.model.sources.remote.RemAuthInterceptor_Factory;
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator;
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator_Factory;
import com.beldaren.remonlineowner.model.sources.remote.RemOnlineService;
import com.beldaren.remonlineowner.model.sources.remote.RemTokenService;
import com.beldaren.remonlineowner.model.sources.remote.RemoteDataSource;
import com.beldaren.remonlineowner.model.sources.remote.RemoteDataSource_Factory;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase;
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase_Factory;
import com.beldaren.remonlineowner.model.usecaes.ReviewsUseCase;
import com.beldaren.remonlineowner.model.usecaes.ReviewsUseCase_Factory;
import com.beldaren.remonlineowner.ui.BaseViewModel;
import com.beldaren.remonlineowner.ui.BaseViewModel_Factory;
import com.beldaren.remonlineowner.ui.MainViewModel;
import com.beldaren.remonlineowner.ui.MainViewModel_Factory;
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesViewModel;
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesViewModel_Factory;
import com.beldaren.remonlineowner.ui.cashboxes.filter.FilterCashBoxViewModel;
import com.beldaren.remonlineowner.ui.cashboxes.filter.FilterCashBoxViewModel_Factory;
import com.beldaren.remonlineowner.ui.employees.EmployeesViewModel;
import com.beldaren.remonlineowner.ui.employees.EmployeesViewModel_Factory;
import com.beldaren.remonlineowner.ui.filters.FilterLocationsViewModel;
import com.beldaren.remonlineowner.ui.filters.FilterLocationsViewModel_Factory;
import com.beldaren.remonlineowner.ui.filters.FilterOrderTypesViewModel;
import com.beldaren.remonlineowner.ui.filters.FilterOrderTypesViewModel_Factory;
import com.beldaren.remonlineowner.ui.filters.FilterStarsViewModel;
import com.beldaren.remonlineowner.ui.filters.FilterStarsViewModel_Factory;
import com.beldaren.remonlineowner.ui.login.LoginViewModel;
import com.beldaren.remonlineowner.ui.login.LoginViewModel_Factory;
import com.beldaren.remonlineowner.ui.no_access.NoAccessViewModel;
import com.beldaren.remonlineowner.ui.no_access.NoAccessViewModel_Factory;
import com.beldaren.remonlineowner.ui.rates.RatesViewModel;
import com.beldaren.remonlineowner.ui.rates.RatesViewModel_Factory;
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsViewModel;
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsViewModel_Factory;
import com.beldaren.remonlineowner.ui.report.ReportViewModel;
import com.beldaren.remonlineowner.ui.report.ReportViewModel_Factory;
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogViewModel;
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogViewModel_Factory;
import com.beldaren.remonlineowner.ui.report.filter.FilterReportViewModel;
import com.beldaren.remonlineowner.ui.report.filter.FilterReportViewModel_Factory;
import com.beldaren.remonlineowner.ui.settings.SettingsViewModel;
import com.beldaren.remonlineowner.ui.settings.SettingsViewModel_Factory;
import com.beldaren.remonlineowner.ui.settings.about.AboutViewModel;
import com.beldaren.remonlineowner.ui.settings.about.AboutViewModel_Factory;
import com.beldaren.remonlineowner.ui.settings.appearance.AppearanceViewModel;
import com.beldaren.remonlineowner.ui.settings.appearance.AppearanceViewModel_Factory;
import com.beldaren.remonlineowner.ui.settings.employees.EmployeesSettingsViewModel;
import com.beldaren.remonlineowner.ui.settings.employees.EmployeesSettingsViewModel_Factory;
import com.beldaren.remonlineowner.ui.settings.language.LanguageViewModel;
import com.beldaren.remonlineowner.ui.settings.language.LanguageViewModel_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

/**
 * Every instance keeps its own cached singletons, so two components built from the same modules
 * share no database, repository or settings source.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Each provider field is assigned once in initialize and not reassigned later. The fields
   * wrapped in DoubleCheck keep their first created object for the life of this component.
   */
  private Provider<FilterDataSource> filterDataSourceProvider;

  private Provider<FilterRepository> filterRepositoryProvider;

  /**
   * This is an interface-typed, cached view of filterDataSourceProvider. Only this view is handed
   * on to consumers.
   */
  private Provider<IFilterDataSource> bindFilterDataSourceProvider;

  private Provider<IFilterRepository> bindFilterRepositoryProvider;

  private Provider<LocalDataSource> localDataSourceProvider;

  private Provider<RemOnlineDataBase> provideRemOnlineDatabaseProvider;

  private Provider<Context> provideContextProvider;

  private Provider<ILocalDataSource> bindLocalDataSourceProvider;

  private Provider<RemAuthInterceptor> remAuthInterceptorProvider;

  private Provider<SettingsDataSource> settingsDataSourceProvider;

  private Provider<RemTokenService> provideRemTokenServiceProvider;

  private Provider<RemAuthenticator> remAuthenticatorProvider;

  private Provider<RemOnlineService> provideRemOnlineServiceProvider;

  private Provider<RemoteDataSource> remoteDataSourceProvider;

  private Provider<IRemoteDataSource> bindRemoteDataSourceProvider;

  private Provider<Repository> repositoryProvider;

  private Provider<IRepository> bindRepositoryProvider;

  private Provider<BaseViewModel> baseViewModelProvider;

  private Provider<MainViewModel> mainViewModelProvider;

  private Provider<LoginViewModel> loginViewModelProvider;

  private Provider<EmployeesViewModel> employeesViewModelProvider;

  private Provider<FilterUseCase> filterUseCaseProvider;

  private Provider<ReportViewModel> reportViewModelProvider;

  private Provider<NoAccessViewModel> noAccessViewModelProvider;

  private Provider<SettingsViewModel> settingsViewModelProvider;

  private Provider<CashBoxesViewModel> cashBoxesViewModelProvider;

  private Provider<ReviewsUseCase> reviewsUseCaseProvider;

  private Provider<RatesViewModel> ratesViewModelProvider;

  private Provider<FilterReviewsViewModel> filterReviewsViewModelProvider;

  private Provider<FilterReportViewModel> filterReportViewModelProvider;

  private Provider<FilterLocationsViewModel> filterLocationsViewModelProvider;

  private Provider<FilterStarsViewModel> filterStarsViewModelProvider;

  private Provider<FilterOrderTypesViewModel> filterOrderTypesViewModelProvider;

  private Provider<FilterCashBoxViewModel> filterCashBoxViewModelProvider;

  private Provider<CalendarDialogViewModel> calendarDialogViewModelProvider;

  private Provider<LanguageViewModel> languageViewModelProvider;

  private Provider<EmployeesSettingsViewModel> employeesSettingsViewModelProvider;

  private Provider<AboutViewModel> aboutViewModelProvider;

  private Provider<AppearanceViewModel> appearanceViewModelProvider;

  /**
   * The values are providers, not instances. A lookup by ViewModel class only creates the
   * ViewModel when get() is called on the provider it returns.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>>
      mapOfClassOfAndProviderOfViewModelProvider;

  private Provider<ViewModelFactory> viewModelFactoryProvider;

  /**
   * Only Builder.build calls this constructor, after it has checked that the context and Retrofit
   * modules are set.
   */
  private DaggerAppComponent(ContextModule contextModuleParam, RetrofitModule retrofitModuleParam,
      DataBaseModule dataBaseModuleParam) {

    initialize(contextModuleParam, retrofitModuleParam, dataBaseModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each provider must be assigned before it is passed to a later create call. Otherwise the later
   * factory would store a null field and fail with a NullPointerException on its first get(). The
   * raw casts let a provider of a concrete class stand in for its interface type or ViewModel,
   * which the generic types alone do not allow.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ContextModule contextModuleParam,
      final RetrofitModule retrofitModuleParam, final DataBaseModule dataBaseModuleParam) {
    // This provider has no cache, so every get() asks the ContextModule for the context again.
    this.provideContextProvider = ContextModule_ProvideContextFactory.create(contextModuleParam);
    // The database is opened lazily on the first get(), not during initialize. After that, the
    // same instance serves every local data source.
    this.provideRemOnlineDatabaseProvider = DoubleCheck.provider(
        DataBaseModule_ProvideRemOnlineDatabaseFactory.create(dataBaseModuleParam,
            provideContextProvider));
    this.localDataSourceProvider =
        LocalDataSource_Factory.create(provideRemOnlineDatabaseProvider);
    // The cache holds the LocalDataSource itself. Everything that depends on ILocalDataSource
    // therefore shares one instance, while localDataSourceProvider on its own would create a new
    // one each time.
    this.bindLocalDataSourceProvider = DoubleCheck.provider((Provider) localDataSourceProvider);
    // This one SettingsDataSource is shared by the interceptor, authenticator, remote source,
    // repository and most ViewModels. getSettingsDataSource returns the same object.
    this.settingsDataSourceProvider =
        DoubleCheck.provider(SettingsDataSource_Factory.create(provideContextProvider));
    // The interceptor has no cache, so the token service and the main service each get their own
    // RemAuthInterceptor. Both of those interceptors read the same settings source.
    this.remAuthInterceptorProvider = RemAuthInterceptor_Factory.create(settingsDataSourceProvider);
    // The token service is built from the interceptor alone. The authenticator below depends on
    // this token service, and the main service then depends on both the authenticator and the
    // interceptor.
    this.provideRemTokenServiceProvider = DoubleCheck.provider(
        RetrofitModule_ProvideRemTokenServiceFactory.create(retrofitModuleParam,
            remAuthInterceptorProvider));
    this.remAuthenticatorProvider =
        RemAuthenticator_Factory.create(settingsDataSourceProvider, provideRemTokenServiceProvider,
            provideContextProvider);
    // The main API service is cached. Its one get() pulls a single authenticator and a single
    // interceptor, and the service keeps them for the life of the component.
    this.provideRemOnlineServiceProvider = DoubleCheck.provider(
        RetrofitModule_ProvideRemOnlineServiceFactory.create(retrofitModuleParam,
            remAuthenticatorProvider, remAuthInterceptorProvider));
    this.remoteDataSourceProvider =
        RemoteDataSource_Factory.create(provideRemOnlineServiceProvider, settingsDataSourceProvider);
    // The cached binding makes every IRemoteDataSource consumer share one RemoteDataSource, which
    // wraps the cached main service and the settings source.
    this.bindRemoteDataSourceProvider = DoubleCheck.provider((Provider) remoteDataSourceProvider);
    this.filterDataSourceProvider = FilterDataSource_Factory.create(provideContextProvider);
    this.bindFilterDataSourceProvider = DoubleCheck.provider((Provider) filterDataSourceProvider);
    // The filter repository gets the cached IFilterDataSource. The cached binding on the next line
    // then lets FilterUseCase and Repository share one filter repository.
    this.filterRepositoryProvider = FilterRepository_Factory.create(bindFilterDataSourceProvider);
    this.bindFilterRepositoryProvider = DoubleCheck.provider((Provider) filterRepositoryProvider);
    // Unscoped; bindRepositoryProvider wraps it so every holder of that binding, BaseViewModel
    // too, shares one Repository.
    this.repositoryProvider =
        Repository_Factory.create(bindLocalDataSourceProvider, bindRemoteDataSourceProvider,
            (Provider) settingsDataSourceProvider, provideContextProvider,
            bindFilterRepositoryProvider);
    this.bindRepositoryProvider = DoubleCheck.provider((Provider) repositoryProvider);
    // The ViewModel providers have no cache, so each get() builds a new ViewModel. Every ViewModel
    // built this way still receives the shared repository and settings source.
    this.baseViewModelProvider =
        BaseViewModel_Factory.create((Provider) bindRepositoryProvider, (Provider) settingsDataSourceProvider);
    this.mainViewModelProvider =
        MainViewModel_Factory.create(bindRepositoryProvider, (Provider) settingsDataSourceProvider);
    this.loginViewModelProvider = LoginViewModel_Factory.create(bindRepositoryProvider,
        (Provider) settingsDataSourceProvider);
    this.employeesViewModelProvider = EmployeesViewModel_Factory.create(bindRepositoryProvider);
    // FilterUseCase has no cache, so each ViewModel that takes one receives its own instance.
    // Those instances share only the cached filter repository and Repository underneath.
    this.filterUseCaseProvider =
        FilterUseCase_Factory.create(bindFilterRepositoryProvider, bindRepositoryProvider);
    this.reportViewModelProvider =
        ReportViewModel_Factory.create(bindRepositoryProvider, filterUseCaseProvider);
    this.noAccessViewModelProvider = NoAccessViewModel_Factory.create(bindRepositoryProvider);
    this.settingsViewModelProvider =
        SettingsViewModel_Factory.create(settingsDataSourceProvider, bindRepositoryProvider,
            filterUseCaseProvider);
    this.cashBoxesViewModelProvider =
        CashBoxesViewModel_Factory.create(bindRepositoryProvider, filterUseCaseProvider);
    // ReviewsUseCase has no cache, so each RatesViewModel built gets a new one backed by the
    // shared repository.
    this.reviewsUseCaseProvider = ReviewsUseCase_Factory.create(bindRepositoryProvider);
    this.ratesViewModelProvider = RatesViewModel_Factory.create(reviewsUseCaseProvider,
        filterUseCaseProvider, bindRepositoryProvider);
    this.filterReviewsViewModelProvider = FilterReviewsViewModel_Factory.create(filterUseCaseProvider);
    this.filterReportViewModelProvider = FilterReportViewModel_Factory.create(filterUseCaseProvider);
    this.filterLocationsViewModelProvider =
        FilterLocationsViewModel_Factory.create(filterUseCaseProvider);
    this.filterStarsViewModelProvider = FilterStarsViewModel_Factory.create(filterUseCaseProvider);
    this.filterOrderTypesViewModelProvider =
        FilterOrderTypesViewModel_Factory.create(filterUseCaseProvider);
    this.filterCashBoxViewModelProvider =
        FilterCashBoxViewModel_Factory.create(filterUseCaseProvider, bindRepositoryProvider);
    this.calendarDialogViewModelProvider = CalendarDialogViewModel_Factory.create(filterUseCaseProvider);
    this.languageViewModelProvider =
        LanguageViewModel_Factory.create(bindRepositoryProvider, (Provider) settingsDataSourceProvider);
    this.employeesSettingsViewModelProvider =
        EmployeesSettingsViewModel_Factory.create(bindRepositoryProvider,
            (Provider) settingsDataSourceProvider);
    this.aboutViewModelProvider =
        AboutViewModel_Factory.create(bindRepositoryProvider, (Provider) settingsDataSourceProvider);
    this.appearanceViewModelProvider =
        AppearanceViewModel_Factory.create(bindRepositoryProvider, (Provider) settingsDataSourceProvider);
    // The capacity of 20 matches the twenty put calls below. A ViewModel only becomes available
    // through the factory once it has both a provider above and an entry here.
    this.mapOfClassOfAndProviderOfViewModelProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(20)
        .put(BaseViewModel.class, (Provider) baseViewModelProvider)
        .put(MainViewModel.class, (Provider) mainViewModelProvider)
        .put(LoginViewModel.class, (Provider) loginViewModelProvider)
        .put(EmployeesViewModel.class, (Provider) employeesViewModelProvider)
        .put(ReportViewModel.class, (Provider) reportViewModelProvider)
        .put(NoAccessViewModel.class, (Provider) noAccessViewModelProvider)
        .put(SettingsViewModel.class, (Provider) settingsViewModelProvider)
        .put(CashBoxesViewModel.class, (Provider) cashBoxesViewModelProvider)
        .put(RatesViewModel.class, (Provider) ratesViewModelProvider)
        .put(FilterReviewsViewModel.class, (Provider) filterReviewsViewModelProvider)
        .put(FilterReportViewModel.class, (Provider) filterReportViewModelProvider)
        .put(FilterLocationsViewModel.class, (Provider) filterLocationsViewModelProvider)
        .put(FilterStarsViewModel.class, (Provider) filterStarsViewModelProvider)
        .put(FilterOrderTypesViewModel.class, (Provider) filterOrderTypesViewModelProvider)
        .put(FilterCashBoxViewModel.class, (Provider) filterCashBoxViewModelProvider)
        .put(CalendarDialogViewModel.class, (Provider) calendarDialogViewModelProvider)
        .put(LanguageViewModel.class, (Provider) languageViewModelProvider)
        .put(EmployeesSettingsViewModel.class, (Provider) employeesSettingsViewModelProvider)
        .put(AboutViewModel.class, (Provider) aboutViewModelProvider)
        .put(AppearanceViewModel.class, (Provider) appearanceViewModelProvider)
        .build();
    // The factory is cached, so every getFactory call returns the same object, and that object
    // holds the same provider map.
    this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
  }

  /**
   * The first call creates the ViewModelFactory. Later calls return that same factory.
   */
  @Override
  public ViewModelProvider.Factory getFactory() {
    return viewModelFactoryProvider.get();
  }

  /**
   * Returns the component's single SettingsDataSource and creates it with the context on the first
   * call.
   */
  @Override
  public ISettingsDataSource getSettingsDataSource() {
    return settingsDataSourceProvider.get();
  }

  /**
   * The first call builds the whole chain behind the repository. That chain covers the local
   * source and database, the remote source with both network services, and the filter repository.
   * Later calls return the same Repository.
   */
  @Override
  public IRepository getRepository() {
    return bindRepositoryProvider.get();
  }

  /**
   * Each setter rejects null at once with a NullPointerException and returns the builder, so calls
   * can be chained in any order before build().
   */
  public static final class Builder {
    private ContextModule contextModule;

    private RetrofitModule retrofitModule;

    private DataBaseModule dataBaseModule;

    private Builder() {
    }

    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public Builder retrofitModule(RetrofitModule retrofitModule) {
      this.retrofitModule = Preconditions.checkNotNull(retrofitModule);
      return this;
    }

    public Builder dataBaseModule(DataBaseModule dataBaseModule) {
      this.dataBaseModule = Preconditions.checkNotNull(dataBaseModule);
      return this;
    }

    public AppComponent build() {
      // checkBuilderRequirement throws IllegalStateException naming the missing module, so a
      // component is never built without context and Retrofit modules.
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      Preconditions.checkBuilderRequirement(retrofitModule, RetrofitModule.class);
      // The database module is optional. The default instance is stored on the builder, so a
      // second build() from the same builder reuses it.
      if (dataBaseModule == null) {
        this.dataBaseModule = new DataBaseModule();
      }
      // Each call produces a separate component whose cached objects are created fresh on first
      // use.
      return new DaggerAppComponent(contextModule, retrofitModule, dataBaseModule);
    }
  }
}
