/*
 * Checked exception that just passes a message to Exception.
 */
package com.fenvirel.taxicom423.driver.sync;

public class SinInternetException extends Exception {

    public SinInternetException(String msg) {
        super(msg);
    }

}
