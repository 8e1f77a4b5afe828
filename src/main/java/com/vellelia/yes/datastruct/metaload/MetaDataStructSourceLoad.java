/*
 * Loader for a data structure source definition: it creates an empty MetaDataStructSource as the
 * root object and hands the base loader the data structure action map singleton. It supplies no
 * extension action map, and checkExtend answers false for every object and node.
 */
package com.vellelia.yes.datastruct.metaload;

import com.vellelia.yes.datastruct.meta.MetaDataStructSource;
import com.vellelia.yes.meta.persist.dom.AbstractLoad;
import com.vellelia.yigo.meta.base.AbstractMetaObject;
import com.vellelia.yigo.meta.base.IMetaActionMap;

import org.w3c.dom.Element;

public class MetaDataStructSourceLoad extends AbstractLoad
{
	public MetaDataStructSourceLoad(int style)
	{
		// The style value is passed to the base loader unchanged.
		super(style);
	}

	@Override
	protected AbstractMetaObject newRootMetaObject(Element ele) 
	{
		return new MetaDataStructSource();
	}

	@Override
	protected IMetaActionMap getActionMap() 
	{
		return MetaDataStructActionMap.getInstance();
	}

	@Override
	protected IMetaActionMap getExtendActionMap()
	{
		return null;
	}

	@Override
	public boolean checkExtend(AbstractMetaObject obj, Object node)
	{
		return false;
	}
}
