/*
 * Serializable wrapper around a single VersionFilterEntity. The fixed serialVersionUID keeps
 * serialized forms compatible while the class shape is unchanged.
 */
package com.miroro.aloha.canary.entity;

import java.io.Serializable;

public class DiscoveryEntity implements Serializable {
	private static final long serialVersionUID = -7417362859952278987L;
	private VersionFilterEntity versionFilterEntity;

	public VersionFilterEntity getVersionFilterEntity() {
		return versionFilterEntity;
	}

	public void setVersionFilterEntity(VersionFilterEntity versionFilterEntity) {
		this.versionFilterEntity = versionFilterEntity;
	}
}
