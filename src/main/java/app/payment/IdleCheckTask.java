package app.payment;

import java.util.TimerTask;

import ui.ChoiceList;

final class IdleCheckTask extends TimerTask {
	
	private IdleCheckTask() {
	}

	IdleCheckTask(final byte unused) {
		this();
	}
	
	public final void run() {
		// No idle check while the current screen is in state 25 or 85.
		if (ChoiceList.getCurrent().state == 25 || ChoiceList.getCurrent().state == 85) {
			return;
		}
		// For example, 60001 ms idle locks the screen and 60000 ms does not. It also needs an
		// encrypted token.
		final long idleTime = ChoiceList.getIdleTime();
		AppConfig.getInstance();
		// reset the screen after more than a minute of inactivity
		if (idleTime > 60000L && Account.getInstance().isTokenEncrypted()) {
			AuthScreens.showLockScreen(AuthScreens.instance);
		}
	}
}
