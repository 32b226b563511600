/*
 * Stand-in for the Google Analytics hit builders (com.google.android.gms.analytics.HitBuilders):
 * each builder collects its fields into the map that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder() {
			// This stub uses plain key names such as "type"; the library's builders key each field
			// by its own hit parameter names.
			hit.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class TimingBuilder {
		private Map<String, String> hit = new HashMap<String, String>();

		public TimingBuilder() {
			hit.put("type", "timing");
		}

		public TimingBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public TimingBuilder setValue(long value) {
			hit.put("value", Long.toString(value));
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			hit.put("variable", variable);
			return this;
		}

		public TimingBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
