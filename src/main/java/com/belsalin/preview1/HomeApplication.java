/*
 * Application object holding process-wide state for the home screen: the current activity, the
 * active block and block list, the launcher, and an ApplicationListManager kept in a static field
 * so it outlives any one activity. start() must run before save(), shutdown() and refresh(), since
 * those call straight into that manager. start() also creates the RemoteResourceCacher returned by
 * getCacher(). The alert helpers build simple dialogs on a given context, and alertException caps
 * how many of its dialogs can be open at once.
 */
package com.belsalin.preview1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.belsalin.home.ActivityLauncher;
import com.belsalin.home.Block;
import com.belsalin.home.Slog;
import com.belsalin.home.Util;
import com.belsalin.home.res.ApplicationListManager;
import com.belsalin.home.res.CacheableManager;
import com.belsalin.home.res.RemoteResourceCacher;
import com.belsalin.home.res.ResourceWatcherListener;

import java.util.List;

/**
 * This is an ever-present object available to do calls to save/restore
 * resources and possibly other application-wide services.
 */
public class HomeApplication extends Application {

	public static final String PACKAGE="com.belsalin.preview1";
	
	
	/**
	 * When true, opening the ContentExplorerActivity options menu stops method tracing.
	 */
	public static boolean profileStartup = false;

	private Activity activeContext;


	/**
	 * Static, so the flag is shared by every caller and survives activity changes; setDebug also
	 * toasts the new state.
	 */
	private static boolean debug = false;


	private Handler handler;

	private Block activeBlock;
	private ActivityLauncher launcher;
	private List<Block> blocks;
	
	// supports reuse of information when the alm object rotates across activity instances
	private static ApplicationListManager alm=null;
	private HomeActivity mainContext;
	private boolean recycleAlm=false;
	private RemoteResourceCacher rrc=null;

	/**
	 * The cast holds only when the application object is a HomeApplication; any Context from this
	 * app reaches it.
	 */
	public static HomeApplication get(Context context) {
		return (HomeApplication) context.getApplicationContext();
	}

	public Activity getActiveContext() {
		return activeContext;
	}
	public Block getActiveBlock() {
		return activeBlock;
	}

	public void setActiveBlock(Block activeBlock) {
		this.activeBlock = activeBlock;
	}

	public void setBlockList(List<Block> blocks) {
		this.blocks = blocks;
	}

	public List<Block> getBlocks() {
		return blocks;
	}

	public ActivityLauncher getLauncher() {
		return launcher;
	}

