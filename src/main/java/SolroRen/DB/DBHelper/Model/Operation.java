/*
 * A Callable carrying positional arguments in params, which a runner may overwrite before invoking
 * call(); handleException logs at error level.
 */
package SolroRen.DB.DBHelper.Model;

import SolroRen.DB.Debugger;

import java.util.concurrent.Callable;

public abstract class Operation<T> implements Callable<T> {
    // parameter for DBHelper
    public Object[] params;

    public Operation(Object... args) {
        this.params = args;
    }

    // logs exceptions raised by the callback
    public void handleException(Exception ex) {
        Debugger.LogFactory.error("Exception from callback ", ex);
    }
}
