/*
 * Shows and updates one ongoing status-bar notification while files download, then replaces it
 * with a summary once the last one finishes. Callers report each file's progress through
 * updateNotification, which records it in downloadMap. They report completion through
 * finishNotification, which moves the entry into statusMap; the public methods synchronize on the
 * instance. While any download is tracked, a DownloadChecker thread samples the download directory
 * once a second to derive speed and step the animated icon, and the next update reads these
 * values. At construction the default platform notification is inflated off-screen so its text
 * colors, sizes and typefaces can be copied into the custom layout.
 */
package com.valralor.mobitrip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadNotificationManager {
	  public static final String MT_NOTIFICATION_MANAGER_OBJECT_EXTRA = "MT_NOTIFICATION_MANAGER_OBJECT_EXTRA";
	  public static final String MT_NOTIFICATION_MANAGER_CODE_MESSAGE_ID = "MT_NOTIFICATION_MANAGER_MESSAGE_ID";
	  public static final String MT_NOTIFICATION_MANAGER_CLICKED = "MT_NOTIFICATION_MANAGER_CLICKED";
	  /**
	   * Request code shared by every PendingIntent built here; with the same target intent they
	   * all resolve to one pending intent.
	   */
	  private static final int REQUESTED_CODE = 483294893;

	  private Context context;
	  private Notification notification;
	  private NotificationManager notificationManager;
	  private int notificationId;
	  private boolean stopped = false;
	  private Class<?> clazz;
	  /**
	   * Keyed by file name; the value is ((bytes done, total bytes), status) for each download
	   * still running. An empty map means nothing is in progress, which drives starting the
	   * checker thread and switching to the result icon.
	   */
	  private Map<String, Pair<Pair<Long, Long>, DownloadStatus>> downloadMap = new ConcurrentHashMap<String, Pair<Pair<Long, Long>, DownloadStatus>>();
	  /**
	   * Keyed by file name; holds (result, size) for downloads finished since the last summary,
	   * and is cleared right after each summary is posted.
	   */
	  private Map<String, Pair<FinishType, Long>> statusMap = new ConcurrentHashMap<String, Pair<FinishType, Long>>();
	  /**
	   * Written by the checker thread without locking: speed in KB/s, progress in bytes found in
	   * the download directory, and percent relative to getFullSize.
	   */
	  private double speed = 0, progress = 0, percent = 0;
	    private DownloadChecker downloadChecker = null;

	    /**
	     * Animation frame 0..2, advanced by the checker thread and read by getIconProgress on the
	     * updating thread, hence volatile.
	     */
	    private volatile int iconLevel = 0;
	    /**
	     * Null until extractColors sets it from the platform style or falls back to black.
	     */
	    private Integer notificationTextColor=null;
	    private float notificationTextSize = 11.0f;
	    private Typeface notificationTextTypeface=null;
	    
	    private Integer notificationTitleColor=null;
	    private float notificationTitleSize = 11.0f;
	    private Typeface notificationTitleTypeface=null;

	    // Sample texts used to find the system notification style
	    private final String COLOR_SEARCH_RECURSE_TIP_TEXT = "SOME_SAMPLE_TEXT";
	    /**
	     * Both sample strings must equal the literals passed to setLatestEventInfo in
	     * extractColors, or recurseGroup finds no view to copy styles from.
	     */
	    private final String COLOR_SEARCH_RECURSE_TIP_TITLE = "SOME_SAMPLE_TITLE";

	    /**
	     * Per-file state passed by callers; getDownloadString shows a waiting or connecting
	     * message only when every running file shares that state.
	     */
	    public static enum DownloadStatus {
	      DOWNLOADING,
	      RECONNECT,
	      WIFI_WAITING
	    };

	    /**
	     * Outcome of a download. The id doubles as the summary's notification id and is negative,
	     * so it cannot clash with the ongoing id 7; messageId is -1 where no message exists.
	     */
	    public static enum FinishType {
	      MAP_SUCCESS(-1, R.drawable.mapok, R.string.app_name, R.string.url_map_loading_finished),
	      PACKAGE_SUCCESS(-2, R.drawable.packok, R.string.app_name, R.string.url_package_loading_finished),
	      MAP_FAILED(-3, R.drawable.mapfailure, R.string.app_name, R.string.url_map_loading_failed),
	      PACKAGE_FAILED(-4, R.drawable.packfailure, R.string.app_name, R.string.url_package_loading_failed),
	      MAP_CANCELED(-7, R.drawable.mapfailure, R.string.app_name, R.string.url_loading_canceled),
	      PACKAGE_CANCELED(-8, R.drawable.packfailure, R.string.app_name, R.string.url_loading_canceled),
	      /**
	       * Both download types share id -6, so a summary posted for either replaces the other.
	       */
	      MAP_DOWNLOAD(-6, R.drawable.mapnotification, R.string.app_name, -1),
	      PACKAGE_DOWNLOAD(-6, R.drawable.packagenotification, R.string.app_name, -1);

	      private int id;
	      private int iconRes;
	      private int titleId;
	      private int messageId;

	      private FinishType(int id, int iconRes, int titleId, int messageId) {
	        this.id = id;
	        this.iconRes = iconRes;
	        this.titleId = titleId;
	        this.messageId = messageId;
	      }

	      public int getIconRes() {
	        return this.iconRes;
	      }

	      public int getId() {
	        return id;
	      }

	      public int getMessageId() {
	        return messageId;
	      }

	      public int getTitleId() {
	        return titleId;
	      }
	    };

	    /**
	     * Keeps the target activity class for click intents, uses fixed id 7 for the ongoing
	     * notification, and reads the system text style before any notification is built.
	     */
	    @SuppressWarnings("deprecation")
	  public DownloadNotificationManager(Class<?> clazz, Context context) {
	      super();
	    this.context = context;
	    this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	      this.clazz = clazz;
	      this.notificationId = 7;
	      this.extractColors();
	  }

	    /**
	     * Builds the ongoing notification at most once: it does nothing after close or while a
	     * notification object exists. That object is kept after the ongoing entry is cancelled, so
	     * later updates re-post it.
	     */
	    public synchronized void sendUrlDownloadNotification() {
	      if (!this.stopped && this.notification == null) {
	          this.notification = new Notification(R.drawable.packagedownload1,
	                  context.getString(R.string.url_package_loading_started),
	                  System.currentTimeMillis());
	      // Ongoing plus no-clear keeps the user from swiping the entry away while downloads run.
	      this.notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	      Intent intent = this.getIntent(this.clazz);
	      // One-shot, so this intent can be sent only once; updateNotification later sets a
	      // content intent built with FLAG_UPDATE_CURRENT.
	      PendingIntent contentIntent = PendingIntent.getActivity(this.context, REQUESTED_CODE, intent, PendingIntent.FLAG_ONE_SHOT);
	      this.notification.setLatestEventInfo(this.context, context.getString(R.string.app_name), context.getString(R.string.url_package_loading_started), contentIntent);
	      this.notificationManager.notify(this.notificationId, this.notification);
	      }
		  
		}

		/**
		 * Swaps in a fresh custom view with the given message and the current animation frame,
		 * then re-posts under the same id so the status-bar entry changes in place.
		 */
		public synchronized void updateNotification(String message) {
		  if (!stopped) {
		  if (this.notification == null) {
	          this.sendUrlDownloadNotification();
	      }
		  Intent intent = this.getIntent(this.clazz);
		  PendingIntent contentIntent = PendingIntent.getActivity(this.context, REQUESTED_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		  notification.contentView = this.getCustomeView(FinishType.PACKAGE_DOWNLOAD, context.getString(R.string.app_name), message);
		  this.notification.icon = this.getIconProgress();
		  this.notification.contentIntent = contentIntent;
		  this.notificationManager.notify(this.notificationId, this.notification);
		  }
		}

	  /**
	   * A null file name is ignored. The first file reported into an empty map stops any old
	   * checker and starts a new one, so speed sampling runs only during an active batch.
	   * Reporting the same file again overwrites its entry. The text uses the checker's last
	   * sampled speed, for example 0 right after a start.
	   */
	  public synchronized void updateNotification(String fromFile, long currentSize, long fullSize, DownloadStatus statusCode) {
	    if (fromFile != null) {
	      if (this.downloadMap.size() == 0) {
	            if (this.downloadChecker != null)
	              this.downloadChecker.setWorking(false);
	            this.downloadChecker = new DownloadChecker();
	            this.downloadChecker.start();
	          }
	      this.downloadMap.put(fromFile, new Pair<Pair<Long, Long>, DownloadStatus>(new Pair<Long, Long>(currentSize, fullSize), statusCode));
	            updateNotification(this.getDownloadString(this.speed));
	        }
	    }
	
	    /**
	     * Maps the frame counter to one of three animation drawables; any other value gets a
	     * static in-progress icon.
	     */
	    private int getIconProgress() {
	        int id = 0;
	        switch (this.iconLevel) {
	          case 0:
	            id = R.drawable.packagedownload1;
	            break;
	          case 1:
	            id = R.drawable.packagedownload2;
	            break;
	          case 2:
	            id = R.drawable.packagedownload3;
	            break;
	          default:
	            id = R.drawable.downloadinprogress;
	        }
	      return id;
	    }

		/**
		 * Builds the custom notification layout. While downloads remain, the icon is the animated
		 * frame; once the map is empty it is the overall result icon. Colors and sizes are the
		 * values extractColors captured, so the view follows the system style.
		 */
		private RemoteViews getCustomeView(FinishType type, String title, String text) {
		  int icon;
	      if (this.downloadMap.size() == 0) {
	        icon = this.getStatusIcon();
	      } else {
	        icon = this.getIconProgress();
	      }
	      RemoteViews remoteView = new RemoteViews(this.context.getPackageName(), R.layout.mobitripnotification);
	      remoteView.setImageViewBitmap(R.id.image, ((BitmapDrawable) this.context.getResources().getDrawable(icon)).getBitmap());
	      remoteView.setTextViewText(R.id.title, title);
	      remoteView.setTextColor(R.id.title, this.notificationTitleColor);
	      remoteView.setFloat(R.id.title, "setTextSize", this.notificationTitleSize);
		  remoteView.setTextViewText(R.id.text, text);
		  remoteView.setTextColor(R.id.text, this.notificationTextColor);
		  remoteView.setFloat(R.id.text, "setTextSize", this.notificationTextSize);
		  
		  return remoteView;
		}

	    /**
	     * Sums total minus done over running files; for example (300, 1000) and (0, 500) give 700
	     * + 500 = 1200 bytes left.
	     */
	    private long getLeftSize() {
	        long ret = 0;
	        for (Pair<Pair<Long, Long>, DownloadStatus> p : this.downloadMap.values()) {
	          ret += p.first.second - p.first.first;
	        }
	      return ret;
	    }

	    /**
	     * Totals the running files' sizes plus the size recorded for each successful finish;
	     * failed and cancelled ones add nothing. Serves as the denominator for percent.
	     */
	    private long getFullSize() {
	        long ret = 0;
	        for (Pair<Pair<Long, Long>, DownloadStatus> p : this.downloadMap.values()) {
	          ret += p.first.second;
	        }
	        for (Pair<FinishType, Long> p : this.statusMap.values()) {
	          if (p.first == FinishType.MAP_SUCCESS || p.first == FinishType.PACKAGE_SUCCESS) {
	        	  ret += p.second;
	          } else if (p.first == FinishType.MAP_FAILED || p.first == FinishType.PACKAGE_FAILED) {
	          }
	        }
	      return ret;
	    }

	  /**
	   * With an empty map both flags stay true, so the WiFi waiting text is returned. Otherwise
	   * the text is waiting or connecting only when every file is in that state; any mix gives
	   * speed and bytes left, for example speed 12.5 yields "12.50 kb/s" followed by the left
	   * label and the formatted size.
	   */
	  private String getDownloadString(double speed) {
	        boolean allWiFi = true;
	        boolean allReconnect = true;
	        for (Pair<Pair<Long, Long>, DownloadStatus> p : this.downloadMap.values()) {
	          if (p.second != DownloadStatus.WIFI_WAITING) allWiFi = false;
	          if (p.second != DownloadStatus.RECONNECT) allReconnect = false;
	          // Once both flags are false the result cannot change, so the scan stops early.
	          if (!allWiFi && !allReconnect) break;
	        }
	        String ret = "";
	        if (allWiFi) {
	          ret = context.getString(R.string.ftp_wifi_waiting);
	        }
	        else if (allReconnect) {
	          ret = context.getString(R.string.ftp_connecting);
	        }
	        else {
	        ret = ret + String.format("%.2f kb/s", speed) + " " + context.getString(R.string.download_left) + " " +
	              AppUtils.getSizeStringFromBytes(this.getLeftSize());
	        }
	      return ret;
	    }

	    /**
	     * Picks one headline for the batch: any failure wins over any cancel, which wins over any
	     * success; an empty map gives an empty string.
	     */
	    private String getStatusTitle() {
	        boolean packFailed = false, mapFailed = false;
	        boolean packSuccess = false, mapSuccess = false;
	        boolean packageCancel = false, mapCancel = false;
	        for (Pair<FinishType, Long> p : this.statusMap.values()) {
	          if (p.first == FinishType.MAP_SUCCESS || p.first ==  FinishType.PACKAGE_SUCCESS) {
	            if (p.first == FinishType.MAP_SUCCESS) mapSuccess = true;
	            else packSuccess = true;
	          } else if (p.first == FinishType.MAP_FAILED || p.first == FinishType.PACKAGE_FAILED) {
	            if (p.first == FinishType.MAP_FAILED) mapFailed = true;
	            else packFailed = true;
	          } else if(p.first ==  FinishType.MAP_CANCELED || p.first ==  FinishType.PACKAGE_CANCELED) {
	            if (p.first == FinishType.MAP_CANCELED) mapCancel = true;
	            else packageCancel = true;
	          }
	        }
	        String ret = "";
	        if (packFailed || mapFailed)
	          ret += context.getString(R.string.url_loading_failed);
	        else if (packageCancel || mapCancel)
	          ret += context.getString(R.string.url_loading_canceled);
	        else if (packSuccess || mapSuccess)
	          ret += context.getString(R.string.url_loading_done);
	      return ret;
	    }

	    /**
	     * The failed icon is chosen if any map or package failed or was cancelled; otherwise,
	     * including when nothing is recorded, the ok icon is used. Success counts do not change
	     * the result.
	     */
	    private int getStatusIcon() {
	        int packFailed = 0, mapFailed = 0;
	        int packCancel = 0, mapCancel = 0;
	        int packSucess = 0, mapSucess = 0;
	        for (Pair<FinishType, Long> p : this.statusMap.values()) {
	          if (p.first == FinishType.MAP_SUCCESS) mapSucess++;
	          else if (p.first == FinishType.MAP_FAILED) mapFailed++;
	          else if (p.first == FinishType.PACKAGE_SUCCESS) packSucess++;
	          else if (p.first == FinishType.PACKAGE_FAILED) packFailed++;
	          else if (p.first == FinishType.PACKAGE_CANCELED) packCancel++;
	          else if (p.first == FinishType.MAP_CANCELED) mapCancel++;
	      }
	        int ret = R.drawable.downloadstratusfailed;
	        if (packFailed > 0 || packCancel > 0 || mapFailed > 0 || mapCancel > 0)
	          ret = R.drawable.downloadstratusfailed;
	        else
	          ret = R.drawable.downloadstatusok;
	      return ret;
	    }

	  /**
	   * Builds one line per resource type that had a success, as the finished message then
	   * "successes/finished". For example, two package successes and one package failure give the
	   * package message then " 2/3". Cancellations are not counted, and a type with no successes
	   * gets no line.
	   */
	  private String getStatusString() {
	    int packFailed = 0;
	        int mapFailed = 0;
	        int allPack = 0;
	        int allMap = 0;
	        int packSucess = 0;
	        int mapSucess = 0;
	        for (Pair<FinishType, Long> p : this.statusMap.values()) {
	          if (p.first == FinishType.MAP_SUCCESS) {mapSucess++;allMap++;}
	          else if (p.first == FinishType.MAP_FAILED) {mapFailed++;allMap++;}
	          else if (p.first == FinishType.PACKAGE_SUCCESS) {packSucess++;allPack++;}
	          else if (p.first == FinishType.PACKAGE_FAILED) {packFailed++;allPack++;}
	      }
	      StringBuilder builder = new StringBuilder();
	      if (allPack > 0 && packSucess > 0)
	            builder.append(context.getText(FinishType.PACKAGE_SUCCESS.getMessageId())).append(" ").append(packSucess).append("/").append(allPack).append("\n");
	      if (allMap > 0 && mapSucess > 0)
	            builder.append(context.getText(FinishType.MAP_SUCCESS.getMessageId())).append(" ").append(mapSucess).append("/").append(allMap).append("\n");
	      return builder.toString();
	}

	    /**
	     * Only files still in downloadMap are handled, so a repeated or unknown finish is ignored.
	     * Removing the last running file stops the checker, cancels the ongoing notification and
	     * posts a summary that vibrates, blinks the LED and clears itself when tapped.
	     */
	    public synchronized void finishNotification(String fileName, FinishType failType, long value) {
	      if (!this.stopped) {
	        if (this.downloadMap.remove(fileName) != null) {
	        this.statusMap.put(fileName, new Pair<FinishType, Long>(failType, value));
				    if (this.downloadMap.size() == 0) {
					  if (this.downloadChecker != null)
					    this.downloadChecker.setWorking(false); 
					}
				    // The summary is built from statusMap before it is cleared below, so its title
				    // and icon reflect every file finished in this batch, not only this one.
				    if (this.notification != null && this.downloadMap.size() == 0) {
						this.notificationManager.cancel(this.notificationId);
						Notification endNotification = new Notification(this.getStatusIcon(), this.getStatusTitle(), System.currentTimeMillis());
						AppUtils.vibrate(500, context);
						endNotification.flags = Notification.FLAG_AUTO_CANCEL;
						endNotification.ledOffMS = 1500;
						endNotification.ledOnMS = 500;
						PendingIntent contentIntent = PendingIntent.getActivity(this.context, REQUESTED_CODE, this.getIntent(this.clazz), PendingIntent.FLAG_ONE_SHOT);
						endNotification.contentIntent = contentIntent;
						endNotification.contentView = this.getCustomeView(failType, this.context.getString(R.string.app_name) + "  - " + this.getStatusTitle(), this.getStatusString());
						// Posted under the result's negative id rather than 7, so it stays after
						// the ongoing entry is cancelled; a later summary of the same type
						// replaces it.
						this.notificationManager.notify(failType.getId(), endNotification);
						// Clearing here makes the next batch's counts and sizes start from zero.
						this.statusMap.clear();
				  }
	      }
			}
	    }

	    /**
	     * Irreversible: stopped is never reset, so later sends, message updates and finishes are
	     * ignored.
	     */
	    public synchronized void close() {
	      this.stopped = true;
	      this.notificationManager.cancel(this.notificationId);
	    }

	  /**
	   * Every click opens the activity given at construction, carrying the
	   * MT_NOTIFICATION_MANAGER_CLICKED action.
	   */
	  private Intent getIntent(Class<?> clazz) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(MT_NOTIFICATION_MANAGER_CLICKED);
		notificationIntent.setClass(this.context, clazz);
		return notificationIntent;
	  }

	    /**
	     * Depth-first search for the TextViews showing the sample strings. The text view supplies
	     * body size and typeface; the title view supplies both colors plus title size and
	     * typeface. Returns true as soon as both colors are set, which ends the search at the
	     * title match.
	     */
	    private boolean recurseGroup(ViewGroup gp) {
		    int count = gp.getChildCount();
		    for (int i = 0; i < count; ++i) {
		      if (gp.getChildAt(i) instanceof TextView) {
		          TextView text = (TextView) gp.getChildAt(i);
		          final String szText = text.getText().toString();
		          if (COLOR_SEARCH_RECURSE_TIP_TEXT.equals(szText)) {
		            this.notificationTextSize = text.getTextSize();
		            this.notificationTextTypeface = text.getTypeface();
		          }
		          if (COLOR_SEARCH_RECURSE_TIP_TITLE.equals(szText)) {
		            this.notificationTitleColor = text.getTextColors().getDefaultColor();
		            this.notificationTextColor = text.getTextColors().getDefaultColor();
		            this.notificationTitleSize = text.getTextSize();
		            this.notificationTitleTypeface = text.getTypeface();
		          }
		          if (this.notificationTextColor != null && this.notificationTitleColor != null) {
		            return true;
		          }
		    }
		    else if (gp.getChildAt(i) instanceof ViewGroup) {
		      if (recurseGroup((ViewGroup)gp.getChildAt(i))) return true;
		    }
		    }
		  return false;
		}

		/**
		 * Inflates the platform's default notification layout, filled with the sample title and
		 * text, into a throwaway LinearLayout and scans it for their styles. Any exception leaves
		 * the sizes at 11 and sets both colors to black.
		 */
		@SuppressWarnings("deprecation")
		private void extractColors() {
		  if (this.notificationTextColor == null) {
			  try {
		    Notification ntf = new Notification();
		    ntf.setLatestEventInfo(this.context, "SOME_SAMPLE_TITLE", "SOME_SAMPLE_TEXT", null);
				  LinearLayout group = new LinearLayout(this.context);
		    ViewGroup event = (ViewGroup) ntf.contentView.apply(this.context, group);
		    this.recurseGroup(event);
		    // The inflated views are only needed for reading styles, so they are detached once the
		    // scan is done.
		    group.removeAllViews();
			  } catch (Exception e) {
				  this.notificationTextColor = Color.BLACK;
				  this.notificationTitleColor = Color.BLACK;
			  }
		  }
		}

	    /**
	     * Samples the download directory once a second until setWorking(false); a new instance is
	     * made for each batch because a thread cannot be restarted.
	     */
	    private class DownloadChecker extends Thread {

	        private boolean working = true;

	        public void setWorking(boolean working) {
	          this.working = working;
	        }

	      @Override
	        public void run() {
	          String dir = DirUtils.APPLICATION_DOWNLOAD_DIR;
	        try {
	          File ddir = new File(dir);
	          if (!ddir.exists())
	                AppUtils.myMkDirsSilet(ddir);
	          long prevSize = 0, csize;
	          float deltaSize;
	          long prevCheckTime = System.currentTimeMillis();
	          long now;
	          float deltaTime;
	            while (this.working) {
	              csize = 0;
	                  // Sums the sizes of the directory's direct entries, so measured progress
	                  // covers every file there, not only the tracked ones.
	                  for (String filename : ddir.list()) {
	                          File tf = new File(ddir, filename);
	                          csize += tf.length();
	                  }
	                    // Bytes gained since the last pass, converted to KB; on the first pass
	                    // prevSize is 0, so everything already present counts.
	                    deltaSize = csize - prevSize;
	                  deltaSize = deltaSize / 1024.0f;
	                  prevSize = csize;
	                  now = System.currentTimeMillis();
	                  // Speed is KB per elapsed second; for example 1,048,576 to 2,097,152 bytes
	                  // over 1.0 s gives 1024 KB/s. A shrinking directory gives a negative value,
	                  // which is clamped to 0.
	                  deltaTime = 1.0f*(now - prevCheckTime)/1000.0f;
	                  prevCheckTime = now;
	                  DownloadNotificationManager.this.speed = deltaSize / deltaTime;
	                  if (DownloadNotificationManager.this.speed < 0) DownloadNotificationManager.this.speed = 0;
	                  DownloadNotificationManager.this.progress = csize;
	                    DownloadNotificationManager.this.percent = (double) (100L * csize) / DownloadNotificationManager.this.getFullSize();
	                    sleep(1000);
	                    // Advancing after each sleep cycles the icon through frames 0, 1, 2, one
	                    // step per second.
	                    DownloadNotificationManager.this.iconLevel = (DownloadNotificationManager.this.iconLevel + 1) % 3;
	            }
	          } catch (Exception e) {
	            // Any exception, including interruption of the sleep, ends the loop and is only
	            // logged.
	            MTLog.d(AppUtils.getTag(this), "interuppted");
	          }
	        }
	    }
}
