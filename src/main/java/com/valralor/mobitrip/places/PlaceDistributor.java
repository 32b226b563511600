/*
 * Imports a place into the local favorite program mode, from a scanned QR code, from the user's
 * own input or from another caller of addAsFavorite. decodeFromQRCode parses a semicolon-separated
 * code into an MTPlace and passes it to addAsFavorite, which asks the user to confirm; addMyPlace
 * skips the question. Both paths end in processPlaceAdditionToFavorite, which saves the place
 * type, groups, place and text through PlaceDAO on a background task, copies audio, picture and
 * private icon files into the favorite mode's folders, and may then switch the active mode. One
 * dialog field is shared: each new dialog dismisses the previous one, and closeAll dismisses the
 * last. setDataManager must be called before showNewPlaceDialog does anything, and before the
 * description update and focus steps can run.
 */
package com.valralor.mobitrip.places;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.DataDisplayManager;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.hint.HintManager;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.PlacesPreferences;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * PlaceDistributor is class which should be used for assign new place to local MobiTrip
 * 
 */
public class PlaceDistributor {
    /**
     * Zoom level given to places made by addMyPlace; their zoom range spans from here to three
     * levels above.
     */
    private static int MY_PLACE_ZOOM_LEVEL = 10;
    private MobiTripContext mobiTripContext;
    private Context context;
    /**
     * The one dialog this object has on screen. showNewPlaceDialog and addAsFavorite dismiss it
     * before replacing it.
     */
    private Dialog dialog;
    private PlacesPreferences placesPreferences;
    /**
     * Stays null until setDataManager; each use below checks for null first.
     */
    private DataDisplayManager dataManager;
    
    /**
     * First field of every accepted code. A code whose first field differs is ignored without any
     * message.
     */
    public static final String QR_CODE_PREFIX="MTQRC";
    public static final String QR_CODE_VER_2_0_0="2.0.0";
    public static final String QR_CODE_VER_1_0_0="1.0.0";

