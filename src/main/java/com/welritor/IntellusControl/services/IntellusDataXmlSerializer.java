/*
 * Builds XML request strings for read, write and execute operations, and parses an XML response
 * stream into an IntellusDataResponse. Each encoder starts with the XML declaration and a Req
 * element, then adds a Uri element and one element per name=value pair of the command string, then
 * operation-specific elements. Encoders catch exceptions and return whatever XML was built up to
 * that point. decode reads the whole stream as text and feeds it to one static pull parser shared
 * by all calls, resetting its input when done.
 */
package com.welritor.IntellusControl.services;

import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IntellusDataXmlSerializer {

	private static final String TAG = "IntellusDataXmlSerializer"; //$NON-NLS-1$

	private static XmlPullParserFactory parserCreator;
	/**
	 * Created once in the static block. If creation throws, the exception is swallowed and parser
	 * stays null, so decode then ends in its parse-error branch.
	 */
	private static XmlPullParser parser;

	static {
		try {
			parserCreator = XmlPullParserFactory.newInstance();
			parser = parserCreator.newPullParser();
		} catch (Exception e) {
		}
	}

	public static String encodeRead(IntellusDataRequest idr) {
		String xml = "<?xml version=\"1.0\"?><Req>"; //$NON-NLS-1$
		try {
			xml = String.format("%s<Uri>%s</Uri>", xml, idr.getUrl()); //$NON-NLS-1$
			xml += commandUriToXml(idr.getCommand());

			Bundle bTags = idr.getTags();
			// Only the Bundle keys are sent, joined by commas; the values are ignored. For
			// example, keys A and B give <Tags>A,B</Tags>, in the Bundle's iteration order.
			if (bTags != null && !bTags.isEmpty()) {
				String tags = null;
				for (String key : bTags.keySet()) {
					if (tags == null) {
						tags = key;
					} else {
						tags = String.format("%s,%s", tags, key); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				if (tags != null && !tags.isEmpty()) {
					xml += String.format("<Tags>%s</Tags>", tags); //$NON-NLS-1$
				}
			}
			xml += "</Req>"; //$NON-NLS-1$
		} catch (Exception e) {
			Log.w(TAG, "encodeRead: Exception=" + e.getMessage()); //$NON-NLS-1$
		}
		return xml;
	}

	public static String encodeWrite(IntellusDataRequest idr) {
		String xml = "<?xml version=\"1.0\"?><Req>"; //$NON-NLS-1$
		try {
			xml = String.format("%s<Uri>%s</Uri>", xml, idr.getUrl()); //$NON-NLS-1$
			xml += commandUriToXml(idr.getCommand());

			Bundle bTags = idr.getOptions();

			// Dataset 33 gets a fixed element order: File first, then Time, then the remaining
			// keys sorted by number.
			if (idr.getDatasetId() == 33) {
				if (bTags != null && !bTags.isEmpty()) {
					Set<String> keys = bTags.keySet();
					if (keys.contains("File")) //$NON-NLS-1$
					{ // do file first
						String tag = bTags.getString("File", null); //$NON-NLS-1$
						if (tag != null && !tag.isEmpty()) {
							tag = String.format("<File>%s</File>", tag); //$NON-NLS-1$
							xml += tag;
							keys.remove("File"); //$NON-NLS-1$
						}
					}
					if (keys.contains("Time")) //$NON-NLS-1$
					{ // do time second
						String tag = bTags.getString("Time", null); //$NON-NLS-1$
						if (tag != null && !tag.isEmpty()) {
							tag = String.format("<Time>%s</Time>", tag); //$NON-NLS-1$
							xml += tag;
							keys.remove("Time"); //$NON-NLS-1$
						}
					}
					// do the other keys in order
					try {
						List<String> sortedKeys = new ArrayList<>(keys);
						Collections.sort(sortedKeys, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								// Keys rank by the integer after their first two characters, and
								// EO keys add 1000. So EI3 ranks 3 and EO2 ranks 1002, which
								// writes EI3 before EO2.
								return (valueOf(lhs) - valueOf(rhs));
							}

							public int valueOf(String key) {
								int i = Integer.parseInt(key.substring(2));
								if (key.startsWith("EO")) //$NON-NLS-1$
								{
									i += 1000;
								}
								return i;
							}
						});
						for (String key : sortedKeys) {
							String tag = bTags.getString(key, null);
							if (tag != null && !tag.isEmpty()) {
								// The first argument is used for both the opening and the closing
								// tag, so key EI3 with value 5 becomes <EI3>5</EI3>.
								tag = String.format("<%1$s>%2$s</%1$s>", key, tag); //$NON-NLS-1$
								xml += tag;
							}
						}
					} catch (NumberFormatException nfe) { // keys without a numeric suffix are written unsorted
						// When any key has no integer after two characters, sorting throws before
						// anything is written. The keys are then written in set order, and File
						// and Time are already gone from the set if they were written above.
						for (String key : keys) {
							String tag = bTags.getString(key, null);
							if (tag != null && !tag.isEmpty()) {
								tag = String.format("<%1$s>%2$s</%1$s>", key, tag); //$NON-NLS-1$
								xml += tag;
							}
						}
					}
				}
			} else {
				// Other datasets write every non-empty option as its own element, in the Bundle's
				// iteration order.
				if (bTags != null && !bTags.isEmpty()) {
					for (String key : bTags.keySet()) {
						String tag = bTags.getString(key, null);
						if (tag != null && !tag.isEmpty()) {
							tag = String.format("<%1$s>%2$s</%1$s>", key, tag); //$NON-NLS-1$
							xml += tag;
						}
					}
				}
			}
			xml += "</Req>"; //$NON-NLS-1$
		} catch (Exception e) {
			Log.w(TAG, "encodeWrite: Exception=" + e.getMessage()); //$NON-NLS-1$
		}
		return xml;
	}

	/**
	 * Needs tagMode in the options; without it the result is null.
	 */
	public static String encodeExecute(IntellusDataRequest idr) {
		// The tagMode option becomes the single Item element; an empty value counts as missing.
		String xml = "<?xml version=\"1.0\"?><Req>"; //$NON-NLS-1$
		try {
			xml = String.format("%s<Uri>%s</Uri>", xml, idr.getUrl()); //$NON-NLS-1$
			xml += commandUriToXml(idr.getCommand());
			String tag = null;
			Bundle bTags = idr.getOptions();
			if (bTags != null && !bTags.isEmpty()) {
				tag = bTags.getString("tagMode", null); //$NON-NLS-1$
			}
			if (tag != null && !tag.isEmpty()) {
				xml += String.format("<Item>%s</Item>", tag); //$NON-NLS-1$
			} else {
				Log.w(TAG, "encodeExecute: Invalid program mode"); //$NON-NLS-1$
				return null;
			}
			xml += "</Req>"; //$NON-NLS-1$
		} catch (Exception e) {
			Log.w(TAG, "encodeExecute: Exception=" + e.getMessage()); //$NON-NLS-1$
		}
		return xml;
	}

	/**
	 * Splits on & and then on =, and only pairs that split into exactly two parts become elements.
	 * So "a=1&b&c=2=3" yields only <a>1</a>, and "a=" is skipped because split drops the trailing
	 * empty part.
	 */
	private static String commandUriToXml(String uri) {
		String xml = ""; //$NON-NLS-1$
		String[] pairs = uri.split("&"); //$NON-NLS-1$
		for (String pair : pairs) {
			String[] nameValue = pair.split("="); //$NON-NLS-1$
			if (nameValue.length == 2) {
				xml += String.format("<%1$s>%2$s</%1$s>", nameValue[0], nameValue[1]); //$NON-NLS-1$
			}
		}
		return xml;
	}

	public static IntellusDataResponse decode(InputStream inputStream) {
		IntellusDataResponse idr = new IntellusDataResponse();
		Bundle bData = idr.getTags();
		try {
			InputStreamReader isReader = new InputStreamReader(inputStream);

			StringBuilder sBuilder = new StringBuilder();
			char[] data = new char[1024];
			// Reads 1024 chars at a time until end of stream, decoding with the platform default
			// charset because none is given.
			for (int count = isReader.read(data); count != -1; count = isReader.read(data)) {
				sBuilder.append(data, 0, count);
			}

			String strXML = sBuilder.toString();
			// When the text holds both a NUL and the declaration, it is cut from the last
			// declaration up to the first NUL, which drops trailing padding; otherwise the whole
			// text is parsed.
			int i = strXML.indexOf('\0');
			int j = strXML.lastIndexOf("<?xml version=\"1.0\"?>"); //$NON-NLS-1$
			if (i != -1 && j != -1) {
				strXML = strXML.substring(j, i);
			}
			Log.i(TAG, "decode: XML= " + strXML); //$NON-NLS-1$

			StringReader sReader = new StringReader(strXML);
			parser.setInput(sReader);

			String strParent = null;
			String strTag = null;

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					// Cmd, Item and Success are matched case-insensitively and turned into no tag,
					// so text directly inside them is ignored.
					if (tag.compareToIgnoreCase("Cmd") == 0) //$NON-NLS-1$
					{
						tag = null; // skip <Cmd> tags
					} else if (tag.compareToIgnoreCase("Item") == 0) //$NON-NLS-1$
					{
						tag = null; // skip <Item> tags
					} else if (tag.compareToIgnoreCase("Success") == 0) //$NON-NLS-1$
					{
						tag = null; // skip <Success> tags
					}
					// Nesting is tracked one level deep. When the current tag is null or starts
					// with Step_, it becomes the parent of the new tag, so text in <Step_1><Temp>
					// is stored under Step_1:Temp. Under any other tag, the parent is cleared.
					if (strTag == null || strTag.startsWith("Step_")) { //$NON-NLS-1$
						strParent = strTag;
						strTag = tag;
					} else {
						strTag = tag;
						strParent = null;
					}
					break;
				case XmlPullParser.TEXT:
					if (strTag != null && !strTag.isEmpty()) {
						String text = parser.getText();
						if (text != null) {
							text = text.trim();
						}
						if (text != null && !text.isEmpty()) {
							if (strTag.compareToIgnoreCase("Error") == 0) { //$NON-NLS-1$
								// Error text sets error code -12 instead of being stored as a
								// parameter.
								idr.setError(-12, text);
							} else {
								// Text is stored only when getParameter turns it into a
								// DatasetParameter; any other text is dropped.
								DatasetParameter dsp = IntellusDataResponse.getParameter(strTag, text);
								if (dsp != null) {
									String key = strTag;
									if (strParent != null) {
										key = String.format("%s:%s", strParent, strTag); //$NON-NLS-1$
									}
									bData.putParcelable(key, dsp);
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Closing a tag makes its parent current again and forgets the parent, so
					// after </Temp> inside Step_1, later text belongs to Step_1.
					strTag = strParent;
					strParent = null;
					break;
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Log.w(TAG, "decode: Exception=" + e.getMessage()); //$NON-NLS-1$
			// Any exception, including a malformed document, sets code -7. Tags stored before the
			// failure stay in the bundle.
			idr.setError(-7, "Response parsing error"); //$NON-NLS-1$
		} finally {
			try {
				// Clearing the input detaches the reader so the shared parser starts fresh on the
				// next call.
				parser.setInput(null);
			} catch (Exception e) {
			}
		}
		return idr;
	}

}
