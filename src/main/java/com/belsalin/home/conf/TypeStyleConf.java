/*
 * Configuration entry for a font style; each choice carries the matching android.graphics.Typeface
 * style constant, from normal through bold italic.
 */
package com.belsalin.home.conf;

import android.graphics.Typeface;

public class TypeStyleConf extends EnumConf<TypeStyleConf.TypeStyle>
{
    public TypeStyleConf(ConfigurableContainer block, String key)
    {
        super(block, key, TypeStyle.class);
    }
    
    public static enum TypeStyle
    {
        PLAIN(Typeface.NORMAL), BOLD(Typeface.BOLD),
        ITALIC(Typeface.ITALIC), BOLDITALIC(Typeface.BOLD_ITALIC);
        
        public int style;
        
        TypeStyle(int style)
        {
            this.style = style;
        }
    }
}
