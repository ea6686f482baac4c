/*
 * Checked exception for an unknown user group or a missing module resource; each constructor just
 * forwards message and cause to Exception.
 */
package edu.washington.biostr.sig.dxq.exception;

public class UserGroupException  extends Exception{

    public UserGroupException() {
        super();
    }

    public UserGroupException(String message) {
        super(message);
    }

    public UserGroupException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserGroupException(Throwable cause) {
        super(cause);
    }
}
