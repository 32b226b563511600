/*
 * Listens to check changes in a DownloadCheckerListView and recomputes, for every row, whether it
 * is enabled, checked and what override text it shows, based on pairwise map relations and loading
 * state. Rows of the view must line up by index with mapList. After each change, the rows that are
 * both enabled and checked are cached for getEnabledChecked.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.wrappers.FullDataRelation;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.controls.CheckerListener;
import com.valralor.mobitrip.ui.controls.DownloadCheckerListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves conflicts between map definitions in the download checker list,
 * for example a map that is already included in another selected map.
 * 
 */
public class DownloadMapCheckerManager implements CheckerListener<UIAction>{
	
	private DownloadCheckerListView conView;
	
	private List<MapDefWrapper> mapList;
	
	/**
	 * Rebuilt on every check change; stays empty until the first change.
	 */
	private List<MapDefWrapper> activeMapList;
	private Context context;
	
	
	public DownloadMapCheckerManager(DownloadCheckerListView conView
			,List<MapDefWrapper> mapList,Context context){
		super();
		this.conView = conView;
		this.mapList = mapList;
		activeMapList =  new ArrayList<MapDefWrapper>();
		this.context = context;
	}

	@Override
	public void onCheckChanged(UIAction wrapper, int pos, boolean checked) {
		activeMapList.clear();
			
		List<Boolean> isCheckedCollection = null;
		// On check, rows are compared only against the toggled row. Rows whose relation to it is
		// LOWER, LOWER_OLDER or LIGHT_VERSION are force-checked and disabled. For example, if row
		// 2 is LOWER than a newly checked row 0, row 2 becomes checked and disabled with the
		// "included" text.
		if(checked){
			isCheckedCollection = this.conView.getIsCheckedCollection();
			for(int j = 0;j<isCheckedCollection.size();j++){
				if(j!=pos){
					FullDataRelation relation = MapDefWrapper
							.checkRelation(this.mapList.get(j), mapList.get(pos));
					if(relation==FullDataRelation.LOWER 
							|| relation==FullDataRelation.LOWER_OLDER
							|| relation==FullDataRelation.LIGHT_VERSION){
						if(!this.conView.isCheck(j)){
							this.conView.setCheck(j, true);
						}
						this.conView.setEnabled(j, false);
						this.conView.setOverrideDecription(j, context.getString(R.string.map_included));
					}
				}
				// Applied after the relation step, so loading rows show progress text instead of
				// "included", and loading or loaded rows end up disabled either way.
				if(mapList.get(j).isLoading()){
					this.conView.setOverrideDecription(j, context.getString(R.string.map_loading_in_progress)+"\n"+mapList.get(j).getShortDescription());
				}
				if(mapList.get(j).isLoading()   || mapList.get(j).isLoaded() ){
					this.conView.setEnabled(j, false);
				}
			}
		} else {
			isCheckedCollection = this.conView.getIsCheckedCollection();
			for(int j = 0;j<isCheckedCollection.size();j++){
				this.conView.setEnabled(j, true);
				this.conView.setOverrideDecription(j, null);
				for(int i = 0;i<isCheckedCollection.size();i++){
					if(j!=i && isCheckedCollection.get(i)){
						FullDataRelation relation = MapDefWrapper
								.checkRelation(this.mapList.get(j), mapList.get(i));
						if(relation==FullDataRelation.LOWER || relation==FullDataRelation.LOWER_OLDER){
							this.conView.setEnabled(j, false);
							this.conView.setOverrideDecription(j, context.getString(R.string.map_included));
							break;
						}							
					} 
				}
				
				
				if(mapList.get(j).isLoading()){
					this.conView.setOverrideDecription(j, context.getString(R.string.map_loading_in_progress)+"\n"+mapList.get(j).getShortDescription());
				}
				if(mapList.get(j).isLoading()  || mapList.get(j).isLoaded() ){
					this.conView.setEnabled(j, false);
				}
			} 
		}
		
		// Disabled rows are excluded even when checked, so force-checked included maps and loading
		// or loaded maps never reach activeMapList.
		List<Boolean> isEnablededCollection = this.conView.getIsEnablededCollection();
		isCheckedCollection = this.conView.getIsCheckedCollection();
		for(int j = 0;j<isEnablededCollection.size();j++){
			if(isEnablededCollection.get(j) && isCheckedCollection.get(j)){
				activeMapList.add(mapList.get(j));
			}
		}
		
		
		this.conView.notifyDataSetChanged();
	}

	
	/**
	 * Returns the internal list itself, which is cleared and refilled on the next check change.
	 */
	public List<MapDefWrapper> getEnabledChecked(){
		return activeMapList;
	}

}
