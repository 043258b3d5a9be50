/*
 * A choice among call filters, each of which can build a query selection and test one call record
 * by type and new flag. getQuery and isEnabled follow the same rule: type lists are checked first,
 * then new-flag lists, and a filter with neither matches everything.
 */
package com.belsalin.home.conf;

public class CallFilterConf extends EnumConf<CallFilterConf.CallFilterEnum> {
	public static final int INCOMING_TYPE = 1;
	public static final int MISSED_TYPE = 3;
	public static final int OUTGOING_TYPE = 2;
	public CallFilterConf(ConfigurableContainer block, String key) {
		super(block, key, CallFilterEnum.class);
	}
	public static enum CallFilterEnum {
		SHOW_ALL, INCOMING(new int[] { INCOMING_TYPE, MISSED_TYPE }), MISSED(new int[] { MISSED_TYPE }), UNACKNOWLEDGED(
				new boolean[] { true });
		CallFilterEnum() {
			this(null, null);
		}
		CallFilterEnum(int[] types) {
			this(types, null);
		}
		CallFilterEnum(boolean[] news) {
			this(null, news);
		}
		private CallFilterEnum(int[] types, boolean[] news) {
			this.types = types;
			this.news = news;
		}
		public int[] types;
		public boolean[] news;
		/**
		 * Example: INCOMING gives "( type=1 or type=3)", UNACKNOWLEDGED gives "(new=1)", and
		 * SHOW_ALL returns null, meaning no restriction.
		 */
		public String getQuery() {
			String q = null;
			if (types != null || news != null) {
				if (types != null) {
					q = "( ";
					for (int i = 0; i < types.length; i++) {
						if (i != 0)
							q += " or ";
						q += "type=" + types[i];
					}
					q += ")";
				}
				if (news != null) {
					// With both lists the clauses are joined as ((types) and (news)); no current
					// constant sets both.
					if (types != null)
						q = "(" + q + " and (";
					else
						q = "(";
					for (int i = 0; i < news.length; i++) {
						if (i != 0)
							q += " or ";
						q += "new=" + (news[i]?1:0);
					}
					q += ")";
					if (types != null)
						q += ")";
				}
			}
			return q;
		}
		public boolean isEnabled(int type, int isnew) {
			// Any nonzero isnew counts as new.
			boolean inew = isnew != 0;
			if (types != null) {
				for (int i = 0; i < types.length; i++) {
					if (types[i] == type)
						return true;
				}
				return false;
			} else if (news != null) {
				for (int i = 0; i < news.length; i++) {
					if (news[i] == inew)
						return true;
				}
				return false;
			}
			return true;
		}
	}
}
