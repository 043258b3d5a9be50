/*
 * Configuration entry holding one ImageMode value, with the handling supplied by EnumConf.
 */
package com.belsalin.home.conf;

public class ImageModeConf extends EnumConf<ImageMode>
{
    public ImageModeConf(ConfigurableContainer block, String key)
    {
        super(block, key, ImageMode.class);
    }
}
