package com.ralmevex.me.test;

import android.util.Log;

/**
 * Reports a state that should not happen. It is built where the check fails and not thrown, so
 * it logs its message itself.
 */
public class MyException extends Exception {

    public MyException(String msg) {
        super(msg);
        // Logged on construction, so an instance that is never thrown still leaves a record.
        Log.e("MyException", msg);
    }
}
