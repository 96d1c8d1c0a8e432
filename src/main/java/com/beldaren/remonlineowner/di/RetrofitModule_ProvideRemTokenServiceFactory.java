package com.beldaren.remonlineowner.di;

import com.beldaren.remonlineowner.model.sources.remote.RemAuthInterceptor;
import com.beldaren.remonlineowner.model.sources.remote.RemTokenService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Each get() pulls a fresh interceptor and builds a new token service. The component's
 * DoubleCheck wrapper limits this to one build per component.
 */
public final class RetrofitModule_ProvideRemTokenServiceFactory implements Factory<RemTokenService> {
  private final RetrofitModule module;

  private final Provider<RemAuthInterceptor> remAuthInterceptorProvider;

  public RetrofitModule_ProvideRemTokenServiceFactory(RetrofitModule module,
      Provider<RemAuthInterceptor> remAuthInterceptorProvider) {
    this.module = module;
    this.remAuthInterceptorProvider = remAuthInterceptorProvider;
  }

  @Override
  public RemTokenService get() {
    return provideRemTokenService(module, remAuthInterceptorProvider.get());
  }

  public static RetrofitModule_ProvideRemTokenServiceFactory create(RetrofitModule module,
      Provider<RemAuthInterceptor> remAuthInterceptorProvider) {
    return new RetrofitModule_ProvideRemTokenServiceFactory(module, remAuthInterceptorProvider);
  }

  /**
   * A null result from the module method throws NullPointerException instead of being passed on.
   */
  public static RemTokenService provideRemTokenService(RetrofitModule instance,
      RemAuthInterceptor remAuthInterceptor) {
    return Preconditions.checkNotNullFromProvides(instance.provideRemTokenService(remAuthInterceptor));
  }
}
