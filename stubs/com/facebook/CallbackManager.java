// Stand-in for the Facebook SDK's CallbackManager: holds the callbacks that a dialog answers.
package com.facebook;

/**
 * The Facebook SDK's interface declares onActivityResult, which this one leaves out.
 */
public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
