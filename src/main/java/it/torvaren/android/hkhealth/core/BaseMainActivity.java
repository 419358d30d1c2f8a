/*
 * Base activity for navigation, speech and Bluetooth. pagesConf is never assigned here, so the
 * subclass must set it before calling createInit, which also needs the layout already in place.
 * displayView looks a page up in pagesConf and swaps its fragment into the main container and, on
 * tablets, its linked list fragment into a side container. A back stack listener keeps the title
 * and icon in step with the top entry. The side menu is rebuilt from page visibility each time the
 * application calls initVisibility. Speech uses the application's shared TextToSpeech. Bluetooth
 * enabling and discovery each keep at most one broadcast receiver, and onDestroy unregisters both.
 */
package it.torvaren.android.hkhealth.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.conf.PagesConf;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EUserType;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.interfaces.IFragmentListener;
import it.torvaren.android.hkhealth.core.interfaces.IMainActivity;
import it.torvaren.android.hkhealth.core.model.Page;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.settings.SettingsFragment;
import it.torvaren.android.hkhealth.ui.settings.SettingsItem;

import java.util.ArrayList;

/**
 * Activity base: menu laterale, navigazione tra le pagine (con la lista accanto sui tablet),
 * sintesi vocale e Bluetooth.
 */
public abstract class BaseMainActivity extends AppCompatActivity implements IMainActivity {

	protected PagesConf pagesConf;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ListView lvDrawer;
	private ArrayList<SettingsItem> drawerItems = new ArrayList<SettingsItem>();
	/**
	 * Last page shown without adding to the back stack; the title falls back to it when the stack
	 * is empty.
	 */
	private EPageName rootPage;
	private BroadcastReceiver btEnableReceiver;
	private BroadcastReceiver btDiscoveryReceiver;

