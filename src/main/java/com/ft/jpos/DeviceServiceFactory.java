/*
 * Builds a device service for a jpos.xml entry. It reads the entry's serviceClass, creates that
 * class through its no-argument constructor, and gives it the entry before the loader gets it
 * back.
 */
package com.ft.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * @brief The factory that a jpos.xml entry names in its creation element.
 * 
 * Creates the entry's serviceClass and hands it the entry.
 */
public class DeviceServiceFactory implements JposServiceInstanceFactory
{
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException
	{
		String serviceClass = (String)entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
		try {
			// The class needs an accessible no-argument constructor and must extend DeviceService;
			// otherwise the cast fails with ClassCastException, which the catch below handles.
			DeviceService service = (DeviceService)Class.forName(serviceClass).getDeclaredConstructor().newInstance();
			service.setJposEntry(entry);
			return service;
		} catch (Exception e) {
			// Any failure, including a missing class, a null serviceClass or a wrong type, becomes
			// JPOS_E_NOSERVICE with the cause attached.
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Cannot create " + serviceClass + " for " + logicalName, e);
		}
	}
}
