package com.valvatec.kidslock;

/**
 * Polls the foreground package every 20 ms. It shows or hides the overlay only when that package
 * changes.
 */
class KidsService$LockTask extends Thread {
	public volatile boolean running;
	final KidsService service;
	
	String lastPackage = "";

	KidsService$LockTask(KidsService service) {
		super();
		this.service = service;
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			String peek = service.getForegroundPackage();
			// Null means unknown. lastPackage is left as it is, so the next known package is still
			// compared correctly.
			if (peek == null) {
				try {
					sleep(20);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}

			// lastPackage starts as "", so the first known package always triggers a show or a
			// hide.
			if (!lastPackage.equals(peek)) {
				if (service.launcherPackages.containsKey(peek)) {
					service.showWidget();
				} else {
					service.hideWidget();
				}
				lastPackage = peek;
			}

			try {
				sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
