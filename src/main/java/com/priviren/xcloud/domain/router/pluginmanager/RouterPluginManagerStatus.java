/*
 * Pairs a plugin id with its install state from the PluginInstallStatus enum, as a serializable
 * Domain value; serialVersionUID is fixed at 1 so serialized forms stay compatible while fields
 * are unchanged.
 */
package com.priviren.xcloud.domain.router.pluginmanager;

import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.pluginmanager.RouterPluginManagerPlugin.PluginInstallStatus;

public class RouterPluginManagerStatus extends Domain{
	private static final long serialVersionUID = 1L;
	private int pluinId;
	private PluginInstallStatus pluginInstallStatus;

	
	public int getPluinId() {
		return pluinId;
	}
	public void setPluinId(int pluinId) {
		this.pluinId = pluinId;
	}
	public PluginInstallStatus getPluginInstallStatus() {
		return pluginInstallStatus;
	}
	public void setPluginInstallStatus(PluginInstallStatus pluginInstallStatus) {
		this.pluginInstallStatus = pluginInstallStatus;
	}
}
