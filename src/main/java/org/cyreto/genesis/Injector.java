/*
 * Contract for injecting members into an existing object, obtaining instances by class or class
 * name, and resolving the implementation class used for a type.
 */
package org.cyreto.genesis;

public interface Injector {

    public abstract void injectMembers(Object target);

    @SuppressWarnings("unchecked")
    public abstract <T> T getInstance(Class<T> injectedClass);

    public abstract <T> T getInstance(String injectedClassName);

    @SuppressWarnings("unchecked")
    public abstract <T> Class<? extends T> getImplementationClass(Class<T> injectedClass);

    @SuppressWarnings({"unchecked"})
    public abstract <T> Class<? extends T> getImplementationClass(String injectedClassName);

}