	public void setLauncher(ActivityLauncher launcher) {
		this.launcher = launcher;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(Context context, boolean sdebug) {
		HomeApplication.debug = sdebug;
		Toast.makeText(context, "Debug "+(debug ? "on" : "off"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Also creates a Handler bound to the calling thread's Looper, so this should be called on a
	 * thread that has one, such as the main thread.
	 */
	public void setActiveContext(Activity context) {
		this.activeContext = context;
		handler=new Handler();
	}
	/**
	 * Runs r on the UI thread through the active activity's decor view, doing the post from a new
	 * background thread. It needs setActiveContext to have been called first, and a rejected post
	 * is only logged.
	 */
	public void post(final Runnable r) {
		new Thread() {
			@Override
			public void run() {
				boolean result = activeContext.getWindow().getDecorView().post(r);
				if (!result) {
					Slog.w("post","Couldn't post");
				}
			}
		}.start();
	}
	
	// Load alm, performing initial services
	public void start(final HomeActivity mainContext) {
		Slog.d("HomeApplication.start","enter");
		this.mainContext=mainContext;
		handler=new Handler();
		rrc=new RemoteResourceCacher(mainContext);
		boolean reused=false;
		// Reuse happens only when a manager already exists in the static field and recycleAlm is
		// true. In that case the manager is pointed at the new activity and restarted rather than
		// rebuilt.
		synchronized(HomeApplication.class) {
			if (alm!=null && recycleAlm) {
				Slog.d("HomeApplication.start","Reusing existing ApplicationListManager");
				alm.setContext(mainContext);
				alm.start();
				reused=true;
			} 
			
		}
		// Otherwise a fresh manager bound to this activity replaces whatever the static field
		// held.
		if (!reused) {
			Slog.d("HomeApplication.start","Creating new ApplicationListManager");
			
			alm = new ApplicationListManager(mainContext);
			final boolean useRiskyProgressDialog=false;
			if (useRiskyProgressDialog) {
				// One-element arrays let the anonymous callbacks share and change these values. If
				// loaded() runs before startingLoad(), alreadyFinished stops the dialog from being
				// created; if the dialog exists, loaded() dismisses it.
				final ProgressDialog [] pds={null};
				final boolean [] alreadyFinished={false};
				alm.setResourceLoadedListener(new ResourceWatcherListener() {
					@Override
					public void loaded(CacheableManager cm, boolean dirtyCycle) {
						if (mainContext!=null) {
							// Both callbacks post their work to the main layout's view, so dialogs
							// and desktop reconfiguration happen on the UI thread.
							mainContext.getLayout().post(new Runnable() {
								public void run() {
									Slog.d("HomeApplication.start","hit loaded() callback");
									alm.writeIfNeeded();
									mainContext.loadDefaultIfNeeded();
									mainContext.reconfigureAllDesktops();
									if (pds[0]!=null) {
										pds[0].dismiss();
									} else {
										Slog.e("HomeApplication.start.loaded","pd was null, setting alreadyFinished");
										alreadyFinished[0]=true;
									}
								}
							});
						} else {
							Slog.e("HomeApplication.start","mainContext was null!");
						}
					}
					@Override
					public void startingLoad(CacheableManager cm) {
						if (mainContext!=null) {
							mainContext.getLayout().post(new Runnable() {
								public void run() {
									Slog.d("HomeApplication.start.startingLoad","hit startingLoad() callback");
									if (alreadyFinished[0]) {
										Slog.d("HomeApplication.start.startingLoad","alreadyFinished, not making dialog");
									} else {
										Slog.d("HomeApplication.start.startingLoad","making dialog");
										ProgressDialog pd = new ProgressDialog(mainContext,ProgressDialog.STYLE_SPINNER);
										pd.setTitle("Sweeter Home");
										pd.setMessage("Initializing.  Please be patient.");
										pd.setCancelable(false);
										pd.show();
										pds[0]=pd;
									}
								}
							});
						} else {
							Slog.e("HomeApplication.start","mainContext was null");
						}
					}
				});
			}
			alm.start();
		}
		Slog.d("HomeApplication.start","exit");
	}

	// call when shutting down entire app
	public void shutdown() {
		Slog.d("HomeApplication.shutdown","enter");
		alm.stop();
		Slog.d("HomeApplication.shutdown","exit");
	}
	
	// Flush alm if needed
	public void save() {
		Slog.d("HomeApplication.save","enter");
		alm.writeIfNeeded();
		Slog.d("HomeApplication.save","exit");
	}

	public ApplicationListManager getAlm() {
		return alm;
	}

	/**
	 * Shows a dialog whose Continue button only closes it; causeDescription is appended straight
	 * after the colon.
	 */
	public synchronized void alertMemoryExpected(Context context, String causeDescription) {
		AlertDialog.Builder ab=new AlertDialog.Builder(context);
		ab.setTitle("Not enough memory").setMessage("Not enough memory is available to:"+causeDescription+"  Please close other applications and try again.")
		.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ab.create().show();
	}
	
	public synchronized void alertMinor(Context context, String title, String message) {
		AlertDialog.Builder ab=new AlertDialog.Builder(context);
		ab.setTitle(title).setMessage(message)
		.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ab.create().show();
	}
	
	private int alertCount=0;
	/**
	 * Logs the throwable, then shows a dialog unless more than five are open. The count rises
	 * after show() and falls in the dismiss listener, so at most six can be showing together.
	 */
	public synchronized void alertException(final Context context, String title, final Throwable e) {
		Slog.e("alertException", "Logging stack trace:"+title, e);
		if (alertCount>5) {
			Slog.d("alertException","Not posting a new alert because many already pending: "+title);
		} else {
			AlertDialog.Builder ab=new AlertDialog.Builder(context);
			String message=e.getMessage();
			// A null message falls back to the class name, so an exception without text is
			// reported by its fully qualified class name.
			if (message==null) {
				message=e.getClass().getName();
			}
			message="Got exception: "+message+"\nPlease report this bug.";
			ab.setTitle(title).setMessage(message)
			.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton("Report Bug", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.reportBug(context,e);
				}
			});
			AlertDialog d = ab.create();
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// The dismiss listener runs outside this synchronized method, so it takes the
					// same lock before changing the count.
					synchronized (HomeApplication.this) {
						alertCount--;
					}
				}
			});
			d.show();
			alertCount++;
		}
	}

	public void refresh() {
		alm.hardRefresh();
	}

	public RemoteResourceCacher getCacher() {
		return rrc;
	}
	
	public HomeActivity getMainContext() {
		return mainContext;
	}
	
}
