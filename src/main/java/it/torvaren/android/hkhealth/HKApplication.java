/*
 * Sets up the app's domain at startup by filling four registries held by BaseHKApplication: pages,
 * side-menu settings entries, measuring instruments and parameter classes. Each init method
 * fetches its registry from the singleton returned by BaseHKApplication.getInstance() and adds or
 * puts entries into it. The registries are tied together only by enum values: an Instrument names
 * its EParameterClass area and the EPageName of its measurement page, a ParameterClass names its
 * area's main page, and a SettingsItem names the page it opens. None of the four methods reads
 * another's registry, so their order relative to each other does not matter to this code.
 * Bluetooth instruments are registered only from API level 14 up, and getStatus reports a fixed
 * build status.
 */
package it.torvaren.android.hkhealth;

import android.os.Build;

import it.torvaren.android.hkhealth.core.BaseHKApplication;
import it.torvaren.android.hkhealth.core.conf.InstrumentsConf;
import it.torvaren.android.hkhealth.core.conf.PagesConf;
import it.torvaren.android.hkhealth.core.conf.ParameterClassConf;
import it.torvaren.android.hkhealth.core.conf.SettingsConf;
import it.torvaren.android.hkhealth.core.enums.EInstruments;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.Instrument;
import it.torvaren.android.hkhealth.core.model.Page;
import it.torvaren.android.hkhealth.core.model.ParameterClass;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.IntroFragment;
import it.torvaren.android.hkhealth.ui.NewsFragment;
import it.torvaren.android.hkhealth.ui.abi.AbiFragment;
import it.torvaren.android.hkhealth.ui.abi.AbiListFragment;
import it.torvaren.android.hkhealth.ui.abi.ihealthcardiolab.CardiolabFragment;
import it.torvaren.android.hkhealth.ui.ecg.ECGFragment;
import it.torvaren.android.hkhealth.ui.ecg.ECGListFragment;
import it.torvaren.android.hkhealth.ui.ecg.cmpc300e.PC300EFragment;
import it.torvaren.android.hkhealth.ui.ecg.gima.PC80BFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaListFragment;
import it.torvaren.android.hkhealth.ui.glycemia.ihealthbg.BG1Fragment;
import it.torvaren.android.hkhealth.ui.glycemia.ihealthbg.BG5Fragment;
import it.torvaren.android.hkhealth.ui.help.HelpFragment;
import it.torvaren.android.hkhealth.ui.info.InfoFragment;
import it.torvaren.android.hkhealth.ui.login.FirstConfFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.login.Registration1Fragment;
import it.torvaren.android.hkhealth.ui.login.Registration2Fragment;
import it.torvaren.android.hkhealth.ui.patientlist.PatientListFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureListFragment;
import it.torvaren.android.hkhealth.ui.pressure.cmpc300p.PC300PFragment;
import it.torvaren.android.hkhealth.ui.pressure.gimatranstek.TranstekFragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthbp5.BP5Fragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthcardiolab.CardiolabPressFragment;
import it.torvaren.android.hkhealth.ui.pulsox.PulsoxFragment;
import it.torvaren.android.hkhealth.ui.pulsox.PulsoxListFragment;
import it.torvaren.android.hkhealth.ui.pulsox.gimaoxy10.OXY10Fragment;
import it.torvaren.android.hkhealth.ui.pulsox.ihealthpo3.PO3Fragment;
import it.torvaren.android.hkhealth.ui.scan.ScanFragment;
import it.torvaren.android.hkhealth.ui.settings.SettingsFragment;
import it.torvaren.android.hkhealth.ui.settings.SettingsItem;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsABIFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsECGFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsGlycFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsPressFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsPulsoxFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsTrackerFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsWeightFragment;
import it.torvaren.android.hkhealth.ui.settings.others.SettingsOthersFragment;
import it.torvaren.android.hkhealth.ui.settings.parameters.SettingsParametersFragment;
import it.torvaren.android.hkhealth.ui.settings.portal.SettingsPortalFragment;
import it.torvaren.android.hkhealth.ui.settings.userdata.SettingsUserDataFragment;
import it.torvaren.android.hkhealth.ui.track.TrackFragment;
import it.torvaren.android.hkhealth.ui.track.TrackListFragment;
import it.torvaren.android.hkhealth.ui.track.ihealtham3.AM3SFragment;
import it.torvaren.android.hkhealth.ui.weight.WeightFragment;
import it.torvaren.android.hkhealth.ui.weight.WeightListFragment;
import it.torvaren.android.hkhealth.ui.weight.ihealthhs3.HS3Fragment;

