/*
 * Runs the first-run setup wizard inside a child container: the user first picks active
 * parameters, then chooses an instrument for each active parameter offering more than one, and
 * finally lands on the home page. The integer step records the current stage; each confirm press
 * advances it, skips stages whose parameter is inactive or has at most one instrument, and stops
 * at the first stage that needs input, swapping in its settings fragment and message through
 * processStep. Child fragments go through replaceFragment on the child fragment manager.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.Instrument;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsABIFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsECGFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsGlycFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsPressFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsPulsoxFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsTrackerFragment;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsWeightFragment;
import it.torvaren.android.hkhealth.ui.settings.parameters.SettingsParametersFragment;

import java.lang.reflect.Field;
import java.util.List;

public class FirstConfFragment extends BaseFragment implements Button.OnClickListener {
	
	public static final int iconRes = R.drawable.ic_login;
	
	public static final int titleRes = R.string.login;
	
	public final static EPageName pageName = EPageName.FIRST_CONF;

	public final static Class<?> linkedFragmentClass = null;
	
	private Button bCancel;

	// Button for confirm
	private Button bConfirm;

	/**
	 * Message line rewritten at each stage and for the no-active-parameter warning.
	 */
	private TextView tvInfo;
	
	/**
	 * Current wizard stage, one of the STEP_ constants; set to the parameters stage in
	 * onActivityCreated and only moved forward by onClick.
	 */
	private int step;
	
	/**
	 * The order matters: onClick walks the stages by incrementing step, so each value must be one
	 * more than the previous and STEP_COMPLETED must come last.
	 */
	private final int STEP_PARAMETERS_ACTIVATION 	= 0;
	private final int STEP_GLYC_INSTR 				= 1;
	private final int STEP_PRESS_INSTR 				= 2;
	private final int STEP_ECG_INSTR 				= 3;
	private final int STEP_PULSOX_INSTR 			= 4;
	private final int STEP_WEIGHT_INSTR 			= 5;
	private final int STEP_ABI_INSTR 				= 6;
	private final int STEP_TRACKER_INSTR 			= 7;
	private final int STEP_COMPLETED 				= 8;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_first_conf, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{	
		super.onActivityCreated(savedInstanceState);
		//Get the info label object
		this.tvInfo = (TextView)findViewById(R.id.TV_first_conf);	
		this.bCancel = (Button) findViewById(R.id.B_first_conf_cancel);
		this.bCancel.setOnClickListener(this);
		this.bConfirm = (Button) findViewById(R.id.B_first_conf_confirm);
		this.bConfirm.setOnClickListener(this);
		this.tvInfo.setText(this.getResources().getString(R.string.param_conf_msg));
		// The wizard opens on the parameter activation screen; step is set to match right after.
		this.replaceFragment(new SettingsParametersFragment());
		this.step = STEP_PARAMETERS_ACTIVATION;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Sets the support library Fragment's private mChildFragmentManager field to null by
			// reflection after detaching; if the field is absent or cannot be written, the error
			// is rethrown unchecked.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onClick(View v) {
		//Confirm 
		if (v.getId()==R.id.B_first_conf_confirm) {
			
			//Check if almost one param is active
			if (this.step==STEP_PARAMETERS_ACTIVATION && !HKApplication.getInstance().almostOneActive()) {				
				// Without any active parameter the wizard does not advance: step is not
				// incremented and the info text shows the warning instead.
				this.tvInfo.setText(getResources().getString(R.string.no_param_active_msg));
				return;
			}
			
			// Each block below either shows its stage and returns, waiting for the next confirm,
			// or increments step and falls into the next block. Example: from step 0 with glycemia
			// inactive and pressure active with two instruments, step goes to 1, then 2, and the
			// pressure screen is shown; the next press starts at 3.
			this.step++;
		    				
			/* Glycemia instrument */
			if (this.step==STEP_GLYC_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.GLYCEMIA);
				// A stage is shown only if its parameter is active and more than one instrument of
				// that type exists; otherwise step is incremented and the stage is skipped.
				if (HKApplication.getInstance().isParamActive(EParameterClass.GLYCEMIA) && instrList.size()>1) {	
					this.processStep(STEP_GLYC_INSTR);
					return;
				}
				else {
					this.step++;
				}
			}
			   				   		    					
			/* Blood pressure instrument */
			if (this.step==STEP_PRESS_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.PRESSURE);
				if (HKApplication.getInstance().isParamActive(EParameterClass.PRESSURE) && instrList.size()>1) {
					this.processStep(STEP_PRESS_INSTR);
					return;
				}
				else {
					this.step++;
				}
			}				
				
			/* ECG instrument */
			if (this.step==STEP_ECG_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.ECG);
				if (HKApplication.getInstance().isParamActive(EParameterClass.ECG) && instrList.size()>1) {	
					this.processStep(STEP_ECG_INSTR);
					return;
				}
				else {
					this.step++;
				}
			}
			
			/* Pulsoximeter instrument */
			if (this.step==STEP_PULSOX_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.PULSOX);
				if (HKApplication.getInstance().isParamActive(EParameterClass.PULSOX) && instrList.size()>1) {
					this.processStep(STEP_PULSOX_INSTR);
					return;	
				}
				else {
					this.step++;
				}
			}
			
			/* Weight instrument */
			if (this.step==STEP_WEIGHT_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.WEIGHT);
				if (HKApplication.getInstance().isParamActive(EParameterClass.WEIGHT) && instrList.size()>1) {
					this.processStep(STEP_WEIGHT_INSTR);
					return;
				}
				else {
					this.step++;
				}
			}
			
								
			/* ABI instrument */
			if (this.step==STEP_ABI_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.ABI);
				if (HKApplication.getInstance().isParamActive(EParameterClass.ABI) && instrList.size()>1) {	
					this.processStep(STEP_ABI_INSTR);
					return;
				}
				else {
					this.step++;
				}
			}
											   		    					

			/* Tracker instrument */
			if (this.step==STEP_TRACKER_INSTR) {
				List<Instrument> instrList = HKApplication.getInstance().getInstrumentForType(EParameterClass.TRACKER);
				if (HKApplication.getInstance().isParamActive(EParameterClass.TRACKER) && instrList.size()>1) {
					this.processStep(STEP_TRACKER_INSTR);
					return;
				}
				else {
					this.step++;
				}
			}				
				
			// Reached either by skipping every remaining instrument stage or by a press made while
			// on the tracker stage; it switches to the home page.
			if (this.step==STEP_COMPLETED) {
				processStep(this.step);
			}	
		}
	}
	
	/**
	 * Swaps newFragment into the LL_first_conf container and puts the transaction on the child
	 * back stack. Callers always pass a freshly created fragment, so the isAdded branch is the one
	 * taken; an exception thrown while replacing or committing is caught and ignored.
	 */
	private void replaceFragment(Fragment newFragment)
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (!newFragment.isAdded()) {
			try {
				ft.replace(R.id.LL_first_conf, newFragment);
				ft.addToBackStack(null);
				ft.commit();
			} catch (Exception e) {}
		}
		else {
			ft.show(newFragment);
		}

	}
	
	/* Manage the different steps of the configuration at the first run*/
	private void processStep(int step) {
			
		// Maps a stage to its settings fragment and message; STEP_PARAMETERS_ACTIVATION has no
		// case, as onActivityCreated sets up that screen itself, and STEP_COMPLETED leaves the
		// wizard through mainActivity.displayView.
		switch (step) {
						
			case STEP_GLYC_INSTR:
				this.replaceFragment(new SettingsGlycFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.glyc_instr_conf_msg));	
				break;
			case STEP_PRESS_INSTR:
				this.replaceFragment(new SettingsPressFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.press_instr_conf_msg));
				break;
			case STEP_ECG_INSTR:
				this.replaceFragment(new SettingsECGFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.ecg_instr_conf_msg));		
				break;
			case STEP_PULSOX_INSTR:
				this.replaceFragment(new SettingsPulsoxFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.pulsox_instr_conf_msg));		
				break;
			case STEP_WEIGHT_INSTR:
				this.replaceFragment(new SettingsWeightFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.weight_instr_conf_msg));	
				break;
			case STEP_ABI_INSTR:
				this.replaceFragment(new SettingsABIFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.abi_instr_conf_msg));		
				break;
			case STEP_TRACKER_INSTR:
				this.replaceFragment(new SettingsTrackerFragment());
				this.tvInfo.setText(this.getResources().getString(R.string.tracker_instr_conf_msg));		
				break;
			case STEP_COMPLETED:
				mainActivity.displayView(EPageName.HOME);
				break;
		}
	}
}
