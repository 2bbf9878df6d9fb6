/*
 * Holds the one application-wide services object, while subclasses supply the dialogs, settings
 * and application facts declared abstract. install stores the object in the shared base and in
 * this class, hands it to another component by reflection, and routes dispatched alerts to it.
 * getInstance returns null until install runs and again after reset, which isInstalled reports. A
 * second install without a reset in between throws.
 */
package com.welneria.internal;

import com.welneria.internal.gui.ApplicationDialog;
import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.GuiSettings;
import com.install4j.api.launcher.Variables;
import com.install4j.runtime.util.CustomDialog;
import com.install4j.runtime.wizard.CustomFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nls;

public abstract class AppServices extends ServicesBase {
	private static AppServices instance;
	
	public static boolean isInstalled() {
		return instance != null;
	}
	
	@org.jetbrains.annotations.NotNull
	public static AppServices getInstance() {
		return instance;
	}
	
	public static void reset() {
		ServicesBase.clearInstance();
		instance = null;
	}

	public static String getVariableOr(String variableId, String defaultValue) {
		try {
			// Any IOException while reading the compiler variable yields the given default instead
			// of propagating.
			return Variables.getCompilerVariable(variableId);
		} catch (IOException ioe) {
			return defaultValue;
		}
	}

	/**
	 * Tests whether the given window is a window owned by the framework.
	 * 
	 * @param window The window to test.
	 * @return {@code true} if the window is owned by the framework.
	 */
	@Override
	public boolean isFrameworkWindow(Window window) {
		return window instanceof ApplicationDialog
				|| window instanceof ApplicationFrame
				|| window instanceof CustomDialog
				|| window instanceof CustomFrame
				;
	}

	/**
	 * Notification that an alert is about to be display over the given window.
	 * 
	 * @param window The window.
	 */
	@Override
	public void beforeAlertOn(Window window) {
		if (window instanceof ApplicationFrame) {
			// Only application frames are recorded as the last owner frame for dialogs; any other
			// window leaves the recorded frame as it was.
			ApplicationDialog.setLastOwnerFrame((ApplicationFrame)window);
		}
	}

	@Override
	public boolean confirmOverwrite(Window relativeTo, File newFile) {
		// True only when the user picks the yes button of the yes/no question that names the file.
		return askChoice(relativeTo, 
				Messages.get("confirm.overwrite.alert"), 
				Messages.get("confirm.overwrite.message", newFile), 
				DialogButton.YES, DialogButton.NO, JOptionPane.QUESTION_MESSAGE).isAffirmative();
	}

	public static void install(AppServices appServices) {
		ServicesBase.setInstance(appServices);
		// Pass the instance to the unobfuscated services class through a delegate, if both classes are present
		String obfuscatedDelegateClass = new StringBuilder(
				"xyz.com.ejt.internal.ObfuscatedDelegate")
				.toString().replace("xyz.", "");
		String commonServicesClass = new StringBuilder("xyz.com.ejt.internal.CommonApplicationServices")
				.toString().replace("xyz.", "");
		// Both classes are looked up by name, a delegate is built from the base class and this
		// instance, and a static setter on the second class receives it; any failure, such as a
		// class not being present, is swallowed so that install carries on.
		try {
			Class<?> delegateClass = Class.forName(obfuscatedDelegateClass);
			Object delegate = delegateClass.getConstructor(Class.class, Object.class)
					.newInstance(ServicesBase.class, appServices);
			Method method = Class.forName(commonServicesClass)
					.getDeclaredMethod("setObfuscatedDelegate", delegateClass);
			method.invoke(null, delegate);
		} catch (Throwable t) { /* Ignore */ }
		// Installing twice without a reset in between throws here, so reset has to run before a
		// new instance is installed.
		if (instance != null) {
			throw new RuntimeException();
		}
		instance = appServices;
		
		// Alerts raised through the dispatcher are shown by this instance
		AlertDispatcher.setHandler(new AlertForwarder(instance));
	}	
	
	public abstract <E extends Enum<E>> E askChoice(Component c, @Nls String title, 
			@Nls String message, 
			E yesOption, E noOption, 
			int type);
	public abstract void showMessage(Component parentComponent,
						   			 @Nls String title,
						   			 @Nls String message,
						   			 int msgType);

	
	public abstract GuiSettings getSettings();
	public abstract File getInstallDir();

	public abstract boolean isSilent();
	
	public abstract String getApplicationName();
	
	public abstract boolean isUnattended();
	
	public abstract boolean isLocalized();
	
	/**
	 * Adapter that shows dispatcher alerts through the installed services, over whichever frame is
	 * active when the alert arrives.
	 */
	private static class AlertForwarder implements AlertHandler {
		private AppServices services;

		public AlertForwarder(AppServices services) {
			this.services = services;
		}
		
		@Override
		public void show(@Nls String title, @Nls String message, Severity kind) {
			services.showMessage(ApplicationFrame.getActiveFrame(), title, message, toMessageType(kind));
		}
		
		private int toMessageType(Severity kind) {
			// ERROR, WARNING and INFO map to the matching option pane message types; the switch
			// has no default, so a new Severity constant stops this from compiling until it is
			// mapped.
			return switch (kind) {
				case ERROR -> JOptionPane.ERROR_MESSAGE;
				case WARNING -> JOptionPane.WARNING_MESSAGE;
				case INFO -> JOptionPane.INFORMATION_MESSAGE;
			};
		}
	}
}
