package com.lansatec.lwwp;

/**
 * One photo of a photo list: its id at the source, its title ("title by author"), the address of
 * its image and, once downloaded or found locally, the path of its file (or a content:// uri).
 * Two photos are the same photo when their ids are equal.
 */
public class Photo {
	public String id;
	public String title;
	public String url;
	public String path;

	@Override
	public boolean equals(Object o) {
		return o instanceof Photo && String.valueOf(id).equals(String.valueOf(((Photo) o).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

}
