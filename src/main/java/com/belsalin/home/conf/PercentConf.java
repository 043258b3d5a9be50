/*
 * Integer setting read as a fraction. The value starts at 100, replacing the lower bound set by
 * the parent, so getWhole gives 1.0, and a value of 50 gives 0.5.
 */
package com.belsalin.home.conf;

public class PercentConf extends RangedIntegerConf
{

    public PercentConf(ConfigurableContainer block, String key, int lower, int upper)
    {
        super(block, key, lower, upper);
        set(100);
    }

    public float getWhole()
    {
        return get() / 100f;
    }
}
