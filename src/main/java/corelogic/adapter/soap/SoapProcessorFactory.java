/*
 * Supplies a SoapProcessor for a schema context, reusing the given processor or creating a new
 * one. The given processor is cast, so it must be a SoapProcessor or null. The factory's resource
 * adapter, cast to HttpResourceAdapter, is attached for timeouts.
 */
package corelogic.adapter.soap;

import fenlevex.data.schema.Processor;

import corelogic.adapter.http.HttpResourceAdapter;
import corelogic.spi.adapter.AbstractProcessorFactory;
import corelogic.spi.management.IOSchemaContext;

/**
 * SoapProcessor를 생성하는 팩토리 클래스이다.
 */
public class SoapProcessorFactory extends AbstractProcessorFactory {
	@Override
	protected Processor getProcessor(IOSchemaContext ctx,Processor process)
		throws Exception 
	{
		SoapProcessor p=(SoapProcessor)process;

		if(p==null) p=new SoapProcessor();

		HttpResourceAdapter adapter=(HttpResourceAdapter)getResourceAdapter();
		
		p.setHttpResourceAdapter(adapter);

		return p;
	}
}
