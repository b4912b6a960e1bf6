/*
 * Turns each context-module operation into an explicit intent for ContextModuleService that
 * carries one ACTION_* constant from ContextModuleConstants, and hands it to Android's service
 * system. The methods return nothing, so whatever the service produces has to reach the caller by
 * some other route. Every method builds its intent from the Context stored by the constructor.
 */
package com.belvalix.SenseIDStudy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextVerificationModule extends ContextModule {
    /**
     * This Context is used as the package source for every intent, so it must be non-null before
     * any method is called.
     */
    public Context mContext;

    public ContextVerificationModule(Context context) {
        mContext = context;
    }

    @Override
    public void startContextModule() {
        Intent contextModuleIntent = new Intent(mContext, ContextModuleService.class);
        contextModuleIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_START);

        // From API 26, a service started with startForegroundService has to call startForeground
        // shortly afterwards, or the system stops it. On older versions plain startService is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(contextModuleIntent);
        } else {
            mContext.startService(contextModuleIntent);
        }
    }

    @Override
    public void stopContextModule() {

        // Stopping is also requested by starting the service with a STOP action, so the service
        // itself handles its own shutdown.
        Intent contextModuleIntent = new Intent(mContext, ContextModuleService.class);
        contextModuleIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_STOP);
        mContext.startService(contextModuleIntent);


    }

    @Override
    public void clearContextData() {

        Intent contextModuleIntent = new Intent(mContext, ContextModuleService.class);
        contextModuleIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_CLEARDATA);
        mContext.startService(contextModuleIntent);


    }

    public void uploadContextData() {

        Intent contextModuleIntent = new Intent(mContext, ContextModuleService.class);
        contextModuleIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_FTP_CONTEXTDATA_USERREQUEST);
        mContext.startService(contextModuleIntent);


    }

    @Override
    public void rebuildContextProfile() {

        Intent profileBuildIntent = new Intent(mContext, ContextModuleService.class);
        profileBuildIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_BUILD_PROFILE);
        mContext.startService(profileBuildIntent);


    }

    @Override
    public void updateContextProfile() {

        Intent profileBuildIntent = new Intent(mContext, ContextModuleService.class);
        // This method has the same shape as rebuildContextProfile, but it sends UPDATE_PROFILE
        // instead of BUILD_PROFILE.
        profileBuildIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_UPDATE_PROFILE);
        mContext.startService(profileBuildIntent);


    }

    @Override
    public void getContextVerificationScore() {

        Intent getVerificationScoreIntent = new Intent(mContext, ContextModuleService.class);
        getVerificationScoreIntent.setAction(ContextModuleConstants.ACTION_CONTEXT_MODULE_GET_VERIFICATION_SCORE);
        mContext.startService(getVerificationScoreIntent);


    }
}
