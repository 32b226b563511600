/*
 * Adapts a Program to a UIAction list row with a title, a main icon, a row of small mode icons and
 * a right panel holding an info button. The small icons are computed once in the constructor by
 * getSmallIcons. It sorts mode types, gives each a full, reduced or empty icon depending on
 * whether the program uses it and whether it is a key of the map, then appends a map indicator.
 * The program with id common is treated specially: it gets a fixed description, no map indicator
 * and no info button.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.wrappers.DataPacketDefWrapper;
import com.valralor.mobitrip.loading.wrappers.MapDefWrapper;
import com.valralor.mobitrip.ui.UIAction;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramWrapper implements UIAction {
    private String description = null;
    private Program program;
    private Action action;
    private ActionSingle<View> infoAction;
    private List<Drawable> smallIcons;
    private Drawable mainDrawable;

    private Drawable specialDrawable;
    private Drawable activeDrawable;
    private Context context;

    public ProgramWrapper(Program program, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> organizedMissingMap, boolean mapMissing, Action action,
                          ActionSingle<View> infoAction, boolean singleView, Context context) {
        // A null map is treated as empty, so every mode the program uses gets its full small icon.
        if (organizedMissingMap == null) {
            organizedMissingMap = new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>();
        }
        this.context = context;
        this.program = program;
        this.action = action;
        this.infoAction = infoAction;
        // Built from the program's modes and the missing-map data.
        smallIcons = getSmallIcons(program, organizedMissingMap, mapMissing, singleView, context);
        // Only the common program gets a description; for any other program getStatusDescription
        // returns null.
        if (program.getId().equals("common")) {
            description = context.getString(R.string.favorite_group_type_description);
        }
    }

    public ProgramWrapper(Program program, Action action, Context context) {
        // Delegates with no missing-map data, the map not missing, no info action and the
        // non-single view.
        this(program, new HashMap<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>>(), false, action, null, false, context);
    }


    /**
     * Applies the same icon rules as the Program overload but works from raw id collections:
     * modelIds are the modes the item uses, and allIds are the ids drawn reduced. The map
     * indicator is added only when fullVersion is false.
     */
    public static List<Drawable> getSmallIcons(Collection<Integer> modelIds, Collection<Integer> allIds, boolean fullVersion, MapType mapType, boolean mapMissing, boolean singleView, Context context) {
        Drawable emptyIcon = UiUtils.isXLarge() ? context.getResources().getDrawable(R.drawable.modeemptynormal) : context.getResources().getDrawable(R.drawable.modeemptysmall);
        List<Drawable> icons = new ArrayList<Drawable>();
        Collection<Integer> packetIds = modelIds;
        Collection<Integer> availableIds = allIds;
        List<ProgramModeType> modes = new ArrayList<ProgramModeType>();
        // Single view lists every mode type. Otherwise it lists one entry per id in modelIds,
        // keeping duplicates.
        if (singleView) {
            modes.addAll(ProgramModeType.getProgramModeTypesSorted());
        } else {
            for (int packetId : packetIds) {
                modes.add(ProgramModeType.getPlaceModeType(packetId));
            }
        }

        Collections.sort(modes, new ProgramModeType.PlaceModeComparator());

        // For each mode: an id only in allIds gets the reduced icon, an id in both gets the
        // reduced icon with the true flag, an id only in modelIds gets the full small icon, and an
        // id in neither gets the empty placeholder.
        for (ProgramModeType type : modes) {
            if (availableIds.contains(type.getId()) && !packetIds.contains(type.getId())) {
                icons.add(type.getReducedSmallIcon(context));
            } else if (availableIds.contains(type.getId()) && packetIds.contains(type.getId())) {
                icons.add(type.getReducedSmallIcon(true, context));
            } else if (!availableIds.contains(type.getId()) && packetIds.contains(type.getId())) {
                icons.add(type.getSmallIcon(context));
            } else {
                icons.add(emptyIcon);
            }
        }
        // Single view pads with empty icons up to at least 11 entries; longer lists are not
        // trimmed.
        while (singleView && icons.size() < 11) {
            icons.add(emptyIcon);
        }
        // FULL with the map present gives the full icon, and LIGHT or a missing map gives the
        // reduced true icon. NONE with the map present adds an empty slot in single view and
        // nothing otherwise. Any other type gets the plain reduced icon.
        if (!fullVersion) {
            if (mapType == MapType.FULL && !mapMissing) {
                icons.add(ProgramModeType.MAP_AND_FAVORITE.getSmallIcon(context));
            } else if (mapType == MapType.LIGHT || mapMissing) {
                icons.add(ProgramModeType.MAP_AND_FAVORITE.getReducedSmallIcon(true, context));
            } else if (mapType == MapType.NONE && !mapMissing) {
                if (singleView) {
                    icons.add(emptyIcon);
                }
            } else {
                icons.add(ProgramModeType.MAP_AND_FAVORITE.getReducedSmallIcon(context));
            }
        }
        return icons;
    }

    public static List<Drawable> getSmallIcons(Program program, Map<Integer, List<Pair<DataPacketDefWrapper, MapDefWrapper>>> maps, boolean mapMissing, boolean singleView, Context context) {
        Drawable emptyIcon = UiUtils.isXLarge() ? context.getResources().getDrawable(R.drawable.modeemptynormal) : context.getResources().getDrawable(R.drawable.modeemptysmall);
        List<Drawable> icons = new ArrayList<Drawable>();
        // Ids that are keys of the map count as available; the lists stored as values are not read
        // here.
        Collection<Integer> availableIds = maps.keySet();

        List<ProgramModeType> modes = new ArrayList<ProgramModeType>();

        if (singleView) {
            modes.addAll(ProgramModeType.getProgramModeTypesSorted());
        } else {
            for (int packetId : program.getModeTypeIds()) {
                modes.add(ProgramModeType.getPlaceModeType(packetId));
            }
        }

        Collections.sort(modes, new ProgramModeType.PlaceModeComparator());

        for (ProgramModeType type : modes) {
            if (availableIds.contains(type.getId()) && !program.getModeTypeIds().contains(type.getId())) {
                icons.add(type.getReducedSmallIcon(context));
            } else if (availableIds.contains(type.getId()) && program.getModeTypeIds().contains(type.getId())) {
                icons.add(type.getReducedSmallIcon(true,context));
            } else if (!availableIds.contains(type.getId()) && program.getModeTypeIds().contains(type.getId())) {
                icons.add(type.getSmallIcon(context));
            } else {
                icons.add(emptyIcon);
            }
        }
        while (singleView && icons.size() < 11) {
            icons.add(emptyIcon);
        }
        // Because && binds tighter than ||, the middle branch means LIGHT, or a missing map whose
        // type is not NONE. For example, FULL with the map missing gives the reduced true icon,
        // while NONE always falls through to the plain reduced icon.
        if (!program.getId().equals("common")) {
            if (program.getMapType() == MapType.FULL && !mapMissing) {
                icons.add(ProgramModeType.MAP_AND_FAVORITE.getSmallIcon(context));
            } else if (program.getMapType() == MapType.LIGHT || mapMissing && program.getMapType() != MapType.NONE) {
                icons.add(ProgramModeType.MAP_AND_FAVORITE.getReducedSmallIcon(true,context));
            } else  {
                icons.add(ProgramModeType.MAP_AND_FAVORITE.getReducedSmallIcon(context));
            }
        }
        return icons;
    }

    public Program getProgram() {
        return program;
    }

    @Override
    public Action getAction() {
        return action;
    }

    public String getStatusDescription() {
        return description;
    }


    public Drawable getMainIcon() {
        // The program's drawable is fetched once and then cached.
        if (mainDrawable == null) {
            mainDrawable = program.getDrawable();
        }
        // With no special drawable set, the merged drawable is discarded and the plain icon is
        // returned. With one set, the merged transition drawable is built once and reused until a
        // call finds no special drawable.
        if (specialDrawable == null) {
            activeDrawable = null;
            return mainDrawable;
        } else {
            if (activeDrawable == null) {
                activeDrawable = UiUtils.mergeTransitionDrawables(mainDrawable, specialDrawable);
            }
            return activeDrawable;
        }
    }

    public void setSpecialDrawable(Drawable drawable) {
        specialDrawable = drawable;
    }

    public List<Drawable> getSmallIcons() {
        return smallIcons;
    }

    public String getTitle() {
        return program.getTitle();
    }

    /**
     * The trailing panel of a row holds a 1-wide light gray divider, a 6-wide transparent spacer
     * and then an info button, which stays invisible until setInfoAction shows it.
     */
    public static class ProgramRightPanel extends LinearLayout {
        AdvancedImageButton button;
        ActionSingle<View> infoAction;

        public ProgramRightPanel(Context context) {
            super(context);
            init();
        }

        private void init() {
            this.setGravity(Gravity.CENTER_VERTICAL);
            View firstBorder = new View(getContext());
            firstBorder.setBackgroundColor(Color.LTGRAY);
            firstBorder.setLayoutParams(UiUtils.getParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
            addView(firstBorder);

            View padding = new View(getContext());
            padding.setBackgroundColor(Color.TRANSPARENT);
            padding.setLayoutParams(UiUtils.getParams(6, 1));
            addView(padding);

            button = new AdvancedImageButton(getContext().getResources().getDrawable(R.drawable.info), getContext(), true);
            button.setOnClick(new Action() {

                @Override
                public void doIt() {
                    if (infoAction != null) {
                        infoAction.doIt(button);
                    }
                }
            });
            addView(button);
            button.setVisibility(View.INVISIBLE);
        }

        public void setInfoAction(Program program, ActionSingle<View> action) {
            this.infoAction = action;
            // Visibility is set in both branches, so a reused panel never keeps the state it had
            // for a previous program.
            if (action != null && !Objects.eq(program.getId(), "common")) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProgramWrapper) {
            ProgramWrapper pw = (ProgramWrapper) o;
            // Two wrappers are equal when their programs are equal; the action, icons and special
            // drawable are ignored.
            return pw.getProgram().equals(program);
        } else {
            return false;
        }
    }

    @Override
    public View createRightPanel() {
        ProgramRightPanel rightPanel = new ProgramRightPanel(context);
        rightPanel.setInfoAction(program, infoAction);
        return rightPanel;
    }

    @Override
    public void updateRightPanel(View rightPanel) {
        // Views of any other type are left untouched.
        if (rightPanel instanceof ProgramRightPanel) {
            ProgramRightPanel typedPanel = (ProgramRightPanel) rightPanel;
            typedPanel.setInfoAction(program, infoAction);
        }
    }

    @Override
    public int[] getPadding() {
        // Returns a new zero-filled array of length four on every call.
        return new int[4];
    }

}
