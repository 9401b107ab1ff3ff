/*
 * SAX handler that collects area elements into a list of AreaId objects in document order.
 * startDocument creates a fresh list, so getAreaIdList returns null until the handler has been
 * given to a parser, and a second parse with the same handler replaces the first result.
 */
package cc.calravo.util;

import cc.calravo.bean.AreaId;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the area-code list (assets/areaLinear.txt):
 * <pre>
 * &lt;areas&gt;
 *     &lt;area name="Albania" code="355"/&gt;
 * &lt;/areas&gt;
 * </pre>
 * Each area element becomes one AreaId, in document order.
 */
public class SAXPraserHelper extends DefaultHandler {

	private static final String AREA = "area";
	private static final String NAME = "name";
	private static final String CODE = "code";

	private ArrayList<AreaId> areaIdList;

	public ArrayList<AreaId> getAreaIdList() {
		return areaIdList;
	}

	@Override
	public void startDocument() throws SAXException {
		areaIdList = new ArrayList<AreaId>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Without namespace processing a parser may leave localName empty and report the tag only
		// in qName, so the tag falls back to qName.
		String tag = localName == null || localName.length() == 0 ? qName : localName;
		if (AREA.equals(tag)) {
			String name = attributes.getValue(NAME);
			String code = attributes.getValue(CODE);
			// An entry without a name or code is of no use to the picker.
			if (name != null && name.trim().length() > 0 && code != null
					&& code.trim().length() > 0) {
				AreaId areaId = new AreaId();
				areaId.setArea(name.trim());
				areaId.setCode(code.trim());
				areaIdList.add(areaId);
			}
		}
	}
}
