package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;

import org.junit.Test;

public class PortalTest extends AppTestBase {

	@Test
	public void patientLogsInAndGoesHome() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		type(R.id.ET_login_id, "paziente1");
		type(R.id.ET_login_pw, "paziente1pw");
		click(R.id.B_login);
		waitFor(() -> HKApplication.getInstance().getUser_2() != null);
		assertEquals(EModality.PATIENT, HKApplication.getInstance().getModality());
	}
}
