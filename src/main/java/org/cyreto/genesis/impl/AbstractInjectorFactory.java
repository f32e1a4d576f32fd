/*
 * Keeps a list of registered modules and lazily builds an injector from them, discarding the
 * cached injector on every registration change so the next getInjector creates a new one. The
 * injector asks the factory for its modules only when it runs setup. The factory first adds each
 * registered module's dependencies unless a registered module of the same class or a subclass
 * already covers them. It then drops any module whose class is a superclass of another listed
 * module's class and sorts the rest by ascending ranking.
 */
package org.cyreto.genesis.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyreto.genesis.Injector;
import org.cyreto.genesis.InjectorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injector instance factory. The factory supports dynamic module registration and creates the injector instance based on the registered modules.
 */
public class AbstractInjectorFactory implements InjectorFactory {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(AbstractInjectorFactory.class);

    /** Registered modules. */
    protected final List<org.cyreto.genesis.Module> registeredModules = new ArrayList<org.cyreto.genesis.Module>();

    /**
     * Cached injector, reset to null by every registration change.
     */
    private Injector instance;

    /**
     * True only inside registerModules, so a batch triggers a single update at the end instead of
     * one per module.
     */
    private boolean bulkRegistration = false;

    /**
     * Registers an anonymous AbstractModule subclass with no overrides, so the list is never empty
     * from the start.
     */
    public AbstractInjectorFactory() {
        registerModule(new AbstractModule() {
        });
    }


    /**
     * A null array registers nothing but still resets the injector.
     */
    public void registerModules(org.cyreto.genesis.Module... modules) {
        if (modules != null) {
            this.bulkRegistration = true;
            for (org.cyreto.genesis.Module module : modules) {
                registerModule(module);
            }
            this.bulkRegistration = false;
        }
        updateInjector();
    }

    /**
     * The list allows the same module to be registered twice.
     */
    public void registerModule(org.cyreto.genesis.Module module) {
        synchronized (registeredModules) {
            logger.debug("register module: {}", module.getClass().getCanonicalName());
            registeredModules.add(module);
            if (!bulkRegistration) {
                updateInjector();
            }
        }
    }

    /**
     * List.remove drops only the first occurrence equal to the given module.
     */
    public void unregisterModule(org.cyreto.genesis.Module module) {
        synchronized (registeredModules) {
            logger.debug("unregister module: {}", module.getClass().getCanonicalName());
            registeredModules.remove(module);
            updateInjector();
        }
    }

    /**
     * The injector reads the module list through the factory when it first runs setup, not at this
     * point.
     */
    @Override
    public Injector getInjector() {
        if (instance == null) {
            instance = new AbstractInjector() {
                @Override
                public org.cyreto.genesis.Module[] getConfiguredModules() {
                    return AbstractInjectorFactory.this.getConfiguredModules();
                }
            };
        }
        return instance;
    }

    /**
     * Injectors already handed out are not changed; one that has not yet run setup will read the
     * module list current at that time.
     */
    protected void updateInjector() {
        logger.debug("updateInjector");
        instance = null;
    }

    /**
     * Steps run in a fixed order: dependencies are added before filtering so that a registered
     * subclass can displace them, and sorting comes last. Collections.sort is stable, so modules
     * with equal ranking keep the order produced by the earlier steps.
     */
    protected org.cyreto.genesis.Module[] getConfiguredModules() {
        synchronized (registeredModules) {
            // add dependency modules
            List<org.cyreto.genesis.Module> allModules = allModules();
            // filter overridden modules
            List<org.cyreto.genesis.Module> filteredModules = filterModules(allModules);
            // and sort the result
            sortModules(filteredModules);
            for (org.cyreto.genesis.Module filteredModule : filteredModules) {
                logger.debug("filtered module: {} (ranking={})", filteredModule.getClass().getCanonicalName(), filteredModule.getRanking());
            }
            // convert to an array
            return filteredModules.toArray(new org.cyreto.genesis.Module[filteredModules.size()]);
        }
    }

    /**
     * Get all registered modules including their dependencies that are not extended by a registered module.
     *
     * @return list of the dependency modules followed by the registered modules
     */
    protected List<org.cyreto.genesis.Module> allModules() {
        // The set removes duplicate dependencies by equals, but its iteration order, and therefore
        // the order of dependencies in the result, is not defined.
        Set<org.cyreto.genesis.Module> additionalDependencies = new HashSet<org.cyreto.genesis.Module>();
        for (org.cyreto.genesis.Module module : registeredModules) {
            if (module.getDependencies() != null) {
                for (org.cyreto.genesis.Module dependencyModule : module.getDependencies()) {
                    boolean isExtendedByAnotherModule = false;
                    for (org.cyreto.genesis.Module aModule : registeredModules) {
                        // A dependency of class BaseModule is skipped when some registered module
                        // is a BaseModule or an instance of one of its subclasses.
                        if (dependencyModule.getClass().isInstance(aModule)) {
                            isExtendedByAnotherModule = true;
                            break;
                        }
                    }
                    if (!isExtendedByAnotherModule) {
                        additionalDependencies.add(dependencyModule);
                    }
                }
            }
        }

        List<org.cyreto.genesis.Module> allModules = new ArrayList<org.cyreto.genesis.Module>();
        allModules.addAll(additionalDependencies);
        allModules.addAll(registeredModules);
        return allModules;
    }

    /**
     * filter overriden modules.
     *
     * @param modules the modules to filter
     * @return the modules that are not extended by another module of the list
     */
    protected List<org.cyreto.genesis.Module> filterModules(List<org.cyreto.genesis.Module> modules) {
        List<org.cyreto.genesis.Module> filteredModules = new ArrayList<org.cyreto.genesis.Module>();
        for (org.cyreto.genesis.Module module : modules) {
            boolean isExtendedByAnotherModule = false;
            for (org.cyreto.genesis.Module anotherModule : modules) {
                // For example, with BaseModule and a SubModule that extends it, only SubModule is
                // kept; two modules of exactly the same class are both kept.
                if ((module.getClass() != anotherModule.getClass()) && (module.getClass().isInstance(anotherModule))) {
                    isExtendedByAnotherModule = true;
                    break;
                }
            }
            if (!isExtendedByAnotherModule) {
                filteredModules.add(module);
            }
        }
        return filteredModules;
    }

    /**
     * sort modules by ranking.
     *
     * @param modules the modules to sort
     */
    protected void sortModules(List<org.cyreto.genesis.Module> modules) {
        // Lower ranking comes first. Comparing with less-than and greater-than avoids the overflow
        // that subtracting two rankings could cause.
        Collections.sort(modules, new Comparator<org.cyreto.genesis.Module>() {
            @Override
            public int compare(org.cyreto.genesis.Module m1, org.cyreto.genesis.Module m2) {
                if (m1.getRanking() < m2.getRanking()) {
                    return -1;
                } else if (m1.getRanking() > m2.getRanking()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }
}
