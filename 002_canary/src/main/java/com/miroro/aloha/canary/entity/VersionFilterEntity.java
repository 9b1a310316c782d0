package com.miroro.aloha.canary.entity;

import java.io.Serializable;

/**
 * Version filter held by a DiscoveryEntity.
 */
public class VersionFilterEntity implements Serializable {
	private static final long serialVersionUID = 1L;
}
