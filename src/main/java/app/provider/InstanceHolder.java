/*
 * Holds the one InstanceProvider, created at class load, for shared access.
 */
package app.provider;

abstract class InstanceHolder {
    private static final InstanceProvider instance = new InstanceProvider();

    static InstanceProvider getInstance() {
        return instance;
    }
}
