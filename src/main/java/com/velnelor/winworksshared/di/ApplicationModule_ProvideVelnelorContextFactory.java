package com.velnelor.winworksshared.di;

import javax.inject.Provider;

import android.content.Context;

import com.velnelor.winworksshared.main.VelnelorContext;

/**
 * Supplies VelnelorContext from the module; each get() builds a new result with a freshly fetched
 * context.
 */
public final class ApplicationModule_ProvideVelnelorContextFactory implements Provider<VelnelorContext> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideVelnelorContextFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public VelnelorContext get() {
    return provideVelnelorContext(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideVelnelorContextFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideVelnelorContextFactory(module, contextProvider);
  }

  public static VelnelorContext provideVelnelorContext(ApplicationModule instance,
      Context context) {
    VelnelorContext velnelorContext = instance.provideVelnelorContext(context);
    // A null from the module is rejected immediately instead of reaching whoever injects
    // VelnelorContext.
    if (velnelorContext == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return velnelorContext;
  }
}