/**
 * HKApplication estende BaseHKApplication e contiene:
 * - la configurazione delle pagine
 * - la configurazione della sidebar
 * - le configurazioni del dominio (strumenti, parametri ecc)
 */
public class HKApplication extends BaseHKApplication {
	/**
	 * STATUS is an instance field, not static, so it is read through getStatus() rather than as
	 * HKApplication.STATUS.
	 */
	public final int STATUS = STATUS_PROD;
	/**
	 * Build status codes that STATUS chooses from. Static constants exist before any instance is
	 * created, so STATUS can be initialized from STATUS_PROD even though the constant is declared
	 * below the field.
	 */
	public final static int STATUS_DEBUG = 0;
	public final static int STATUS_TEST = 1;
	public final static int STATUS_PROD = 2;

  /**
   * Returns the instance field STATUS, which is final and set to STATUS_PROD, so every call
   * returns 2. Switching builds means changing the STATUS initializer to STATUS_DEBUG (0) or
   * STATUS_TEST (1).
   */
  @Override
  public int getStatus() {
    return STATUS;
  }
	
	/**
	 * Dichiara per ciascuna pagina i parametri che le sono necessari
	 */
	@Override
	protected void initPagesConf() {
	  // Pages are appended with add, and each Page carries its own page name as its first
	  // argument, so no separate key is passed. The other arguments are an optional
	  // EParameterClass, a flag that is false for every page in this method, a title string, an
	  // icon, the fragment class and that fragment's linkedFragmentClass.
	  PagesConf pagesConf = BaseHKApplication.getInstance().getPagesConf();

    // Intro, news and home pages belong to no measurement area, so their parameter class is null;
    // intro and home share the app_name title and the launcher icon.
    pagesConf.add(new Page(IntroFragment.pageName, null, false, R.string.app_name, R.drawable.ic_launcher, IntroFragment.class, IntroFragment.linkedFragmentClass));
    pagesConf.add(new Page(NewsFragment.pageName, null, false, R.string.news, R.drawable.ic_launcher, NewsFragment.class, NewsFragment.linkedFragmentClass));
    pagesConf.add(new Page(HomeFragment.pageName, null, false, R.string.app_name, R.drawable.ic_launcher, HomeFragment.class, HomeFragment.linkedFragmentClass));
    // Patient list page, also outside any area, with its own title and icon.
    pagesConf.add(new Page(PatientListFragment.pageName, null, false, R.string.patient_list, R.drawable.ic_patient_list, PatientListFragment.class, PatientListFragment.linkedFragmentClass));
    
    // common
    pagesConf.add(new Page(PressureFragment.pageName, EParameterClass.PRESSURE, false, R.string.pressione, R.drawable.ic_pressure, PressureFragment.class, PressureFragment.linkedFragmentClass));
    // Each measurement area follows one pattern: only its main page, the entry just above, carries
    // the EParameterClass, while the list page and the device pages pass null. In the pressure
    // group the list page and the BP5, PC300P, Cardiolab and Transtek device pages all reuse the
    // pressione title and the pressure icon.
    pagesConf.add(new Page(PressureListFragment.pageName, null, false, R.string.pressione, R.drawable.ic_pressure, PressureListFragment.class, PressureListFragment.linkedFragmentClass));
    pagesConf.add(new Page(BP5Fragment.pageName, null, false, R.string.pressione, R.drawable.ic_pressure, BP5Fragment.class, BP5Fragment.linkedFragmentClass));
    pagesConf.add(new Page(PC300PFragment.pageName, null, false, R.string.pressione, R.drawable.ic_pressure, PC300PFragment.class, PC300PFragment.linkedFragmentClass));
    pagesConf.add(new Page(CardiolabPressFragment.pageName, null, false, R.string.pressione, R.drawable.ic_pressure, CardiolabPressFragment.class, CardiolabPressFragment.linkedFragmentClass));
    pagesConf.add(new Page(TranstekFragment.pageName, null, false, R.string.pressione, R.drawable.ic_pressure, TranstekFragment.class, TranstekFragment.linkedFragmentClass));
    
    // Glycemia main page, the only glycemia page that carries EParameterClass.GLYCEMIA; the list
    // page after it reuses the glicemia title.
    pagesConf.add(new Page(GlycemiaFragment.pageName, EParameterClass.GLYCEMIA, false, R.string.glicemia, R.drawable.ic_glycemia, GlycemiaFragment.class, GlycemiaFragment.linkedFragmentClass));
    pagesConf.add(new Page(GlycemiaListFragment.pageName, null, false, R.string.glicemia, R.drawable.ic_glycemia, GlycemiaListFragment.class, GlycemiaListFragment.linkedFragmentClass));
    // The BG5 and BG1 device pages take the glyc_instr title, whereas the device pages of every
    // other area reuse their area's title.
    pagesConf.add(new Page(BG5Fragment.pageName, null, false, R.string.glyc_instr, R.drawable.ic_glycemia, BG5Fragment.class, BG5Fragment.linkedFragmentClass));
    pagesConf.add(new Page(BG1Fragment.pageName, null, false, R.string.glyc_instr, R.drawable.ic_glycemia, BG1Fragment.class, BG1Fragment.linkedFragmentClass));
    
    // The scan page is tied to no area and, like the intro and home pages, uses the launcher icon.
    pagesConf.add(new Page(ScanFragment.pageName    , null            , false, R.string.scan, R.drawable.ic_launcher, ScanFragment.class, ScanFragment.linkedFragmentClass));
    
    // ECG main page with EParameterClass.ECG, followed by its list page; both use the ecg title
    // and icon.
    pagesConf.add(new Page(ECGFragment.pageName, EParameterClass.ECG, false, R.string.ecg, R.drawable.ic_ecg, ECGFragment.class, ECGFragment.linkedFragmentClass));
    pagesConf.add(new Page(ECGListFragment.pageName, null, false, R.string.ecg, R.drawable.ic_ecg, ECGListFragment.class, ECGListFragment.linkedFragmentClass));
    // PC300E and PC80B device pages. initInstrumentsConf registers no manual-input entry for ECG,
    // so these two are the only ECG instruments it lists.
    pagesConf.add(new Page(PC300EFragment.pageName, null , false, R.string.ecg, R.drawable.ic_ecg, PC300EFragment.class, PC300EFragment.linkedFragmentClass));
    pagesConf.add(new Page(PC80BFragment.pageName, null , false, R.string.ecg, R.drawable.ic_ecg, PC80BFragment.class, PC80BFragment.linkedFragmentClass));
    
    // Pulse oximetry main page with EParameterClass.PULSOX, then its list page.
    pagesConf.add(new Page(PulsoxFragment.pageName, EParameterClass.PULSOX, false, R.string.pulsox, R.drawable.ic_pulsox, PulsoxFragment.class, PulsoxFragment.linkedFragmentClass));
    pagesConf.add(new Page(PulsoxListFragment.pageName, null, false, R.string.pulsox, R.drawable.ic_pulsox, PulsoxListFragment.class, PulsoxListFragment.linkedFragmentClass));
    // OXY10 and PO3 device pages; only PO3's instrument entry is limited to API level 14 and above
    // in initInstrumentsConf.
    pagesConf.add(new Page(OXY10Fragment.pageName, null, false, R.string.pulsox, R.drawable.ic_pulsox, OXY10Fragment.class, OXY10Fragment.linkedFragmentClass));
    pagesConf.add(new Page(PO3Fragment.pageName, null, false, R.string.pulsox, R.drawable.ic_pulsox, PO3Fragment.class, PO3Fragment.linkedFragmentClass));
    
    // Weight main page with EParameterClass.WEIGHT, then its list page.
    pagesConf.add(new Page(WeightFragment.pageName, EParameterClass.WEIGHT, false, R.string.peso, R.drawable.ic_weight, WeightFragment.class, WeightFragment.linkedFragmentClass));
    pagesConf.add(new Page(WeightListFragment.pageName, null, false, R.string.peso, R.drawable.ic_weight, WeightListFragment.class, WeightListFragment.linkedFragmentClass));
    // HS3 is the only weight device page; its instrument entry is registered only from API level
    // 14 up, while the manual-input weight entry is always registered.
    pagesConf.add(new Page(HS3Fragment.pageName, null, false, R.string.peso, R.drawable.ic_weight, HS3Fragment.class, HS3Fragment.linkedFragmentClass));
    
    // ABI main page with EParameterClass.ABI, then its list page.
    pagesConf.add(new Page(AbiFragment.pageName, EParameterClass.ABI, false, R.string.abi, R.drawable.ic_abi, AbiFragment.class, AbiFragment.linkedFragmentClass));
    pagesConf.add(new Page(AbiListFragment.pageName, null, false, R.string.abi, R.drawable.ic_abi, AbiListFragment.class, AbiListFragment.linkedFragmentClass));
    // Cardiolab device page for ABI, distinct from the CardiolabPressFragment page in the pressure
    // group even though both use the same device model name in initInstrumentsConf.
    pagesConf.add(new Page(CardiolabFragment.pageName, null, false, R.string.abi, R.drawable.ic_abi, CardiolabFragment.class, CardiolabFragment.linkedFragmentClass));
    
    // Tracker main page with EParameterClass.TRACKER, then its list page.
    pagesConf.add(new Page(TrackFragment.pageName, EParameterClass.TRACKER, false, R.string.tracking, R.drawable.ic_tracker, TrackFragment.class, TrackFragment.linkedFragmentClass));
    pagesConf.add(new Page(TrackListFragment.pageName, null, false, R.string.tracking, R.drawable.ic_tracker, TrackListFragment.class, TrackListFragment.linkedFragmentClass));
    // AM3S device page; its instrument entry is registered only from API level 14 up, so on older
    // devices this page is reachable from no instrument.
    pagesConf.add(new Page(AM3SFragment.pageName, null, false, R.string.tracking, R.drawable.ic_tracker, AM3SFragment.class, AM3SFragment.linkedFragmentClass));
    
    // Help page, outside any area.
    pagesConf.add(new Page(HelpFragment.pageName, null, false, R.string.help, R.drawable.ic_help, HelpFragment.class, HelpFragment.linkedFragmentClass));
    
    // Info page, outside any area.
    pagesConf.add(new Page(InfoFragment.pageName, null, false, R.string.informazioni, R.drawable.ic_info, InfoFragment.class, InfoFragment.linkedFragmentClass));
    
    //Settings
    pagesConf.add(new Page(SettingsFragment.pageName            , null            , false, R.string.settings, R.drawable.ic_settings, SettingsFragment.class, SettingsFragment.linkedFragmentClass));
    // Settings pages for parameters, user data and portal carry no parameter class; the user-data
    // page uses the patient icon while the others use the settings icon.
    pagesConf.add(new Page(SettingsParametersFragment.pageName  , null            , false, R.string.parameters, R.drawable.ic_settings, SettingsParametersFragment.class, SettingsParametersFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsUserDataFragment.pageName    , null            , false, R.string.user_data, R.drawable.ic_patient, SettingsUserDataFragment.class, SettingsUserDataFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsPortalFragment.pageName      , null            , false, R.string.portal, R.drawable.ic_settings, SettingsPortalFragment.class, SettingsPortalFragment.linkedFragmentClass));

    
    // One instrument-settings page per area, seven in all, each with its area's icon and *_instr
    // title, matching by title and icon the seven instrument entries added in initSettingsConf.
    pagesConf.add(new Page(SettingsPressFragment.pageName , null , false, R.string.press_instr, R.drawable.ic_pressure, SettingsPressFragment.class, SettingsPressFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsGlycFragment.pageName  , null , false, R.string.glyc_instr, R.drawable.ic_glycemia, SettingsGlycFragment.class, SettingsGlycFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsECGFragment.pageName   , null , false, R.string.ecg_instr, R.drawable.ic_ecg, SettingsECGFragment.class, SettingsECGFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsPulsoxFragment.pageName  , null , false, R.string.pulsox_instr, R.drawable.ic_pulsox, SettingsPulsoxFragment.class, SettingsPulsoxFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsWeightFragment.pageName  , null , false, R.string.weight_instr, R.drawable.ic_weight, SettingsWeightFragment.class, SettingsWeightFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsABIFragment.pageName  , null , false, R.string.abi_instr, R.drawable.ic_abi, SettingsABIFragment.class, SettingsABIFragment.linkedFragmentClass));
    pagesConf.add(new Page(SettingsTrackerFragment.pageName  , null , false, R.string.track_instr, R.drawable.ic_tracker, SettingsTrackerFragment.class, SettingsTrackerFragment.linkedFragmentClass));
    
    // Page for the remaining settings, reached from the last entry in initSettingsConf.
    pagesConf.add(new Page(SettingsOthersFragment.pageName, null, false, R.string.other_settings, R.drawable.ic_settings, SettingsOthersFragment.class,SettingsOthersFragment.linkedFragmentClass));
    
    // Login page; the first-configuration page after it shares the login title and icon.
    pagesConf.add(new Page(LoginFragment.pageName, null, false, R.string.login, R.drawable.ic_login, LoginFragment.class, LoginFragment.linkedFragmentClass));
    // First-configuration page, listed with the login pages and using the login title.
    pagesConf.add(new Page(FirstConfFragment.pageName, null, false, R.string.login, R.drawable.ic_login, FirstConfFragment.class, FirstConfFragment.linkedFragmentClass));
    // Registration is split into two pages, patient data then physician data, both with the login
    // icon. The LOGOUT entry added after them has no fragment of its own and reuses HomeFragment's
    // classes, while its EPageName.LOGOUT name keeps it separate from the home page.
    pagesConf.add(new Page(Registration1Fragment.pageName, null, false, R.string.reg_patient_data, R.drawable.ic_login, Registration1Fragment.class, Registration1Fragment.linkedFragmentClass));
    pagesConf.add(new Page(Registration2Fragment.pageName, null, false, R.string.reg_phys_data, R.drawable.ic_login, Registration2Fragment.class, Registration2Fragment.linkedFragmentClass));
    
    //Page without page Fragment
    pagesConf.add(new Page(EPageName.LOGOUT, null, false, R.string.logout, R.drawable.ic_logout, HomeFragment.class, HomeFragment.linkedFragmentClass));
    
  }
	
	
	/**
	 * Dichiara le voci del menu laterale
	 */
	@Override
	protected void initSettingsConf() {
	  // Entries are added in the order written. Each SettingsItem takes an icon, a label, the
	  // EPageName it opens and three boolean flags whose meaning is defined by SettingsItem.
	  SettingsConf settingsConf = BaseHKApplication.getInstance().getSettingsConf();
	  
	  // The portal entry is the only one with all three flags set to true.
	  settingsConf.add(new SettingsItem(R.drawable.ic_address , R.string.portal       , EPageName.SETTINGS_PORTAL        , true, true, true));           //portale web
	  // User data has only the first flag set, the same pattern as the tracker entry further down.
	  settingsConf.add(new SettingsItem(R.drawable.ic_patient , R.string.user_data    , EPageName.SETTINGS_USER_DATA     , true, false, false));          //anagrafica
	  // The parameters entry opens EPageName.SETTINGS_AREA, with the first two flags set like most
	  // entries.
	  settingsConf.add(new SettingsItem(R.drawable.ic_params  , R.string.parameters   , EPageName.SETTINGS_AREA          , true, true, false));         //parametri clinici
	  
	  // One entry per instrument area follows. Glycemia, pressure, ECG, pulse oximetry, weight and
	  // ABI all pass true, true, false.
	  settingsConf.add(new SettingsItem(R.drawable.ic_glycemia, R.string.glyc_instr   , EPageName.SETTINGS_GLYC          , true, true, false));         //glicemia
	  settingsConf.add(new SettingsItem(R.drawable.ic_pressure, R.string.press_instr  , EPageName.SETTINGS_PRESS         , true, true, false));        //pressione
	  settingsConf.add(new SettingsItem(R.drawable.ic_ecg     , R.string.ecg_instr    , EPageName.SETTINGS_ECG           , true, true, false));         //ecg
    settingsConf.add(new SettingsItem(R.drawable.ic_pulsox  , R.string.pulsox_instr , EPageName.SETTINGS_PULSOX        , true, true, false));         //pulsossimetro
    settingsConf.add(new SettingsItem(R.drawable.ic_weight  , R.string.weight_instr , EPageName.SETTINGS_WEIGHT        , true, true, false));         //peso
    settingsConf.add(new SettingsItem(R.drawable.ic_abi     , R.string.abi_instr    , EPageName.SETTINGS_ABI           , true, true, false));         //abi
    // The tracker entry is the only instrument entry whose second flag is false.
    settingsConf.add(new SettingsItem(R.drawable.ic_tracker , R.string.track_instr  , EPageName.SETTINGS_TRACK         , true, false, false));        //tracker

	  // Other settings closes the menu with the same flag pattern as the instrument entries.
	  settingsConf.add(new SettingsItem(R.drawable.ic_settings, R.string.other_settings, EPageName.SETTINGS_OTHERS       , true, true, false));           //altre impostazioni
	}
	
  
	/**
	 * Dichiara strumenti, aree e relative classi di apparecchi a cui si possono collegare
	 */
	@Override
	protected void initInstrumentsConf() {
	  // Instruments are stored with put, keyed by their EInstruments constant, which is repeated
	  // as the first Instrument argument. bluetoothApiLevel is ICE_CREAM_SANDWICH, API level 14.
	  // Below it, BP5, BG5, BG1, PO3, HS3 and AM3S are never put, while every other entry is
	  // registered on every version. For example, on API level 10 the glycemia area holds only
	  // GLYC_NONE, weight only WEIGHT_NONE, and the tracker area no instrument at all. The last
	  // argument is a connection type: 0 for most entries, 1 for BG5 and BG1, 2 for Transtek, PO3
	  // and AM3S.
	  InstrumentsConf instrumentsConf = BaseHKApplication.getInstance().getInstrumentsConf();

	  //Api Minima per integrazioni bluetooth
    int bluetoothApiLevel = android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	  
    //PRESSIONI
    if (Build.VERSION.SDK_INT >= bluetoothApiLevel)
      instrumentsConf.put(EInstruments.BP5,
                new Instrument(EInstruments.BP5,
                               EParameterClass.PRESSURE,                //area
                               R.string.ihealth,                          //retailerLabelRes
                               "BP5",                                   //modelName
                               "ihealth_bp5",                       //extras del pairing
                               R.drawable.im_ihealth_bp5,                 //logo
                               EPageName.PRESS_IHEALTH_BP5,             //misura
                               0));                                     //tipo di connessione
    
    // CARDIOLAB_P is registered on every API level, unlike BP5 above. Its model name "CARDIOLAB"
    // and logo are shared with the ABI instrument CARDIOLAB further down; the key, the area, the
    // pairing extras and the measurement page tell the two apart.
    instrumentsConf.put(EInstruments.CARDIOLAB_P, 
                new Instrument(EInstruments.CARDIOLAB_P,
                              EParameterClass.PRESSURE,                 //area
                              R.string.ihealth,                         //retailerLabelRes
                              "CARDIOLAB",                              //modelName
                              "ihealth_cardiolab_press",               //extras del pairing
                              R.drawable.im_ihealth_cardiolab,          //logo
                              EPageName.PRESS_IHEALTH_CARDIOLAB,        //misura
                              0));                                      //tipo di connessione
    
    // PC300P shares the model name "PC300" and the logo with PC300E in the ECG group. The pairing
    // extras differ by their press and ecg suffixes, and each entry points at a different
    // measurement page.
    instrumentsConf.put(EInstruments.PC300P, 
                new Instrument(EInstruments.PC300P, 
                              EParameterClass.PRESSURE,                 //area
                              R.string.creative_medical,                //retailerLabelRes
                              "PC300",                                  //modelName
                              "creativemedical_pc300_press",            //extras del pairing
                              R.drawable.im_creativemedical_pc300,      //logo
                              EPageName.PRESS_CM_PC300P,                  //misura
                              0));                                      //tipo di connessione
    
    // Transtek is the only pressure instrument with connection type 2; the others in this area use
    // 0.
    instrumentsConf.put(EInstruments.TRANSTEK_P, 
                new Instrument(EInstruments.TRANSTEK_P, 
                              EParameterClass.PRESSURE,                 //area
                              R.string.gima,                //retailerLabelRes
                              "TransTek LS805-B",                                  //modelName
                              "ls805-b",            //extras del pairing
                              R.drawable.im_gima_transtekls805b,      //logo
                              EPageName.PRESS_GIMA_TRANSTEK_LS805B,                  //misura
                              2));                                      //tipo di connessione
    
    
    
    // Manual-input entry for pressure: empty model name, "none" as pairing extras, and the area's
    // main page EPageName.PRESSURE as its measurement page instead of a device page. GLYC_NONE,
    // PULSOX_NONE and WEIGHT_NONE follow the same pattern; ECG, ABI and tracker have no such
    // entry.
    instrumentsConf.put(EInstruments.PRESS_NONE,              
                new Instrument(EInstruments.PRESS_NONE,                       
                               EParameterClass.PRESSURE,
                               R.string.manual_input,                       //retailerLabelRes
                               "",                                          //modelName
                               "none",                                      //extras del pairing
                               R.drawable.im_manual_input,                  //logo
                               EPageName.PRESSURE,                          //misura
                               0));                                         //tipo di connessione
    
    //GLICEMIE
    if (Build.VERSION.SDK_INT >= bluetoothApiLevel)
	    instrumentsConf.put(EInstruments.BG5,
                new Instrument(EInstruments.BG5,
                				 			 EParameterClass.GLYCEMIA,              //area
                               R.string.ihealth,                      //retailerLabelRes
                               "BG5",                                 //modelName
                               "ihealth_bg5",                         //extras del pairing
                               R.drawable.im_ihealth_bg5,             //logo
                               EPageName.GLYC_IHEALTH_BG5,              //misura
                               1));                                   //tipo di connessione
    
    // BG1 has its own version check rather than sharing BG5's. BG5 and BG1 are the only
    // instruments with connection type 1.
    if (Build.VERSION.SDK_INT >= bluetoothApiLevel)
	    instrumentsConf.put(EInstruments.BG1, 
	              new Instrument(EInstruments.BG1,
	                             EParameterClass.GLYCEMIA,              //area
	                             R.string.ihealth,                      //retailerLabelRes
	                             "BG1",                                 //modelName
	                             "ihealth_bg1",                         //extras del pairing
	                             R.drawable.im_ihealth_bg1,             //logo
	                             EPageName.GLYC_IHEALTH_BG1,              //misura
	                             1));                                   //tipo di connessione
	    
    // Manual glycemia input is registered on every API level, so it is the one glycemia instrument
    // left below level 14.
    instrumentsConf.put(EInstruments.GLYC_NONE,              
              new Instrument(EInstruments.GLYC_NONE,                       
                             EParameterClass.GLYCEMIA,              //area
                             R.string.manual_input,                 //retailerLabelRes
                             "",                                    //modelName
                             "none",                                //extras del pairing
                             R.drawable.im_manual_input,            //logo
                             EPageName.GLYCEMIA,                    //misura
                             0));                                   //tipo di connessione

    
    //ECG 
    instrumentsConf.put(EInstruments.PC300E, 
              new Instrument(EInstruments.PC300E,
                             EParameterClass.ECG,                   //area
                             R.string.creative_medical,             //retailerLabelRes
                             "PC300",                               //modelName
                             "creativemedical_pc300_ecg",           //extras del pairing
                             R.drawable.im_creativemedical_pc300,   //logo
                             EPageName.ECG_CM_PC300E,                  //misura
                             0));                                   //tipo di connessione
    
    // PC80B is registered on every API level, like PC300E, so the ECG area does not depend on the
    // version check.
    instrumentsConf.put(EInstruments.PC80B, 
                        new Instrument(EInstruments.PC80B,
                                       EParameterClass.ECG,                   //area
                                       R.string.gima,             //retailerLabelRes
                                       "PC80B",                               //modelName
                                       "gima_pc80b_ecg",           //extras del pairing
                                       R.drawable.im_gima_ecgpc80b,   //logo
                                       EPageName.ECG_PC80B,                  //misura
                                       0));                                   //tipo di connessione


    //PULSOSSIMETRO
    instrumentsConf.put(EInstruments.OXY10, 
                        new Instrument(EInstruments.OXY10,
                                       EParameterClass.PULSOX,                   //area
                                       R.string.gima,             //retailerLabelRes
                                       "OXY-10",                               //modelName
                                       "gima_oxy10",           //extras del pairing
                                       R.drawable.im_gima_oxy10,   //logo
                                       EPageName.PULSOX_GIMA_OXY10,                  //misura
                                       0));                                   //tipo di connessione
    
    
    // PO3 is registered only from API level 14 up and uses connection type 2, whereas OXY10 above
    // is always registered with type 0.
    if (Build.VERSION.SDK_INT >= bluetoothApiLevel)
        instrumentsConf.put(EInstruments.PO3,
                  new Instrument(EInstruments.PO3,
                                 EParameterClass.PULSOX,                  //area
                                 R.string.ihealth,                      //retailerLabelRes
                                 "PO3",                                 //modelName
                                 "ihealth_po3",                         //extras del pairing
                                 R.drawable.im_ihealth_po3,             //logo
                                 EPageName.PULSOX_IHEALTH_PO3,          //misura
                                 2));                                   //tipo di connessione
    
    // Manual pulse oximetry input, with the area's main page EPageName.PULSOX as its measurement
    // page.
    instrumentsConf.put(EInstruments.PULSOX_NONE, 
                        new Instrument(EInstruments.PULSOX_NONE,
                                       EParameterClass.PULSOX,               //area
                                       R.string.manual_input,       //retailerLabelRes
                                       "",                          //modelName
                                       "none",                      //extras del pairing
                                       R.drawable.im_manual_input,  //logo
                                       EPageName.PULSOX,            //misura
                                       0));                         //tipo di connessione
    
    
    //PESO
    if (Build.VERSION.SDK_INT >= bluetoothApiLevel)
      instrumentsConf.put(EInstruments.HS3, 
                new Instrument(EInstruments.HS3,
                              EParameterClass.WEIGHT,                    //area
                              R.string.ihealth,                         //retailerLabelRes
                              "HS3",                                    //modelName
                              "ihealth_hs3",                            //extras del pairing
                              R.drawable.im_ihealth_hs3,                 //logo
                              EPageName.WEIGHT_IHEALTH_HS3,              //misura
                              0));                                       //tipo di connessione
    
    // Manual weight input is always registered; below API level 14 it is the only weight
    // instrument because HS3 above is skipped.
    instrumentsConf.put(EInstruments.WEIGHT_NONE, 
                new Instrument(EInstruments.WEIGHT_NONE, 
                              EParameterClass.WEIGHT, 
                              R.string.manual_input,                     //retailerLabelRes
                              "",                                //modelName
                              "none",                                   //extras del pairing
                              R.drawable.im_manual_input,  
                              EPageName.WEIGHT,                          //misura
                              0));                                      //tipo di connessione

    //ABI
    instrumentsConf.put(EInstruments.CARDIOLAB, 
                        new Instrument(EInstruments.CARDIOLAB, 
                                      EParameterClass.ABI, 
                                      R.string.ihealth,                     //retailerLabelRes
                                      "CARDIOLAB",                                //modelName
                                      "ihealth_cardiolab",                  //extras del pairing
                                      R.drawable.im_ihealth_cardiolab,  
                                      EPageName.ABI_IHEALTH_CARDIOLAB,           //misura
                                      0));                                  //tipo di connessione

    //TRACKER
    if (Build.VERSION.SDK_INT >= bluetoothApiLevel)
      instrumentsConf.put(EInstruments.AM3S, 
                new Instrument(EInstruments.AM3S, 
                              EParameterClass.TRACKER, 
                              R.string.ihealth,                     //retailerLabelRes
                              "AM3S",                                //modelName
                              "ihealth_am3s",                  //extras del pairing
                              R.drawable.im_ihealth_am3s,  
                              EPageName.TRACK_IHEALTH_AM3S,           //misura
                              2));                                  //tipo di connessione

	}
	
	
	/**
	 * Maps each of the seven areas given to main pages in initPagesConf to a ParameterClass naming
	 * that area's main EPageName. Four of those page values, GLYCEMIA, PRESSURE, PULSOX and
	 * WEIGHT, are also the measurement pages of the manual-input instruments.
	 */
	@Override
	protected void initParameterClassesConf() {
	  // The registry comes from the singleton, like the other three in this class.
	  ParameterClassConf parameterClassesConf = BaseHKApplication.getInstance().getParameterClassesConf();
	  
	  // Each key repeats the first argument of its ParameterClass, as in initInstrumentsConf.
	  parameterClassesConf.put(EParameterClass.GLYCEMIA ,new ParameterClass( EParameterClass.GLYCEMIA, EPageName.GLYCEMIA));
	  parameterClassesConf.put(EParameterClass.PRESSURE ,new ParameterClass( EParameterClass.PRESSURE, EPageName.PRESSURE));
	  parameterClassesConf.put(EParameterClass.WEIGHT,    new ParameterClass( EParameterClass.WEIGHT, EPageName.WEIGHT));
	  parameterClassesConf.put(EParameterClass.ECG,       new ParameterClass( EParameterClass.ECG, EPageName.ECG));
	  parameterClassesConf.put(EParameterClass.PULSOX,    new ParameterClass( EParameterClass.PULSOX, EPageName.PULSOX));
	  // ABI and TRACKER get main pages here even though initInstrumentsConf gives them no
	  // manual-input instrument; the tracker area may have no instrument at all below API level
	  // 14.
	  parameterClassesConf.put(EParameterClass.ABI,       new ParameterClass( EParameterClass.ABI, EPageName.ABI));
	  parameterClassesConf.put(EParameterClass.TRACKER,   new ParameterClass( EParameterClass.TRACKER, EPageName.TRACKER));
	}
}
