package com.huawei.code.complete.local;

import com.huawei.code.complete.remote.server.IAsyncMessage;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Whenever multiple document events are grouped together, they can form a message
 * 
 *
 */
public class DocumentChangeEventGroup implements IAsyncMessage, Serializable {

	/**
	 * Stored as passed, possibly null; getEvents returns this same list.
	 */
	protected List<AbstractDocumentEvent> events;

	/**
	 * Changing this value stops instances serialized with the old one from being read back.
	 */
	static final long serialVersionUID = 42L;

	/**
	 * Build message.
	 *
	 * @param events the events to process
	 */
	public DocumentChangeEventGroup(@Nullable List<AbstractDocumentEvent> events) {
		this.events = events;
	}


	/**
	 * Gets the associated document events
	 *
	 * @return the events
	 */
	public List<AbstractDocumentEvent> getEvents() {
		return events;
	}

}
