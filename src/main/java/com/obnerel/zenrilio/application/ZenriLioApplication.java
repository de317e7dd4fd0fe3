/*
 * Application subclass that keeps a static reference to itself from onCreate and supplies the
 * service host and endpoint, each overridable by a system property.
 */
package com.obnerel.zenrilio.application;

import android.app.Application;

public class ZenriLioApplication extends Application {
	
	private String endpoint = "";

    private static ZenriLioApplication instance;

    private static final String host = "203.0.113.10";
    
    public String getHost() {
		return System.getProperty("zenrilio.host", host);
	}
    
    public static ZenriLioApplication getInstance(){
        return instance;
    }
    
    public String getEndpoint(){
    	// Resolved once and cached; the default is non-empty, so later calls skip the lookup.
    	if(this.endpoint.equals("")){
    		endpoint = System.getProperty("zenrilio.endpoint", "https://www.service.example/app/AppService.svc/");
    	}
    	return this.endpoint;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

}
