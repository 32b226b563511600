/*
 * Shows a popup when a route waypoint is reached. The popup is built once in code as a scrollable
 * vertical stack: a row with an icon, a title and a replay button, then a status message, an
 * optional text block, and a yes/no question. One of the two update overloads fills it before it
 * is shown. The route-only form shows a route-changed message; the waypoint form shows a numbered
 * icon, the reach text and, when an action is given, the end-route question, and it prepares the
 * waypoint's audio. showLikeQuickAction then opens the popup raised by half the screen height and
 * plays that audio once, and dismiss resets the shared player.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.hint.BetterPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class MTWayPointReachPopup extends BetterPopupWindow {
	private Context context;
	private MobiTripContext mobiTripContext;
	private TextView title;
	private TextView message;
	private ImageView wayPointImage;
	private TextView text;
	private LinearLayout questionLayout;
	private AdvancedImageButton repeatAudio;
	/**
	 * One player is reused for every waypoint; update and dismiss reset it, so its data source is
	 * always the one from the last waypoint update.
	 */
	private MediaPlayer mediaPlayer;
	private Action yesAction;
	private Action noAction;
	/**
	 * Set only after the audio was prepared without error, and cleared by the next
	 * showLikeQuickAction, so audio starts by itself at most once per update.
	 */
	private boolean playAudioOnShow = false;

	public MTWayPointReachPopup(MobiTripContext mobiTripContext, Context context) {
		super(context);
		this.mobiTripContext = mobiTripContext;
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setGravity(Gravity.CENTER);
		mainLayout.setBackgroundResource(R.drawable.balloon_center);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		message = new TextView(context);
		message.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));
		message.setText(R.string.routes_waypoint_reached);

		mediaPlayer = new MediaPlayer();
		wayPointImage = new ImageView(context);
		wayPointImage.setPadding(4, 4, 8, 4);
		title = new TextView(context);
		title.setTextAppearance(context,
				android.R.style.TextAppearance_DialogWindowTitle);
		title.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));

		repeatAudio = new AdvancedImageButton(R.drawable.play, context);
		repeatAudio.setOnClick(new Action() {
			@Override
			public synchronized void doIt() {
				try {
					mediaPlayer.stop();
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IOException e) {
					repeatAudio.setEnabled(false);
					MTLog.e(AppUtils.getTag(this), "Error in audio processing", e);
				}
			}
		});

		LinearLayout TopLayout = new LinearLayout(context);
		TopLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		TopLayout.addView(wayPointImage);
		TopLayout.addView(title);
		TopLayout.addView(repeatAudio);
		mainLayout.addView(TopLayout);

		questionLayout = new LinearLayout(context);
		questionLayout.setOrientation(LinearLayout.VERTICAL);

		TextView endRouteText = new TextView(context);
		endRouteText.setText(R.string.routes_waypoint_reached_end);
		endRouteText.setPadding(0, 5, 0, 0);
		endRouteText.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setLayoutParams(UiUtils.getParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonLayout.setWeightSum(1);

		Button yes = new Button(context);
		yes.setText(R.string.yes);
		yes.setGravity(Gravity.CENTER);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the action runs, so its audio is already reset
				// when the caller reacts.
				dismiss();
				if (yesAction != null) {
					yesAction.doIt();
				}
			}
		});
		Button no = new Button(context);
		no.setText(R.string.no);
		no.setGravity(Gravity.CENTER);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (noAction != null) {
					noAction.doIt();
				}
			}
		});
		// One params object with weight 0.5 is used for both buttons; with the weight sum of 1,
		// yes and no each take half the row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
		buttonLayout.addView(yes, params);
		buttonLayout.addView(no, params);
		questionLayout.addView(endRouteText);
		questionLayout.addView(buttonLayout);

		LinearLayout messageLayout = new LinearLayout(context);
		messageLayout.setGravity(Gravity.CENTER);
		messageLayout.addView(message);
		mainLayout.addView(messageLayout);

		LinearLayout bottomTopLayout = new LinearLayout(context);
		bottomTopLayout.setGravity(Gravity.CENTER);
		text = new TextView(context);
		text.setPadding(0, 5, 0, 0);
		text.setTextColor(context.getResources().getColor(
				android.R.color.primary_text_light));
		UiUtils.setFullLink(text);
		bottomTopLayout.addView(text);
		mainLayout.addView(bottomTopLayout);

		// The question block is added last, so it sits below the top row, the message and the
		// text.
		mainLayout.addView(questionLayout);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(mainLayout);
		setContentView(scrollView);
	}

	@Override
	public void showLikeQuickAction(View anchor) {
		// The y offset is negative half the screen height, for example -400 for an 800-pixel
		// screen, which raises the popup relative to the anchor.
		super.showLikeQuickAction(anchor, 0, -mobiTripContext.getScreenHeight() / 2);
		if (playAudioOnShow) {
			// The flag is cleared before start, so showing the popup again without a new update
			// does not replay the audio.
			playAudioOnShow = false;
			mediaPlayer.start();
		}
	}

	public void update(final MTRoute mobiRoute) {
		wayPointImage.setImageBitmap(IconsManager.getInstance(context).getRouteMapIcon(mobiRoute, ImageType.NORMAL).getBitmap());
		title.setText(mobiRoute.getTitle());
		// The route-only form hides the text, the replay button and the question, and it leaves
		// the player and yesAction as they were.
		text.setVisibility(View.GONE);
		message.setText(R.string.routes_waypoint_reached_change);
		message.setVisibility(View.VISIBLE);
		repeatAudio.setVisibility(View.GONE);
		questionLayout.setVisibility(View.GONE);
	}
	
	public void update(final MTRoute mobiRoute, final MTRouteWayPoint mobiRouteWayPoint, final Action endRouteAction) {
		// The route's normal map icon is overlaid with the waypoint's order number in the active
		// list.
		Drawable drawable = UiUtils.putTextOnDrawables(
				new BitmapDrawable(Resources.getSystem(), IconsManager.getInstance(context)
						.getRouteMapIcon(mobiRoute, ImageType.NORMAL).getBitmap()),
						mobiRouteWayPoint.getWayPointOrderInActive());
		message.setText(R.string.routes_waypoint_reached);
		wayPointImage.setImageDrawable(drawable);
		title.setText(mobiRouteWayPoint.getTitle());
		if (mobiRouteWayPoint.hasWayPointReachText()) {
			text.setText(mobiRouteWayPoint.getWayPointReachText());
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
		// The yes button runs endRouteAction. The question and the plain message are mutually
		// exclusive: the question shows only when an action was given, and the message shows
		// otherwise.
		yesAction = endRouteAction;
		questionLayout.setVisibility(endRouteAction == null ? View.GONE
				: View.VISIBLE);
		message.setVisibility(endRouteAction == null ? View.VISIBLE
				: View.GONE);
		// Reset returns the player to idle, which setDataSource requires. The flag is cleared so
		// that a missing stream or a failed prepare leaves autoplay off.
		mediaPlayer.reset();
		playAudioOnShow = false;
		if (mobiRouteWayPoint.hasAudio()) {
			repeatAudio.setVisibility(View.VISIBLE);
			FileInputStream fis = mobiRouteWayPoint.getNewAudioStream();
			if (fis != null) {
				try {
					// The source is the stream's file descriptor and prepare runs synchronously,
					// so the player is ready to start before show is called. Failures are only
					// logged.
					mediaPlayer.setDataSource(fis.getFD());
					mediaPlayer.prepare();
					playAudioOnShow = true;
				} catch (IOException e) {
					MTLog.e(AppUtils.getTag(this), "Error in audio processing", e);
				}
			}
		} else {
			repeatAudio.setVisibility(View.GONE);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Reset stops any playback and drops the data source. The next waypoint update can then
		// set a new one.
		mediaPlayer.reset();
		wayPointImage.setImageDrawable(null);
	}
}
