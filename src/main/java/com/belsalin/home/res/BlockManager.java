/*
 * Keeps the static registry of block types and moves blocks to and from the clipboard as text.
 * Types are registered once in the static initializer, looked up by key when pasted blocks are
 * rebuilt, and renamed from string resources by applyResources. copy serializes blocks with
 * writeString, and paste decodes them with readString. paste then gives each decoded block a new
 * id from the shared counter that nextId and ensureNextAbove guard.
 */
package com.belsalin.home.res;

import android.content.Context;
import android.text.ClipboardManager;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.FilteredObjectInputStream;
import com.belsalin.home.TextInputStream;
import com.belsalin.home.TextOutputStream;
import com.belsalin.home.blocks.AppGridBlock;
import com.belsalin.home.blocks.ColorBlock;
import com.belsalin.home.blocks.ContactsBlock;
import com.belsalin.home.blocks.ImageBlock;
import com.belsalin.home.blocks.NextEventsBlock;
import com.belsalin.home.blocks.RecentCallsBlock;
import com.belsalin.home.blocks.RecentSMSBlock;
import com.belsalin.home.blocks.TextBlock;
import com.belsalin.home.blocks.TrayBlock;
import com.belsalin.home.blocks.WallpaperBlock;
import com.belsalin.preview1.HomeApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockManager {

	/**
	 * Both collections are filled together by add: the map serves key lookups and the list keeps
	 * registration order. A repeated key would replace the map entry but leave both objects in the
	 * list.
	 */
	private static final Map<String, BlockType> typesByKey = new HashMap<String, BlockType>();
	private static final List<BlockType> types = new ArrayList<BlockType>();
	/**
	 * Next id to hand out; it is read and changed only inside the synchronized nextId and
	 * ensureNextAbove.
	 */
	private static int nextId = 1;

	static {
		add(new ColorBlock.Type());
		add(new TextBlock.Type());
		add(new ImageBlock.Type());
		add(new WallpaperBlock.Type());
		add(new NextEventsBlock.Type());
		add(new RecentCallsBlock.Type());
		add(new RecentSMSBlock.Type());
		add(new ContactsBlock.Type());
		add(new AppGridBlock.Type());
		add(new TrayBlock.Type());
	}

	/**
	 * Returns the internal list itself, so its order is the order of the add calls in the static
	 * block, and any change a caller makes alters the registry.
	 */
	public static List<BlockType> getTypes() {
		return types;
	}

	/**
	 * Returns null for a key that was never registered, since this is a plain HashMap lookup.
	 */
	public static BlockType get(String key) {
		return typesByKey.get(key);
	}

	private static void add(final BlockType bt) {
		typesByKey.put(bt.getKey(), bt);
		types.add(bt);
	}

	public static void copy(List<Block> blocks, Context context) {
		try {
			// use clipboard manager.
			String text = BlockManager.writeString(context, blocks);
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} catch (IOException e) {
			HomeApplication.get(context).alertException(context, "Couldn't copy", e);
		}
	}

	public static void copy(Block block, Context context) {
		try {
			// use clipboard manager.
			String text = BlockManager.writeString(context, block);
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} catch (IOException e) {
			HomeApplication.get(context).alertException(context, "Couldn't copy", e);
		}
	}

	/**
	 * Returns the decoded blocks with fresh ids, or null after showing a minor alert when the
	 * clipboard does not hold text that readString can decode.
	 */
	public static List<Block> paste(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// an empty clipboard yields null; treat it as empty text so the failure is reported below
		CharSequence clip = clipboard.getText();
		String text = clip == null ? "" : clip.toString();
		List<Block> blocks;
		try {
			blocks = BlockManager.readString(context, text);
			for (Block block : blocks) {
				// Pasted blocks arrive with the ids they were copied with; replacing them keeps
				// the copy and the original from sharing an id.
				block.id.set(nextId());
			}
			return blocks;
		} catch (Exception e) {
			HomeApplication.get(context).alertMinor(context, "Couldn't Paste", "Unable to paste.  Please be sure you copied one or more blocks");
			return null; 
		}

	}

	public static String writeString(Context context, Block block) throws IOException {
		ArrayList<Block> list = new ArrayList<Block>();
		list.add(block);
		return BlockManager.writeString(context, list);
	}
	
	/**
	 * Layout: an int count, then for each block its type key written as an object, followed by
	 * whatever Block.write emits. readString reads back in exactly this order, so the two must
	 * change together.
	 */
	public static String writeString(Context context, List<Block> list) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TextOutputStream tos = new TextOutputStream(os);
		ObjectOutputStream oos = new ObjectOutputStream(tos);
		
		oos.writeInt(list.size());
		for (Block block : list) {
			String key = block.getBlockType().getKey();
			oos.writeObject(key);
			block.write(oos);
		}
		// Closing flushes the object stream's buffered data through to os before its bytes are
		// taken.
		oos.close();
		return new String(os.toByteArray(), "UTF-8");
	}


	public static List<Block> readString(Context context, String text) throws IOException, ClassNotFoundException {
		ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes("UTF-8"));
		TextInputStream tis = new TextInputStream(is);
		// Reading goes through TextInputStream and FilteredObjectInputStream, matching the
		// TextOutputStream used by writeString.
		ObjectInputStream ois = new FilteredObjectInputStream(tis);
		
		int count = ois.readInt();
		List<Block> list = new ArrayList<Block>();
		for (int i = 0; i < count; i++) {
			String bt = ois.readObject().toString();
			// The key read just before picks the type, which creates an empty block for read to
			// fill from the rest of the stream.
			Block block = BlockManager.get(bt).createStreamed(context);
			block.read(ois);
			list.add(block);
		}
		ois.close();
		return list;
	}

	/**
	 * For each type, looks up string resources named by the key and by the key plus "Desc" in the
	 * application package. getIdentifier returns 0 when no such resource exists, and in that case
	 * the current name or description is kept.
	 */
	public static void applyResources(Context context) {
		for (BlockType bt : types) {
			String name = bt.getName();
			int nid = context.getResources().getIdentifier(bt.getKey(), "string", HomeApplication.PACKAGE);
			if (nid != 0) {
				name = context.getResources().getString(nid);
			}
			bt.setName(name);
			String desc = bt.getDescription();
			nid = context.getResources().getIdentifier(bt.getKey() + "Desc", "string", HomeApplication.PACKAGE);
			if (nid != 0) {
				desc = context.getResources().getString(nid);
			}
			bt.setDescription(desc);
		}

	}

	public static synchronized int nextId() {
		return nextId++;
	}

	/**
	 * Moves the counter past an id already in use. With nextId 5, ensureNextAbove(9) sets it to
	 * 10, while ensureNextAbove(3) leaves it at 5.
	 */
	public static synchronized void ensureNextAbove(int nid) {
		if (nid >= nextId) {
			nextId = nid + 1;
		}

	}

}
