/*
 * Page listing the settings entries for the current modality. onActivityCreated loads the entries
 * from the application's settings configuration, shows them through newAdapter and listens for
 * taps. A tap opens the page of the tapped entry through the main activity. newAdapter is static
 * so that other lists can show the same entries.
 */
package it.torvaren.android.hkhealth.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;

import java.util.List;

/**
 * Elenco delle impostazioni disponibili nella modalità attuale; la voce scelta apre la sua pagina.
 */
public class SettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public static final int iconRes = R.drawable.ic_settings;
	public static final int titleRes = R.string.settings;
	public static final EPageName pageName = EPageName.SETTINGS;
	public static final Class<?> linkedFragmentClass = null;

	/**
	 * This is the same list the adapter shows, so a clicked position indexes it directly.
	 */
	private List<SettingsItem> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Entries come filtered for the modality returned by getModality at the time the activity
		// is created.
		items = HKApplication.getInstance().getSettingsConf().getSettingsItem(getModality());
		ListView lv = (ListView) findViewById(R.id.LV_settings);
		lv.setAdapter(newAdapter(mainActivity, items));
		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mainActivity.displayView(items.get(position).getPageName());
	}

	/**
	 * Righe con icona e titolo delle voci (usato anche dal menu laterale).
	 */
	public static ListAdapter newAdapter(Context context, List<SettingsItem> items) {
		// Every row of simple_list_item_1 is a TextView, which is why the getView cast holds.
		return new ArrayAdapter<SettingsItem>(context, android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// The base adapter first sets the item's toString, and this line replaces it with
				// the title resource.
				tv.setText(getItem(position).getTextResource());
				// The icon is placed to the left of the text at its own size.
				tv.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIconResource(), 0, 0, 0);
				// The padding is 16 pixels, not dp, so on screen it looks smaller on denser
				// displays.
				tv.setCompoundDrawablePadding(16);
				return tv;
			}
		};
	}
}
