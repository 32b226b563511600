/*
 * Static Android UI helpers for the app: they turn objects whose class carries ConfigurationObject
 * into configuration screens by reading ConfigurationGroup, ConfigurationItem and
 * ConfigurationAction annotations from declared fields, and build rows, check boxes, sliders and
 * enum dialogs bound to those fields through Binder, each returned with a sync action the caller
 * can rerun. Other helpers build action rows, decision, message and progress dialogs, toasts and
 * help popups, and layer, recolor, scale, pad or load bitmaps and Image objects. State is kept in
 * static fields: a shared progress dialog with a show/dismiss counter, the current toast, caches
 * of number drawables and file bitmaps, and screen metrics. checkScreen must run before getSize,
 * isXLarge or getActionBarHeight return measured values, and UiUtils must first be loaded on a
 * thread with a Looper because its Handler is created when the class loads.
 */
package com.valralor.mobitrip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nutiteq.wrappers.Image;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.UniqueViewIdGenerator;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.filtering.RankingType;
import com.valralor.mobitrip.hint.HintPopupWindow;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.preferences.Preferences;
import com.valralor.mobitrip.ui.controls.AdvancedImageButton;
import com.valralor.mobitrip.ui.controls.ConfigurationView;
import com.valralor.mobitrip.ui.controls.CustomtTitle;
import com.valralor.mobitrip.ui.controls.DateSearchView;
import com.valralor.mobitrip.ui.controls.RankingCommercialSearchView;
import com.valralor.mobitrip.ui.controls.RankingFavoriteSearchView;
import com.valralor.mobitrip.ui.controls.RankingFavoriteValueView;
import com.valralor.mobitrip.ui.controls.RankingLayout;
import com.valralor.mobitrip.ui.controls.TextDrawable;
import com.valralor.mobitrip.ui.controls.UIActionView;
import com.valralor.mobitrip.ui.metamodel.Binder;
import com.valralor.mobitrip.ui.metamodel.CheckBoxType;
import com.valralor.mobitrip.ui.metamodel.ConfigurableEnum;
import com.valralor.mobitrip.ui.metamodel.ConfigurationAction;
import com.valralor.mobitrip.ui.metamodel.ConfigurationActions;
import com.valralor.mobitrip.ui.metamodel.ConfigurationEnum;
import com.valralor.mobitrip.ui.metamodel.ConfigurationGroup;
import com.valralor.mobitrip.ui.metamodel.ConfigurationItem;
import com.valralor.mobitrip.ui.metamodel.ConfigurationObject;
import com.valralor.mobitrip.ui.metamodel.ConfigurationSlider;
import com.valralor.mobitrip.ui.metamodel.EmptySliderTransformator;
import com.valralor.mobitrip.ui.metamodel.EmptyToStringTransformator;
import com.valralor.mobitrip.ui.metamodel.ReadOnlyRule;
import com.valralor.mobitrip.ui.metamodel.SliderTransformator;
import com.valralor.mobitrip.ui.metamodel.Title;
import com.valralor.mobitrip.ui.metamodel.ToStringTransformator;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.ActionDrawable;
import com.valralor.mobitrip.utils.ActionEmpty;
import com.valralor.mobitrip.utils.ActionSingle;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiUtils {
    /**
     * Pixel-area threshold for checkScreen: 640 * 750 = 480000, so an 800x600 display (480000)
     * counts as extra large and 800x480 (384000) does not.
     */
    public static final long XLARGE_LEAST_SURFACE = 640 * 750;
	public static final int ANIMATION_DURATION = 500;
	/**
	 * The last toast shown by showHintMessage, kept so the next hint can cancel it first and only
	 * one hint is visible at a time.
	 */
	private static Toast currentToast;
	/**
	 * Shared progress dialog created lazily by getProgressDialog and reused by every caller until
	 * reset() drops it.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * Factor for text sizes and decoded bitmaps when the extra-large path is taken; it is public
	 * and mutable, so a change affects all later calls.
	 */
	public static float XLARGE_SCALE = 1.5f;
	
	/**
	 * Cache of number badges keyed by the number, so every caller asking for the same number gets
	 * the same TextDrawable instance.
	 */
	private static Map<Integer, TextDrawable> textDrawableMap = new HashMap<Integer, TextDrawable>();
	
	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of whichever
	 * thread first loads this class; a thread without a Looper makes that load fail.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Bitmap cache keyed by File only; entries stay until clearFileCache is called.
	 */
	private static Map<File, BitmapDrawable> fileDrawableCache = new HashMap<File, BitmapDrawable>();
	
	public final static int FONT_SIZE_SMALL = 12;
	public final static int FONT_SIZE_BELOW_MEDIUM = 15;
    public final static int FONT_SIZE_MEDIUM = 20;
    
    public final static int MAX_MAP_SHOTER_SIDE = 800;
    public final static int MAX_MAP_LONGER_SIDE =  1400;
	
	/**
	 * Only forgets the shared dialog reference, so the next getProgressDialog call builds a new
	 * one with its own context and a counter back at zero; a dialog still on screen is not
	 * dismissed here.
	 */
	public static void reset() {
		progressDialog = null;
	}

	
	/**
	 * Creates the black small-font drawable on first request and caches it, so a number such as 7
	 * is rendered once and then shared; callers must not change the returned drawable for their
	 * own use only.
	 */
	public static TextDrawable getTextDrawable(int number) {
		TextDrawable td = textDrawableMap.get(number);
		if (td == null) {
			td = new TextDrawable(number + "", Color.BLACK, FONT_SIZE_SMALL);
			textDrawableMap.put(number, td);
		}
		return td;
	}
 	
	
	/**
	 * The generated id lets other RelativeLayout children be placed relative to the separator; it
	 * gets no size, so its thickness comes from the layout params the caller supplies.
	 */
	public static View getSeparator(Context context) {
		View separator = new View(context);
		separator.setId(UniqueViewIdGenerator.getId());
		separator.setBackgroundColor(Color.LTGRAY);
		return separator;
	}

    /**
     * Gathers actions whose parentGroupId matches, in three passes: a ConfigurationAction on the
     * class, then each entry of a ConfigurationActions on the class, then the same two annotations
     * on declared fields that also carry ConfigurationGroup. The list is not sorted, and it stays
     * empty when the class lacks ConfigurationObject.
     */
    public static List<ConfigurationAction> getConfigurationActions(Object object, int parentGroupId) {
        List<ConfigurationAction> ret = new ArrayList<ConfigurationAction>();
        if (object.getClass().isAnnotationPresent(ConfigurationObject.class)) {
            if (object.getClass().isAnnotationPresent(ConfigurationAction.class)) {
                ConfigurationAction menuAction = object.getClass().getAnnotation(ConfigurationAction.class);
                if (menuAction.parentGroupId() == parentGroupId) {
                    ret.add(menuAction);
                }
            }
        }
        if (object.getClass().isAnnotationPresent(ConfigurationObject.class)) {
            if (object.getClass().isAnnotationPresent(ConfigurationActions.class)) {
                ConfigurationActions menuActions = object.getClass().getAnnotation(ConfigurationActions.class);
                for (ConfigurationAction menuAction: menuActions.actions()) {
                    if (menuAction.parentGroupId() == parentGroupId) {
                        ret.add(menuAction);
                    }
                }
            }
        }

	    if (object.getClass().isAnnotationPresent(ConfigurationObject.class)) {
	        // getDeclaredFields covers only fields declared by the object's own class, not
	        // inherited ones, and the JVM does not promise their order, so field-level actions
	        // follow that order.
	        for (Field field: object.getClass().getDeclaredFields()) {
	            
	            // A field needs ConfigurationGroup as well; an action annotation on a plain field
	            // is ignored here.
	            if (field.isAnnotationPresent(ConfigurationGroup.class) && field.isAnnotationPresent(ConfigurationAction.class)) {
	                ConfigurationAction menuAction = field.getAnnotation(ConfigurationAction.class);
	                if (menuAction.parentGroupId() == parentGroupId) {
	                    ret.add(menuAction);
	                }
	            }
                if (field.isAnnotationPresent(ConfigurationGroup.class) && field.isAnnotationPresent(ConfigurationActions.class)) {
                    ConfigurationActions menuActions = field.getAnnotation(ConfigurationActions.class);
                    for (ConfigurationAction menuAction: menuActions.actions()) {
                        if (menuAction.parentGroupId() == parentGroupId) {
                            ret.add(menuAction);
                        }
                    }
                }
	            
	        }
	    }
        return ret;
    }
	
	public static DateSearchView getDateSearchView(boolean isRankingVisible, Context context) {
		return new DateSearchView(isRankingVisible,context);
	}
	
	/**
	 * Picks the ranking control by mode and type; FAVORITE supports SEARCH and VALUE, COMMERICAL
	 * only SEARCH, and every other combination returns null, so callers must handle a null layout.
	 */
	public static RankingLayout getRankingView(RankingMode mode, RankingType rankingType, boolean isRankingVisible, Context context) {
		RankingLayout layout = null;
		switch (mode) {
		case FAVORITE:
			switch (rankingType) {
			case SEARCH:
				layout = new RankingFavoriteSearchView(isRankingVisible,context);
				break;
			case VALUE:
				layout = new RankingFavoriteValueView(isRankingVisible,context);
				break;
		}
		break;
		case COMMERICAL:
			switch (rankingType) {
			case SEARCH:
				layout = new RankingCommercialSearchView(isRankingVisible,context);
				break;
			case VALUE:
			// nothing for now
			break;
		}
		break;
		}
		
		return layout;
	}

    /**
     * Returns the ConfigurationGroup annotations of declared fields whose parentGroupId matches,
     * ordered by order(); a class without ConfigurationObject gives an empty list.
     */
    public static List<ConfigurationGroup> getConfigurationGroups(Object object, int parentGroupId) {
        List<ConfigurationGroup> ret = new ArrayList<ConfigurationGroup>();
        if (object.getClass().isAnnotationPresent(ConfigurationObject.class)) {
            for (Field field: object.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(ConfigurationGroup.class)) {
                    ConfigurationGroup group = field.getAnnotation(ConfigurationGroup.class);
                    if (group.parentGroupId() == parentGroupId) {
                        ret.add(group);
                    }
                }
            }
        }
        // Collections.sort is stable, so groups with equal order() keep the declared-field order,
        // e.g. orders 2, 1, 2 come out as 1, 2, 2 with the two 2s in their original sequence.
        Collections.sort(ret, new Comparator<ConfigurationGroup>() {

            @Override
            public int compare(ConfigurationGroup object1, ConfigurationGroup object2) {
                return object1.order() - object2.order();
            }
        });
        return ret;
    }

    /**
     * Returns the fields carrying ConfigurationItem under the given parent group, sorted by the
     * item's order(); pairs keep each field next to its sort key so the annotation is read only
     * once per field.
     */
    public static List<Field> getFieldsWithItems(Object object, int parentGroupId) {
        
        List<Pair<Integer, Field>> tmp = new ArrayList<Pair<Integer,Field>>(); 
        
        if (object.getClass().isAnnotationPresent(ConfigurationObject.class)) {
            for (Field field: object.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(ConfigurationItem.class)) {
                    ConfigurationItem item = field.getAnnotation(ConfigurationItem.class);
                    if (item.parentGroupId() == parentGroupId) {
                        tmp.add(new Pair<Integer, Field>(item.order(), field));
                    }
                }
            }
        }
        // Stable sort, so items with the same order stay in declared-field order.
        Collections.sort(tmp, new Comparator<Pair<Integer, Field>>() {
            @Override
            public int compare(Pair<Integer, Field> object1, Pair<Integer, Field> object2) {
                return object1.first - object2.first;
            }
        });
        List<Field> ret = new ArrayList<Field>(); 
        for (Pair<Integer, Field> pair: tmp) {
            ret.add(pair.second);
        }
        return ret;
    }
	
	/**
	 * Linear scan of declared fields for the first ConfigurationItem whose id() equals propertyId;
	 * returns null when none matches or the class lacks ConfigurationObject.
	 */
	public static Field getFieldByPropertyId(Object object, int propertyId) {
		  if (object.getClass().isAnnotationPresent(ConfigurationObject.class)) {
	            for (Field field: object.getClass().getDeclaredFields()) {
	                if (field.isAnnotationPresent(ConfigurationItem.class)) {
	                	ConfigurationItem item = field.getAnnotation(ConfigurationItem.class);
	                    if (item.id() == propertyId) {
	                    	return field;
	                    }
	                }
	            }
	        }	
		return null;
			
	}

	/**
	 * Builds a row that opens the enum switch dialog when it is touched.
	 * 
	 * @param configurationEnum
	 * @param group
	 * @param field
	 * @param instance
	 * @param preferences
	 * @param context
	 * @return the row view, without a synchronization action
	 */
	public static Pair<View, Action> getConfigurationEnumView(final ConfigurationEnum
            configurationEnum, final ConfigurationItem group, final Field field,
            final Object instance, final Preferences preferences, final Context context) {
		
		// The row needs its own id because, without an icon, the name and description are laid out
		// relative to this id.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setId(UniqueViewIdGenerator.getId());

		// Anchor for the text columns: the icon's id when there is an icon, otherwise the layout's
		// own id.
		int anchorId = relativeLayout.getId();
		ImageView imageView = null;
	
		
	    // An iconResourceId of -1 means no icon, and a locationDesription of -1 leaves the
	    // description empty.
	    if (group.iconResourceId() != -1) {
	        imageView = new ImageView(context);
	        imageView.setPadding(5, 5, 5, 5);
	        imageView.setImageResource(group.iconResourceId());
	        imageView.setId(UniqueViewIdGenerator.getId());
	        anchorId = imageView.getId();
	    }
	    final TextView description = new TextView(context);
	    // The default text color is captured before any touch changes it, so release can restore
	    // the exact starting color.
	    final int orginalTextColor = description.getTextColors().getDefaultColor();
	    description.setTextSize(FONT_SIZE_SMALL);
	    if (group.locationDesription() != -1) {
	        description.setText(group.locationDesription());
	    }
	    final TextView name = new TextView(context);
	    name.setTextSize(FONT_SIZE_MEDIUM);
	    name.setText(group.locationName());
	    
	    if (imageView != null) {
	        LayoutParams paramsImageView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        paramsImageView.addRule(RelativeLayout.CENTER_VERTICAL);
	        relativeLayout.addView(imageView, paramsImageView);
	    }

	  
	    LayoutParams paramsName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    paramsName.addRule(RelativeLayout.RIGHT_OF, anchorId);
	    paramsName.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    name.setId(UniqueViewIdGenerator.getId());
	    relativeLayout.addView(name, paramsName);
	    
	    
	    LayoutParams paramsDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    paramsDescription.addRule(RelativeLayout.RIGHT_OF, anchorId);
	    paramsDescription.addRule(RelativeLayout.BELOW, name.getId());
	    
	    relativeLayout.addView(description, paramsDescription);
	    
	    
	    // Press highlights the row with the list selector and darkens both texts; release restores
	    // the transparent background and original colors, then opens the enum dialog.
	    relativeLayout.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.list_selector_background));
                    description.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
                    name.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    description.setTextColor(ColorStateList.valueOf(orginalTextColor));
                    name.setTextColor(ColorStateList.valueOf(orginalTextColor));
                    
                    // A new dialog is built on every release, so it always starts from the field's
                    // current value and current action views; the message is null when
                    // messageResourceId is -1.
                    EnumSwitchDialog enumSwitchDialog = getEnumDialog(group, field, instance, getEnumActions(configurationEnum, preferences, context), configurationEnum.messageResourceId() != -1 ? context.getString(configurationEnum.messageResourceId()) : null, context);
                    enumSwitchDialog.show();
                }
                // Returning false leaves the event to the view's own handling; together with
                // setClickable(true) this keeps the row receiving the whole gesture, so ACTION_UP
                // arrives after ACTION_DOWN.
                return false;
            }
        });
        
        // Without clickable, a view whose touch listener returns false does not consume
        // ACTION_DOWN and would never see ACTION_UP, so the dialog would not open.
        relativeLayout.setClickable(true);
	    // No sync action is returned because the row shows no field value; the dialog reads the
	    // value itself when it opens.
	    return new Pair<View, Action>(relativeLayout, null);
	}

    /**
     * Builds one action view per action in the annotation, in annotation order; with no actions
     * the result is an empty list, never null.
     */
    private static List<UIActionView> getEnumActions(ConfigurationEnum configurationEnum, final Preferences preferences, final Context context) {
        List<UIActionView> configurationActionViews = new ArrayList<UIActionView>();
        if (configurationEnum.actions().length > 0) {
            for (ConfigurationAction configurationAction : configurationEnum.actions()) {
                UIActionView actionView = getConfigurationActionView(configurationAction, preferences, context);
                configurationActionViews.add(actionView);
            }
            return configurationActionViews;
        } else {
            return configurationActionViews;
        }
    }
    
    /**
     * 
     * @param group
     * @param action invoked with the row view when the row is released
     * @param mapPreferences
     * @param context
     */
    public static View getConfigurationGroupView(final ConfigurationGroup
            group, final ActionSingle<View> action, Preferences mapPreferences,
            final Context context) {
        // Same layout and touch handling as getConfigurationEnumView, but release calls the given
        // action instead of opening a dialog.
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(UniqueViewIdGenerator.getId());

        int anchorId = relativeLayout.getId();
        ImageView imageView = null;
    
        
        if (group.iconResourceId() != -1) {
            imageView = new ImageView(context);
            imageView.setPadding(5, 5, 5, 5);
            imageView.setImageResource(group.iconResourceId());
            imageView.setId(UniqueViewIdGenerator.getId());
            anchorId = imageView.getId();
        }
        final TextView description = new TextView(context);
        final int orginalTextColor = description.getTextColors().getDefaultColor();
        description.setTextSize(FONT_SIZE_SMALL);
        if (group.locationDesription() != -1) {
            description.setText(group.locationDesription());
        }
        final TextView name = new TextView(context);
        name.setTextSize(FONT_SIZE_MEDIUM);
        name.setText(group.locationName());
        
        if (imageView != null) {
            LayoutParams paramsImageView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsImageView.addRule(RelativeLayout.CENTER_VERTICAL);
            relativeLayout.addView(imageView, paramsImageView);
        }

      
        LayoutParams paramsName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsName.addRule(RelativeLayout.RIGHT_OF, anchorId);
        paramsName.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        name.setId(UniqueViewIdGenerator.getId());
        relativeLayout.addView(name, paramsName);
        
        
        LayoutParams paramsDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsDescription.addRule(RelativeLayout.RIGHT_OF, anchorId);
        paramsDescription.addRule(RelativeLayout.BELOW, name.getId());
        
        relativeLayout.addView(description, paramsDescription);
        
        
        relativeLayout.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.list_selector_background));
                    description.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
                    name.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                    description.setTextColor(ColorStateList.valueOf(orginalTextColor));
                    name.setTextColor(ColorStateList.valueOf(orginalTextColor));
                    // The row view is passed to the action so the caller can tell which row was
                    // released; a null action makes the row only highlight.
                    if (action != null) {
                        action.doIt(v);
                    }
                }
                return false;
            }
        });
        
        relativeLayout.setClickable(true);
        return relativeLayout;
    }
	
	/**
	 * Resolves the annotation to a concrete Action before building the view, then delegates to the
	 * Drawable/String overload with a dark background.
	 */
	public static UIActionView getConfigurationActionView(ConfigurationAction
	        configurationAction, final Preferences preferences, final Context context) {
	    
	    Action action; 
        try {
            // Three cases: a non-ActionEmpty actionClass is instantiated through its public
            // no-argument constructor; else a non-negative actionName becomes an action that calls
            // preferences.fireAction with that name; else an ActionEmpty is used.
            if (configurationAction.actionClass() != ActionEmpty.class) {
                   action = (Action) configurationAction.actionClass().newInstance();
            } else { 
                if (configurationAction.actionName() >= 0) {
                    action = new Action() {
                        
                        @Override
                        public void doIt() {
                            preferences.fireAction(configurationAction.actionName());
                        }
                    };
                } else {
                    action = new ActionEmpty();
                }
            }
          
                   
        } catch (Exception e) {
            // Any reflection failure, such as a missing no-argument constructor, is logged and
            // rethrown unchecked, so building the screen stops instead of showing a row without an
            // action.
            MTLog.e("Creation of action class filed", e.getMessage());
            throw new RuntimeException(e);
        }
	    
	    // Icon and description ids of -1 become null, while titleResId is always resolved and must
	    // be a valid string resource.
	    return getConfigurationActionView(configurationAction.iconResourceId() != -1 ? context.getResources().getDrawable(configurationAction.iconResourceId()) : null, 
	            context.getString(configurationAction.titleResId()), 
	            configurationAction.descriptionResId() != -1 ? context.getString(configurationAction.descriptionResId()) : null, 
	                    action, context);
	}
	/**
	 * The null argument resolves to the overload with an Integer description, so the row gets
	 * icon, title and description but no action.
	 */
	public static UIActionView getConfigurationActionView(int iconResId, int titleResId, int descriptionResId, Context context) {
		return getConfigurationActionView( iconResId, titleResId, descriptionResId, null, context);
	}

	/**
	 * All three resources are resolved, so descriptionResId must be valid here; unlike the Integer
	 * overloads there is no way to omit the description.
	 */
	public static UIActionView getConfigurationActionView(Drawable icon, int titleResId, int descriptionResId, Action action, Context context) {
		return getConfigurationActionView( icon, context.getResources().getString(titleResId), context.getResources().getString(descriptionResId), action, false, context);
	}
	
	public static UIActionView getConfigurationActionView(int iconResId, int titleResId, Action action, boolean lightBackground, Context context) {
		return getConfigurationActionView( context.getResources().getDrawable(iconResId), context.getResources().getString(titleResId), null, action, lightBackground, context);
	}

	 /**
	  * A null descriptionResId produces a row without description text.
	  */
	 public static UIActionView getConfigurationActionView(int iconResId, int titleResId, Integer descriptionResId, Action action, boolean lightBackground, Context context) {
		 return getConfigurationActionView( context.getResources().getDrawable(iconResId), context.getResources().getString(titleResId), descriptionResId != null ? context.getResources().getString(descriptionResId) : null, action, lightBackground, context);
	}
	
	 /**
	  * These two overloads add a right-side panel and pass no small icons and no background
	  * drawable.
	  */
	 public static UIActionView getConfigurationActionView(Drawable icon, int titleResId, int descriptionResId, Action action, boolean lightBackground, View rightPanel, Context context) {
		 return new UIActionView(icon, null, context.getResources().getString(titleResId), context.getResources().getString(descriptionResId), action, lightBackground, null, rightPanel, context);
	 }
	 public static UIActionView getConfigurationActionView(int iconResId, int titleResId, int descriptionResId, Action action, boolean lightBackground, View rightPanel, Context context) {
         return new UIActionView(context.getResources().getDrawable(iconResId), null, context.getResources().getString(titleResId), context.getResources().getString(descriptionResId), action, lightBackground, null, rightPanel, context);
     }

	
	/**
	 * Title-only row on a dark background: the description is null.
	 */
	public static UIActionView getConfigurationActionView(int iconResId, int titleResId, Action action, Context context) {
		return getConfigurationActionView( context.getResources().getDrawable(iconResId), context.getResources().getString(titleResId), null, action, false, context);
	}
	
	/**
	 * A null descriptionResId gives a null description; other arguments are resolved from
	 * resources.
	 */
	public static UIActionView getConfigurationActionView(int iconResId, int titleResId, Integer descriptionResId, Action action, Context context) {
		return getConfigurationActionView( context.getResources().getDrawable(iconResId), context.getResources().getString(titleResId), descriptionResId == null ? null : context.getResources().getString(descriptionResId), action, context);
	}
	/**
	 * Delegates with a null description; the declared return type is View although the call yields
	 * a UIActionView.
	 */
	public static View getConfigurationActionView(int iconResId, List<Integer> smallIcons, int titleResId, Action action, Context context) {
		return getConfigurationActionView( iconResId, smallIcons, titleResId, null, action, context);
	}
	
	 public static UIActionView getConfigurationActionView(int iconResId, List<Integer> smallIcons, int titleResId, final Integer descriptionResId, Action action, Context context) {
		 return getConfigurationActionView( iconResId, smallIcons, titleResId, descriptionResId, action, false, context);
	}

	 /**
	  * Each small icon id is resolved in list order; a null list gives an empty list, not null, to
	  * the Drawable overload.
	  */
	 public static UIActionView getConfigurationActionView(int iconResId, List<Integer> smallIcons, int titleResId, final Integer descriptionResId, Action action, boolean lightBackground, Context context) {
		 List<Drawable> smallDrawables = new ArrayList<Drawable>();
		 if (smallIcons != null) {
			 for (Integer id : smallIcons) {
				 smallDrawables.add(context.getResources().getDrawable(id));
			 }
		 }
		 String des = null;
		 if (descriptionResId != null) {
			 des = context.getString(descriptionResId);
		 }
		return getConfigurationActionView( context.getResources().getDrawable(iconResId), smallDrawables, context.getResources().getString(titleResId), des, action, lightBackground, context);
	}
	 
	 /**
	  * Copies icon, small icons, title, status description and action from the wrapper, with a
	  * dark background.
	  */
	 public static UIActionView getConfigurationActionView(UIAction actionWrapper, Context context) {
		 return new UIActionView(actionWrapper.getMainIcon(), actionWrapper.getSmallIcons(), actionWrapper.getTitle(), actionWrapper.getStatusDescription(), actionWrapper.getAction(), false, null, context);
	 }
	 /**
	  * The next two overloads take the wrapper's texts and icons but use the separately supplied
	  * action.
	  */
	 public static UIActionView getConfigurationActionView(UIAction actionWrapper, Action action, boolean lightBackground, Context context) {
		 return new UIActionView(actionWrapper.getMainIcon(), actionWrapper.getSmallIcons(), actionWrapper.getTitle(), actionWrapper.getStatusDescription(), action, lightBackground, null, context);
	 }
	 public static UIActionView getConfigurationActionView(UIAction actionWrapper, Action action, Context context) {
		 return new UIActionView(actionWrapper.getMainIcon(), actionWrapper.getSmallIcons(), actionWrapper.getTitle(), actionWrapper.getStatusDescription(), action, false, null, context);
	 }
	 
	 /**
	  * An empty row with every content argument null, for callers that fill it later.
	  */
	 public static UIActionView getConfigurationActionView(Context context) {
		 return new UIActionView(null, null, null, null, null, false, null, null, context);
	 }
	 /**
	  * The remaining overloads pass their arguments straight to UIActionView, using false for
	  * lightBackground, null for small icons and null for the background wherever those parameters
	  * are absent.
	  */
	 public static UIActionView getConfigurationActionView(Drawable icon, String title, String desc, View rightPanel, Action action, Context context) {
		 return new UIActionView(icon, null, title, desc, action, false, null, rightPanel, context);
	 }
	public static UIActionView getConfigurationActionView(Drawable icon, String title, String desc, Action action, Context context) {
		return new UIActionView(icon, null, title, desc, action, false, null, context);
	}
	 public static UIActionView getConfigurationActionView(Drawable icon, String title, String desc, Action action, boolean lightBackground, Drawable background, final Context context) {
		 return new UIActionView(icon, null, title, desc, action, lightBackground, background, context);
	 }
	 public static UIActionView getConfigurationActionView(Drawable icon, String title, String desc, Action action, boolean lightBackground, View rightPanel, final Context context) {
		 return new UIActionView(icon, null, title, desc, action, lightBackground, null, rightPanel, context);
	 }
	 public static UIActionView getConfigurationActionView(Drawable icon, String title, String desc, Action action, boolean lightBackground, Drawable background, View rightPanel, final Context context) {
		 return new UIActionView(icon, null, title, desc, action, lightBackground, background, rightPanel, context);
	 }
	 public static UIActionView getConfigurationActionView(Drawable icon, String title, String desc, Action action, boolean lightBackground, final Context context) {
		 return new UIActionView(icon, null, title, desc, action, lightBackground, null, context);
	 }

	 public static UIActionView getConfigurationActionView(Drawable icon, List<Drawable> smallIcons, final String title, final String desc, Action action, boolean lightBackground, Drawable background, final Context context) {
		 return new UIActionView(icon, smallIcons, title, desc, action, lightBackground, background, context);
	}
	 public static UIActionView getConfigurationActionView(Drawable icon, List<Drawable> smallIcons, final String title, final String desc, Action action, boolean lightBackground, Drawable background, View rightPanel, final Context context) {
		 return new UIActionView(icon, smallIcons, title, desc, action, lightBackground, background, rightPanel, context);
	 }
	 public static UIActionView getConfigurationActionView(Drawable icon, List<Drawable> smallIcons, final String title, final String desc, Action action, boolean lightBackground, final Context context) {
		 return new UIActionView(icon, smallIcons, title, desc, action, lightBackground, null, context);
	 }
   
	 public static UIActionView getConfigurationActionView(Drawable icon, List<Drawable> smallIcons, final String title, final String desc, Action action, Context context) {
         return new UIActionView(icon, smallIcons, title, desc, action, false, null, context);
    }
	 
    /**
     * Instantiates the group's readOnlyClass through its no-argument constructor on each call, so
     * every caller gets its own instance; failure is logged and rethrown unchecked.
     */
    public static ReadOnlyRule getReadOnlyAction(ConfigurationGroup item) {
        try {
            Class<? extends ReadOnlyRule> clazz = item.readOnlyClass();
            return clazz.newInstance();
        } catch (Exception e) {
            MTLog.e(AppUtils.getTag(UiUtils.class), "Creation of read only failed", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Same as the group variant, for a single configuration item.
     */
    public static ReadOnlyRule getReadOnlyAction(ConfigurationItem item) {
        try {
            Class<? extends ReadOnlyRule> clazz = item.readOnlyClass();
            return clazz.newInstance();
        } catch (Exception e) {
            MTLog.e(AppUtils.getTag(UiUtils.class), "Creation of read only failed", e);
            throw new RuntimeException(e);
        }
    }
	 
	 /**
	  * The resource-id overloads resolve drawable and label, and the short forms default to the
	  * three-argument AdvancedImageButton constructor and no extra-large scaling.
	  */
	 public static View getLeftSmallActionLayout(int drawableId, int labelId, Action action, boolean lightText, boolean activeThreeStates, boolean isXLarge, Context context) {
	     return getLeftSmallActionLayout(context.getResources().getDrawable(drawableId),  context.getString(labelId), action, lightText, activeThreeStates, isXLarge, context);
	 }
	 public static View getLeftSmallActionLayout(int drawableId, int labelId, Action action, boolean lightText, Context context) {
         return getLeftSmallActionLayout(context.getResources().getDrawable(drawableId),  context.getString(labelId), action, lightText, true, false, context);
     }
	 public static View getLeftSmallActionLayout(Drawable drawable, String label, Action action, boolean lightText, Context context) {
	     return getLeftSmallActionLayout(drawable, label, action, lightText, true, false, context);
	 }
	 /**
	  * Builds a row with the image button at the left edge and the label right of it, both
	  * vertically centered; the button runs action on click.
	  */
	 public static View getLeftSmallActionLayout(Drawable drawable, String label, Action action, boolean lightText,  boolean activeThreeStates, boolean isXLarge, Context context) {
	     AdvancedImageButton button = null;
        if (activeThreeStates) {
            button = new AdvancedImageButton(drawable, context, true);
        } else {
            button = new AdvancedImageButton(drawable, context);;
        }
	        
	        button.setOnClick(action);
	        
	        TextView textView = new TextView(context);
	        textView.setPadding(4, 0, 0, 0);

	        // The TextView's default size is read before the text appearance is applied, then
	        // reapplied in pixels, so the appearance's font and style are kept but not its size; a
	        // default of 20 px becomes 30 px when isXLarge is set.
	        float size = textView.getTextSize();
	        if (isXLarge) {
	            size *= XLARGE_SCALE;
	        }

	        // With lightText the appearance's own color is kept; otherwise the light-background
	        // primary text color replaces it.
	        textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
	        if (!lightText) {
	            textView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
	        }
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        textView.setText(label);
	        RelativeLayout layout = new RelativeLayout(context);
	        layout.setId(UniqueViewIdGenerator.getId());

	        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        params.addRule(RelativeLayout.CENTER_VERTICAL);
	        layout.addView(button, params);

	        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        params1.addRule(RelativeLayout.CENTER_VERTICAL);
	        params1.addRule(RelativeLayout.RIGHT_OF, button.getId());
	        layout.addView(textView, params1);
	        return layout;
	}
	 
	 public static View getRightSmallActionLayout(int drawableId, int labelId, Action action, boolean lightText, boolean activeThreeStates, boolean isXLarge, Context context) {
	     return getRightSmallActionLayout(context.getResources().getDrawable(drawableId),  context.getString(labelId), action, lightText, activeThreeStates, isXLarge, context);
	 }
	 public static View getRightSmallActionLayout(int drawableId, int labelId, Action action, boolean lightText, Context context) {
         return getRightSmallActionLayout(context.getResources().getDrawable(drawableId),  context.getString(labelId), action, lightText, true, false, context);
     }
    public static View getRightSmallActionLayout(Drawable drawable, String label, Action action, boolean lightText, Context context) {
        return getRightSmallActionLayout(drawable, label, action, lightText, true, false, context);
    }
    /**
     * Mirror of the left layout: the button sits at the right edge and the label, ellipsized at
     * its end and right-aligned, is placed left of it.
     */
    public static View getRightSmallActionLayout(Drawable drawable, String label, Action action, boolean lightText,  boolean activeThreeStates, boolean isXLarge, Context context) {
        AdvancedImageButton button = null;
       if (activeThreeStates) {
           button = new AdvancedImageButton(drawable, context, true);
       } else {
           button = new AdvancedImageButton(drawable, context);;
       }
           
           button.setOnClick(action);
           
           TextView textView = new TextView(context);
           textView.setPadding(0, 0, 4, 0);

           float size = textView.getTextSize();
           if (isXLarge) {
               size *= XLARGE_SCALE;
           }
           textView.setEllipsize(TruncateAt.END);
           textView.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
           if (!lightText) {
               textView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
           }
           textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
           textView.setText(label);
           textView.setGravity(Gravity.RIGHT);
           RelativeLayout layout = new RelativeLayout(context);
           layout.setId(UniqueViewIdGenerator.getId());

           LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
           params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
           params.addRule(RelativeLayout.CENTER_VERTICAL);
           layout.addView(button, params);

           LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
           params1.addRule(RelativeLayout.CENTER_VERTICAL);
           params1.addRule(RelativeLayout.LEFT_OF, button.getId());
           layout.addView(textView, params1);
           return layout;
    }

    /**
     * Opens the enum dialog for the preferences field with this property id and runs onExitAction
     * when the dialog exits; a field without ConfigurationEnum shows nothing.
     */
    public static void showEnumDialog(final int propertyId,
            final Action onExitAction, Preferences preferences,
            String message, Context context) {
        
        // propertyId must match a ConfigurationItem field of preferences: a null result would
        // throw NullPointerException on the next line.
        Field field = getFieldByPropertyId(preferences, propertyId);
        if (field.isAnnotationPresent(ConfigurationEnum.class)) {
            EnumSwitchDialog enumSwitchDialog = getEnumDialog(field.getAnnotation(ConfigurationItem.class), field, preferences, getEnumActions(field.getAnnotation(ConfigurationEnum.class), preferences, context), message, context);
            enumSwitchDialog.setOnExit(onExitAction);
            enumSwitchDialog.show();
        }
    }
    
    /**
     * Shows the configuration view for one group inside an AlertDialog; title and icon are fixed
     * resources whatever groupId is passed.
     */
    public static void showGroupDialog(int groupId, Preferences preferences, Context context) {
        ConfigurationView configurationView = new ConfigurationView(preferences,null, false, false, groupId, context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.internet_access_configuration);
        builder.setIcon(R.drawable.mobilenetwork);
        builder.setView(configurationView);
        builder.show();
    }
	 
	 /**
	  * Chooses the editor by annotation, first match wins: CheckBoxType, then ConfigurationSlider,
	  * then ConfigurationEnum. The second element of the pair is the sync action to rerun when the
	  * field changes elsewhere; it is null for enum rows and plain labels.
	  */
	 public static Pair<View, Action> getConfigurationItemView(ConfigurationItem item,
	            Field field, Object instance, Action onChangeAction, Preferences preferences, Context context) {
	        
		 Pair<View, Action> checkBox; 
	        
	        if (field.isAnnotationPresent(CheckBoxType.class)) {
	            checkBox = getCheckBox(item, field, instance, onChangeAction, context);
	        } else if (field.isAnnotationPresent(ConfigurationSlider.class)) {
	            checkBox = getSlider(item, field.getAnnotation(ConfigurationSlider.class), field, instance, onChangeAction, context);
	        } else if (field.isAnnotationPresent(ConfigurationEnum.class)) { 
		    	checkBox = getConfigurationEnumView(field.getAnnotation(ConfigurationEnum.class), item, field, instance, preferences, context);
	        } else {
		        // A field with none of the three annotations is shown as a plain label with its
		        // locationName and no sync action.
		        RelativeLayout rl = new RelativeLayout(context);
		        TextView textView =new TextView(context);	
		        textView.setId(UniqueViewIdGenerator.getId());
		        textView.setText(item.locationName());
		        rl.addView(textView);
		        return new Pair<View, Action>(rl, null);
		    }
	        return checkBox;
    }

    /**
     * Builds, without showing, a switch dialog listing the values offered by the field's current
     * enum value; choosing one hands it to Binder.synch with the instance and field.
     */
    private static EnumSwitchDialog getEnumDialog(final ConfigurationItem item,
            final Field field, final Object instance,
            List<UIActionView> configurationActions, final String message,
            final Context context) {
        // The field must hold a non-null ConfigurableEnum, because both the cast and
        // getEnumObjects on the next statement depend on it.
        ConfigurableEnum currentValue = (ConfigurableEnum) Binder.getvalue(instance, field);
        // item.iconResourceId() is passed straight to getDrawable, so an enum item must declare a
        // real icon; the second action passed to the dialog does nothing.
        EnumSwitchDialog enumSwitchDialog = new EnumSwitchDialog(context.getResources().getDrawable(item.iconResourceId()), context.getString(item.locationName()), 
        message, new ActionSingle<ConfigurableEnum>() {
            
            @Override
            public void doIt(ConfigurableEnum newValue) {
                Binder.synch(newValue, instance, field);
                
            }
        }, new Action() {
            
            @Override
            public void doIt() {
                
            }
        }, configurationActions, false, context, currentValue, currentValue.getEnumObjects());
        return enumSwitchDialog;
    }
	    
    
    


	    /**
	     * Reads the field reflectively, making it accessible first so private fields work; a Title
	     * value is shown through its string resource, anything else through toString, and a null
	     * value throws NullPointerException.
	     */
	    private static String getObjectString(Field field, Object instance, Context context) throws IllegalArgumentException, IllegalAccessException   {
	        field.setAccessible(true);
	        Object obj = field.get(instance);
	        
	        if (Title.class.isInstance(obj)) {
	            Title title = (Title) obj;
	            return context.getString(title.getTitleId());
	        } else {
	            return obj.toString();
	        }
	    }
    
    /**
     * Each progress change, from the user or from code, is converted by the from-slider
     * transformator and handed to onChangeAction; the bar's maximum equals the transformator's
     * step count, so positions run 0 to getSteps().
     */
    public static SeekBar getSeekBar(Context context, final SliderTransformator<Integer> sliderTransformator, 
            final ActionSingle<Integer> onChangeAction) {
        SeekBar progressBar = new SeekBar(context);
        progressBar.setMax(sliderTransformator.getSteps());
        progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
              
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
               
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onChangeAction.doIt(sliderTransformator.getFromSliderTransformator().transform(seekBar.getProgress()));
                
            }
        });
        
        return progressBar;
    }

    /**
     * Builds a labelled seek bar for a numeric field: the value label follows the thumb while
     * dragging, and the field is written only when dragging stops.
     */
    private static Pair<View, Action> getSlider(final ConfigurationItem item, ConfigurationSlider slider,
            final Field field, final Object instance, final Action onChangeAction, Context context) {
        
        final SliderTransformator sliderTransformator;
        // An annotation naming EmptySliderTransformator means no custom transformator; any other
        // class is instantiated through its no-argument constructor.
        if (slider.sliderTransformator() != null && slider.sliderTransformator() != EmptySliderTransformator.class) {   
            Class<SliderTransformator> c = SliderTransformator.class;
            Object obj;
            try {
                Class<? extends SliderTransformator>  transformatorClass = slider.sliderTransformator();
                obj= transformatorClass.newInstance();
            } catch (Exception e) {
                MTLog.e("Creation of transforme class filed", e.getMessage());
                throw new RuntimeException(e);
            }
            // The instance check makes a class that does not extend SliderTransformator fail with
            // a clear IllegalArgumentException instead of a later ClassCastException.
            if (!c.isInstance(obj)) {
                throw new IllegalArgumentException("Class transformatorFromSlider and transformatorToSlider have to inherited from Transformator");
            } else { 
                sliderTransformator=(SliderTransformator)obj;
            }
        } else { 
           sliderTransformator = new EmptySliderTransformator();
        }
        
        final ToStringTransformator  toStringTransformator;
        
        // The to-string transformator works the same way, except that the empty default becomes
        // null and the raw value's toString is then used.
        if (slider.toStringTransformator() != null && slider.toStringTransformator() !=  EmptyToStringTransformator.class) {
            Class<ToStringTransformator> c = ToStringTransformator.class;
            Object obj;
            try {
                Class<? extends ToStringTransformator>  toStringTransformatorClass = slider.toStringTransformator();
                obj= toStringTransformatorClass.newInstance();
            } catch (Exception e) {
                MTLog.e("Creation of transforme class filed", e.getMessage());
                throw new RuntimeException(e);
            }
            if (!c.isInstance(obj)) {
                throw new IllegalArgumentException("Class toStringTransformator have to inherited from ToStringTransformator");
            } else { 
                toStringTransformator=(ToStringTransformator)obj;
            }
        } else {
            toStringTransformator = null;
        }
        
       
        
        final TextView description = new TextView(context);
        description.setTextSize(FONT_SIZE_SMALL);
        if (item.locationDesription() != -1) {
            description.setText(item.locationDesription());
        }
        final TextView name = new TextView(context);
        
        name.setTextSize(FONT_SIZE_MEDIUM);
        // The name gets a trailing ": " because the current value is placed right after it on the
        // same line.
        name.setText(context.getText(item.locationName()) + ": ");
        
        final TextView valueText = new TextView(context);
        valueText.setTextSize(FONT_SIZE_MEDIUM);
        final SeekBar progressBar = new SeekBar(context);
        progressBar.setMax(sliderTransformator.getSteps());
        
        final SliderTransformator transformator = sliderTransformator;
        
        // The sync action passes the instance, the field name and the seek bar's "progress"
        // property to Binder with the to-slider conversion and int.class; it runs once here and is
        // returned so the caller can repeat it.
        final Action synchAction = new Action() {

            @Override
            public void doIt() {
                Binder.synch(instance, field.getName(), progressBar, "progress", transformator.getToSliderTransformator(), int.class);
            }

        };
        synchAction.doIt();
        
        
        // Starting label: the raw progress, converted through the from-slider transformator when
        // one exists, then through the to-string transformator when one exists.
        Object o = Integer.valueOf(progressBar.getProgress());
        if (sliderTransformator.getFromSliderTransformator() != null) {
            o = sliderTransformator.getFromSliderTransformator().transform(progressBar.getProgress());
        }
        o = toStringTransformator != null ? toStringTransformator.toString(o, context) : o;
        valueText.setText(o.toString());
        
       final ToStringTransformator toStringTransformatorCopy = toStringTransformator;
       // Because the sync action sets progress from code, onProgressChanged also refreshes the
       // label after every sync, while the field itself is written only in onStopTrackingTouch.
       progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
              @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes the final position back through the from-slider conversion, using the
                // field's declared type as the target type.
                Binder.synch(Integer.valueOf(seekBar.getProgress()), instance, field.getName(), transformator.getFromSliderTransformator(), field.getType());
                // onChangeAction is called without a null check here, so slider items need a
                // non-null change action.
                onChangeAction.doIt();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
               
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same conversion chain as the starting label, e.g. with no transformators a
                // progress of 7 shows "7".
                Object o = Integer.valueOf(progress);
                if (transformator.getFromSliderTransformator() != null) {
                    o = transformator.getFromSliderTransformator().transform(progress);
                }
                o = toStringTransformatorCopy != null ? toStringTransformatorCopy.toString(o, context) : o;
                
                valueText.setText(o.toString());
                
            }
        });
 
        
        // setEnabled is redirected to the seek bar only and does not call the superclass, so
        // disabling the row greys out just the bar.
        RelativeLayout relativeLayout = new RelativeLayout(context) {
            
            @Override
            public void setEnabled(boolean enabled) {
                progressBar.setEnabled(enabled);
            }
        };
        relativeLayout.setPadding(5, 5, 5, 5);
        
        
        LayoutParams paramsName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsName.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        name.setId(UniqueViewIdGenerator.getId());
        relativeLayout.addView(name, paramsName);
        
        LayoutParams paramsValue = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsValue.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The value text sits on the top line right of the name, the bar below the name with 10 px
        // side margins, and the description below the bar.
        paramsValue.addRule(RelativeLayout.RIGHT_OF, name.getId());
        progressBar.setId(UniqueViewIdGenerator.getId());
        relativeLayout.addView(valueText, paramsValue);
        
        MarginLayoutParams marginLayoutParams = new MarginLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        marginLayoutParams.setMargins(10, 0, 10, 0);
        LayoutParams paramsProgressBar = new LayoutParams(marginLayoutParams);
        paramsProgressBar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsProgressBar.addRule(RelativeLayout.BELOW, name.getId());
        progressBar.setId(UniqueViewIdGenerator.getId());
        relativeLayout.addView(progressBar, paramsProgressBar);
        
        
        
        LayoutParams paramsDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsDescription.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsDescription.addRule(RelativeLayout.BELOW, progressBar.getId());
        
        relativeLayout.addView(description, paramsDescription);
        
        return new Pair<View, Action>(relativeLayout, synchAction);
    }
	    
    /**
     * Builds a check box row bound to a boolean field: name top-left, check box top-right,
     * description below.
     */
    private static Pair<View, Action> getCheckBox(final ConfigurationItem
            item, final Field field, final Object instance, final Action onChangeAction,
            final Context context) {
        
        
        final TextView description = new TextView(context);
        description.setTextSize(FONT_SIZE_SMALL);
        if (item.locationDesription() != -1) {
            description.setText(item.locationDesription());
        }
        final TextView name = new TextView(context);
        name.setTextSize(FONT_SIZE_MEDIUM);
        name.setText(item.locationName());
        final CheckBox newCheckBox = new CheckBox(context);
        newCheckBox.setId(UniqueViewIdGenerator.getId());
        
        // The sync action passes the instance, the field name and the check box's "checked"
        // property to Binder; it runs before the listener is attached, so the first sync neither
        // writes back nor calls onChangeAction.
        final Action synchAction = new Action() {

            @Override
            public void doIt() {
                Binder.synch(instance, field.getName(), newCheckBox, "checked");
            }
        };
        synchAction.doIt();
        
        // A CompoundButton only notifies on a real state change, so a later sync that changes the
        // box also passes through here, handing the same value back to Binder and calling
        // onChangeAction.
        newCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                
                    // The new state is passed to Binder as a Boolean with boolean.class as the
                    // target type.
                    Binder.synch(Boolean.valueOf(buttonView.isChecked()), instance, field.getName(), boolean.class);
                
                if (onChangeAction != null) {
                    onChangeAction.doIt();
                }
            }
        });
        
       
        
        // setEnabled only reaches the check box and skips the superclass, as in the slider row.
        RelativeLayout relativeLayout = new RelativeLayout(context) {
        	
        	@Override
        	public void setEnabled(boolean enabled) {
        		newCheckBox.setEnabled(enabled);
        	}
		};
		relativeLayout.setPadding(5, 5, 5, 5);
        relativeLayout.setId(UniqueViewIdGenerator.getId());
        
        
        LayoutParams paramsName = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsName.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        name.setId(UniqueViewIdGenerator.getId());
        relativeLayout.addView(name, paramsName);
        
        LayoutParams paramsCheckBox = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsCheckBox.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsCheckBox.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayout.addView(newCheckBox, paramsCheckBox);
        
        
        
        LayoutParams paramsDescription = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsDescription.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The description is anchored below the check box, not the name, so a taller check box
        // pushes it down.
        paramsDescription.addRule(RelativeLayout.BELOW, newCheckBox.getId());
        
        relativeLayout.addView(description, paramsDescription);

        return new Pair<View, Action>(relativeLayout, synchAction);
    }
	    
	    /**
	     * Resolves the title string and delegates to the shared-dialog variant.
	     */
	    public static ProgressDialog getProgressDialog (final Context context, int titleId) {
	        return getProgressDialog(context, context.getString(titleId));
	    }
	    /**
	     * All callers get the same dialog; the context is used only on first creation, and each
	     * call replaces the message.
	     */
	    public static ProgressDialog getProgressDialog (Context context, String title) {
            if (progressDialog == null) {
                // show and dismiss are counted so nested users can share one dialog: after two
                // show calls the first dismiss only brings the counter to 1 and the dialog stays,
                // and the second closes it.
                progressDialog = new ProgressDialog(context) {
                    private int counter = 0;

                    @Override
                    public void dismiss() {
                        counter--;
                        if (counter == 0) {
                            super.dismiss();
                        }
                    }

                    @Override
                    public void show() {
                        // The counter rises after super.show(), so an exception from show leaves
                        // the count unchanged.
                        super.show();
                        counter++;
                    }

                };
                // Indeterminate and not cancelable, so the user cannot close it with back; only
                // matching dismiss calls end it.
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(title);

            return progressDialog;
        }
	    
	    
	    /**
	     * Shows the link bold and underlined as HTML and opens it with an ACTION_VIEW intent on
	     * click; the link text is inserted into the HTML as is.
	     */
	    public static View getHyperlinked (final String link, final Context context) {
	        TextView linkView = new TextView(context);
	        linkView.setText(Html.fromHtml("<b><a href=\"" + link + "\">" + link + "</a></b>"));
            linkView.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(link));
                        // startActivity on a context that is not an Activity needs
                        // FLAG_ACTIVITY_NEW_TASK, which is not set here, so the context should be
                        // an Activity.
                        context.startActivity(browse);
                    }
            });
        return linkView;
	    }
       public static View getHyperlinked (int link, Context context) {
           return getHyperlinked(context.getString(link), context);
       }

	    
	
  /**
   * Asks whether to delete a file; the dialog cannot be cancelled, so one of the two buttons must
   * be chosen.
   */
  public static void showFileRemoveDialog(final File file,
          final String cutOffWhenLeft, Context context) {
      AlertDialog.Builder builder =
      new AlertDialog.Builder(context);
      builder.setTitle(R.string.load_remove_file);
      builder.setCancelable(false);
      builder.setMessage(R.string.data_downloaded_remove_file);
      
      builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if(cutOffWhenLeft != null) { 
            // On "no" the file is renamed to its path cut before the last occurrence of the
            // suffix, e.g. /data/map.zip.tmp with ".tmp" becomes /data/map.zip; the suffix must
            // occur in the path or substring throws. The rename result is not checked.
            String orgFile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(cutOffWhenLeft));
              file.renameTo(new File(orgFile));
          }
          
        }
      });
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
          
          // On "yes" the file is deleted and the boolean result of delete is ignored.
          file.delete();
          dialog.dismiss();
        }
      });
      builder.show();
  }
  
  public static RelativeLayout.LayoutParams getParams(int w, int h) {
      return new RelativeLayout.LayoutParams(w,h);
    
  }

  /**
     * Puts the animation on top of the background.
     * 
     * @param background
     * @param top
     * @return
     */
    public static Drawable mergeTransitionDrawables(Drawable background, AnimationDrawable top) {
       
        // Without a background nothing is returned even if an animation is given; the layers are
        // not rendered to a bitmap, so the animation keeps running on top.
        if(background == null) {
            return null;
        }
        if(top != null) {
            background = new LayerDrawable(new Drawable[] { background, top });
        }
        return background;
        
    }

    /**
     * Draws the number centered horizontally on a copy of the background bitmap; the source bitmap
     * is not modified.
     */
    public static BitmapDrawable putTextOnDrawables(BitmapDrawable background, int number) {
        
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Text size is 70% of the bitmap height, e.g. 28 px for a 40 px high icon.
        paint.setTextSize((int) (background.getBitmap().getHeight() *0.7) );
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setShadowLayer(6f, 0, 0, Color.BLACK);
        paint.setStyle(Style.FILL);
        paint.setTextAlign(Align.CENTER);
        // The copy keeps the source's width, height and bitmap config.
        Bitmap retBitmap  = Bitmap.createBitmap(background.getBitmap().getWidth(),
                background.getBitmap().getHeight(), background.getBitmap().getConfig());
        Canvas canvas = new Canvas(retBitmap);
        
        canvas.drawBitmap(background.getBitmap(), 0f, 0f, null);
        
        // The baseline works out to text size plus 2 px, since height - (height - textSize)
        // cancels: a 40 px icon gives size 28 and baseline 30.
        canvas.drawText(Integer.toString(number),
                retBitmap.getWidth()/2, retBitmap.getHeight()- (int) (retBitmap.getHeight() - paint.getTextSize()) + 2, paint );
        
        // Built with system resources, so density scaling uses the system display metrics rather
        // than the app's.
        return new BitmapDrawable(Resources.getSystem(), retBitmap);
        
    }
    
    
    /**
     * Dispatches on the runtime class of the background; top is cast to BitmapDrawable, so any
     * other drawable type throws ClassCastException.
     */
    public static Drawable mergeTransitionDrawables(Drawable background, Drawable top) {
        if (background instanceof BitmapDrawable) {
            return mergeTransitionDrawables((BitmapDrawable)background, new BitmapDrawable[] {(BitmapDrawable)top}); 
        } else if (background instanceof LayerDrawable) {
            return  mergeTransitionDrawables((LayerDrawable)background, (BitmapDrawable) top);
        } else { 
            // Backgrounds that are neither BitmapDrawable nor LayerDrawable, including null, give
            // null.
            return null;
        }
        
        
        
    }

    /**
     * Puts the drawable on top of the layers of backgroundLayer, aligned to the bottom-right corner of the first layer,
     * and renders the result into a new bitmap.
     * 
     * @param backgroundLayer
     * @param drawable
     * @return
     */
    public static Drawable mergeTransitionDrawables(LayerDrawable backgroundLayer, BitmapDrawable drawable) {
        // Both null gives null; with only one present it is returned unchanged.
        if (backgroundLayer == null && drawable == null) {
            return null;
        } else if(backgroundLayer != null && drawable != null) {
			// An empty layer list returns the new drawable alone, skipping the render.
			if (backgroundLayer.getNumberOfLayers() == 0) {
				return drawable;
			}

			BitmapDrawable[] layers = new BitmapDrawable[backgroundLayer.getNumberOfLayers() + 1];
			int i;
			for (i = 0; i < layers.length - 1; i++) {
				// Every existing layer is cast to BitmapDrawable, so the layer list must hold only
				// bitmaps.
				layers[i] = (BitmapDrawable) backgroundLayer.getDrawable(i);
			}

			layers[layers.length - 1] = drawable;

			LayerDrawable layerDrawable = new LayerDrawable(layers);

			int width = layers[0].getBitmap().getWidth();
			int height = layers[0].getBitmap().getHeight();

			// Insets align each later layer to the bottom-right corner of layer 0: a 16x16 badge
			// over a 40x40 base gets left and top insets of 24, filling pixels 24 to 40.
			for (i = 1; i < layers.length; i++) {
				layerDrawable.setLayerInset(i, layers[0].getBitmap().getWidth() - layers[i].getBitmap().getWidth(), layers[0].getBitmap().getHeight()
						- layers[i].getBitmap().getHeight(), 0, 0);
			}
			// Layers are flattened into one ARGB_8888 bitmap the size of layer 0; layers larger
			// than layer 0 get negative insets and are cropped.
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			layerDrawable.draw(canvas);

			return new BitmapDrawable(b);
		} else if (backgroundLayer != null) { 
			return backgroundLayer;
		} else { 
		    return drawable;
		}
    }
    
    /**
     * Draws the top drawables over the background, aligned to its bottom-right corner, into a new bitmap.
     * 
     * @param background
     * @param top
     * @return
     */
    public static Drawable mergeTransitionDrawables(BitmapDrawable background, BitmapDrawable... top) {
        // A null background together with a null top array gives null.
        if (background == null && top == null) {
            return null;
        } else if (background != null && background.getBitmap() != null && top != null) {
            if (top.length == 0) {
                return background;
            }
            for(BitmapDrawable bd: top) {
                // A single null entry in top cancels the merge and returns the background
                // unchanged.
                if (bd == null) return background;
            }
            BitmapDrawable[] drawables = new BitmapDrawable[top.length + 1];
            drawables[0] = background;
            int i;
            for (i = 1; i < drawables.length; i++) {
                drawables[i] = top[i - 1];
            }

            LayerDrawable layerDrawable = new LayerDrawable(drawables);

            // Same bottom-right alignment as the LayerDrawable overload: left inset is base width
            // minus layer width, top inset base height minus layer height.
            for (i = 1; i < drawables.length; i++) {
                if (drawables[i] != null && drawables[i].getBitmap() != null) {
                    layerDrawable.setLayerInset(i, drawables[0].getBitmap().getWidth() - drawables[i].getBitmap().getWidth(), drawables[0].getBitmap().getHeight()
                            - drawables[i].getBitmap().getHeight(), 0, 0);
                }
            }
            Bitmap b = Bitmap.createBitmap(background.getBitmap().getWidth(), background.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            layerDrawable.draw(canvas);

            return new BitmapDrawable(Resources.getSystem(), b);
        } else if (background != null && background.getBitmap() != null) {
            return background;
        } else { 
            // When the background is missing or has no bitmap, the top drawables are stacked in a
            // LayerDrawable without rendering to a bitmap.
            return new LayerDrawable(top);
        }

    }
    
 
    /**
     * Multiplies all four channels, alpha included, by factory: with 0.5 a pixel (R200, G100, B50,
     * A255) becomes about (100, 50, 25, 127). Drawables other than BitmapDrawable are returned
     * unchanged.
     */
    public static Drawable reduceColors(Drawable drawable,float factory){
    	
    	if (drawable!=null&&drawable instanceof BitmapDrawable) {
    		BitmapDrawable bmpDrawable= (BitmapDrawable)drawable;

    		Bitmap bmpSrc= bmpDrawable.getBitmap();

    		Bitmap bmpMonochrome= Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas= new Canvas(bmpMonochrome);

    		ColorMatrix ma= new ColorMatrix();
    		ma.setScale(factory, factory, factory, factory);

    		Paint paint= new Paint();
    		paint.setColorFilter(new ColorMatrixColorFilter(ma));

    		canvas.drawBitmap(bmpSrc, 0, 0, paint);
    		return new BitmapDrawable(bmpMonochrome);
    		
    	}
    	
    	return drawable;
    	
    }
    
    /**
     * Wraps a bitmap drawable in a LayerDrawable over a blank transparent bitmap grown by the
     * paddings; other drawables, and null, are returned unchanged.
     */
    public static Drawable addTransparentPadding(int paddingUpDown, int paddingSide, Drawable drawable){
    	
    	Drawable retDrawable=drawable;
    	if (drawable!=null&&drawable instanceof BitmapDrawable) {
    		
    		Paint paint = new Paint();
    		paint.setColor(Color.BLACK);
    		BitmapDrawable bmpDrawable= (BitmapDrawable)drawable;
    		Bitmap bmpSrc= bmpDrawable.getBitmap();
    		
    		// A 32x32 source with paddingUpDown 4 and paddingSide 2 gives a 36x40 transparent
    		// base.
    		Bitmap bmp = Bitmap.createBitmap(bmpSrc.getWidth()+paddingSide*2, bmpSrc.getHeight()+paddingUpDown*2, Bitmap.Config.ARGB_8888);
			LayerDrawable layered = new LayerDrawable(new Drawable[]{new BitmapDrawable(bmp), drawable});
			retDrawable =layered;
			// Insets the original by the padding on every side so it sits centered in the larger
			// base.
			layered.setLayerInset(1, paddingSide, paddingUpDown, paddingSide, paddingUpDown);


    	}
    	
    	
    	return retDrawable;
    	
    }
    
    /**
     * Returns a grayscale copy of a bitmap drawable; a bitmap drawable without a bitmap gives
     * null, and other drawables are returned unchanged.
     */
    public static Drawable reduceToMonochrome(Drawable drawable){
    	
    	if (drawable!=null&&drawable instanceof BitmapDrawable) {

    		BitmapDrawable bmpDrawable= (BitmapDrawable)drawable;
    		Bitmap bmpSrc= bmpDrawable.getBitmap();
    		if(bmpSrc==null){
    			return null;
    		}
    		Bitmap bmpMonochrome= Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas= new Canvas(bmpMonochrome);

    		ColorMatrix ma= new ColorMatrix();
    		// Saturation 0 makes the color matrix keep only luminance, so colors become gray while
    		// alpha is preserved.
    		ma.setSaturation(0);

    		Paint paint= new Paint();
    		paint.setColorFilter(new ColorMatrixColorFilter(ma));

    		canvas.drawBitmap(bmpSrc, 0, 0, paint);
    		return new BitmapDrawable(bmpMonochrome);
    		
    	}
    	
    	return drawable;
    	
    }

	/**
	 * Converts a bitmap drawable to an Image by encoding it as PNG and decoding the bytes;
	 * non-bitmap drawables give null.
	 */
	public static Image convertToImage(Drawable drawable, boolean reduced) {

		try {
			if (!(drawable instanceof BitmapDrawable)) {
				return null;
			}

			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

			Bitmap mBitmap = bitmapDrawable.getBitmap();
			if (mBitmap == null)
				throw new IllegalArgumentException("Image creation filed");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the output; the round
			// trip costs one full encode and decode.
			mBitmap.compress(CompressFormat.PNG, 100, bos);
			Image image = Image.createImage(new ByteArrayInputStream(bos.toByteArray()));

			return image;

		} catch (IOException e) {
			throw new RuntimeException("Image creation filed", e);
		}

	}
	
	/**
	 * The Image must hold a bitmap; the drawable wraps it without copying through this code.
	 */
	public static Drawable getDrawable(Image image) {
        return new BitmapDrawable(image.getBitmap());
        
    }
    
    public static Image getImage(int drawableId, Context context) {
       return getImage(drawableId, true, context);
    }
    
    /**
     * The resource must be a bitmap drawable, otherwise the cast throws ClassCastException; the
     * one-argument form passes true for isRecyclable.
     */
    public static Image getImage(int drawableId, boolean isRecyclable, Context context) {          
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(drawableId);
        return bitmapDrawable != null ? new Image(bitmapDrawable.getBitmap(), isRecyclable) : null;
    }
    
    /**
     * Loads an Image from a file: null or missing files give null, and decode failures, including
     * out-of-memory errors, are logged and give null.
     */
    public static Image getImage(final File file) {
        if (file == null) {
            return null;
        }
        FileInputStream inputStream = null;
        try {
            
            if (!file.exists()) {
                MTLog.e(AppUtils.getTag(UiUtils.class), "Icon " + file.getAbsolutePath() + " not found");
                return null;
            }
            
                inputStream = new FileInputStream(file);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            
            
            // The options object is left at its defaults, so the bitmap is decoded at full size.
            Image image = Image.createImage(BitmapFactory.decodeStream(inputStream, null, options));

            
            
            // Only an image with a bitmap and positive width and height is returned, so callers
            // never get an empty image.
            if (image.getBitmapDrawable() != null && image.getBitmapDrawable().getBitmap() != null && image.getHeight() > 0 && image.getWidth() > 0) {
                return image;
            } else {
                return null;
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors such as OutOfMemoryError are logged and turned into
            // null too.
            MTLog.e(AppUtils.getTag(ImageType.class), "Image error: " + file.getAbsolutePath(), e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    MTLog.e(AppUtils.getTag(ImageType.class), "Close stream error: " + file.getAbsolutePath(), e);
                }
            }
        }
    }
    
    /**
     * Wraps a bitmap drawable's bitmap in an Image; anything else, or null, gives null.
     */
    public static Image getImage(Drawable drawable, Context context) {
        Image image = null;
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();
            image = new Image(mBitmap);
        }
        return image;
    }
    
    /**
     * Scales a bitmap drawable to the given width, keeping the aspect ratio; other drawables are
     * returned unchanged.
     */
    public static Drawable getScaleDrawableByWidth(Drawable drawable, int width) {
        if(drawable == null) { 
            return null;
            
        }
        BitmapDrawable bitmapDrawable = null;
        if (drawable instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable) drawable;
        }
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
            Bitmap bm = bitmapDrawable.getBitmap();
            int nWidth = width;
            // Integer division truncates: a 200x100 bitmap scaled to width 50 gets height 100 * 50
            // / 200 = 25, and a 0-width bitmap would divide by zero.
            int nHeight = bm.getHeight() * width / bm.getWidth();
            return new BitmapDrawable(Bitmap.createScaledBitmap(bm, nWidth, nHeight, true));
        } else {
            return drawable;
        }
    }
    
    /**
     * Scales height by factor and derives width from the new height; a bitmap drawable without a
     * bitmap gives null.
     */
    public static Drawable getScaleDrawableByHeight(Drawable drawable, float factor) {
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
       
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        
        Bitmap bm = bitmapDrawable.getBitmap();
        if (bm != null) {
            // Height is rounded, width truncated: a 200x100 bitmap with factor 1.5 becomes
            // 300x150.
            int nHeight = Math.round(bm.getHeight() * factor);
            int  nWidth = bm.getWidth() * nHeight/ bm.getHeight();
            drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bm, nWidth, nHeight, true));
            return drawable;
        } else {
            return null;
        }
    }
    /**
     * Scales to an exact height, keeping the aspect ratio: a 200x100 bitmap at height 50 becomes
     * 100x50.
     */
    public static Drawable getScaleDrawableByHeight(Drawable drawable, int height) {
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
       
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        
        Bitmap bm = bitmapDrawable.getBitmap();
        if (bm != null) {
            int nHeight = height;
            int  nWidth = bm.getWidth() * nHeight/ bm.getHeight();
            drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bm, nWidth, nHeight, true));
            return drawable;
        } else {
            return null;
        }
    }

    /**
     * Frees only the cache references; drawables already handed out remain usable.
     */
    public static void clearFileCache() {
        fileDrawableCache.clear();
    }
	
    
	public static Drawable getDrawableFromFile(final File file, boolean cache) {
	    return getDrawableFromFile(file, cache, false);
	}
	/**
	 * Decodes the file into a BitmapDrawable, optionally through the cache; a null or missing file
	 * or any decode error gives null.
	 */
	public static Drawable getDrawableFromFile(final File file, boolean cache,boolean xLarge) {
        if (file == null) {
            return null;
        }
        // The cache key ignores xLarge, so a cached entry is returned whatever xLarge is on this
        // call.
        BitmapDrawable result = fileDrawableCache.get(file);
        // With cache false the file is always decoded anew and the result is not stored, even when
        // an entry exists.
        if (!cache || result == null) {
            
            FileInputStream inputStream = null;
            try {
                if (!file.exists()) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                inputStream = new FileInputStream(file);
                Bitmap nb = BitmapFactory.decodeStream(inputStream, null, options);
                // Extra-large scaling multiplies both sides by XLARGE_SCALE and truncates, e.g.
                // 40x30 becomes 60x45 at 1.5.
                if(xLarge){
                	nb=Bitmap.createScaledBitmap(nb, (int)(nb.getWidth()*XLARGE_SCALE), (int)(nb.getHeight()*XLARGE_SCALE), true);
                }
                result = new BitmapDrawable(nb);
                // Only successful decodes are cached; a failed one returns null before reaching
                // this point.
                if (cache) {
                    fileDrawableCache.put(file, result);
                }
            } catch (Throwable e) {
                MTLog.e(AppUtils.getTag(UiUtils.class), "Image decode failed", e);
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return result;
    }
	
	
	
	/**
	 * Despite their names, titleId and msgId are already resolved strings here.
	 */
	private static void showMessage(final String titleId, final String msgId, final Drawable iconRes, final Context context) {
	    // The dialog is built inside a posted Runnable so callers on any thread can use it; it
	    // runs on the thread bound to the static handler.
	    handler.post(new Runnable() {
            
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(iconRes);
                builder.setMessage(msgId);
                builder.setTitle(titleId);
                builder.show();
                
            }
        });
	}
	
    public static void showInfoMessage(final int titleId, int msgId, final Context context) {
        showMessage(context.getString(titleId), context.getString(msgId), context.getResources().getDrawable(android.R.drawable.ic_dialog_info), context);
	}
	
	/**
	 * Uses a fixed title resource and the system alert icon.
	 */
	public static void showErrorMessage(final int msgId, Context context) {
        showMessage(context.getString(R.string.major_issue), context.getString(msgId), context.getResources().getDrawable(android.R.drawable.ic_dialog_alert), context);
	    
	}
	public static void showWarning(String title, String message, Context context) {
        showMessage(title, message, context.getResources().getDrawable(android.R.drawable.ic_dialog_alert), context);
    }
	
	
	/**
	 * Shows a yes/no dialog whose message is built from the given string resources.
	 */
	public static Dialog showDecisionDialog(final Action positiveAction, final Action
	          negativeAction, final int titleResId, Context context, int... resIds) {
	     return showDecisionDialog(positiveAction, negativeAction,
	              android.R.drawable.ic_menu_help, titleResId, context, resIds); 
	       
	  
	}
    
    /**
     * Resolves every message id in order and passes them as strings; a titleResId of -1 means no
     * title.
     */
    public static Dialog showDecisionDialog(final Action positiveAction, final Action
              negativeAction, final int imageId, final int titleResId, Context context, int... resIds) {
         
      String[] strings = new String[resIds.length];
      for (int i = 0; i < resIds.length; i++) {
          strings[i] = context.getString(resIds[i]);
      }
      String title = null;
      if (titleResId != -1) {
          title = context.getString(titleResId);
      }
      // Goes to the custom-title overload with no extra action, which joins the strings with
      // spaces.
      return showDecisionDialog(positiveAction, negativeAction, null, context.getResources().getDrawable(imageId), title, context, strings);
      
  
    }
    public static Dialog showDecisionDialog(final Action positiveAction, final Action
          negativeAction, final int imageId, final int titleResId, final View contentView, Context context) {
      return showDecisionDialog(positiveAction, negativeAction, imageId, context.getString(titleResId), null, contentView, context);
    }
    public static Dialog showDecisionDialog(final Action positiveAction, final Action
            negativeAction, final int imageId, final String title, final View contentView, Context context) {
        return showDecisionDialog(positiveAction, negativeAction, imageId, title, null, contentView, context);
      }
    
    /**
     * Shows a dialog with icon, title, optional message and a content view; each button runs its
     * action only if it is not null, and AlertDialog closes itself after either button.
     */
    public static Dialog showDecisionDialog(final Action positiveAction, final Action
            negativeAction, final int imageId, final String title, String message, final View contentView, Context context) {
          Builder builder = new Builder(context);
          
          builder.setIcon(imageId);
          builder.setTitle(title);
          if (message != null) {
              builder.setMessage(message);
          }
          builder.setView(contentView);
          builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  if (positiveAction != null) {
                      positiveAction.doIt();
                  }
                  
              }
          });
          builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  if (negativeAction != null) {
                      negativeAction.doIt();
                  }
              }
          });
          // The dialog is created and shown here and returned so the caller can dismiss it later.
          Dialog dialog = builder.create();
          dialog.show();
          return dialog;
    }
	
    public static AlertDialog showDecisionDialog(final Action positiveAction, final Action negativeAction,
            final ActionDrawable extraAction,
            final int imageId, final int titleResId, Context context,
            String... strings) {
        
        return showDecisionDialog(positiveAction, negativeAction, extraAction, context.getResources().getDrawable(imageId), context.getString(titleResId), context, strings);
    }
	public static AlertDialog showDecisionDialog(final Action positiveAction, final Action negativeAction, final Drawable image, final String titleRes, Context context, String... strings) {
	    return showDecisionDialog(positiveAction, negativeAction, null, image, titleRes, context, strings); 
	}
	
	  /**
	   * Builds a dialog with a CustomtTitle that can hold an extra image button, a message made of
	   * the strings and yes/no buttons.
	   */
	  public static AlertDialog showDecisionDialog(final Action positiveAction, 
	          final Action negativeAction, final ActionDrawable extraAction,
	          final Drawable image, final String titleRes, Context context,
	          String... strings) {

		// Each string is followed by a space, so ["A", "B"] gives "A B " and an empty array an
		// empty message.
		StringBuilder sb= new StringBuilder();

		for (String string : strings) {
			sb.append(string + " ");
		}

        AlertDialog.Builder builder1= new AlertDialog.Builder(context);
        CustomtTitle customtTitle = new CustomtTitle(context);
        customtTitle.setImageDrawable(image);
       
        customtTitle.setText(titleRes);
        // With an extraAction an AdvancedImageButton is added to the title line next to the title
        // text.
        if (extraAction != null) {
            AdvancedImageButton button = new AdvancedImageButton(extraAction, context);
            customtTitle.addToTitleLine(button);
        }
        
		builder1.setCustomTitle(customtTitle);
		builder1.setMessage(sb.toString());
		builder1.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the action runs, so an action that opens another
				// dialog does not stack on top of this one.
				dialog.dismiss();
				if (positiveAction != null) {
					positiveAction.doIt();
				}

			}
		});
		builder1.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (negativeAction != null) {
					negativeAction.doIt();
				}

			}
		});
		AlertDialog dialog = builder1.create();
		dialog.show();
		return dialog;
	}

	
	/**
	 * Shows a help popup with only image and title: the empty array gives it no message.
	 */
	public static void showHelpMessage(View anchor, Context context, Drawable image, int titleId) {
		showHelpMessage(anchor, context, image, titleId, new String[0]);
	}
	
	public static void showHelpMessage(View anchor, Context context, Drawable image, int titleId, int... resIds) {
	    String[] ret = new String[resIds.length];
	    for (int i = 0; i < resIds.length; i++) {
	        ret[i] = context.getString(resIds[i]);
	    }
	    showHelpMessage(anchor, context, image, titleId, ret);
	}
	/**
	 * Resolves the title id; the public int-array overload and the no-message overload both arrive
	 * here.
	 */
	private static void showHelpMessage(View anchor, Context context, Drawable image, int titleId, String... resIds) {
	    showHelpMessage(anchor, context, image, context.getString(titleId), resIds);
	}
	
	/**
	 * Strings are joined with trailing spaces; when none are given the popup gets a null message
	 * rather than an empty one.
	 */
	public static void showHelpMessage(View anchor, Context context, Drawable image, String title, String... resIds) {
		HintPopupWindow window = new HintPopupWindow(context);
		StringBuilder sb = new StringBuilder();
		if (resIds!=null&&resIds.length> 0) {
			for (String text : resIds) {
				sb.append(text + " ");
			}
		}
        // The popup is filled first and then shown anchored at the given view.
        window.update(image, title, sb.length() > 0 ? sb.toString() : null, null, false);
		window.showLikeQuickAction(anchor);

	}


	/**
	 * Joins the strings with spaces and shows them as a short toast; any error is logged and
	 * swallowed so a hint can never break the caller.
	 */
	public static void showHintMessage(Context context, String... strings) {
	    try {
	       
            // Cancelling the previous toast first keeps rapid hints from queueing up one after
            // another.
            if (currentToast != null) {
                currentToast.cancel();
            }
            StringBuilder sb = new StringBuilder();
    
            for (String text : strings) {
                sb.append(text + " ");
            }
    
            currentToast = Toast.makeText(context, sb.toString(), Toast.LENGTH_SHORT);
            currentToast.show();
	    } catch (Throwable t) {
	        MTLog.e(AppUtils.getTag(UiUtils.class), "Unexpected toats error, safe", t); 
	    }
    }
	
	/**
	 * Resolves each id in order before joining.
	 */
	public static void showHintMessage(Context context, int... resIds) {
        String[] strings = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            strings[i] = context.getString(resIds[i]);
        }
        showHintMessage(context, strings);
    }
	
	/**
	 * Forwards the strings to showHintMessage.
	 */
	public static void showHint(MobiTripContext mobiTripContex, Context context,String... strings){
		showHintMessage(context, strings);

	}
	
	public static void showHint(MobiTripContext mobiTripContex, Context context,int... resIds){
        String[] strings = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            strings[i] = context.getString(resIds[i]);
        }
        showHint(mobiTripContex, context, strings);

    }
	
	 /**
	  * A title-only row with light text styling on the system light screen background.
	  */
	 public static View getTextSlider(int textId, Context context) {
			UIActionView sliderd = new UIActionView(null, null, context.getString(textId), null, null, true, null, context);
			sliderd.setBackgroundResource(android.R.drawable.screen_background_light);
			return sliderd;

		}
	 
	 /**
	  * Applies the given text color, text size and background color to a new UIActionView with
	  * light styling.
	  */
	 public static View getColorSlider(int textcolor, int size, int backgroundColor, Context context) {
	        UIActionView sliderd = new UIActionView(null, null, "test", null, null, true, null, context);
	        sliderd.setTextColor(textcolor);
	        sliderd.setTextSize(size);
	        sliderd.setBackgroundColor(backgroundColor);
	        return sliderd;

	    }
	
	public static String getEventSearchDateFormat() {
		return "d MMMMMMMM";
	}
	
	public static String getEventDetailDateFormat() {
		return "d MMMMMMMM HH:mm";
	}
	
	public static String getHourDateFormat() {
	    return "HH:mm";
	}
	

    private static final Pattern wwwMatcher0 = Pattern.compile("(www\\.{1})+[^\\s]*");
    private static final Pattern wwwMatcher1 = Pattern.compile("(http://{1})+[^\\s]*");
    private static final Pattern wwwMatcher2 = Pattern.compile("(https://{1})+[^\\s]*");
    /**
     * Three fixed domain patterns that are linked even without a www or scheme prefix; the last
     * two cover lower and upper case forms.
     */
    private static final Pattern wwwMatcherGdzieCo = Pattern.compile("gdzieco\\.pl");
    private static final Pattern wwwMatcherTrail1 = Pattern.compile("trail\\.pl");
    private static final Pattern wwwMatcherTrail2 = Pattern.compile("TRAIL\\.PL");
    
    /**
     * Phone patterns need whitespace before "tel." and match case-insensitively; the number runs
     * until a comma, letter or newline, so text starting with "tel." at position 0 is not matched.
     */
    private static final Pattern phoneMatcher0 = Pattern.compile("(\\stel\\.{1})([^,a-zA-Z\\n])*", Pattern.CASE_INSENSITIVE);
    /**
     * The next three patterns extend the match over one, two or three more comma-separated
     * numbers, so each number in " tel. 12 345, 67 890" can get its own link.
     */
    private static final Pattern phoneMatcher1 = Pattern.compile("(\\stel\\.{1})([^,a-zA-Z\\n])*+,+([^,a-zA-Z\\n])*", Pattern.CASE_INSENSITIVE);
    private static final Pattern phoneMatcher2 = Pattern.compile("(\\stel\\.{1})([^,a-zA-Z\\n])*+,+([^,a-zA-Z\\n])*+,+([^,a-zA-Z\\n])*", Pattern.CASE_INSENSITIVE);
    private static final Pattern phoneMatcher3 = Pattern.compile("(\\stel\\.{1})([^,a-zA-Z\\n])*+,+([^,a-zA-Z\\n])*+,+([^,a-zA-Z\\n])*+,+([^,a-zA-Z\\n])*", Pattern.CASE_INSENSITIVE);
    
    /**
     * Returns the matched text unchanged.
     */
    private static final Linkify.TransformFilter httpTransformFilter = new TransformFilter() {
        
        @Override
        public String transformUrl(Matcher match, String url) {
             return url;
        }
    };
    
    
   
    
    /**
     * Turns a phone match into a dialable number by dropping "tel.", skipping one comma-separated
     * part per extra comma in the pattern, and stripping brackets, dashes and spaces.
     */
    private static final Linkify.TransformFilter phoneTransformFilter = new TransformFilter() {
        
        @Override
        public String transformUrl(Matcher match, String url) {
            // Lower-casing first lets "TEL." and "Tel." be removed by the same replace.
            String ret = url.toLowerCase().replace("tel.", "");
            int req = 0;
            if (phoneMatcher1 == match.pattern()) {
                req = 1;
            } else if (phoneMatcher2 == match.pattern()) {
                req = 2;
            } else if (phoneMatcher3 == match.pattern()) {
                req = 3;
            }
            // Example: " tel. 12 345, 67 890" matched by phoneMatcher1 gives req 1; after "tel."
            // is removed, the part after the first comma is " 67 890", which becomes "67890". A
            // missing comma yields an empty string.
            for (int i = 0; i < req; i++) {
                int pos = ret.indexOf(",");
                if (pos == -1 || pos >= url.length()) {
                    ret = "";
                    return ret;
                } else {
                    ret = ret.substring(pos + 1);
                }
            }
            
        
            ret = ret.replace("(", "");
            ret = ret.replace(")", "");
            ret = ret.replace("-", "");
            ret = ret.replace(" ", "");
            
            return ret;
        }
    };
    
    /**
     * Adds email, phone and web links to the text view.
     */
    public static  void  setFullLink(TextView text) {
    	// The mask-based addLinks removes any URL spans already on the text, so it must run before
    	// the pattern calls or it would drop their links.
    	Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES);
    	// Each phone variant uses the tel: scheme and the transform filter that selects the
    	// matching number.
    	Linkify.addLinks(text, phoneMatcher0, "tel:",null, phoneTransformFilter);
        Linkify.addLinks(text, phoneMatcher1, "tel:",null, phoneTransformFilter);
        Linkify.addLinks(text, phoneMatcher2, "tel:",null, phoneTransformFilter);
        Linkify.addLinks(text, phoneMatcher3, "tel:",null, phoneTransformFilter);
    	Linkify.addLinks(text, wwwMatcher0, "http://");
    	Linkify.addLinks(text, wwwMatcher1, "http://");
    	Linkify.addLinks(text, wwwMatcher2, "http://");
    	Linkify.addLinks(text, wwwMatcherGdzieCo, "http://");
    	Linkify.addLinks(text, wwwMatcherTrail1,  "http://");
    	Linkify.addLinks(text, wwwMatcherTrail2, "http://");
    	
    }
   
    /**
     * Like setFullLink, but only the web patterns, so existing spans are kept.
     */
    public static  void  setWWWLink(TextView text) {
        Linkify.addLinks(text, wwwMatcher0, "http://");
        Linkify.addLinks(text, wwwMatcher1, "http://");
        Linkify.addLinks(text, wwwMatcher2, "http://");
        Linkify.addLinks(text, wwwMatcherGdzieCo, "http://");
        Linkify.addLinks(text, wwwMatcherTrail1,  "http://");
        Linkify.addLinks(text, wwwMatcherTrail2, "http://");
        
    }

    public static void showWaitingDialogTask(final Action inProgress, final Context context) {
        showWaitingDialogTask(inProgress, null, context);
    }
    
    /**
     * Shows the shared progress dialog, runs inProgress on an AsyncTask background thread, then
     * runs after and dismisses the dialog on the UI thread; it must be called on the UI thread.
     */
    public static void showWaitingDialogTask(final Action inProgress, final Action after,final Context context) {
          // The returned dialog is the shared progressDialog, so showing the field and dismissing
          // the local refer to the same object and keep the counter balanced.
          final ProgressDialog dialog = UiUtils.getProgressDialog(context, R.string.data_reading);;
          // Showing raises the shared counter, so another user still holding the dialog keeps it
          // open after this task's dismiss.
          progressDialog.show(); 

            final AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // inProgress runs off the UI thread and must not touch views; it is not
                    // null-checked.
                    inProgress.doIt();
                    return null;
                

                }

                // onPostExecute runs on the UI thread, so after may update views; dismiss comes
                // after it so the dialog stays up while after runs.
                @Override
                protected void onPostExecute(Void result) {
                    if (after != null) {
                        after.doIt();
                    }
                    dialog.dismiss();
                }
            };
            task.execute();

     
    }

    /**
     * Font sizes in density-independent units, converted to pixels on request.
     */
    public enum FontSize {
        
        SMALL(14), NORMAL(16), MEDIUM(20), BIG(32); 

        int size;

        private FontSize(int size) {
            this.size = size;
        }
        
        /**
         * Multiplies by the display density: NORMAL on a 1.5 density screen gives 24 px.
         */
        public float getSize(Context context) {
			float tmp = context.getResources().getDisplayMetrics().density;
			return size * tmp;
		}
    }

    /**
     * Filled by checkScreen; stays 0x0 until then.
     */
    private static Point screenSize = new Point();
    /**
     * Returns the shared Point itself; on API 13 and later checkScreen replaces it with a new
     * object, so a reference taken before that call keeps the old values.
     */
    public static Point getSize() {
    	return screenSize;
	}

    private static int actionBarHeight = 0;
    public static int getActionBarHeight() { 
        return actionBarHeight;
    }
	private static boolean isXLarge = false;
    
	
    
    /**
     * Measures the display, decides whether the screen counts as extra large and reads the theme's
     * action bar height, storing all three in static fields.
     */
    @SuppressLint("NewApi")
	public static void checkScreen(Display display, Context context) {
    	boolean done = false;
    	if (display != null) {
	    	// Below API 13 the deprecated width and height getters are used; from 13 on
	    	// Display.getSize is called through reflection, and a failure just leaves done false.
	    	if(android.os.Build.VERSION.SDK_INT < 13){
	    		screenSize.x =  display.getWidth();
	    		screenSize.y = display.getHeight();
	    		done = true;	
	    	} else { 
	    		try {
	    			Method method = Display.class.getMethod("getSize", Point.class);
	    			Point point = new Point();    
	    			method.invoke(display, point);
	    			done = true;
	    			screenSize = point;
	    		} catch (Exception e) {
	    		}
	    	}
    	}
    	
    	// Without a measurement the configuration's screen size class decides; with one the pixel
    	// area is compared against XLARGE_LEAST_SURFACE.
    	if (!done){
    		isXLarge = (context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE;
    	}
        else {
            isXLarge =  ((screenSize.x * screenSize.y)) >= XLARGE_LEAST_SURFACE;
        }  
        
        TypedValue tv = new TypedValue();
        // The attribute is resolved through the current theme and converted from its complex
        // dimension to pixels with the display metrics.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
          actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics()); 
        } else { 
            actionBarHeight = 48; // fallback when the theme defines no action bar size
        }

    }

    public static boolean isXLarge() {
        return isXLarge;
    }
 
    /**
     * Builds a TextView with the dialog-title appearance but keeps the view's default text size,
     * using the same read-before-appearance step as the action layouts.
     */
    public static TextView getBaseTextView(boolean lightBackground, Context context) {
	    
	    TextView applyText = new TextView(context);
        float size = applyText.getTextSize();
        
        applyText.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
        applyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        applyText.setId(UniqueViewIdGenerator.getId());
        
        // Light backgrounds get the dark primary text color; otherwise the appearance's color
        // stays.
        if (lightBackground) {
        	applyText.setTextColor(context.getResources().getColor(android.R.color.primary_text_light_nodisable));
        }
        
        return applyText;
	}
  
    public static int getDeafultBackgroundColor(Context context) {
    	// fixed dark gray, independent of the platform theme
    	return Color.DKGRAY;
    }
    
    /**
     * Chooses the bitmap config for decoding: above API 10 always ARGB_8888.
     */
    public static Options getBitmapOptions() {
        Options options = new BitmapFactory.Options();
        
         if (Build.VERSION.SDK_INT > 10) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return options;
        }
        long avaliableNativeMemory = Debug.getNativeHeapSize();
        long avaliableVMMemory = Runtime.getRuntime().maxMemory();
        // On older versions full-color bitmaps are used only when both the native heap size and
        // the VM maximum exceed the AppUtils limits; otherwise ARGB_4444 halves the bytes per
        // pixel.
        if(avaliableNativeMemory > AppUtils.NATIVE_MEMORY_LIMIT && avaliableVMMemory > AppUtils.VM_MEMORY_LIMIT ) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }
        return options;
    }
}
