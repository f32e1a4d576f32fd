/*
 * Memberless annotation whose class ScopeContext passes as the scope of seeded suppliers.
 */
package org.cyreto.genesis.impl.scope;

public @interface NoScope {

}
