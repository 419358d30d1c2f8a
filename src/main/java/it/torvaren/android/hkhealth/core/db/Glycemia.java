/*
 * Holds one glycemia reading with its value and optional medicine and meal texts. It overrides the
 * selection accessors to work directly on the inherited selected field. toString(Resources) adds
 * the medicine and meal parts only when they are set.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

public class Glycemia extends _BaseRecord {
	private String value;
	private String med;
	private String meal;
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getMed() {
		return med;
	}
	public void setMed(String med) {
		this.med = med;
	}
	public String getMeal() {
		return meal;
	}
	public void setMeal(String meal) {
		this.meal = meal;
	}
	
	/**
	 * These three overrides read and write the protected selected field from _BaseRecord;
	 * toggleSelected flips it on each call.
	 */
	@Override
	public boolean isSelected() {
		return selected;
	}
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	@Override
	public void toggleSelected() {
		selected = !selected;
	}

	@Override
	public int getParamNameRes() {
		return R.string.glicemia;
	}

	@Override
	public String toString(Resources res) {
		StringBuilder sb = new StringBuilder();
		sb.append(res.getString(R.string.data_mis));
		sb.append(": ");
		sb.append(dateMis);
		sb.append(" -");
		sb.append(res.getString(R.string.glicemia));
		sb.append(": ");
		sb.append(value);
		// A null med or meal is left out together with its separator.
		if (med != null) {
			sb.append(" - ");
			sb.append(med);
		}
		if (meal != null) {
			sb.append(" - ");
			sb.append(meal);
		}
		if (dateSend != null) {
			sb.append(" - ");
			sb.append(res.getString(R.string.sent_list));
			sb.append(": ");
			sb.append(dateSend);
		}
		return sb.toString();
	}

	
}
