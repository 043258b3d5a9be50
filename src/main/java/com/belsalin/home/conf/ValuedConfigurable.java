/*
 * Base for configuration entries that hold one typed value, read and replaced through get and set.
 */
package com.belsalin.home.conf;

public abstract class ValuedConfigurable<V> extends Configurable
{
    public ValuedConfigurable(ConfigurableContainer container, String key)
    {
        super(container, key);
    }
    
    public abstract V get();
    public abstract void set(V value);
}
