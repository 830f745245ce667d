/*
 * An Ant task that sets one key in a properties file and writes the file back only when needed.
 * execute() loads the file named by setFile into the props table. It then stores either the value
 * attribute or, for the component.class key, a class name cut out of that value. Finally it calls
 * save() when overWrite is "true" or setProperty changed the table. The setters must run before
 * execute, as Ant does when it applies the element's attributes.
 */
package com.zenlatix.ant.custom.task;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class UpdatePropertyTask extends Task {

    /**
     * This task's own table, so that tasks run side by side (as under parallel) share no keys;
     * cleared before each load() so that an execution holds the keys of its own file alone.
     */
    private final Properties props = new Properties();

    private static final String KEY_COMPONENT_CLASS = "component.class";

    private static final String KEY_MODULE_LABEL = "module.label";

    private static final String KEY_MODULE_CATEGORY = "module.category";

    private static final String KEY_DISPLAY_NAME = "display.name";

    private static final String MODULE_COMPONENT_SUFIX = "ModuleComponent.class";

    /**
     * Header text passed to Properties.store on every save; its lines already start with "#", so
     * they are written as comments.
     */
    private static final String MODULE_PROPS_DESC = "######################################################################\n"
	    + "#\n" + "# Module Proerties\n" + "#\n" + "# - module.category=<category>\n" + "#\n" + "# Built-in categories\n"
	    + "#\n" + "#   - file\n" + "#   - database\n" + "#   - network\n" + "#   - application\n" + "#   - mapper\n" + "#\n"
	    + "# User Definition category can be specified.\n" + "# (Double byte character cannot be specified.)\n" + "#\n"
	    + "# - component.class=<absolute.class.name>\n" + "#\n" + "# The adapter module component class name.\n" + "#\n"
	    + "# - module.label=<module.label>\n" + "#\n" + "# The module sub category name.\n"
	    + "# (Double byte character cannot be specified.)\n" + "#\n" + "# - display.name=<display.name>\n" + "#\n"
	    + "# The module display name.\n" + "# (Double byte character cannot be specified.)\n" + "#\n"
	    + "######################################################################";

    private String value;

    private String file;

    private String moduleName;

    private String key;

    private String overWrite;

    /**
     * Starts true and is set false by setProperty whenever the key was absent or held another
     * value; execute reads it to decide whether to save.
     */
    private boolean isSameValue = true;

    @Override
    public void execute() {

	InputStream input = null;
	try {
	    input = this.getInputStream();
	    this.props.clear();
	    this.props.load(input);

	    // For component.class the stored value is derived from the value path by
	    // createPackageName; every other key stores value verbatim.
	    if (KEY_COMPONENT_CLASS.equals(this.key)) {
		this.setProperty(this.createPackageName());
	    } else {
		this.setProperty(value);
	    }

	    // With overWrite "true" the file is rewritten even when nothing changed; otherwise an
	    // unchanged value leaves the file untouched.
	    if (this.isOverWrite() || !this.isSameValue) {
		this.save();
	    }
	} catch (Exception e) {
	    // Failures such as a missing file or a BuildException from the checks are logged at error
	    // level and not rethrown, so the build goes on.
	    this.log(e.getMessage(), Project.MSG_ERR);
	} finally {
	    if (input != null) {
		try {
		    input.close();
		} catch (IOException e) {
		    this.log(e.getMessage(), Project.MSG_ERR);
		}
	    }
	}
    }

    private String getFilePath() {
	return this.file;
    }

    private boolean isOverWrite() {
	// Only the exact lowercase string "true" counts; "TRUE", "yes" or an unset attribute (null)
	// give false.
	return Boolean.TRUE.toString().equals(this.overWrite);
    }

    private String createPackageName() throws BuildException {
	if (value == null) {
	    throw new BuildException("ModuleComponent のパスがセットされていません。");
	}

	if (!value.endsWith(MODULE_COMPONENT_SUFIX)) {
	    throw new BuildException("ファイル名は " + MODULE_COMPONENT_SUFIX + " で終わる必要があります。[" + value + "]");
	}

	// The class name starts after "classes.", so the start index below can't be -1 + 8.
	if (value.indexOf("classes.") < 0) {
	    throw new BuildException("パスは classes. を含む必要があります。[" + value + "]");
	}

	// The class name runs from after "classes." up to the end of "Component", dropping ".class"
	int startIndex = value.indexOf("classes.") + 8;
	// For "classes.a.XModuleComponent.class", start is 0 + 8 = 8 and "Component.class" begins at
	// 17, so end is 17 + 9 = 26 (9 being the length of "Component"), and substring(8, 26) yields
	// "a.XModuleComponent".
	int endIndex = value.indexOf("Component.class") + 9;
	log("path=" + this.value, Project.MSG_DEBUG);
	log("start=" + startIndex, Project.MSG_DEBUG);
	log("end=" + endIndex, Project.MSG_DEBUG);
	log("package name=" + value.substring(startIndex, endIndex), Project.MSG_DEBUG);

	return value.substring(startIndex, endIndex);
    }

    private InputStream getInputStream() throws Exception {
	// The file is opened anew on each execution; execute closes it in its finally block.
	return new BufferedInputStream(new FileInputStream(this.getFilePath()));
    }

    /**
     * @param value
     */
    private void setProperty(String value) {
	if (value == null) {
	    throw new BuildException("value がセットされていません。[" + key + "]");
	}
	// An absent key or a different value is written and marks the table changed; an equal value
	// leaves both the table and isSameValue as they are.
	String old = this.props.getProperty(key);
	log("KEY=" + key + "VALUE=" + old, Project.MSG_DEBUG);
	if (old == null) {
	    this.props.setProperty(key, value);
	    this.isSameValue = false;
	} else if (!old.equals(value)) {
	    this.props.setProperty(key, value);
	    this.isSameValue = false;
	}
    }

    private void save() {

	OutputStream output = null;
	try {
	    // FileOutputStream truncates the file, so it is rebuilt solely from the table: comments of
	    // the loaded file are lost, and MODULE_PROPS_DESC is written as the header, followed by
	    // the timestamp line that Properties.store adds.
	    output = new FileOutputStream(this.getFilePath());
	    this.props.store(output, MODULE_PROPS_DESC);
	    output.flush();
	} catch (Exception e) {
	    this.log(e.getMessage(), Project.MSG_ERR);
	} finally {
	    if (output != null) {
		try {
		    output.close();
		} catch (IOException e) {
		    this.log(e.getMessage(), Project.MSG_ERR);
		}
	    }
	}
    }

    /**
     * @param value
     *            The value to set.
     */
    public void setValue(String value) {
	this.value = value;
    }

    public void setModuleName(String moduleName) {
	this.moduleName = moduleName;
    }

    /**
     * @param file
     *            The file to set.
     */
    public void setFile(String file) {
	this.file = file;
    }

    /**
     * @param key
     *            The key to set.
     */
    public void setKey(String key) {
	this.key = key;
    }

    /**
     * @param overWrite
     *            The overWrite to set.
     */
    public void setOverWrite(String overWrite) {
	this.overWrite = overWrite;
    }

}
