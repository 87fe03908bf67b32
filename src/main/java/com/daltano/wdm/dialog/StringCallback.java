/*
 * Single-method callback that hands one string result to its receiver.
 */
package com.daltano.wdm.dialog;

public interface StringCallback {

    void onResult(String input);

}
