package com.huawei.code.complete.local;

import java.util.Collection;

/**
 * Interface similar to IResourceDelta, but working with collections instead of a map and do not reply with complex data.
 *
 */
public interface IResourceDelta {

	/**
	 * Provides all the new resource paths of the source repository
	 *
	 * @return the added resources
	 */
	public Collection<String> added();


	/**
	 * Provides all the files (resource paths) that have changed
	 *
	 * @return the changed resources
	 */
	public Collection<String> changed();

	/**
	 * Provides all the removed resources
	 *
	 * @return the removed resources
	 */
	public Collection<String> removed();

}
