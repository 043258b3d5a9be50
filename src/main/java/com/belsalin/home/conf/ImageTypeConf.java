/*
 * Configuration entry that stores which of three image sources is chosen: device, internet or
 * wallpaper.
 */
package com.belsalin.home.conf;

public class ImageTypeConf extends EnumConf<ImageTypeConf.ImageTypeEnum>
{
    public ImageTypeConf(ConfigurableContainer block, String key)
    {
        super(block, key, ImageTypeEnum.class);
    }
    
    public static enum ImageTypeEnum
    {
        DEVICE,
        INTERNET,
        WALLPAPER;
    }
}
