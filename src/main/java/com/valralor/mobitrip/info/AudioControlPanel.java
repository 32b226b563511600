/*
 * Inline audio player panel made of a play/pause button, a seek bar, a remaining-time label and a
 * placeholder label shown when no audio exists. preparePlay loads a provider's file into a fresh
 * MediaPlayer, sizes the seek bar to its duration, starts a 100 ms refresh loop on the activity
 * handler and leaves playback stopped. startPlay then toggles between start and pause, and the
 * shared MobiTripContext is told which source is currently playing. Completion or finish clears
 * that source; finish also stops the loop and releases the player.
 */
package com.valralor.mobitrip.info;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AudioControlPanel extends RelativeLayout {
	private AdvancedImageButton button;
	private SeekBar seekAudioBar;
	private MediaPlayer mediaPlayer;
	private AudioSourceProvider source;
	/**
	 * Both flags false means idle or prepared-but-not-started. play marks active playback; paused
	 * is set only by a pause that actually stopped a running player.
	 */
	private volatile boolean play = false;
	private volatile boolean paused = false;

	private TextView timeTextView;
	private TextView lackOfAudioTextView;
	
	/**
	 * Guard for the self-reposting timeUpdater; clearing it lets a pending run end without
	 * scheduling another.
	 */
	private volatile boolean timeUpdaterWork = false;

	private Action actionOnCompletion = null;

	final private MobiTripContext mobiTripContex;

	public AudioControlPanel(MobiTripContext contex, boolean lightBackground,
			Context context) {
		super(context);
		this.mobiTripContex = contex;
		setId(UniqueViewIdGenerator.getId());

		button = new AdvancedImageButton(R.string.help_place_play_title,
				R.string.help_place_play, context);
		button.setId(UniqueViewIdGenerator.getId());
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPlay();
			}
		});

		addView(button);

		seekAudioBar = new SeekBar(context);

		seekAudioBar.setId(UniqueViewIdGenerator.getId());

		seekAudioBar.setPadding(10, 0, 10, 0);

		seekAudioBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Dragging pauses playback for the duration of the touch and resumes on
						// release, but only if it was playing.
						if (play) {
							mediaPlayer.start();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (play) {
							mediaPlayer.pause();
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							final int progress, boolean fromUser) {
						if (fromUser) {
							// mediaPlayer is null before the first preparePlay and after finish,
							// so user seeks are then ignored.
							if (mediaPlayer != null) {
								mediaPlayer.seekTo(seekAudioBar.getProgress());
							}
						}
					}
				});

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.RIGHT_OF, button.getId());
		params.addRule(RelativeLayout.ALIGN_BOTTOM, button.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		addView(seekAudioBar, params);

		timeTextView = new TextView(context);

		timeTextView.setId(UniqueViewIdGenerator.getId());
		timeTextView.setPadding(10, 0, 0, 0);

		LayoutParams alignWithButtonLayoutParamsTwo = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		alignWithButtonLayoutParamsTwo.addRule(RelativeLayout.RIGHT_OF,
				button.getId());
		alignWithButtonLayoutParamsTwo.addRule(RelativeLayout.ALIGN_TOP,
				button.getId());
		addView(timeTextView, alignWithButtonLayoutParamsTwo);
		
		lackOfAudioTextView = new TextView(context);
		lackOfAudioTextView.setId(UniqueViewIdGenerator.getId());

		lackOfAudioTextView.setText(R.string.detail_dialog_lock_of_audi);
		LayoutParams lackOfAudioLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lackOfAudioLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		addView(lackOfAudioTextView, lackOfAudioLayoutParams);

		if (lightBackground) {
			timeTextView.setTextColor(getContext().getResources().getColor(
					android.R.color.primary_text_light_nodisable));
			lackOfAudioTextView.setTextColor(getContext().getResources().getColor(
					android.R.color.primary_text_light_nodisable));
		}

	}

	/**
	 * Shows either the three playback controls or the no-audio placeholder, never both.
	 */
	public void setActivePanel(boolean activePanel) {
		button.setVisibility(activePanel ? VISIBLE : GONE);
		timeTextView.setVisibility(activePanel ? VISIBLE : GONE);
		seekAudioBar.setVisibility(activePanel ? VISIBLE : GONE);
		lackOfAudioTextView.setVisibility(activePanel ? GONE : VISIBLE);
	}

	/**
	 * Completion moves the bar to its end, resets the button, and clears both the local and the
	 * shared play source before running the optional completion action.
	 */
	private MediaPlayer getMediaPlayer() {
		MediaPlayer mp = new MediaPlayer();
		mp.setLooping(false);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				play = false;
				seekAudioBar.setProgress(seekAudioBar.getMax());
				updateButton();
				source = null;
				mobiTripContex.setCurrentPlaySource(null);
				if (actionOnCompletion != null) {
					actionOnCompletion.doIt();
				}
			}

		});
		return mp;
	}

	/**
	 * Runs every 100 ms while timeUpdaterWork is set. When playing or paused, the bar follows the
	 * player. Otherwise the label shows duration minus bar progress, e.g. 90,000 - 30,000 ms shows
	 * "01m:00s".
	 */
	private Runnable timeUpdater = new Runnable() {

		@Override
		public void run() {
			if (timeUpdaterWork) {
				if (play || paused) {
					seekAudioBar.setProgress(mediaPlayer.getCurrentPosition());
					timeTextView.setText(toTime(mediaPlayer.getDuration()
							- mediaPlayer.getCurrentPosition()));
				} else {
					timeTextView.setText(toTime(mediaPlayer.getDuration()
							- seekAudioBar.getProgress()));
				}

				MobiTripActivity.getPropertyHandler().postDelayed(this, 100);
			}
		}

	};

	/**
	 * Only a player that is really running changes state; the button icon is refreshed either way.
	 */
	public void pause() {
		if (play && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			play = false;
			paused = true;
		}
		updateButton();
	}

	/**
	 * A paused track still counts as playing for callers.
	 */
	public boolean isPlaying() {
		return play || paused;
	}

	/**
	 * Without a prepared player nothing happens, so startPlay before preparePlay is a no-op.
	 */
	private void innerPlay() {
		if (mediaPlayer != null) {
			mediaPlayer.start();

			mobiTripContex.setCurrentPlaySource(source);

			play = true;
			paused = false;
			updateButton();
		}
	}

	private void updateButton() {
		if (play) {
			button.setImageResource(R.drawable.audiopause);
		} else {
			button.setImageResource(R.drawable.play);
		}
	}

	public void startPlay() {
		if (play) {
			pause();
		} else {
			innerPlay();
		}

		updateButton();
	}

	/**
	 * Source and completion action are stored first, so they are kept even when the file is null
	 * or absent and nothing is prepared. prepare is synchronous, so duration is valid right after
	 * it.
	 */
	public void preparePlay(AudioSourceProvider source,
			Action actionOnCompletion) {
		this.actionOnCompletion = actionOnCompletion;
		this.source = source;
		try {
			File audioFile = source.getAudioFile();

			if (audioFile != null) {
				if (audioFile.exists()) {
					FileInputStream fis = new FileInputStream(audioFile);

					if (play || paused) {
						finish();
						// finish cleared source, so it is restored for the new track.
						this.source = source;
					}

					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = getMediaPlayer();
					mediaPlayer.reset();
					mediaPlayer.setDataSource(fis.getFD());

					mediaPlayer.prepare();

					timeTextView.setText(toTime(mediaPlayer.getDuration()));
					seekAudioBar.setMax(mediaPlayer.getDuration());
					seekAudioBar.setProgress(mediaPlayer.getCurrentPosition());

					this.timeUpdaterWork = true;
					// Removing pending callbacks before posting keeps a single refresh loop across
					// repeated preparePlay calls.
					MobiTripActivity.getPropertyHandler().removeCallbacks(
							timeUpdater);
					MobiTripActivity.getPropertyHandler().postDelayed(
							timeUpdater, 100);

					// play is false at this point, so this call only sets the play icon.
					pause();
				}
			}
		} catch (IOException e) {
			MTLog.e(AppUtils.getTag(this), "MP3 player failed", e);
		}
	}

	public void release() {
		finish();
	}

	/**
	 * Stop runs only while playing or paused; any prepared player, started or not, is released here.
	 */
	public void finish() {
		this.timeUpdaterWork = false;
		MobiTripActivity.getPropertyHandler().removeCallbacks(timeUpdater);
		if (play || paused) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mobiTripContex.setCurrentPlaySource(null);
		source = null;
		play = false;
		paused = false;
	}

	/**
	 * Negative remainders become 0. Milliseconds are formatted against GMT so no zone offset leaks
	 * in, e.g. 65,000 gives "01m:05s".
	 */
	private static String toTime(int time) {
		if (time < 0) {
			time = 0;
		}
		DateFormat df = new SimpleDateFormat("mm'm:'ss's'");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		return df.format(new Date(time));
	}

}
