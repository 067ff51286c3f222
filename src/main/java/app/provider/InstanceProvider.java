/*
 * Supplier whose create returns a new Session on every call, shared through InstanceHolder.
 */
package app.provider;

import z7.Supplier;

public final class InstanceProvider implements Supplier {

    public static InstanceProvider getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public final Object create() {
        return new Session();
    }
}
