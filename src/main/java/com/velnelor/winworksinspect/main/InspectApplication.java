/*
 * Sets up the inspection app: after the base context set-up succeeds, it installs an
 * InspectContext tagged with the id INS as the shared context, and it supplies the intent action
 * the base class asks for when sending logs.
 */
package com.velnelor.winworksinspect.main;

import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.main.VelnelorApplication;

public class InspectApplication extends VelnelorApplication {
    private static final String appId = "INS";

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
	public boolean initContext() {
		if ( super.initContext() ) {

            ContextHolder.initialize( new InspectContext( getApplicationContext(), appId ) );
		}

		return false;
	}

    @Override
    protected String getIntentLogActivityName() {
        return "com.velnelor.winworksshared.main.SEND_LOG_INSPECT";
    }

}