	protected void createInit(Bundle savedInstanceState) {
		// Views are looked up here, so createInit must run after the content view is set.
		drawerLayout = (DrawerLayout) findViewById(R.id.DL_main);
		lvDrawer = (ListView) findViewById(R.id.LV_drawer);
		lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				displayView(drawerItems.get(position).getPageName());
			}
		});

		// The drawer starts with its indicator off and locked closed, so the menu cannot open
		// during the intro page until enableDrawerToggle is called.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.setDrawerIndicatorEnabled(false);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				FragmentManager fm = getSupportFragmentManager();
				int n = fm.getBackStackEntryCount();
				// Back stack entries are named after EPageName constants by displayView, so
				// valueOf recovers the page on top.
				showTitle(n > 0 ? EPageName.valueOf(fm.getBackStackEntryAt(n - 1).getName()) : rootPage);
			}
		});

		// Only on a fresh start; after recreation the FragmentManager restores the shown fragments
		// itself.
		if (savedInstanceState == null)
			displayView(EPageName.INTRO, false);
	}

	/** Abilita il menu laterale, bloccato durante la pagina iniziale */
	public void enableDrawerToggle() {
		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		drawerToggle.syncState();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the item first so the home icon opens and closes the drawer.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public void displayView(EPageName pageName) {
		displayView(pageName, true);
	}

	/**
	 * Mostra la pagina nel contenitore principale e, sui tablet, la sua lista accanto.
	 * La pagina LOGOUT fa uscire l'utente e mostra la Home.
	 */
	public void displayView(EPageName pageName, boolean addToBackStack) {
		if (pageName == EPageName.LOGOUT) {
			// LOGOUT is never shown itself. logout rebuilds the menu through updateVisibility, and
			// the method then continues with HOME.
			BaseHKApplication.getInstance().logout();
			pageName = EPageName.HOME;
		}
		Page page = pageName == null ? null : pagesConf.getPage(pageName);
		// A null or unregistered name does nothing.
		if (page == null)
			return;

		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// A new fragment is made by reflection each time, so each page fragment class needs a
			// public no-argument constructor. Any failure is logged and the method returns with
			// nothing committed and the title unchanged.
			ft.replace(R.id.FL_main, (Fragment) page.getFragmentClass().newInstance());

			// Two panes only on a tablet when the page has a linked list. Otherwise any list
			// fragment left from an earlier page is removed and the side container hidden.
			boolean twoPanes = BaseHKApplication.getInstance().isTablet() && page.getLinkedFragmentClass() != null;
			if (twoPanes) {
				ft.replace(R.id.FL_list, (Fragment) page.getLinkedFragmentClass().newInstance());
			} else if (fm.findFragmentById(R.id.FL_list) != null) {
				ft.remove(fm.findFragmentById(R.id.FL_list));
			}
			findViewById(R.id.FL_list).setVisibility(twoPanes ? View.VISIBLE : View.GONE);

			if (addToBackStack)
				ft.addToBackStack(pageName.name());
			else
				rootPage = pageName;
			// commit runs later, so the title is set directly below rather than waiting for the
			// back stack listener.
			ft.commit();
		} catch (Exception e) {
			Utility.writeLog(Log.ERROR, "displayView " + pageName + ": " + e);
			return;
		}

		showTitle(pageName);
		drawerLayout.closeDrawers();
	}

	private void showTitle(EPageName pageName) {
		Page page = pageName == null ? null : pagesConf.getPage(pageName);
		if (page != null) {
			setTitle(page.getTitleRes());
			getSupportActionBar().setIcon(page.getIconRes());
		}
	}

	/** Aggiorna la lista mostrata accanto alla pagina (tablet) */
	public void refreshList() {
		Fragment list = getSupportFragmentManager().findFragmentById(R.id.FL_list);
		// Only a list fragment that implements IFragmentListener is refreshed; on phones the side
		// container holds none, so nothing happens.
		if (list instanceof IFragmentListener)
			((IFragmentListener) list).refreshList();
	}

	/**
	 * Voci del menu laterale: le pagine visibili non raggiunte da altre pagine, poi le
	 * impostazioni della modalità attuale.
	 */
	@Override
	public void initVisibility(boolean enabled, EUserType userType) {
		// HOME, SETTINGS and LOGOUT show only when logged in, LOGIN only when not, PATIENT_LIST
		// only for physicians, and HELP and INFO always.
		pagesConf.setVisible(EPageName.HOME, enabled);
		pagesConf.setVisible(EPageName.PATIENT_LIST, userType == EUserType.PHYSICIAN);
		pagesConf.setVisible(EPageName.SETTINGS, enabled);
		pagesConf.setVisible(EPageName.LOGIN, !enabled);
		pagesConf.setVisible(EPageName.LOGOUT, enabled);
		pagesConf.setVisible(EPageName.HELP, true);
		pagesConf.setVisible(EPageName.INFO, true);

		EPageName[] menuPages = { EPageName.HOME, EPageName.PATIENT_LIST, EPageName.SETTINGS, EPageName.HELP, EPageName.INFO, EPageName.LOGIN, EPageName.LOGOUT };
		drawerItems.clear();
		// A page enters the menu if it belongs to an area or is one of menuPages, and only while
		// visible, in pagesConf registration order. For example, an area page hidden because its
		// area is off is left out.
		for (Page page : pagesConf.getPages()) {
			boolean menuPage = page.getParamClass() != null;
			for (EPageName name : menuPages)
				menuPage |= name == page.getName();
			if (menuPage && page.isVisible())
				drawerItems.add(new SettingsItem(page.getIconRes(), page.getTitleRes(), page.getName(), true, true, true));
		}
		// The settings entries for the current modality follow the page entries.
		drawerItems.addAll(BaseHKApplication.getInstance().getSettingsConf().getSettingsItem(BaseHKApplication.getInstance().getModality()));
		lvDrawer.setAdapter(SettingsFragment.newAdapter(this, drawerItems));
	}

	@Override
	public void setWsTestMode(boolean wsTestMode) {
		getSupportActionBar().setSubtitle(wsTestMode ? "TEST" : null);
	}

	// Voce

	public void speakText(int stringResId) {
		BaseHKApplication app = BaseHKApplication.getInstance();
		// Nothing is spoken while no user is logged in, since isVoiceActive is then false.
		// QUEUE_FLUSH cuts off anything already being spoken.
		if (app.isVoiceActive() && app.isTTScapable())
			app.tts.speak(getString(stringResId), TextToSpeech.QUEUE_FLUSH, null, "HK");
	}

	public void stopSpeakText() {
		BaseHKApplication app = BaseHKApplication.getInstance();
		if (app.tts != null && app.isTTScapable())
			app.tts.stop();
	}

	// Bluetooth

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter gives null on a device without Bluetooth, which counts as disabled.
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Chiede di accendere il Bluetooth; il listener è avvisato quando è acceso.
	 */
	public void enableBluetooth(final IBluetoothActionListener listener) {
		// If Bluetooth is already on, the listener is called at once and no receiver is
		// registered.
		if (isBluetoothEnabled()) {
			listener.onBluetoothEnabled();
			return;
		}
		// A pending receiver from an earlier call is dropped, so only the latest listener is
		// notified.
		unregister(btEnableReceiver);
		btEnableReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver removes itself on the first STATE_ON. If the user declines, it
				// stays registered until the next call or onDestroy.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					unregister(this);
					btEnableReceiver = null;
					listener.onBluetoothEnabled();
				}
			}
		};
		registerReceiver(btEnableReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	/** Cerca i dispositivi Bluetooth, riportando gli eventi al listener */
	public void bluetoothDeviceDiscovery(final IBluetoothActionListener listener) {
		// The same single-receiver rule applies here. This receiver stays registered after
		// discovery finishes, until it is replaced or onDestroy runs.
		unregister(btDiscoveryReceiver);
		btDiscoveryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
					listener.onDiscoveryStarted();
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
					listener.onDiscoveryFinished();
				else if (BluetoothDevice.ACTION_FOUND.equals(action))
					listener.onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
					listener.onDeviceDisconnected();
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(btDiscoveryReceiver, filter);
		// Discovery starts only after the receiver is registered, so the started event is not
		// missed.
		BluetoothAdapter.getDefaultAdapter().startDiscovery();
	}

	private void unregister(BroadcastReceiver receiver) {
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; logging it instead makes a repeated unregister harmless.
			if (receiver != null)
				unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Utility.writeLog(Log.WARN, "unregister " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		unregister(btEnableReceiver);
		unregister(btDiscoveryReceiver);
		super.onDestroy();
	}
}
