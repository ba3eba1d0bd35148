package com.fenvirel.taxicom423.driver.sync;

public class SyncConstants {

    /* The authority for the sync adapter's content provider */
    public static final String AUTHORITY = "com.fenvirel.taxicom423.driver.sync.SyncProvider";
    /* An account type, in the form of a domain name */
    public static final String ACCOUNT_TYPE = "com.fenvirel.taxicom423.driver";

    /**
     * Derived from ACCOUNT_TYPE, giving "com.fenvirel.taxicom423.driver.tokentype".
     */
    public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE + ".tokentype";
}
