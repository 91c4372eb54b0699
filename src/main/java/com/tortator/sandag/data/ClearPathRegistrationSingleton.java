/*
 * Drives push registration and then ClearPath account setup. start() registers this object as
 * delegate with both managers and asks GCM for a token. The token arrives in tokenLoaded, which
 * stores it and starts ClearPath. The other methods supply the account credentials and service
 * URLs that Registration queries. The password and username are derived from the stored token, so
 * they are meaningful only after tokenLoaded has run.
 */
package com.tortator.sandag.data;

import android.app.Activity;

import com.tortator.iterislibrary.GCM.GCMRegistrationDelegate;
import com.tortator.iterislibrary.GCM.GCMRegistrationManager;
import com.tortator.iterislibrary.Utility.SHA1;
import com.tortator.iterislibrary.clearpath.ClearpathReadyDelegate;
import com.tortator.iterislibrary.clearpath.Registration;
import com.tortator.iterislibrary.clearpath.RegistrationDelegate;
import com.tortator.sandag.R;

public class ClearPathRegistrationSingleton implements GCMRegistrationDelegate, RegistrationDelegate{
	
	private String token;
	
    private static ClearPathRegistrationSingleton instance = null;
    
    /**
     * Static and overwritten on every getInstance call, so all delegate calls use the most
     * recently passed activity.
     */
    private static Activity lastContext;
    
    /**
     * Relies on lastContext, so getInstance must have been called first.
     */
    public void setClearPathReadyDelegate(ClearpathReadyDelegate delegate) {
    	Registration.getInstance(lastContext).setClearpathReadyDelegate(delegate);
    }

    protected ClearPathRegistrationSingleton() 
    {
        
    }
    /**
     * Creates the instance lazily on first call; later calls only replace lastContext.
     */
    public static ClearPathRegistrationSingleton getInstance(Activity context) {
       if(instance == null) {
          instance = new ClearPathRegistrationSingleton();
       }
       lastContext = context;
       return instance;
    }
    
	
	/**
	 * Delegates are set before doRegistration so that the token callback has a receiver.
	 */
	public void start(){
		Registration.getInstance(lastContext).setRegistrationDelegate(this);
		GCMRegistrationManager.getInstance(lastContext).setDelegate(this);
		GCMRegistrationManager.getInstance(lastContext).doRegistration();
	}


	@Override
	public void tokenLoaded(String registrationToken) {
		// Must be stored before startClearPath, since the credential getters hash this field.
		token = registrationToken;
		Registration.getInstance( lastContext).startClearPath(token);
	}


	@Override
	public String getCookieName() {
		return "AUTH_MERIDIAN";
	}

	// the domain root of the clearpath service
	
	private static final String COOKIE_BASE = "https://alerts-api.example";

	@Override
	public String getCookieBase() {
		return COOKIE_BASE;
	}

	// a name that exists in the cookie jar for the domain
	
	@Override
	public String getCookieProof() {
		return "username";
	}

	@Override
	public String getOrganization() {
		return REGISTER_VALID_ORGANIZATION;
	}

	// login path, formatted with username and password
	
	private static final String PATH_LOGIN = "/login/?username=%s&password=%s&action_login=1&stay_in=1";

	@Override
	public String getPathLogin() {
		return PATH_LOGIN;
	}
	@Override
	public String getUsername()
	{
		// The username is SHA1 of the password, so it is SHA1 applied twice to the token.
		return SHA1.SHA1(getPassword());
	}

	@Override
	public String getDestination() {
		// Same value as getUsername.
		return getUsername();
	}

	@Override
	public String getPassword()
	{
		return SHA1.SHA1(token);
	}

	private static final String REGISTER_VALID_FULLNAME = "Example Auto-Add Push User";
	private static final String REGISTER_VALID_ORGANIZATION = "ExampleOrg511";

	@Override
	public String getValidFullname() {
		return REGISTER_VALID_FULLNAME;
	}

	// our clearpath group
	
	@Override
	public String getGroupName() {
		return "safetravelusa.sandag-cp511";
	}

	// a method activation proxy id
	
	@Override
	public String getMethodProxyID() {
		return "115";
	}

	// the GCM sender ID
	
	@Override
	public String getSenderID() {
		return lastContext.getString(R.string.gcm_project_number);
	}

	// the time-zone ID for this user
	
	@Override
	public String getTimezoneID() {
		return "11";
	}

	// the template ID
	
	@Override
	public String getTemplateID() {
		return "65";
	}

	// user hash lookup path
	
	private static final String PATH_USERHASH = "/user/";

	@Override
	public String getUserhashURL() {
		return COOKIE_BASE+PATH_USERHASH;
	}

	private static final String PATH_LOCATION = "/template/%s/location/";

	@Override
	public String getLocationURL() {
		// Yields COOKIE_BASE followed by "/template/safetravelusa.sandag-cp511/location/"; the
		// static and user URLs are built the same way from getGroupName.
		return COOKIE_BASE + String.format(PATH_LOCATION, getGroupName());
	}

	private static final String PATH_STATIC = "/template/%s/";

	@Override
	public String getStaticURL() { 
		return COOKIE_BASE + String.format(PATH_STATIC, getGroupName());
	}

	private static final String PATH_USER = "/template/%s/user";

	@Override
	public String getUserURL() {
		return COOKIE_BASE + String.format(PATH_USER, getGroupName());
	}

	private static final String PATH_METHOD = "/method/";

	@Override
	public String getMethodsURL() {
		return COOKIE_BASE+PATH_METHOD;
	}

	private static final String PATH_DELIVERIES = "/method/%s/delivery/";

	@Override
	public String getDeliveriesURL(String methodID) {
		// For methodID "7" this gives COOKIE_BASE followed by "/method/7/delivery/".
		return COOKIE_BASE+String.format(PATH_DELIVERIES, methodID);
	}

	@Override
	public void registrationCompleted() {
		
	}
}
