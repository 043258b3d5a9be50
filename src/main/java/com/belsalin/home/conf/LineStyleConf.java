package com.belsalin.home.conf;

/**
 * Groups a line's color and thickness under one key.
 */
public class LineStyleConf extends CompositeConfigurable
{
    public final ColorConf color = new ColorConf(this, "color");
    public final DimensionConf thickness = new DimensionConf(this, "thickness");
    
    public LineStyleConf(ConfigurableContainer block, String key)
    {
        super(block, key);
    }
}
