/*
 * Configuration entry choosing which messages to show; each filter can build a selection clause
 * over message type codes.
 */
package com.belsalin.home.conf;

public class MessageFilterConf extends EnumConf<MessageFilterConf.MessageFilter>
{
    /**
     * Type codes written into the clauses that getQuery builds.
     */
    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later

    public MessageFilterConf(ConfigurableContainer block, String key)
    {
        super(block, key, MessageFilter.class);
    }
    
    public static enum MessageFilter
    {
        SHOW_ALL,
        INCOMING(MESSAGE_TYPE_INBOX), // 仅收到的
        INCOMING_UNSENT(MESSAGE_TYPE_INBOX, MESSAGE_TYPE_DRAFT, MESSAGE_TYPE_OUTBOX,
                MESSAGE_TYPE_FAILED, MESSAGE_TYPE_QUEUED); // 收到的和未发送的

        public int[] types;

        /**
         * SHOW_ALL passes null, so its types array is null and getQuery returns null instead of a
         * clause.
         */
        private MessageFilter() {
            this(null);
        }

        private MessageFilter(int... messageTypes) {
            types = messageTypes;
        }

        /**
         * Joins each code as type=N with " or " inside parentheses: INCOMING gives "( type=1)",
         * and INCOMING_UNSENT gives "( type=1 or type=3 or type=4 or type=5 or type=6)".
         */
        public String getQuery()
        {
            if (types != null) {
                String q = "( ";
                for (int i = 0; i < types.length; i++) {
                    if (i != 0) {
                        q += " or ";
                    }
                    q += "type=" + types[i];
                }
                q += ")";
                return q;
            }
            return null;
        }
    }
}
