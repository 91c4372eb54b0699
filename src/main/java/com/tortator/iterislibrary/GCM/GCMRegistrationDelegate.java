package com.tortator.iterislibrary.GCM;

/**
 * getSenderID is called on a background thread; tokenLoaded may be too.
 */
public interface GCMRegistrationDelegate {
    /*
        Whenever a token is successfully loaded, either from preferences or a new registration,
        fire a callback through this delegate with the regisration ID.
    */
    public void tokenLoaded(String registrationID);


    /*
        Supply the senderID from console.developers.google.com to the manager
    */
    public String getSenderID();
}
