/*
 * Shows a configurable, multi-line piece of text in a colored block. On each reconfiguration it
 * rebuilds the content: it makes a fresh TextView, applies the font style, turns web addresses,
 * email addresses, phone numbers and map addresses into clickable links, and replaces whatever the
 * frame held before.
 */
package com.belsalin.home.blocks;

import android.content.Context;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.conf.FontStyleConf;
import com.belsalin.home.conf.TextConf;

public class TextBlock extends ColorBlock
{
	public static final class Type extends BlockType
	{

		public Type()
		{
			super("TextBlock");
		}

		@Override
		public Block create(Context ctx)
		{
			TextBlock ret = new TextBlock(ctx);
			return init(ret);
		}
	}

	public final TextConf text = new TextConf(this, "text");
	public final FontStyleConf textStyle = new FontStyleConf(this, "textStyle");

	public TextBlock(Context ctx)
	{
		super(ctx);
		text.setLines(8);
	}

	@Override
	public void reconfigured()
	{
		super.reconfigured();
		TextView textView = new TextView(getContext());
		textStyle.apply(textView);
		textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
				| Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
		
		textView.setLinksClickable(true);
		textView.setText(text.get());
		// Old children are cleared before the new view is inlined. Without this, each
		// reconfiguration would stack one more TextView into the frame.
		removeAllViews();
		shape.frame.inline(this, textView);
	}
}