    /**
     * The data manager is not set here and has to come from setDataManager.
     */
    public PlaceDistributor(MobiTripContext mobiTripContex, PlacesPreferences placesPreferences, Context context) {
        this.context=context;
        this.mobiTripContext=mobiTripContex;
        this.placesPreferences=placesPreferences;
    }
    public void setDataManager(DataDisplayManager dataManager) {
        this.dataManager=dataManager;
    }
    /**
     * A null code throws from split, before the try block is entered. Inside the try, any failure
     * is logged and reported with the qr_code_unknown message: too few fields, a non-numeric
     * number, a missing field or an unknown version. For example, "MTQRC;3.0.0;..." with 17 or
     * more fields ends in the unknown-version exception.
     */
    public void decodeFromQRCode(String code) {
        String[] values=code.split(";");
        int index=0;

        try {
            String type=values[index++];
            if(type.equals(QR_CODE_PREFIX)){
                // Version 1.0.0 needs 17 fields: prefix, version and 15 fixed values, plus an optional
                // entity type. Version 2.0.0 is held to the same minimum before it is handed to
                // PlaceDAO.decodeLine.
                if(values.length<17){
                    throw new IllegalArgumentException("Wron input format");
                }
                String ver=values[index++];
                MTPlace newPlace;
                // Source mode of the new place: the "common" program's map-and-favorite mode in
                // the device language.
                SimpleProgramMode spm=new SimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId());
                if(Objects.eq(ver, QR_CODE_VER_1_0_0)){
                    String label;
                    int placeId;
                    double lat;
                    double lon;
                    int maxGroupRanking;
                    int generalRanking;
                    int zoomLevel;
                    int placeTypeId;
                    int childGeneralRanking;
                    int maxChildGroupRanking;

                    String textFileName;
                    String audioFileName;
                    int maxZoomLevel;
                    int minZoomLevel;
                    MTPlace.EntityType entityType=null;

                    label=values[index++];
                    placeId=Integer.valueOf(values[index++]);
                    lat=Double.valueOf(values[index++]);
                    lon=Double.valueOf(values[index++]);
                    maxGroupRanking=Integer.valueOf(values[index++]);
                    generalRanking=Integer.valueOf(values[index++]);
                    zoomLevel=Integer.valueOf(values[index++]);
                    placeTypeId=Integer.valueOf(values[index++]);
                    childGeneralRanking=Integer.valueOf(values[index++]);
                    maxChildGroupRanking=Integer.valueOf(values[index++]);
                    textFileName=values[index++];
                    audioFileName=values[index++];
                    // This field is parsed and then discarded, but it must still be numeric, or
                    // the import fails.
                    Integer.valueOf(values[index++]);
                    maxZoomLevel=Integer.valueOf(values[index++]);
                    minZoomLevel=Integer.valueOf(values[index++]);

                    entityType=MTPlace.EntityType.PLACE;
                    // The entity type is read only when values.length is at least 18. split drops
                    // trailing empty strings, so a trailing ";" does not count as a field.
                    if(values.length-1>=index){
                        entityType=MTPlace.EntityType.getEntityType(Integer.valueOf(values[index++]));
                    }
                    // The place goes into the QR-code group alone, ranked with maxGroupRanking
                    // from the code.
                    Set<Pair<Integer, Integer>> types=new HashSet<Pair<Integer,Integer>>();
                    types.add(new Pair<Integer, Integer>(GroupType.getQRCodeGroupType(context).getId(), maxGroupRanking));

                    // The parent id of -1 is replaced by 0 in processPlaceAdditionToFavorite
                    // before saving.
                    newPlace=new MTPlace(placeId, -1, MapUtils.getWgsPoint(Double.valueOf(lat), Double.valueOf(lon)), maxGroupRanking, generalRanking
                            , maxChildGroupRanking
                            , childGeneralRanking
                            , zoomLevel
                            , maxZoomLevel
                            , minZoomLevel
                            , types
                            , new HashSet<Pair<Integer,Integer>>()
                            , placeTypeId
                            , label
                            , textFileName
                            , audioFileName
                            , entityType
                            , spm
                    );
                    addAsFavorite(newPlace, GroupType.getQRCodeGroupType(context), true, true, context);
                }else if(Objects.eq(ver, QR_CODE_VER_2_0_0)){
                    // Removes the leading "MTQRC;2.0.0;" so that decodeLine gets only the place
                    // record. The first two fields were already matched, so the first match is at
                    // the start.
                    code=code.replaceFirst(getQrCodePrefixVer2(), "");
                    String line=code;
                    newPlace=PlaceDAO.decodeLine(line, spm, mobiTripContext, context);
                    if(dataManager!=null)dataManager.updatePlaceDescription(newPlace);
                    addAsFavorite(newPlace, GroupType.getQRCodeGroupType(context), true, true, context);
                }else{
                    throw new IllegalArgumentException("Versoin "+ver+" unknown");
                }
            }
        } catch (Exception e) {
            MTLog.e(AppUtils.getTag(this), "Exception during QR Code processing", e);
            UiUtils.showErrorMessage(R.string.qr_code_unknown, context);
        }
    }
    /**
     * Nothing happens while dataManager is null. The dialog is built on the context passed in, not
     * on the field. The view gets the dialog so that it can close it itself.
     */
    public void showNewPlaceDialog(Context context) {
        if(dataManager!=null){
			AddNewPlaceView view=new AddNewPlaceView(this, dataManager, mobiTripContext, context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.place_add_new_place);
            builder.setIcon(context.getResources().getDrawable(R.drawable.addplace));
            builder.setView(view);
            if(dialog!=null)dialog.dismiss();
            dialog=builder.create();
            view.setParentDialog(dialog);
            dialog.show();
        }
        
    }
    /**
     * Adds the place at once, with no confirmation, without switching mode, and focuses it
     * afterwards. The DAO opened here only reads the minimum ids and is closed before the
     * background save opens its own DAO.
     */
    public void addMyPlace(WgsPoint point, String label, String description, RankingDetail generalDetail, RankingDetail groupDetail, Context context) {
        PlaceDAO dao=null;
        try{
            SimpleProgramMode spm=new SimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId());
            ProgramMode fav=ProgramModesManager.getProgramModesManager(mobiTripContext, context).getPlaceModeFromCache(spm);
    
            dao=PlaceDAO.getAndOpen(mobiTripContext, fav, context);
            // The new id goes two below the smallest one, capped at 0. For example, a minimum of
            // -4 gives -6, and a minimum of 5 gives 3, which is then capped to 0.
            int placeId=dao.getMinPlaceId()-2;
            if(placeId>0)placeId=0;
            int pid=dao.getMinParentPlaceId();
            // The group ranking is one above the maximum RankingDetail, and the zoom range runs
            // from MY_PLACE_ZOOM_LEVEL to MY_PLACE_ZOOM_LEVEL+3.
            MTPlace place=new MTPlace(placeId, pid-1, point, RankingDetail.getMax().getValue()+1, -1, MY_PLACE_ZOOM_LEVEL, MY_PLACE_ZOOM_LEVEL+3, 0, PlaceType.STATIC_LOCAL_MY_PLACE_TYPE_ID, label, "", null, spm);
            place.setText(description);
            HashSet<Pair<GroupType, Integer>> groupTypeSet=new HashSet<Pair<GroupType,Integer>>();
            groupTypeSet.add(new Pair<GroupType, Integer>(GroupType.getMyPlacesGroupType(context), RankingDetail.getMax().getValue()+1));
    
            HashSet<Pair<Integer, Integer>> placeGroupSet=new HashSet<Pair<Integer,Integer>>();
            placeGroupSet.add(new Pair<Integer, Integer>(GroupType.getMyPlacesGroupType(context).getId(), RankingDetail.getMax().getValue()+1));
            place.setGroupTypes(placeGroupSet);
            processPlaceAdditionToFavorite(place, groupTypeSet, false, true);
        }finally{
            if(dao!=null){
                dao.closeDb();
            }
        }
    }
        
    /**
     * Asks the user to confirm. Only "yes" stores the place in groupType alone: the group at its
     * own ranking, the place at its highest one.
     */
    public void addAsFavorite(final MTPlace newPlace,final GroupType groupType,final boolean switchToFavorite, final boolean focuseAfterAddition, final Context context) {
		// Shows the question, and serves as the anchor for the favorite hint after the dialog is
		// up.
		final TextView anchorView=new TextView(context);
        anchorView.setTextAppearance(context, android.R.style.TextAppearance_Theme_Dialog);
        anchorView.setText(R.string.qr_code_add_question);
        anchorView.setLayoutParams(UiUtils.getParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(newPlace.getLabel());
        builder.setIcon(IconsManager.getInstance(context).getPlaceMainDrawable(newPlace));
        builder.setView(anchorView);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                HashSet<Pair<GroupType, Integer>> groupTypeSet=new HashSet<Pair<GroupType,Integer>>();
                groupTypeSet.add(new Pair<GroupType, Integer>(groupType, groupType.getRanking().getValue()));
                // The place is stored in the group at its own highest ranking, as the favorite
                // mode shows only the places of its own groups.
                int ranking = -1;
                for (Pair<Integer, Integer> placeGroup : newPlace.getGroupTypes()) {
                    ranking = Math.max(ranking, placeGroup.second);
                }
                HashSet<Pair<Integer, Integer>> placeGroupSet = new HashSet<Pair<Integer, Integer>>();
                placeGroupSet.add(new Pair<Integer, Integer>(groupType.getId(), ranking));
                newPlace.setGroupTypes(placeGroupSet);

                processPlaceAdditionToFavorite(newPlace, groupTypeSet, switchToFavorite, focuseAfterAddition);
            }
        });
        // "No" only closes the dialog, and nothing is stored.
        builder.setNegativeButton(R.string.no, null);
        if(dialog!=null){
            dialog.dismiss();
        }
        // Kept so that the next dialog, or closeAll, can dismiss it.
        dialog=builder.show();
        
        // Posted instead of run directly, so it runs after this method returns, once the dialog
        // holding anchorView has been shown.
        MobiTripActivity.getPropertyHandler().post(new Runnable() {
            public void run() {
                HintManager.showHint(anchorView, HintManager.SHOW_HINT_FAVORITE, HintPopupWindow.HintBalloonType.CENTER, context);
            }
        });
    }

    /**
     * The progress dialog opens on the calling thread and is closed in onPostExecute. The task
     * returns false only when it has asked for a switch to another mode, and true otherwise.
     */
    private void processPlaceAdditionToFavorite(final MTPlace newPlace, final HashSet<Pair<GroupType, Integer>> groupTypes, final boolean switchToFavorite, final boolean focuseAfterAddition) {
        final ProgressDialog progressDialog=UiUtils.getProgressDialog(context, R.string.data_reading);
        progressDialog.show();
                
        AsyncTask<Void, Void, Boolean> task=new AsyncTask<Void, Void, Boolean>() {
        
            @Override
            protected Boolean doInBackground(Void... params) {
                // The favorite mode is looked up for the "common" program in the device language.
                // If it is missing, the task throws before any DAO is opened.
                ProgramMode fav=ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramModeFromCache("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId());
                PlaceDAO placeDAO=null;
                if(fav==null){
                    throw new IllegalArgumentException("Where is favorite mode?");
                }
                try{
                    placeDAO=PlaceDAO.getAndOpen(mobiTripContext, fav, context);
                    // Every saved place becomes top-level, whatever parent id it arrived with.
                    newPlace.setParentId(0);
                    // The place's own type id is registered with the favorite label before the
                    // place row is written.
                    placeDAO.addOrUpdatePlaceTypes(Arrays.asList(new PlaceType(newPlace.getPlaceTypeId(), context.getString(R.string.place_type_favorite_label))));
                    placeDAO.addOrUpdatePairGroupTypes(groupTypes);
                    placeDAO.addOrUpdatePlaces(Arrays.asList(newPlace));
                    // A description is written only when it is non-empty.
                    if(newPlace.getText()!=null&&newPlace.getText().length()>0){
                        Map<Integer, String> desMap=new HashMap<Integer, String>();
                        desMap.put(newPlace.getId(), newPlace.getText());
                        placeDAO.addOrUpdatePlaceText(desMap);
                    }
                    File destDir;
    
                    //copy audio
                    if(newPlace.hasAudio()){
                        destDir=new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED, fav));
                        AppUtils.myMkDirsSilet(destDir);
                        AppUtils.copy(newPlace.getAudioFile(), new File(destDir, newPlace.getAudioFileName()));
                    }
    
                    //copy pictures
                    if(newPlace.hasPicture()){
                        // Pictures are looked up by file name in the source mode's image folder;
                        // names missing there are skipped.
                        File srcDir=new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED, newPlace.getSourceProgramMode()));
                        destDir=new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED, fav));
                        AppUtils.myMkDirsSilet(destDir);
                        for(File picFile:newPlace.getPictureFiles()){
                            File src=new File(srcDir, picFile.getName());
                            if(src.exists()){
                                AppUtils.copy(src, new File(destDir, picFile.getName()));
                            }
                        }
                    }
    
                    //copy private icons
                    File srcDir=new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, newPlace.getSourceProgramMode()));
                    File dstDir=new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, fav));
                    AppUtils.myMkDirsSilet(dstDir);
                    // One icon file per image postfix, named after the place id. For example, id
                    // 12 gives "p12" + postfix + ".igz". Only files that exist are copied.
                    for(String postFix:ImageType.getPostfix()){
                        String srcFileName="p"+newPlace.getId()+postFix+".igz";
                        File src=new File(srcDir, srcFileName);
                        if(src.exists()){
                            AppUtils.copy(src, new File(dstDir, srcFileName));
                        }
                    }
                    
                    // When no mode is active, nothing more happens and true is returned. When a
                    // non-favorite mode is active, a switch to the same program's favorite mode is
                    // requested. When the favorite mode is already active, the icon cache is
                    // cleared and the group definitions are reloaded so that the new group
                    // appears.
                    if(switchToFavorite){
                        ProgramMode pm=mobiTripContext.getActivePlaceMode();
                        if(pm==null||pm.getPlaceModeId()!=ProgramModeType.MAP_AND_FAVORITE.getId()){
                            if(pm!=null){
                                final ProgramMode fpm=ProgramModesManager.getProgramModesManager(mobiTripContext, context).getProgramModeFromCache(pm.getProgramId(), ProgramModeType.MAP_AND_FAVORITE.getId(), pm.getLanguageId());
                                // Posted so that fireAction runs on the handler's thread and not
                                // on the background thread.
                                MobiTripActivity.getPropertyHandler().post(new Runnable() {
                                    public void run() {
                                        mobiTripContext.fireAction(MobiTripContext.REQUEST_ACTIVE_PLACE_MODE_UPDATE, fpm);
                                    }
                                });
                                // false makes onPostExecute show the favorite_addition_failed
                                // message and skip the reload and map move. The mode switch still
                                // happens.
                                return false;
                                
                            }
                        }else{
                            IconsManager.getInstance(context).clearStorage(false, context);
                            SimpleProgramMode simpleProgramMode = new SimpleProgramMode(pm.getProgramId(), ProgramModeType.MAP_AND_FAVORITE.getId(), pm.getLanguageId());
                            placesPreferences.loadGroupDefinition(placeDAO, simpleProgramMode, mobiTripContext, context);
                            return true;
                        }
                    }
                }finally{
                    // Also runs on the early returns above, so the DAO is closed on every path.
                    if(placeDAO!=null){
                        placeDAO.closeDb();
                    }
                }
                return true;
            }
        
            @Override
            protected void onPostExecute(Boolean result) {
                if(result!=null){
                    if(result){
                        UiUtils.showHintMessage(context, new int[]{R.string.favorite_addition_success});
                        mobiTripContext.fireAction(PlacesPreferences.RELOAD_PLACES);
                        // Centers the map on the new place and keeps the current zoom.
                        mobiTripContext.setMapPosition(newPlace.getWgsLocation(), mobiTripContext.getZoomValue());
                    }else{
                        UiUtils.showHintMessage(context, new int[]{R.string.favorite_addition_failed});
                    }
                }
                // Runs whatever the result was, as long as focus was requested and a data manager
                // is set.
                if(focuseAfterAddition&&dataManager!=null){
                    dataManager.showFullPlace(newPlace, null, null, true);
		            mobiTripContext.fireAction(MobiTripContext.SWITCH_TO_MAP);
                }
                progressDialog.dismiss();
            }
        
        };
        task.execute();
    }
    /**
     * Dismisses the last dialog shown; the field keeps its reference.
     */
    public void closeAll() {
        if(dialog!=null){
            dialog.dismiss();
        }
    }
	/**
	 * Builds "MTQRC;2.0.0;", which decodeFromQRCode strips from version 2.0.0 codes.
	 */
	public static String getQrCodePrefixVer2() {
		StringBuilder sb=new StringBuilder();
		sb.append(PlaceDistributor.QR_CODE_PREFIX);
		sb.append(";");
		sb.append(PlaceDistributor.QR_CODE_VER_2_0_0);
		sb.append(";");
		return sb.toString();
	}
}
