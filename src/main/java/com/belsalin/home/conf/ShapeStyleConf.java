/*
 * Groups a gradient fill and a frame, each shown as a popup. A fresh instance gets default
 * colours, a vertical gradient, and a frame with thickness 2, radius 6, inner padding 4 and outer
 * padding 2.
 */
package com.belsalin.home.conf;

public class ShapeStyleConf extends CompositeConfigurable
{
    public final GradientConf gradient = new GradientConf(this, "gradient");
    public final FrameConf frame = new FrameConf(this, "frame");
    
    public ShapeStyleConf(ConfigurableContainer block, String key)
    {
        super(block, key);
        setEmbedMode(EmbedMode.POPUP);
        gradient.setEmbedMode(EmbedMode.POPUP);
        frame.setEmbedMode(EmbedMode.POPUP);
        gradient.color1.set("#C0CCCCFF");
        gradient.color2.set("#C08888CC");
        gradient.gradient.set(GradientMode.VERTICAL);
        frame.lineStyle.color.set("#FFDDDDFF");
        frame.lineStyle.thickness.set(2);
        frame.radius.set(6);
        frame.innerPad.set(4);
        frame.outerPad.set(2);
    }
}
