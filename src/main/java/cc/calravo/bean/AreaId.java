package cc.calravo.bean;

import java.io.Serializable;

/**
 * One country of the area-code list: its name, its dialling code without "+", and the A-Z
 * section it is listed under.
 */
public class AreaId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String area;
	private String code;
	private String sectionName;

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	@Override
	public String toString() {
		return "AreaId [area=" + area + ", code=" + code + ", sectionName="
				+ sectionName + "]";
	}
}
