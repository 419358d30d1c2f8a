package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;
import it.torvaren.android.hkhealth.ui.login.FirstConfFragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthbp5.BP5Fragment;

import org.junit.Test;

/** Issue 4, job 4: the first login walks through the first configuration, then Home shows the active areas. */
public class FirstConfTest extends AppTestBase {

	/** Scrolls to the row of a list whose text (in the view textId) contains text, and taps it. */
	private void clickRow(int listId, int textId, String text) throws Exception {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < list.getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString().contains(text)) {
				list.setSelection(i);
				idle(100);
				clickRow(listId, i);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void firstLoginConfiguresAreasAndInstruments() throws Exception {
		startAndLoginPatient();
		waitForPage(FirstConfFragment.class);

		// pressure comes active; with it turned off no area is active and the wizard stays
		clickRow(R.id.LV_settings_parameters, R.id.TV_parameter_list_item, activity.getString(R.string.pressione));
		click(R.id.B_first_conf_confirm);
		assertEquals(activity.getString(R.string.no_param_active_msg), text(R.id.TV_first_conf));
		clickRow(R.id.LV_settings_parameters, R.id.TV_parameter_list_item, activity.getString(R.string.pressione));
		clickRow(R.id.LV_settings_parameters, R.id.TV_parameter_list_item, activity.getString(R.string.glicemia));

		// glycemia: no instrument chosen; pressure: BP5
		click(R.id.B_first_conf_confirm);
		assertEquals(activity.getString(R.string.glyc_instr_conf_msg), text(R.id.TV_first_conf));
		click(R.id.B_first_conf_confirm);
		assertEquals(activity.getString(R.string.press_instr_conf_msg), text(R.id.TV_first_conf));
		clickRow(R.id.LV_settings_instr, R.id.TV_settings_list_item, "BP5");
		click(R.id.B_first_conf_confirm);
		waitForPage(HomeFragment.class);

		// one icon per active area: pressure opens its instrument's page, glycemia its area's page
		assertEquals(2, homeIcons().size());
		homeIcons().get(0).performClick();
		waitForPage(BP5Fragment.class);
		activity.onBackPressed();
		waitForPage(HomeFragment.class);
		homeIcons().get(1).performClick();
		waitForPage(GlycemiaFragment.class);
	}
}
