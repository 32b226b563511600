/*
 * Shows the install progress of one program as a vertical view: an image and title row with a
 * panel of small mode icons, then a row of icons for unfinished packages, two labelled bars for
 * install and download, and a separator. Callers pass ProgressStructure snapshots to update,
 * remove them through canceled, or force a redraw through updateView. Each snapshot is stored
 * under a key built from place id, language id and type, so a newer snapshot replaces the older
 * one for the same package. The redraw methods rebuild all text, bar values and icons from the
 * stored structures and known file sizes, not from deltas.
 */
package com.valralor.mobitrip.instaling;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.loading.ProgressStructure;
import com.valralor.mobitrip.loading.ProgressStructure.StructureStatus;
import com.valralor.mobitrip.programs.MapType;
import com.valralor.mobitrip.programs.Program;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.programs.ProgramWrapper;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InstallProgressView extends LinearLayout{

	private TextView title;
	private ImageView imageView;
	private UIActionView installedView ;
	private ProgressBar installbar;
	private TextView progressInstallText;
	private TextView progressDownloadingText;
	private ProgressBar downloadbar;
	private LinearLayout processingIcons;
	private String programId;
	/**
	 * Latest snapshot per getKey key; a ConcurrentHashMap iterator does not throw when update or
	 * canceled change entries while a synchronized redraw is iterating.
	 */
	private Map<String, ProgressStructure> structures;
	/**
	 * File size in bytes per key, stored only when the packet definition reports more than zero;
	 * canceled does not remove entries here, so sizes stay in the download total.
	 */
	private Map<String, Long> filesSizes;
	private ProgramModesManager programModesManager;
	private Context context;	
	
	/**
	 * Creates every child view before init lays them out; installedView gets an empty TextView in
	 * its right panel first.
	 */
	public InstallProgressView(String programId, ProgramModesManager programModesManager, Context context){
		super(context);
		this.context = context;
		this.programId = programId;
		this.installbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		this.downloadbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		this.title = UiUtils.getBaseTextView(false, context);
		this.title.setTypeface(Typeface.DEFAULT_BOLD);
		this.progressInstallText = new TextView(context);
		this.progressDownloadingText = new TextView(context);
		this.imageView = new ImageView(context);
		this.structures = new ConcurrentHashMap<String, ProgressStructure>();
		this.processingIcons = new LinearLayout(context);
		this.filesSizes = new ConcurrentHashMap<String, Long>();
		this.programModesManager = programModesManager;
		this.installedView = new UIActionView(null, null, null,null, null,  false, null, context);
		this.installedView.insertIntoRightPanel(new TextView(getContext()));
		init();
	}	
	
	
	private void init(){
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout progressLayout = new LinearLayout(this.context);
		progressLayout.setPadding(4, 0, 4, 0);
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.addView(processingIcons);
		progressLayout.addView(this.progressInstallText);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each bar spans the full width at its
		// natural height.
		progressLayout.addView(this.installbar, -1, -2);
		progressLayout.addView(this.progressDownloadingText);
		progressLayout.addView(this.downloadbar, -1, -2);
		
		RelativeLayout containerImgAndTxt = new RelativeLayout(context);
		containerImgAndTxt.setPadding(4, 0, 4, 0);
		RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsImage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);		
		// The image id must be set before the title and icon panel rules use RIGHT_OF with it, and
		// the title id before the panel's BELOW rule.
		imageView.setId(UniqueViewIdGenerator.getId());
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setPadding(0, 0, 8, 8);
		containerImgAndTxt.addView(this.imageView, paramsImage);
		
		RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTitle.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.title.setId(UniqueViewIdGenerator.getId());
		containerImgAndTxt.addView(this.title, paramsTitle);
		
		RelativeLayout.LayoutParams paramsRightPanel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsRightPanel.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		paramsRightPanel.addRule(RelativeLayout.BELOW, title.getId());	
		containerImgAndTxt.addView(installedView, paramsRightPanel);
		View separator = UiUtils.getSeparator(context);
		separator.setLayoutParams(UiUtils.getParams(LayoutParams.MATCH_PARENT, 1));
		
		addView(containerImgAndTxt);
		addView(progressLayout);
		addView(separator);
	}
	
	
	/**
	 * Recomputes every total from scratch over all stored structures, then writes labels and bars;
	 * later text assignments deliberately overwrite earlier ones, so the order of the blocks below
	 * decides what is shown.
	 */
	private synchronized void updateProgressStatus(){
		long maxInstallVal = 0;
		long progressInstallVal = 0;
		long progressDownloadingVal = 0;
		boolean allFinished = true;
		boolean downloadInProgress = false;
		boolean installingInProgress = false;
		boolean showIcons = false;
		
		for(ProgressStructure structure : this.structures.values()){

			// The icon panel is shown if at least one package is of a type other than the offline
			// map.
			if(structure.getType() != ProgramModeType.OFF_LINE_MAP.getId()){
				showIcons = true;
			}
			
			// Image and title come from whichever structure the map yields first while they are
			// still empty; they are not replaced afterwards.
			if(this.imageView.getDrawable() == null){
				this.imageView.setScaleType(ScaleType.CENTER_INSIDE);
				this.imageView.setImageDrawable(structure.getImage());
			}
			if(this.title.getText() == null || this.title.getText().length() == 0){
				this.title.setText(structure.getTitle());
			}
			//////////
			//installation progress
			//////////
			
			//maxinstall calculation
			if(structure.getStatus() != StructureStatus.DOWNLOADING){
				//download is finished so exact unpacked file size is known
				maxInstallVal+=structure.getMaxProgress();
				// If no size is known for this key, a package past downloading adds nothing to the
				// downloaded bytes.
				Long fs = this.filesSizes.get(getKey(structure));
				if(fs != null){
					progressDownloadingVal+=fs; //downloaded package counts with its full file size
				}
			}else{
				//still downloading, count the bytes downloaded so far
				progressDownloadingVal+=structure.getProgress();
			}
			
			//progress install calculation
			if(structure.getStatus() == StructureStatus.FINISHED){
				// A finished package counts as fully installed.
				progressInstallVal+=structure.getMaxProgress();
			}else if(structure.getStatus() == StructureStatus.INSTALLING || structure.getStatus() == StructureStatus.WAITING_TO_INSTALL){
				progressInstallVal+=structure.getProgress();
				installingInProgress = true; //Install waiting for previous download task is also returned as installing
			}
			// The flag stays true when the map is empty, so an empty view shows the done texts.
			if(structure.getStatus() != StructureStatus.FINISHED){
				allFinished = false;
			}
			
			//////////
			//downloading progress
			//////////
			
			if(structure.getStatus() == StructureStatus.DOWNLOADING ){
				downloadInProgress = true;
			}
			
		}
		
		// Sums every known size, including those of packages no longer in structures.
		long maxDownloadingVal = 0;
		for(Long fileSize: this.filesSizes.values()){
			maxDownloadingVal+=fileSize;
		}
		
		if(!allFinished){
			if(maxInstallVal > 0){
				this.progressInstallText.setText(this.context.getString(R.string.place_package_installing) + " " + AppUtils.getProgressString(progressInstallVal, maxInstallVal) );		
			}
			if(maxDownloadingVal >0){
				// Example: files of 1000 and 3000 bytes, the first downloaded and the second at
				// 1500 bytes, give 2500 of 4000, shown as 62.5%.
				float val = (float)(100*progressDownloadingVal)/(float)maxDownloadingVal;
				this.progressDownloadingText.setText(this.context.getString(R.string.place_package_downloading) + " " + String.format("%.1f",val) + "% " + this.context.getString(R.string.of) +" "+ AppUtils.getSizeStringFromBytes(maxDownloadingVal) );	
			}
		}
		
		// Overrides the install text set above while downloads run but nothing is installing or
		// waiting.
		if(downloadInProgress && !installingInProgress){
			this.progressInstallText.setText(R.string.place_package_installing_waiting);		
		}
		
		// With no download running, the bar is shown full as 1 of 1 and the label gives the total
		// size if one is known.
		if(!downloadInProgress){
			String text = this.context.getString(R.string.place_package_downloading_done); 
			if(maxDownloadingVal > 0){
				text+=(": " + AppUtils.getSizeStringFromBytes(maxDownloadingVal));
			}
			this.progressDownloadingText.setText(text);
			this.downloadbar.setMax(1);
			this.downloadbar.setProgress(1);
			
		}
		
		if(allFinished){
			this.progressDownloadingText.setText(R.string.place_package_downloading_done);
			this.progressInstallText.setText(R.string.place_package_installing_done);
		}
		
		// The casts to int assume totals fit; with no install maximum the bar is set to 0 of 0.
		if(maxInstallVal > 0){
			this.installbar.setMax((int)maxInstallVal);
			this.installbar.setProgress((int)progressInstallVal);
			this.installbar.setIndeterminate(false);
		}else{
			this.installbar.setMax(0);
			this.installbar.setProgress(0);
		}
		if(downloadInProgress){
			// The download bar works in KiB, e.g. 3000000 bytes become 2929; it is only updated
			// while a download runs.
			this.downloadbar.setMax((int)(maxDownloadingVal/1024));
			this.downloadbar.setProgress((int)(progressDownloadingVal/1024));	
			this.downloadbar.setIndeterminate(false);
		}
		
		this.installedView.setVisibility(showIcons ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * Removes each listed package by its key and then redraws both progress and icons.
	 */
	public void canceled(List<ProgressStructure> toCancel){
		for (ProgressStructure progressStructure : toCancel) {
			this.structures.remove(getKey(progressStructure));
		}
		updateProgressStatus();
		updateIcons();
	}
	
	public void updateView(){
		updateProgressStatus();
		updateIcons();
	}
	
	/**
	 * Rebuilds both icon sets: the installed panel from the cached program's mode types, and
	 * processingIcons with one icon per distinct type among unfinished packages, ordered by mode
	 * order.
	 */
	private synchronized void updateIcons(){
		//get all iconType from structures 
		List<Integer> installed = new ArrayList<Integer>();
		List<ProgressStructure> downloading = new ArrayList<ProgressStructure>();
		// With no cached program the installed list stays empty and mapType stays NONE.
		Program program = programModesManager.getProgramFromCache(this.programId, Language.getLocalLanguage().getId());
		if(program != null){
			for (Integer modeTypeId : program.getModeTypeIds()) {
				if(modeTypeId != ProgramModeType.MAP_AND_FAVORITE.getId()){
					//left panel in progress view do not show map and favorites icons
					installed.add(modeTypeId);
				}
			}
		}
		
		MapType mapType = MapType.NONE;
		// Any map type other than NONE is shown as FULL.
		if(program != null && program.getMapType() != MapType.NONE){
			mapType = MapType.FULL;
		}
		
	
		for(ProgressStructure structure : this.structures.values()){
			if(structure.getStatus() != StructureStatus.FINISHED){
				downloading.add(structure);
			}
		}
		Collections.sort(downloading, this.iconsStructureComparator);
		// The row is cleared and refilled on every call.
		processingIcons.removeAllViews();
		this.installedView.setSmallIcons(ProgramWrapper.getSmallIcons(installed, new ArrayList<Integer>(), false, mapType, mapType == MapType.NONE,program == null || program.getProgramType() != ProgramType.SPECIAL, context));
		if(downloading.size() > 0){
			Set<Integer> iconType = new HashSet<Integer>();
			for (ProgressStructure structure : downloading) {
				// Only the first structure of each type in sorted order adds an icon and decides
				// its look.
				if(iconType.contains(structure.getType())){
					continue;
				}
				ImageView icon = new ImageView(this.context);
				// Downloading packages get the reduced icon; installing or waiting ones get the
				// normal icon.
				if(structure.getStatus() == StructureStatus.DOWNLOADING){
					icon.setImageDrawable(ProgramModeType.getPlaceModeType(structure.getType()).getReducedSmallIcon(this.context));
				}else{
					icon.setImageDrawable(ProgramModeType.getPlaceModeType(structure.getType()).getSmallIcon(this.context));
				}
				processingIcons.addView(icon);
				iconType.add(structure.getType());
			}
		}else{
			//blank icon to replace icons
			ImageView iconblank = new ImageView(this.context);
			iconblank.setImageResource(R.drawable.iconblank);
			processingIcons.addView(iconblank);
		}
		
	}
	
	private Comparator<ProgressStructure> iconsStructureComparator = new Comparator<ProgressStructure>() {

		@Override
		public int compare(ProgressStructure lhs, ProgressStructure rhs) {
			// Orders ascending by the getOrder value of each structure's mode type.
			return ProgramModeType.getPlaceModeType(lhs.getType()).getOrder() - ProgramModeType.getPlaceModeType(rhs.getType()).getOrder();
		}
	};
	/**
	 * Concatenates lowercase place id, lowercase language id and the type number with no
	 * separator, e.g. "AB", "EN" and 3 give "aben3".
	 */
	private String getKey(ProgressStructure structure){
		
		return structure.getPacketDef().getPlaceId().toLowerCase()+structure.getPacketDef().getLngId().toLowerCase()+structure.getType() ;
	}
	
	public String getProgramId(){
		return this.programId;
	}

	/**
	 * Icons are rebuilt only for a new key or when the package has just left DOWNLOADING; every
	 * call redraws progress.
	 */
	public void update(ProgressStructure structure){
		String key = getKey(structure);
		ProgressStructure prev = this.structures.put(key, structure);
		if(prev == null){
			updateIcons();
		}else if(prev != null && prev.getStatus() == StructureStatus.DOWNLOADING && structure.getStatus() != StructureStatus.DOWNLOADING){
			updateIcons();
		}
		// A later snapshot that reports a size of zero keeps the earlier stored size.
		if(structure.getPacketDef().getFileSize() > 0){
			this.filesSizes.put(key, structure.getPacketDef().getFileSize());
		}
		updateProgressStatus();
	}
	
}
