/*
 * Configuration entry for a font family; each choice holds one of the platform's shared
 * sans-serif, serif or monospace Typeface instances.
 */
package com.belsalin.home.conf;

import android.graphics.Typeface;

public class TypefaceConf extends EnumConf<TypefaceConf.TypefaceEnum>
{
    public TypefaceConf(ConfigurableContainer block, String key)
    {
        super(block, key, TypefaceEnum.class);
    }
    
    public static enum TypefaceEnum
    {
        SANS_SERIF(Typeface.SANS_SERIF), SERIF(Typeface.SERIF),
        MONOSPACE(Typeface.MONOSPACE);
        
        public Typeface typeface;
        
        TypefaceEnum(Typeface typeface)
        {
            this.typeface = typeface;
        }
    }
}
