package com.belvalix.SenseIDStudy;

/**
 * The requests an app can make of the context module. ContextVerificationModule passes each one on
 * to ContextModuleService.
 */
public abstract class ContextModule {

    public abstract void startContextModule();

    public abstract void stopContextModule();

    public abstract void clearContextData();

    public abstract void rebuildContextProfile();

    public abstract void updateContextProfile();

    public abstract void getContextVerificationScore();
}
