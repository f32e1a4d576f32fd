/*
 * Checks DefaultInjectorFactory: it keeps one injector until the registered modules change, builds
 * from registered modules and their dependencies, loses a binding when its module is unregistered,
 * and chooses between modules binding the same class by extension and by ranking. Shop is an
 * interface, so without a binding it can not be created.
 */
package org.cyreto.genesis;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.impl.AbstractModule;
import org.cyreto.genesis.impl.DefaultInjectorFactory;
import org.cyreto.genesis.impl.DefaultModule;
import org.junit.jupiter.api.Test;

public class InjectorFactoryTest {

    interface Shop {
    }

    static class CheapShop implements Shop {
    }

    static class DearShop implements Shop {
    }

    static class CheapModule extends AbstractModule {
        @Override
        public void configure() {
            super.configure();
            bind(Shop.class).to(CheapShop.class);
        }
    }

    /**
     * Calls CheapModule.configure() first, so Shop is bound to CheapShop and then rebound to
     * DearShop within one module.
     */
    static class DearModule extends CheapModule {
        @Override
        public void configure() {
            super.configure();
            bind(Shop.class).to(DearShop.class);
        }
    }

    /**
     * Binds nothing itself; Shop resolves only through the CheapModule added as a dependency.
     */
    static class DependentModule extends AbstractModule {
        DependentModule() {
            addDependency(new CheapModule());
        }
    }

    @Test
    public void buildsInjectorFromRegisteredModules() {
        DefaultInjectorFactory factory = new DefaultInjectorFactory();
        Injector first = factory.getInjector();
        assertSame(first, factory.getInjector());
        CheapModule cheap = new CheapModule();
        factory.registerModule(cheap);
        // Registering a module replaces the cached injector; unchanged registrations gave the same
        // one twice.
        assertNotSame(first, factory.getInjector());
        assertInstanceOf(CheapShop.class, factory.getInjector().getInstance(Shop.class));
        factory.unregisterModule(cheap);
        // With the only Shop binding unregistered, getInstance throws.
        assertThrows(GenesisException.class, () -> factory.getInjector().getInstance(Shop.class));
        factory.registerModules(new DependentModule());
        assertInstanceOf(CheapShop.class, factory.getInjector().getInstance(Shop.class));
        assertSame(DefaultModule.getInstance(), DefaultModule.getInstance());
        DefaultInjectorFactory twoDependents = new DefaultInjectorFactory();
        // The anonymous subclass is a different class, yet both bring in a CheapModule and Shop
        // still gives CheapShop.
        twoDependents.registerModules(new DependentModule(), new DependentModule() {
        });
        assertInstanceOf(CheapShop.class, twoDependents.getInjector().getInstance(Shop.class));
    }

    @Test
    public void leavesOutExtendedModulesAndOrdersByRanking() {
        CheapModule cheap = new CheapModule();
        cheap.setRanking(5);
        DefaultInjectorFactory factory = new DefaultInjectorFactory();
        factory.registerModules(cheap, new DependentModule());
        assertInstanceOf(CheapShop.class, factory.getInjector().getInstance(Shop.class));
        // DearModule extends CheapModule; the test expects its DearShop binding to win over the
        // registered CheapModule instances.
        factory.registerModule(new DearModule());
        assertInstanceOf(DearShop.class, factory.getInjector().getInstance(Shop.class));

        AbstractModule dear = new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                bind(Shop.class).to(DearShop.class);
            }
        };
        // dear is registered first with ranking 9 against cheap's 5, and the test expects its
        // DearShop.
        dear.setRanking(9);
        DefaultInjectorFactory ranked = new DefaultInjectorFactory();
        ranked.registerModules(dear, cheap);
        assertInstanceOf(DearShop.class, ranked.getInjector().getInstance(Shop.class));
    }

}
