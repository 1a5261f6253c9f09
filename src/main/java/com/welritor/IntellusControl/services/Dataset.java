/*
 * A plain value holder: the id and name are fixed by the constructor and exposed only through
 * getters.
 */
package com.welritor.IntellusControl.services;

/**
 * One row of the protocol database's datasets table: its id and its name.
 */
public class Dataset {
	private long id;
	private String name;

	public Dataset(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}
}
