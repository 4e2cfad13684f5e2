/*
 * Tells JMeter's TestBean GUI how to show XmCSVDataSet: three property groups, a default for each
 * property, a file chooser for the file name and a fixed list of share modes. It also maps a share
 * mode's text to its index.
 */
package net.ralneren.configs;

import java.beans.PropertyDescriptor;

import org.apache.jmeter.testbeans.BeanInfoSupport;
import org.apache.jmeter.testbeans.gui.FileEditor;

/**
 * Describes XmCSVDataSet's properties to JMeter: their groups, defaults and editors; the texts
 * are in XmCSVDataSetResources.properties.
 */
public class XmCSVDataSetBeanInfo extends BeanInfoSupport {

	/**
	 * Order matters: each entry's index is what getShareModeAsInt returns, and the first entry is
	 * the default.
	 */
	private static final String[] SHARE_MODES = { "shareMode.all", "shareMode.group", "shareMode.thread" };

	public XmCSVDataSetBeanInfo() {
		super(XmCSVDataSet.class);

		createPropertyGroup("csv_data", new String[] { "filename", "fileEncoding", "variableNames", "ignoreFirstLine", "delimiter" });
		createPropertyGroup("csv_sharing", new String[] { "recycle", "stopThread", "shareMode" });
		createPropertyGroup("csv_split", new String[] { "byRow", "rowsPerThread", "rowsForDockers" });

		defaultValue("filename", "").setPropertyEditorClass(FileEditor.class);
		defaultValue("fileEncoding", "");
		defaultValue("variableNames", "");
		defaultValue("ignoreFirstLine", Boolean.FALSE);
		defaultValue("delimiter", ",");
		defaultValue("recycle", Boolean.TRUE);
		defaultValue("stopThread", Boolean.FALSE);
		// NOT_OTHER false lets the field hold text besides these tags, as the tests' own share
		// mode texts do. The bean's bundle is set here so the tags are looked up in it.
		PropertyDescriptor p = defaultValue("shareMode", SHARE_MODES[0]);
		p.setValue(NOT_OTHER, Boolean.FALSE);
		p.setValue(TAGS, SHARE_MODES);
		p.setValue(RESOURCE_BUNDLE, getBeanDescriptor().getValue(RESOURCE_BUNDLE));
		defaultValue("byRow", Boolean.FALSE);
		defaultValue("rowsPerThread", Integer.valueOf(-1));
		defaultValue("rowsForDockers", "");
	}

	/**
	 * Marks the property as never undefined and records its default, then returns the descriptor
	 * so callers can set more on it.
	 */
	private PropertyDescriptor defaultValue(String name, Object value) {
		PropertyDescriptor p = property(name);
		p.setValue(NOT_UNDEFINED, Boolean.TRUE);
		p.setValue(DEFAULT, value);
		return p;
	}

	/**
	 * Returns 0, 1 or 2 for the share modes all, group and thread, and -1 for any other text.
	 */
	public static int getShareModeAsInt(String mode) {
		// A null or unknown mode matches no entry, since equals is called on the tags.
		for (int i = 0; i < SHARE_MODES.length; i++) {
			if (SHARE_MODES[i].equals(mode)) {
				return i;
			}
		}
		return -1;
	}
}
