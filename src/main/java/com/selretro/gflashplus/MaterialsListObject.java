/*
 * Holds one row of a tab-separated catalog definition: a numeric code, a minimum level, a tag, a
 * display name, a content version and a detail text, each read back through a plain getter.
 * createFromString builds an instance from such a line and returns null when the line has fewer
 * than six fields.
 */
package com.selretro.gflashplus;

public class MaterialsListObject {

	private int itemCode;
	private float minApiLevel;
	private String tag;
	private String displayName;
	private float contentVersion;
	private String detail;
	private String iconRequested;
	private String itemState;
	private String userData;
	private String price;
	private String description;
	
	public MaterialsListObject(int code, float apiLevel, String tag, String displayName, float contentVersion, String detailText ) {
		this.itemCode = code; this.minApiLevel = apiLevel;
		this.tag = tag; this.displayName = displayName;
		this.contentVersion = contentVersion;
		this.detail = detailText;
	}

	/**
	 * Fields are split on single tabs, and anything after the sixth field is ignored. String.split
	 * drops trailing empty strings, so a line such as "1\t2\ta\tb\t3\t" with an empty detail
	 * yields five parts and returns null. A non-numeric first, second or fifth field throws
	 * NumberFormatException to the caller.
	 */
	public static MaterialsListObject createFromString(String delimitedDef) {
        String[] parts = delimitedDef.split("\\t");
        if (parts.length >= 6) {
            return new MaterialsListObject(
                    Integer.parseInt(parts[0]),
                    Float.parseFloat(parts[1]),
                    parts[2],
                    parts[3],
                    Float.parseFloat(parts[4]),
                    parts[5]);
        }
        return null;
	}

	public int getItemCode() {
		return itemCode;
	}

	public float getMinApiLevel() {
		return minApiLevel;
	}

	public float getContentVersion() {
		return contentVersion;
	}

	public String getTag() {
		return tag;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getIconRequested() {
		return iconRequested;
	}

	public String getItemState() {
		return itemState;
	}

	public String getUserData() {
		return userData;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}

	public String getDetail() {
		return detail;
	}

	
}
