/* Stand-in for the Nutiteq map library (not served by any registry): callbacks for taps on active map elements;
 * a tapped element gets the focus (entered) until another one is tapped or the focus is dropped (left). */
package com.nutiteq.listeners;

import com.nutiteq.components.OnMapElement;

public interface OnMapElementListener {

	void elementClicked(OnMapElement element);

	void elementEntered(OnMapElement element);

	void elementLeft(OnMapElement element);
}
