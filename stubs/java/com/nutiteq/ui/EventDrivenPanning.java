/* Stand-in for the Nutiteq map library (not served by any registry): panning that follows touch events, which is
 * the only panning the stand-in does. */
package com.nutiteq.ui;

public class EventDrivenPanning {
}
