/*
 * Supplies the main RemOnlineService by getting an authenticator and an interceptor from their
 * providers and passing both to RetrofitModule.provideRemOnlineService. The component wraps this
 * factory in DoubleCheck, so the service and the two objects it is built from are resolved once
 * per component.
 */
package com.beldaren.remonlineowner.di;

import com.beldaren.remonlineowner.model.sources.remote.RemAuthInterceptor;
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator;
import com.beldaren.remonlineowner.model.sources.remote.RemOnlineService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RetrofitModule_ProvideRemOnlineServiceFactory implements Factory<RemOnlineService> {
  private final RetrofitModule module;

  private final Provider<RemAuthenticator> remAuthenticatorProvider;

  private final Provider<RemAuthInterceptor> remAuthInterceptorProvider;

  public RetrofitModule_ProvideRemOnlineServiceFactory(RetrofitModule module,
      Provider<RemAuthenticator> remAuthenticatorProvider,
      Provider<RemAuthInterceptor> remAuthInterceptorProvider) {
    this.module = module;
    this.remAuthenticatorProvider = remAuthenticatorProvider;
    this.remAuthInterceptorProvider = remAuthInterceptorProvider;
  }

  @Override
  public RemOnlineService get() {
    // Both providers have no cache in the component, so each get() here would build a new
    // authenticator and interceptor. The authenticator is passed first, then the interceptor.
    return provideRemOnlineService(module, remAuthenticatorProvider.get(), remAuthInterceptorProvider.get());
  }

  public static RetrofitModule_ProvideRemOnlineServiceFactory create(RetrofitModule module,
      Provider<RemAuthenticator> remAuthenticatorProvider,
      Provider<RemAuthInterceptor> remAuthInterceptorProvider) {
    return new RetrofitModule_ProvideRemOnlineServiceFactory(module, remAuthenticatorProvider, remAuthInterceptorProvider);
  }

  /**
   * This static form lets the module method be called without a factory instance. A null result
   * from the module becomes a NullPointerException instead of being returned.
   */
  public static RemOnlineService provideRemOnlineService(RetrofitModule instance,
      RemAuthenticator remAuthenticator, RemAuthInterceptor remAuthInterceptor) {
    return Preconditions.checkNotNullFromProvides(instance.provideRemOnlineService(remAuthenticator, remAuthInterceptor));
  }
}
