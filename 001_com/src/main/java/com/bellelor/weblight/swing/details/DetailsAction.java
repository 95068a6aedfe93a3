package com.bellelor.weblight.swing.details;

import com.bellelor.swing.ActionComponentFactory;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.action.BaseAction;
import com.bellelor.weblight.swing.WebLight;
import com.nortedor.nortedor.swing.URLChangeEvent;
import com.nortedor.nortedor.swing.URLSource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Action;

public class DetailsAction extends BaseAction implements URLSource {
	
	private URL url;
	private WebLight webLight;

	public DetailsAction() {		
		super("Get Info");
		putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke(KeyEvent.VK_I, false, false));
		setEnabled(false);
	}
	
	public void actionPerformed(ActionEvent e) {
		WindowUtilities.getParentForDialog(e);
		
		// Both fields are checked again because actionPerformed can be called directly, whatever
		// the enabled state is.
		if (url != null && webLight != null) {
			webLight.urlChange(new URLChangeEvent(this));
		}
		
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
		updateEnabled();
	}

	public WebLight getWebLight() {
		return webLight;
	}

	public void setWebLight(WebLight webLight) {
		this.webLight = webLight;
		updateEnabled();
	}
	
	/**
	 * Both setters call this, so the enabled state follows the two fields, and setting either one
	 * back to null disables the action.
	 */
	protected void updateEnabled() {
		setEnabled(url != null && webLight != null);
	}
		
}
