/*
 * Presents a route and one of its way points as an InformationTag. The tag id is the route id
 * negated (route 5 gives -5), the title is the route title plus " - " and the way point title when
 * one exists, and the description comes from the way point.
 */
package com.valralor.mobitrip.routes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.tags.InformationTag;

public class MTRouteTag extends InformationTag {

	private Context context;

	private MTRouteWayPoint wayPoint;
	
	public MTRouteTag(MTRoute route, MTRouteWayPoint wayPoint, Context context){
		super(-1*route.getId() ,
				route.getTitle() + ((wayPoint.getTitle() != null) ? (" - "+wayPoint.getTitle()):""),
				route.getText(),
				0);
		
		this.setState(true, false, true, true, false, false, false);
		this.context=context;
		this.wayPoint = wayPoint;
	}
	
	

	
	@Override
	public Drawable getPicture(){		
		return null;		
	}


	@Override
	public String getDescription(){
		return wayPoint.getWayPointCharacteristic(context);
	}

}
