/*
 * Returns a value computed from an annotation and a class.
 */
package org.cyreto.genesis;

import java.lang.annotation.Annotation;

public interface ValueSupplier<T extends Annotation, U> {

    public U getValue(T annotation, Class<?> instanceClass);

}
