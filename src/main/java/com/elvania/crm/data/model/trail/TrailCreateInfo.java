/*
 * Pairs one TrailInfo with its list of TrailCreateItemInfo items. It is not Serializable, unlike
 * its neighbours.
 */
package com.elvania.crm.data.model.trail;

import java.util.List;

public class TrailCreateInfo {
	/**
	 * Package-private, so code in this package can read or replace it without the accessors.
	 */
	TrailInfo entity;

	List<TrailCreateItemInfo> items;

	public TrailInfo getEntity() {
		return entity;
	}

	public void setEntity(TrailInfo entity) {
		this.entity = entity;
	}

	public List<TrailCreateItemInfo> getItems() {
		return items;
	}

	public void setItems(List<TrailCreateItemInfo> items) {
		this.items = items;
	}

}
