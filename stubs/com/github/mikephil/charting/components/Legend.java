// Stand-in for MPAndroidChart's Legend: the shape drawn next to each line's label.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendForm { SQUARE, CIRCLE }

	private LegendForm form = LegendForm.SQUARE;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	public LegendForm getForm() {
		return form;
	}
}
