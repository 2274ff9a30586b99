package com.huawei.code.data.collection.dataflow;

/**
 * Kind of access to data: read or write.
 */
public enum AccessType {
	/**
	 * Kind of access to a data node: it is either read or written.
	 */
	READ,
	WRITE;
}
