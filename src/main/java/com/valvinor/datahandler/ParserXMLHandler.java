package com.valvinor.datahandler;

import android.os.Handler;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Posts the SAX events to a Handler: 0 document start, 1 element start, 8 element end (with its
 * text), 10 document end. The end of the document also ends the activity's waiting dialog.
 */
public class ParserXMLHandler extends DefaultHandler
{
	public static final int DOCUMENT_START = 0;
	public static final int ELEMENT_START = 1;
	public static final int ELEMENT_END = 8;
	public static final int DOCUMENT_END = 10;

	public static class ElementData
	{
		public String name;
		public String value;

		public ElementData(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

	private final BaseActivity activity;
	private final Handler handler;
	private StringBuilder text = new StringBuilder();

	public ParserXMLHandler(BaseActivity activity, Handler handler)
	{
		this.activity = activity;
		this.handler = handler;
	}

	private void post(int what, ElementData data)
	{
		handler.obtainMessage(what, data).sendToTarget();
	}

	@Override
	public void startDocument()
	{
		post(DOCUMENT_START, null);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		text.setLength(0);
		post(ELEMENT_START, new ElementData(name(localName, qName), ""));
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		post(ELEMENT_END, new ElementData(name(localName, qName), text.toString()));
		text.setLength(0);
	}

	@Override
	public void endDocument()
	{
		post(DOCUMENT_END, null);
		handler.post(new Runnable()
		{
			public void run()
			{
				activity.didFinishParsing();
			}
		});
	}

	private static String name(String localName, String qName)
	{
		return (localName == null || localName.length() == 0) ? qName : localName;
	}
}
