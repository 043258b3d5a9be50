/*
 * Robolectric tests for single blocks on the home screen. setUp starts editing through Screens and
 * keeps the center SectorLayout, so each test adds blocks by type name and checks that layout's
 * children, the block's settings or its drawn pixels. The tests drive the menus, the configure
 * screen with its number and colour pickers, the clipboard and a loopback HTTP server.
 * middleColour redraws and sleeps in a loop, so images that arrive some time after a block is
 * created or reconfigured can be awaited, and png builds small one-colour images for the picker
 * and the server.
 */
package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Spinner;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsalin.home.Block;
import com.belsalin.home.BlockType;
import com.belsalin.home.SectorLayout;
import com.belsalin.home.Util;
import com.belsalin.home.blocks.ColorBlock;
import com.belsalin.home.blocks.ImageBlock;
import com.belsalin.home.conf.GradientMode;
import com.belsalin.home.conf.ImageTypeConf;
import com.belsalin.home.android.NumberPicker;
import com.belsalin.home.blocks.TextBlock;
import com.belsalin.home.pick.ColorPickerDialog;
import com.belsalin.home.pick.ColorSpanView;
import com.belsalin.home.pick.ColorView;
import com.belsalin.home.res.BlockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlocksTest {
	private HomeActivity home;
	private SectorLayout center;

	@Before
	public void setUp() throws Exception {
		home = Screens.startEditing();
		center = (SectorLayout) home.findViewById(R.id.center);
	}

	private Block newBlock(String name) {
		return Screens.newBlock(home, name);
	}

	@Test
	public void newBlockListsEveryTypeSortedAndAddsTheChosenOne() {
		Screens.menu(home, HomeActivity.MENU_NEW);
		NewBlockActivity chooser = Screens.started(home, NewBlockActivity.class);
		ListView list = chooser.getListView();
		// One list row per type known to BlockManager.
		assertEquals(BlockManager.getTypes().size(), list.getAdapter().getCount());
		String previous = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			BlockType type = (BlockType) list.getAdapter().getItem(i);
			// The strict comparison fails on two types with the same name as well as on names out
			// of order.
			assertTrue(previous.compareTo(type.getName()) < 0);
			previous = type.getName();
		}
		TextView description = (TextView) list.getChildAt(0).findViewById(R.id.blockdescription);
		// Only the first row's description is checked, read from the view the list built for it.
		assertEquals(((BlockType) list.getAdapter().getItem(0)).getDescription(), description.getText().toString());

		Block text = newBlock("Text");
		assertTrue(text instanceof TextBlock);
		// The chosen type must end up as the only child of the center layout.
		assertEquals(1, center.getChildCount());
	}

	@Test
	public void configureChangesANumberAndAColourOnClose() {
		TextBlock block = (TextBlock) newBlock("Text");
		Screens.menu(home, HomeActivity.MENU_CONFIGURE);
		ConfigureActivity configure = Screens.started(home, ConfigureActivity.class);
		// Takes the first NumberPicker in the configure window as the layer picker; after one
		// decrement it reads LAYER_MAX - 1, so it started at Block.LAYER_MAX.
		NumberPicker layer = Screens.find(configure.getWindow().getDecorView(), NumberPicker.class);
		layer.findViewById(R.id.decrement).performClick();
		EditText typed = (EditText) layer.findViewById(R.id.timepicker_input);
		assertEquals(String.valueOf(Block.LAYER_MAX - 1), typed.getText().toString());
		// Typed text goes through NumberPicker's clamp, and the field is rewritten when the
		// clamped value differs, so it must then read Block.LAYER_MIN.
		typed.setText("0");
		assertEquals(String.valueOf(Block.LAYER_MIN), typed.getText().toString());

		// pasting a setting while nothing is copied says so
		View root = configure.getWindow().getDecorView();
		Screens.pressBeside(root, "textStyle", "粘贴");
		// The latest alert dialog is the one the paste press opened; its title is compared.
		assertEquals("无法粘贴", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		Dialog style = Screens.openPopup(configure.getWindow().getDecorView(), "textStyle");
		// Clicking the ColorView in the text style popup opens the ColorPickerDialog, which is
		// then taken as the latest dialog.
		Screens.find(style.getWindow().getDecorView(), ColorView.class).performClick();
		Screens.idle();
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ColorSpanView red = (ColorSpanView) picker.findViewById(R.id.red);
		long now = SystemClock.uptimeMillis();
		// A single DOWN at x equal to the span's width and y = 1 must set the red channel to its
		// top value, 255.
		red.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, red.getWidth(), 1, 0));
		int chosen = picker.getColor();
		assertEquals(255, Color.red(chosen));
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		picker.findViewById(R.id.copyButton).performClick();
		// The copy button puts the colour on the clipboard as text that Color.parseColor turns
		// back into the same int.
		assertEquals(chosen, Color.parseColor(clipboard.getText().toString()));
		// In #AARRGGBB form this is alpha 0x80, red 0, green 0xff, blue 0, which paste must yield
		// as 0x8000ff00.
		clipboard.setText("#8000ff00");
		picker.findViewById(R.id.pasteButton).performClick();
		chosen = picker.getColor();
		assertEquals(0x8000ff00, chosen);
		// The final assertion shows that OK hands the picked colour to the block's text style.
		picker.findViewById(R.id.okButton).performClick();
		Screens.idle();

		Screens.withText(configure.getWindow().getDecorView(), "关闭").performClick();
		Screens.returnTo(home, configure);
		// Both values are checked on the block once configure has closed and home has resumed.
		assertEquals(Block.LAYER_MIN, block.getLayer());
		assertEquals(chosen, (int) block.textStyle.color.get());
	}

	@Test
	public void deleteRemovesTheSelectedBlockAndClearEmptiesTheDesktop() {
		newBlock("Text");
		Screens.menu(home, HomeActivity.MENU_DELETE);
		assertEquals(0, center.getChildCount());

		newBlock("Text");
		newBlock("Color");
		Screens.back(home);
		Screens.menu(home, HomeActivity.MENU_CLEAR);
		assertEquals(0, center.getChildCount());
	}

	@Test
	public void copiedBlocksPasteAsNewBlocksAndOtherTextIsRefused() {
		TextBlock block = (TextBlock) newBlock("Text");
		block.text.set("copy me");
		Screens.menu(home, HomeActivity.MENU_COPY);
		Screens.back(home);
		Screens.menu(home, HomeActivity.MENU_PASTE);
		assertEquals(2, center.getChildCount());
		// The pasted block is the second child: a TextBlock with the same text but its own id.
		TextBlock copy = (TextBlock) center.getChildAt(1);
		assertEquals("copy me", copy.text.get());
		assertNotEquals(block.getId(), copy.getId());

		Screens.back(home);
		Screens.menu(home, HomeActivity.MENU_COPYALL);
		Screens.menu(home, HomeActivity.MENU_PASTE);
		// Copy all took both blocks, so pasting adds two more, four in all.
		assertEquals(4, center.getChildCount());

		Screens.back(home);
		((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).setText("hello");
		Screens.menu(home, HomeActivity.MENU_PASTE);
		// Plain text that is not a copied block adds nothing; an alert reports the refusal
		// instead.
		assertEquals(4, center.getChildCount());
		assertEquals("Couldn't Paste", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void colorBlockDrawsItsGradientFrameAndTitle() {
		ColorBlock block = (ColorBlock) newBlock("Color");
		block.shape.gradient.gradient.set(GradientMode.VERTICAL);
		block.shape.gradient.color1.set(Color.RED);
		block.shape.gradient.color2.set(Color.BLUE);
		block.shape.frame.lineStyle.thickness.set(4);
		block.shape.frame.lineStyle.color.set(Color.GREEN);
		// Settings changed directly on the block are applied by reconfigured before it is drawn.
		block.reconfigured();
		Screens.idle();
		Bitmap plain = Screens.draw(block);
		int w = block.getWidth(), h = block.getHeight();
		// One pixel inside the frame's outer padding, at half height, falls on the 4-pixel green
		// line.
		assertEquals(Color.GREEN, plain.getPixel(block.shape.frame.outerPad.get() + 1, h / 2));
		// With a vertical gradient from red to blue, a pixel 8 from the top is mostly red and one
		// 8 from the bottom mostly blue.
		assertTrue(Color.red(plain.getPixel(w / 2, 8)) > 200 && Color.blue(plain.getPixel(w / 2, 8)) < 50);
		assertTrue(Color.blue(plain.getPixel(w / 2, h - 8)) > 200 && Color.red(plain.getPixel(w / 2, h - 8)) < 50);

		block.shape.frame.enableTitle.set(true);
		block.reconfigured();
		// Turning the title on must change at least one pixel.
		assertTrue(!plain.sameAs(Screens.draw(block)));
	}

	@Test
	public void textBlockShowsItsTextWithClickableLinks() {
		TextBlock block = (TextBlock) newBlock("Text");
		block.text.set("see http://example.com");
		block.reconfigured();
		TextView shown = Screens.withText(block, "see http://example.com");
		// The address in the text becomes a URL span whose target is exactly the address.
		assertEquals("http://example.com", shown.getUrls()[0].getURL());
	}

	/** Draws the block until it shows the given colour in its middle, or gives up after 5 s. */
	private static int middleColour(Block block, int expected) throws InterruptedException {
		int colour = 0;
		// Up to 100 rounds of 50 ms; the loop stops once the middle pixel matches, and otherwise
		// the last colour read is returned so that the caller's assertion shows it.
		for (int i = 0; i < 100 && colour != expected; i++) {
			Screens.idle();
			Bitmap b = Screens.draw(block);
			colour = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			Thread.sleep(50);
		}
		return colour;
	}

	private static byte[] png(int colour) {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value, so decoding gives back exactly the colour
		// that was erased in.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void imageBlockShowsTheWallpaperAPickedImageAndAnInternetImage() throws Exception {
		ImageBlock block = (ImageBlock) newBlock("Image");
		assertEquals(Screens.wallpaperColour(home), middleColour(block, Screens.wallpaperColour(home)));

		File picture = new File(home.getCacheDir(), "picked.png");
		Files.write(picture.toPath(), png(Color.YELLOW));
		Screens.menu(home, HomeActivity.MENU_CONFIGURE);
		ConfigureActivity configure = Screens.started(home, ConfigureActivity.class);
		Dialog image = Screens.openPopup(configure.getWindow().getDecorView(), "imageConf");
		// Selects DEVICE by its ordinal, which relies on the spinner listing the enum in
		// declaration order.
		Screens.find(image.getWindow().getDecorView(), Spinner.class).setSelection(ImageTypeConf.ImageTypeEnum.DEVICE.ordinal());
		Screens.withText(image.getWindow().getDecorView(), "选择图片").performClick();
		// The pick button must start a GET_CONTENT request for a result.
		Intent pick = shadowOf(configure).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// a picker that hands back no image leaves the setting as it was, so it can still be copied
		shadowOf(configure).receiveResult(pick, Activity.RESULT_OK, new Intent());
		Screens.pressBeside(configure.getWindow().getDecorView(), "imageConf", "复制");
		Screens.withText(image.getWindow().getDecorView(), "选择图片").performClick();
		pick = shadowOf(configure).getNextStartedActivityForResult().intent;
		// The second pick returns a file Uri to the yellow PNG written into the cache dir.
		shadowOf(configure).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Screens.idle();
		image.dismiss();
		Screens.withText(configure.getWindow().getDecorView(), "关闭").performClick();
		Screens.returnTo(home, configure);
		assertEquals(Color.YELLOW, middleColour(block, Color.YELLOW));

		byte[] served = png(Color.MAGENTA);
		byte[] other = png(Color.GREEN);
		// Port 0 asks for any free loopback port, and backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/image.png", exchange -> {
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.createContext("/other.png", exchange -> {
			exchange.sendResponseHeaders(200, other.length);
			exchange.getResponseBody().write(other);
			exchange.close();
		});
		server.start();
		try {
			String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
			block.imageConf.internetImage.internetURL.set(address);
			block.imageConf.imageType.set(ImageTypeConf.ImageTypeEnum.INTERNET);
			block.reconfigured();
			assertEquals(Color.MAGENTA, middleColour(block, Color.MAGENTA));
			// The downloaded bytes must also be stored in the files dir, under the name
			// Util.getSafeFilename derives from the address, and equal what was served.
			assertTrue(Arrays.equals(served, Files.readAllBytes(new File(home.getFilesDir(), Util.getSafeFilename(address)).toPath())));

			// a new address shows its own image
			block.imageConf.internetImage.internetURL.set(address.replace("image.png", "other.png"));
			block.reconfigured();
			// Green rather than magenta shows that the block loaded the new address instead of
			// keeping the first image.
			assertEquals(Color.GREEN, middleColour(block, Color.GREEN));
		} finally {
			// Stops the server even when an assertion fails, with no delay for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void wallpaperBlockShowsTheCurrentWallpaper() throws Exception {
		Block block = newBlock("Wallpaper");
		assertEquals(Screens.wallpaperColour(home), middleColour(block, Screens.wallpaperColour(home)));
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The wallpaper changes with no call on the block, so the block must follow the change by
		// itself.
		WallpaperManager.getInstance(home).setBitmap(red);
		assertEquals(Color.RED, middleColour(block, Color.RED));
	}
}
