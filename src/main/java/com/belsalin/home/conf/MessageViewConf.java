/*
 * Configuration entry choosing a message row layout; each choice carries a layout resource id, the
 * wide row for HORIZONTAL and the standard row for VERTICAL.
 */
package com.belsalin.home.conf;

import com.belsalin.preview1.R;

public class MessageViewConf extends EnumConf<MessageViewConf.MessageView>
{
    public MessageViewConf(ConfigurableContainer block, String key)
    {
        super(block, key, MessageView.class);
    }
    
    public static enum MessageView
    {
       HORIZONTAL(R.layout.row_message_wide),
       VERTICAL(R.layout.row_message);
       
       public final int viewId;
       
       private MessageView(int vid)
       {
           this.viewId = vid;
       }
    }
}
