/*
 * Holds one row of the parameters list: fixed icon and string resource ids, plus an active flag
 * that the settings fragment flips and the adapter shows as a checkbox.
 */
package it.torvaren.android.hkhealth.ui.settings.parameters;

public class ParameterItem {

		private int iconResource;
		private int textResource;
		private boolean active;

		public ParameterItem(int iconResource, int textResource, boolean active) {
			super();
			this.iconResource = iconResource;
			this.textResource = textResource;
			this.active = active;
		}

		public int getIconResource() {
			return iconResource;
		}

		public int getTextResource() {
			return textResource;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

}
