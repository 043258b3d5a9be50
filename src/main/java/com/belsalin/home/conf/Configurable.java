/*
 * Base for every setting: each holds a key, its owning container and an embed mode that decides
 * how it is drawn. Static helpers draw, serialize and notify a map of settings in sorted key
 * order. The instance methods turn a setting into text for clipboard copy and paste. A setting
 * registers with its container during construction, so a field initializer such as new
 * BooleanConf(this, key) is enough to include it in saves and screens. Write and read must consume
 * the same bytes in the same order, since child payloads carry no length.
 */
package com.belsalin.home.conf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.Block;
import com.belsalin.home.FilteredObjectInputStream;
import com.belsalin.home.TextInputStream;
import com.belsalin.home.TextOutputStream;
import com.belsalin.preview1.HomeApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class Configurable {
	public static enum EmbedMode {
		/**
		 * LABELED draws a caption above the control, SELF_CONTAINED draws only the control, POPUP
		 * draws a row of buttons that opens a dialog, and HIDDEN draws nothing.
		 */
		LABELED, SELF_CONTAINED, POPUP, HIDDEN
	}
	private final ConfigurableContainer container;
	private EmbedMode embedMode = EmbedMode.LABELED;
	protected final String key;

	public Configurable(ConfigurableContainer container, String key) {
		this.container=container;
		this.key=key;
		if(container!=null){
			// put runs before a subclass's own fields are initialized, so the container should
			// only store the reference here. Keys must be unique per container, since in
			// CompositeConfigurable a later put with the same key replaces the earlier one.
			container.put(this);
		}
	}
	public String getName() {
		// Looks up a string resource whose name equals the key in the application package; an id
		// of 0 means none exists, and then the key itself is shown.
		int id=getContainer().getContext().getResources().getIdentifier(key, "string", HomeApplication.PACKAGE);
		String name;
		if(id==0 || (name=container.getContext().getResources().getString(id))==null)
			name=key;
		return name;
	}
	public ConfigurableContainer getContainer() {
		return container;
	}
	public Context getContext(){
		return container.getContext();
	}
	public Block getBlock() {
		// Returns null when there is no container.
		return container==null?null:container.getBlock();
	}
	public static void addConfigureView(final Map<String, Configurable> conf, final ViewGroup l, final Context context,
			final ActivityLauncher launcher) {
		List<String> keys = new ArrayList<>();
		keys.addAll(conf.keySet());
		// Sorting the keys gives a fixed on-screen order that does not depend on HashMap
		// iteration.
		Collections.sort(keys);
		for (String key : keys) {
			LinearLayout lv = new LinearLayout(context);
			lv.setOrientation(LinearLayout.VERTICAL);
			final Configurable fc = conf.get(key);
			// Every entry gets its own vertical row; HIDDEN entries add an empty one.
			if (fc.getEmbedMode() == EmbedMode.LABELED) {
				TextView label = new TextView(context);
				label.setText(fc.getName());
				lv.addView(label, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				fc.addVisual(lv, launcher);
			} else if (fc.getEmbedMode() == EmbedMode.SELF_CONTAINED) {
				fc.addVisual(lv, launcher);
			} else if (fc.getEmbedMode() == EmbedMode.POPUP) {
				LinearLayout lh = new LinearLayout(context);
				lh.setOrientation(LinearLayout.HORIZONTAL);
				TextView label = new TextView(context);
				label.setText(fc.getName());
				Button configure = new Button(context);
				configure.setText("配置");
				configure.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog draws the child's own controls, so edits go straight into
						// that child.
						ConfigurableDialog cd = new ConfigurableDialog(context, fc, launcher);
						cd.show();
					}
				});
				Button copy = new Button(context);
				copy.setText("复制");
				copy.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						fc.copy(context);						
					}
				});
				Button paste = new Button(context);
				paste.setText("粘贴");
				paste.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						fc.paste(context);						
					}
				});
				lh.addView(label);
				lh.addView(configure);
				lh.addView(copy);
				lh.addView(paste);
				// Weight 1 on the label and 0 on the buttons lets the label take the spare width
				// and, with right gravity, sit next to the buttons.
				LinearLayout.LayoutParams labellp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				LinearLayout.LayoutParams conflp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				LinearLayout.LayoutParams copylp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				LinearLayout.LayoutParams pastelp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
				label.setGravity(Gravity.RIGHT);
				label.setLayoutParams(labellp);
				configure.setLayoutParams(conflp);
				paste.setLayoutParams(pastelp);
				copy.setLayoutParams(copylp);
				
				lv.addView(lh, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			l.addView(lv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}
	/**
	 * Empty hook called after values change; subclasses override it to apply or resolve their
	 * settings.
	 */
	public void reconfigured(){
		
	}
	public static void dispatchReconfigured(final Map<String, Configurable> conf) {
		for(Configurable c:conf.values()){
			c.reconfigured();
		}
	}
	/**
	 * Format: a count, then for each key in sorted order the key as a String object followed by
	 * that setting's own payload. Example: keys b and a write 2, "a", a's data, "b", b's data.
	 */
	public static void writeConfigurables(final Map<String, Configurable> conf, final ObjectOutputStream os)
			throws IOException {
			List<String> keys = new ArrayList<>();
			keys.addAll(conf.keySet());
			Collections.sort(keys);
			os.writeInt(keys.size());
			for (String key : keys) {
				Configurable c = conf.get(key);
				os.writeObject(key);
				c.write(os);
			}
	}
	

	public static void readConfigurables(final Map<String, Configurable> conf, final ObjectInputStream is)
			throws IOException, ClassNotFoundException {
			// Entries that are in the map but absent from the stream keep their current values.
			int count = is.readInt();
			for (int i = 0; i < count; i++) {
				String key = is.readObject().toString();
				// An unknown key stops the read, because its payload length is unknown and the
				// rest of the stream could not be parsed.
				Configurable c = conf.get(key);
				if (c == null)
					throw new IOException("未知 key:" + key);
				c.read(is);
			}
	}

	/**
	 * Popup used by POPUP rows to edit one setting; its close button only dismisses and does not
	 * call reconfigured.
	 */
	private static final class ConfigurableDialog extends Dialog {
		private Configurable conf;
		private ActivityLauncher launcher;

		public ConfigurableDialog(Context context, Configurable fc, ActivityLauncher launcher) {
			super(context);
			conf = fc;
			this.launcher = launcher;
			setTitle("Configure " + fc.getName());
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ScrollView sv = new ScrollView(getContext());
			LinearLayout lv = new LinearLayout(getContext());
			lv.setOrientation(LinearLayout.VERTICAL);
			lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			conf.addVisual(lv, launcher);
			Button ok = new Button(getContext());
			ok.setText("Close");
			lv.addView(ok);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigurableDialog.this.dismiss();
				}
			});
			sv.addView(lv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			setContentView(sv);
		}
	}

	public EmbedMode getEmbedMode() {
		return embedMode;
	}

	public void setEmbedMode(EmbedMode embedMode) {
		this.embedMode = embedMode;
	}
	/**
	 * Builds a full scrolling settings page for a container's map; its close button first calls
	 * the container's reconfigured and then the caller's onClose.
	 */
	public static View createConfigureView(final Context context, final ActivityLauncher launcher,
			final View.OnClickListener onClose, final ConfigurableContainer container, final Map<String, Configurable> conf) {
		ScrollView sv = new ScrollView(context);
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		addConfigureView(conf, l, context, launcher);
		Button ok=new Button(context);
		ok.setText("关闭");
		l.addView(ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				container.reconfigured();
				onClose.onClick(v);
			}
		});
		sv.addView(l);
		return sv;
	}
	public String writeString() throws IOException{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TextOutputStream tos=new TextOutputStream(os);
		ObjectOutputStream oos = new ObjectOutputStream(tos);
		write(oos);
		// Closing flushes the object stream's buffered data into os before its bytes are read.
		oos.close();
		return new String(os.toByteArray(),"UTF-8");
	}
	public void readString(String text) throws IOException, ClassNotFoundException{
		ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes("UTF-8"));
		TextInputStream tis=new TextInputStream(is);
		ObjectInputStream ois = new FilteredObjectInputStream(tis);
		read(ois);
		ois.close();
	}
	public void copy(Context context) {
		try {
			String text=writeString();
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);    
			clipboard.setText(text);    
		} catch (IOException e) {
			HomeApplication.get(context).alertException(context, "无法复制", e);
		}
	}
	public void paste(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);    
		// Throwable is caught, so an empty clipboard, foreign text or a failed read all end in the
		// same minor alert. A partly read paste may already have changed some values.
		try {
			String text = clipboard.getText().toString();
			readString(text);
		} catch (Throwable e) {
			HomeApplication.get(context).alertMinor(context, "无法粘贴", "无法粘贴。请确认您已复制 " + getKey()); 
		}
	}

	public String getKey() {
		return key;
	}

	public abstract void addVisual(final ViewGroup l, ActivityLauncher launcher);

	public abstract void read(ObjectInputStream is) throws IOException, ClassNotFoundException ;

	public abstract void write(ObjectOutputStream os) throws IOException;

}
