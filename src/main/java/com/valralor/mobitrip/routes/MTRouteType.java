/*
 * Holds a route type's id, title and icon, loading the icon lazily. getDrawable uses the drawable
 * given at construction, else an icon file named from the id in the icons folder, else the
 * drawable of the shared unknown type. getSmallDrawable scales that result to height 16 once and
 * caches it. initStaticType must run before getDefaultRouteType or any fallback lookup, because
 * the shared type is null until then.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;

/***
 * Type of route
 * 
 *
 */
public class MTRouteType {

	/**
	 * Shared fallback type with id -1, built by initStaticType from a string and drawable
	 * resource.
	 */
	private static MTRouteType unknownRouteType;
	
	
	private int id;
	
	private String title;

	private BitmapDrawable drawable;
	
	private BitmapDrawable smallDrawable;


	public MTRouteType(int id,String title){
		this(id,title,null);
		
	}
	
	public static void initStaticType(Context context){
				unknownRouteType=new MTRouteType(-1,context.getString(R.string.route),(BitmapDrawable)context.getResources().getDrawable(R.drawable.moderoute));
	}


	

	/***
	 * Constructor
	 * @param id
	 * @param title
	 * @param drawable
	 */
	public MTRouteType(int id,String title,BitmapDrawable drawable){
		this.id=id;
		this.title=title;
		this.drawable = drawable;
	}


	public BitmapDrawable getSmallDrawable(){
		if (smallDrawable == null){
			// The scaled copy is built from getDrawable, so it also goes through the file and
			// fallback lookup on first use.
			smallDrawable = (BitmapDrawable)UiUtils.getScaleDrawableByHeight(getDrawable(), 16);
		}
		return smallDrawable;
	}

	public BitmapDrawable getDrawable(){
		if (this.drawable == null){
			this.drawable = (BitmapDrawable)UiUtils.getDrawableFromFile(getFile(this.id), true);
		}
		// The unknown type is built with a resource drawable, so its own getDrawable returns at
		// the first check and does not recurse.
		if (this.drawable == null){
			this.drawable=unknownRouteType.getDrawable();
		}
		return drawable;	
	}


	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}



	private File getFile(int value){
		// For example, id 7 gives "r7.igz" inside the icons folder.
		String fileName = "r"+value+".igz";
		return new File(DirUtils.APPLICATION_ICONS_DIR+"/"+fileName);
	}



	public static MTRouteType getDefaultRouteType() {
		return unknownRouteType;
	}
}
