/* Stand-in for the Nutiteq map library (not served by any registry): map component callbacks. */
package com.nutiteq.listeners;

import com.nutiteq.components.WgsPoint;

public interface MapListener {

	void needRepaint(boolean mapIsComplete);

	/** Called on every move and zoom. */
	void mapMoved();

	/** Called on a tap, with the tapped point. */
	void mapClicked(WgsPoint wgsPoint);
}
