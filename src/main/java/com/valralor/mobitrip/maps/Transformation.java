/*
 * Computes and holds the canvas geometry for drawing the map. There is a static canvas, scaled
 * from the view size and then clamped, and a square rotated canvas sized to be turned about the
 * view center. It also keeps the current rotation angle and center. setOrginalCanvasSize must run
 * before the size and offset getters mean anything; until then sizes read -1 and offsets read 0.
 */
package com.valralor.mobitrip.maps;

import com.nutiteq.components.MapPos;
import com.valralor.mobitrip.preferences.MapScreenType;

public class Transformation {


	/**
	 * Rotation state is set in one step by setRotate, and the center stays null until the first
	 * call.
	 */
	private float rotateAngle = 0;
	private MapPos rotateCenter = null;
	private int orginalCanvasWidth = -1, orginalCanvasHeight = -1, orginalCanvasRadius = -1
    , rotatedCanvasX = 0, rotatedCanvasY = 0, staticCanvasX = 0, staticCanvasY = 0
    , rotatedCanvasWidth = -1, rotatedCanvasheight = -1, staticCanvasWidth = -1, staticCanvasHeight = -1;

	public Transformation(){

	}

    /**
     * Height comes before width in the parameters. The static canvas is the view size multiplied
     * by the screen type's scale and truncated to int.
     */
    public void setOrginalCanvasSize(int height, int width, MapScreenType mapScreenType){
        this.orginalCanvasHeight = height;
        this.orginalCanvasWidth = width;
        this.staticCanvasHeight = (int)(height * mapScreenType.getScale());
        this.staticCanvasWidth = (int)(width * mapScreenType.getScale());

        //limit canvas size
        if(staticCanvasHeight > staticCanvasWidth && staticCanvasHeight > 1400){
            staticCanvasHeight = 1400;
        }
        if(staticCanvasHeight < staticCanvasWidth && staticCanvasHeight > 800){
            staticCanvasHeight = 800;
        }
        if(staticCanvasWidth > staticCanvasHeight && staticCanvasWidth > 1400){
            staticCanvasWidth = 1400;
        }
        if(staticCanvasWidth < staticCanvasHeight && staticCanvasWidth > 800){
            staticCanvasWidth = 800;
        }

        // The radius is half the diagonal of a square or rectangle. In reduced mode that is a
        // square whose side is the shorter static side times the rotation scale; otherwise it is
        // the full view. Integer division happens before the square root, so a 480x800 view gives
        // sqrt(57600 + 160000), which rounds to 466.
        if(mapScreenType.isReduceRotatedMap()){
            int size = (int)((staticCanvasHeight < staticCanvasWidth ? staticCanvasHeight : staticCanvasWidth)
                    * mapScreenType.getRotationScale());
            this.orginalCanvasRadius = (int) Math.round(Math.sqrt(size*size/4 + size*size/4));
        }else{
            this.orginalCanvasRadius = (int) Math.round(Math.sqrt(orginalCanvasWidth * orginalCanvasWidth/4 + orginalCanvasHeight * orginalCanvasHeight/4));
        }

		// The rotated canvas is a square of side twice the radius, centered on the view. In the
		// non-reduced case it covers the view's rectangle at any rotation angle. Its offsets go
		// negative when it is larger than the view, for example 480/2 - 466 = -226.
		this.rotatedCanvasX = width/2 - orginalCanvasRadius;
		this.rotatedCanvasY = height/2 - orginalCanvasRadius;
        this.staticCanvasX = width/2 - staticCanvasWidth/2;
        this.staticCanvasY = height/2 - staticCanvasHeight/2;

        this.rotatedCanvasWidth = orginalCanvasRadius*2;
		this.rotatedCanvasheight = orginalCanvasRadius*2;
    }

	public MapPos getRotateCenter() {
		return rotateCenter;
	}

    public float getRotateAngle() {
        return rotateAngle;
    }

    public void setRotate(float angle , MapPos rotateCenter){
        this.rotateAngle = angle;
        this.rotateCenter = rotateCenter;
    }

    public int getRotatedCanvasX() {
        return rotatedCanvasX;
    }

    public int getRotatedCanvasY() {
        return rotatedCanvasY;
    }

    public int getOrginalCanvasHeight() {
        return orginalCanvasHeight;
    }

    public int getOrginalCanvasWidth() {
        return orginalCanvasWidth;
    }

    public int getRotatedCanvasHeight(){
		return rotatedCanvasheight;
	}
	
	public int getRotatedCanvasWidth(){
		return rotatedCanvasWidth;
	}


    public int getStaticCanvasX() {
        return staticCanvasX;
    }

    public int getStaticCanvasY() {
        return staticCanvasY;
    }

    public int getStaticCanvasHeight() {
        return staticCanvasHeight;
    }

    public int getStaticCanvasWidth() {
        return staticCanvasWidth;
    }
}
