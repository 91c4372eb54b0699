package com.tortator.iterislibrary.clearpath;

/**
 * Supplies Registration with the account, the service's URLs and cookie names, and hears when
 * registration has completed. The URLs are absolute; getPathLogin is a path under
 * getCookieBase, formatted with the user name and the password.
 */
public interface RegistrationDelegate {
    public String getCookieName();

    public String getCookieBase();

    public String getCookieProof();

    public String getPathLogin();

    public String getUsername();

    public String getPassword();

    public String getDestination();

    public String getValidFullname();

    public String getOrganization();

    public String getGroupName();

    public String getMethodProxyID();

    public String getSenderID();

    public String getTimezoneID();

    public String getTemplateID();

    public String getUserhashURL();

    public String getLocationURL();

    public String getStaticURL();

    public String getUserURL();

    public String getMethodsURL();

    public String getDeliveriesURL(String methodID);

    public void registrationCompleted();
}
